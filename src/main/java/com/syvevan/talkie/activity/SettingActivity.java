/*
 * Opens the phone editor or the about screen, or signs the user out; the title bar's left button
 * closes the screen. Each choice is a click listener set once in initViews, which onCreate calls.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvevan.talkie.R;

/**
 * Settings of a signed-in user: change the phone number, about, and sign out.
 */
public class SettingActivity extends BaseActivity {

    private void initViews() {
        setContentView(R.layout.view_setting);
        initTitleBar();
        findViewById(R.id.viewPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PhoneEditActivity.class));
            }
        });
        findViewById(R.id.viewAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        findViewById(R.id.tvSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out is done by logout, which this class inherits; this screen keeps no
                // login state of its own.
                logout();
            }
        });
    }

    private void initTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
