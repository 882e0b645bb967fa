/*
 * Shows the invite detail text that InviteActivity passes under the EXTRA_DATA key in a single
 * TextView, with a back button that finishes the screen.
 */
package com.syvevan.talkie.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvevan.talkie.R;

public class InviteDetailActivity extends BaseActivity {
    private String inviteDetail;

    private void readExtra() {
        inviteDetail = getIntent().getStringExtra("com.syvevan.talkie.EXTRA_DATA");
    }

    private void initView() {
        setContentView(R.layout.view_invite_detail);
        initTitleBar();
        ((TextView)findViewById(R.id.tv)).setText(inviteDetail);
    }

    private void initTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readExtra must run before initView, which copies inviteDetail into the text view.
        readExtra();
        initView();
    }
}
