/*
 * Relays a notification tap: onCreate starts MainActivity2 with a fresh intent, so the tap's
 * extras are not passed on, and then finishes.
 */
package com.dranevex.repeatphoto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dranevex.repeatphoto.MainActivity2;

/**
 * Opened by a tapped push notification, with the extra fromNotification true: takes the user into
 * the app's home screen and closes.
 */
public class BackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity2.class));
        // Finishing at once keeps this screen off the back stack.
        finish();
    }
}
