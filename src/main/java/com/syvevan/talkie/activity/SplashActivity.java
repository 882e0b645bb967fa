package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Starts the main activity on launch.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Starts MainActivity and finishes this activity, so back from MainActivity leaves the app.
     */
    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigateToMain();
    }
}
