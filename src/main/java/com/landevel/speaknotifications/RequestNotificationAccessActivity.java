/*
 * Shows a screen whose button opens the system notification-listener settings, and closes itself
 * once listener access is granted. The check runs in onResume, so it repeats each time the screen
 * returns to the front, including right after the user comes back from the settings screen.
 */
package com.landevel.speaknotifications;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class RequestNotificationAccessActivity extends AppCompatActivity {

    Button buttonAllowAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_notification_access);
        buttonAllowAccess = findViewById(R.id.buttonAllowAccess);

        buttonAllowAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the settings screen; no result is awaited, and the next onResume does
                // the check.
                Intent dialogIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(dialogIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAndRedirectToMainActivity();
    }

    protected void checkAndRedirectToMainActivity() {
        if (MainActivity.isNotificationListenerServiceEnabled(getApplicationContext())) {
            Log.i("wtfapp", "Permission already given, redirecting to MainActivity");
            finish();
        }
    }



}
