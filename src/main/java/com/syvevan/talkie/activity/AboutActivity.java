/*
 * Shows an about screen with the app version, a title-bar back button and a hidden toggle. Ten
 * taps on the tv view flip the global TalkieApplication.debugMode flag and then call logout.
 * onCreate runs initView, which sets the layout, before showVersion looks up tvVersion, so that
 * order must stay.
 */
package com.syvevan.talkie.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.net.AppUtils;

public class AboutActivity extends BaseActivity {

    private void showVersion() {
        String version = AppUtils.getVersionName(this);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(version);
    }

    /**
     * Counts taps on the tv view. It belongs to this activity instance, so a newly created About
     * screen starts again from zero.
     */
    private int clickCount;
    private void initView() {
        setContentView(R.layout.view_about);

        setupTitleBar();
        setupDebugToggle();
    }

    private void setupDebugToggle() {
        findViewById(R.id.tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount ++;
                // Fires on the tenth tap (count 10 > 9) and resets the count, so the next toggle
                // needs ten more taps. Both branches log out after flipping the flag.
                if (clickCount > 9) {
                    clickCount = 0;
                    if (TalkieApplication.debugMode) {
                        TalkieApplication.debugMode = false;
                        logout();
                    } else {
                        TalkieApplication.debugMode = true;
                        logout();
                    }
                }
            }
        });
    }

    private void setupTitleBar() {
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
        initView();
        showVersion();
    }

}
