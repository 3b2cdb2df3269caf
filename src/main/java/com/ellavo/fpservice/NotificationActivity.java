/*
 * Shows the notification layout and nothing else; it holds no state and does no work beyond
 * inflating it.
 */
package com.ellavo.fpservice;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

    }
}
