/*
 * Posts a once-a-day "Your prediction is ready" notification, driven by a repeating alarm.
 * onCreate opens the "Shopdetails" preferences and schedules an alarm that broadcasts to
 * CheckNewLeadsReceiver, which starts this service again. Each start first checks for an internet
 * connection. From 10:00 onward, it posts the notification when the stored "currentdate" differs
 * from today's dd/MM/yyyy string, and then stores today's date. With no connection it cancels the
 * alarm instead. The preferences sit in a public static field that stays null until onCreate has
 * run once.
 */
package com.jallemex.zodiacapp.network;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.jallemex.zodiacapp.R;
import com.jallemex.zodiacapp.activity.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UpdateNotificationService extends Service {
    String lastPostedDate;
    Notification myNotication;
    NotificationManager manager;
    Intent b_intent;
    public static SharedPreferences sharedPreferences;
    Calendar calendar;
    String formattedDate;
    DateFormat dateFormat;
    ConnectionDetector connectionDetector;
    LocalBroadcastManager broadcaster;
    static final public String COPA_RESULT = "com.inbussol.REQUEST_PROCESSED";
    static final public String COPA_MESSAGE = "com.inbussol.MSG";

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The "currentdate" key in this file records the last day a notification was posted.
        // onStartCommand reads and rewrites it.
        sharedPreferences = getSharedPreferences("Shopdetails", MODE_PRIVATE);
        connectionDetector = new ConnectionDetector(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Runs on every service creation. Because the request code and target stay the same,
        // registering again replaces the earlier repeating alarm rather than adding a second one.
        startAlarm();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (connectionDetector.isConnectingToInternet()) {
            // This is the 24-hour hour as two digits. For example, "09" parses to 9, so nothing is
            // posted before 10:00.
            String hour = new SimpleDateFormat("HH").format(new Date());
            System.out.println("//////////////////time" + hour);
            calendar = Calendar.getInstance();
            dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            int hourint = Integer.parseInt(hour);
            if (hourint >= 10) {
                System.out.println("//////////////////intime" + hour);
                lastPostedDate = sharedPreferences.getString("currentdate", "");
                System.out.println("//////////////////lastPostedDate" + lastPostedDate);
                // An empty value means no date has been stored yet, as on a first run. The
                // notification is shown at once and today is recorded.
                if (lastPostedDate.equals("")) {
                    showNotificationForQuery(UpdateNotificationService.this);
                    Date newDate = calendar.getTime();
                    lastPostedDate = dateFormat.format(newDate);
                    System.out.println("//////////////////helloo" + lastPostedDate);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("currentdate", lastPostedDate);
                    editor.commit();

                } else {
                    calendar = Calendar.getInstance();
                    Date newDate = calendar.getTime();
                    System.out.println("//////////////////hiii" + lastPostedDate);
                    String todaydate = dateFormat.format(newDate);
                    System.out.println("//////////////////todaydate" + todaydate);
                    // The dates are compared as dd/MM/yyyy strings. Any difference, even a date
                    // earlier than the stored one, counts as a new day. Later alarms on the same
                    // day fall through without notifying.
                    if (!todaydate.equals(lastPostedDate)) {
                        System.out.println("//////////////////bye" + lastPostedDate);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("currentdate", todaydate);
                        editor.commit();
                        showNotificationForQuery(UpdateNotificationService.this);
                    }
                }
            }
        } else {
            // The alarm is cancelled here. It is only registered again when onCreate runs on a
            // later creation of the service.
            stopAlarm();
        }
        // The service ends after every check. Later runs are triggered by the alarm broadcast.
        stopSelf();
        return START_STICKY;
    }

    /**
     * Method to show the notifications
     */
    private void displaynotification(String message) {
        // The message is only logged. The notification always uses fixed text.
        System.out.println("/////////////////////notification////////" + message);
        showNotificationForQuery(UpdateNotificationService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Method to start alarm
     */
    public void startAlarm() {
        System.out.println("startAlarm   ////  /");
        PendingIntent pendingIntent;
        // Request code 1234567 must match the one in stopAlarm so cancel can find this alarm. The
        // extra added in stopAlarm does not affect PendingIntent matching.
        pendingIntent = PendingIntent.getBroadcast(UpdateNotificationService.this, 1234567, new Intent(UpdateNotificationService.this, CheckNewLeadsReceiver.class), 0);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 5);
        // The trigger time is the absolute RTC time of 1000 ms, which is already past, so the
        // alarm fires at once. It then repeats every 10 seconds (10 * 1000 ms). The calendar
        // computed above does not feed into this call.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, 1000, (10 * 1000), pendingIntent);
    }

    /**
     * Method to Stop alarm
     */
    public void stopAlarm() {
        System.out.println("//////////////////  stopAlarm ////////////////");
        Intent alarmIntent = new Intent(this, CheckNewLeadsReceiver.class);
        alarmIntent.putExtra(CheckNewLeadsReceiver.ACTION_ALARM, CheckNewLeadsReceiver.ACTION_ALARM);
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(this, 1234567, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void showNotificationForQuery(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already on the task stack, it is brought to the top and reused
        // instead of being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        System.out.println("//////////////////showNotificationForQuery");
        // With request code 0 and FLAG_UPDATE_CURRENT, each notification reuses one PendingIntent
        // and refreshes its intent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // build notification
        Notification n = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.logo).setContentTitle("Daily Astrology").setContentText("Your prediction is ready").setContentIntent(pIntent).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, n);
        stopSelf();
    }
}
