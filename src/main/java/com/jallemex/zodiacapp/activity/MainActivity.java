/*
 * Every creation of the activity, including a recreation, calls startService again without
 * checking whether the service already runs, so a running service receives another start command.
 */
package com.jallemex.zodiacapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jallemex.zodiacapp.network.UpdateNotificationService;

/**
 * The app's start, opened again by a tap on the daily notification. Launching it starts
 * UpdateNotificationService, which sets the daily check going.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing else is set up here, so the activity shows no layout of its own.
        startService(new Intent(this, UpdateNotificationService.class));
    }
}
