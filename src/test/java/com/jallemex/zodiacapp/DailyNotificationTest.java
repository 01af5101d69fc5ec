/*
 * Runs the app under Robolectric to check the whole daily-notification chain. A launch starts the
 * service, and creating the service schedules a repeating alarm whose broadcast starts the service
 * again. A start at local hour 12 posts one notification and stores the day in preferences, while
 * a start at hour 9 or while offline posts nothing and stops the service. Tests move the default
 * time zone to pick the local hour and restore it after each test.
 */
package com.jallemex.zodiacapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jallemex.zodiacapp.activity.MainActivity;
import com.jallemex.zodiacapp.network.CheckNewLeadsReceiver;
import com.jallemex.zodiacapp.network.UpdateNotificationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest {
    /**
     * Captured before any test changes the zone, so restoreZone can undo setLocalHour; otherwise a
     * shifted default zone would leak into later tests in the same JVM.
     */
    private final TimeZone machineZone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restoreZone() {
        TimeZone.setDefault(machineZone);
    }

    /** Sets the default zone to one whose local hour is now the given one. */
    private String setLocalHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, wrapped into 0..23. For
        // example, hour 12 at UTC 20 gives floorMod(-8, 24) = 16, which is above 12 and becomes
        // -8, formatted "GMT-08:00".
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        // Formatted after the zone change, so it is the local date the service should store under
        // that zone.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    private Intent launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records startService calls instead of running them, so the started intent is
        // taken from the shadow application's queue.
        return shadowOf(app).getNextStartedService();
    }

    private String storedDate() {
        return app.getSharedPreferences("Shopdetails", Context.MODE_PRIVATE).getString("currentdate", null);
    }

    private List<Notification> start(ServiceController<UpdateNotificationService> service) {
        // Clears notifications left by earlier starts, so the returned list holds only what this
        // start command posted.
        notifications.cancelAll();
        // Calls onStartCommand directly on the already-created service, with flags 0 and start id
        // 1.
        service.startCommand(0, 1);
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void launchStartsTheService() {
        assertEquals(UpdateNotificationService.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void serviceSetsRepeatingAlarmWhoseBroadcastStartsTheServiceAgain() {
        // Creation alone is enough to schedule the alarm; building from the launch intent ties the
        // check to what MainActivity actually started.
        Robolectric.buildService(UpdateNotificationService.class, launch()).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(10 * 1000, alarm.getIntervalMs());
        assertEquals(CheckNewLeadsReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing sends the saved broadcast, and idling the main looper lets the receiver run and
        // start the service.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void postsOnceADayFromTen() {
        String today = setLocalHour(12);
        ServiceController<UpdateNotificationService> service = Robolectric.buildService(UpdateNotificationService.class).create();

        List<Notification> posted = start(service);
        assertEquals(1, posted.size());
        assertEquals("Daily Astrology", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Your prediction is ready", shadowOf(posted.get(0)).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(today, storedDate());

        // A second start on the same day finds today's date already stored and posts nothing.
        assertTrue(start(service).isEmpty());

        // An older stored date stands for a new day, so the next start posts again and overwrites
        // the date with today.
        app.getSharedPreferences("Shopdetails", Context.MODE_PRIVATE).edit().putString("currentdate", "01/01/2000").commit();
        assertEquals(1, start(service).size());
        assertEquals(today, storedDate());
    }

    @Test
    public void postsNothingBeforeTen() {
        setLocalHour(9);
        ServiceController<UpdateNotificationService> service = Robolectric.buildService(UpdateNotificationService.class).create();
        assertTrue(start(service).isEmpty());
        // Nothing is stored before the hour, so a later start on the same day can still post.
        assertEquals(null, storedDate());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void offlineStartPostsNothingAndCancelsTheAlarm() {
        setLocalHour(12);
        // A null active network leaves the device with no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceController<UpdateNotificationService> service = Robolectric.buildService(UpdateNotificationService.class).create();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Creation scheduled exactly one alarm, so the empty list afterwards shows that the
        // offline start command removed it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        assertTrue(start(service).isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
