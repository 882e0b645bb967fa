/*
 * Follows the same edit-and-return flow as Input1Activity, but with layout view_input_2 and the
 * back action on the ivTitleBarLeft view. The TITLE and CONTENT extras are shown when not empty,
 * and the right title bar button returns the edited text under CONTENT with RESULT_OK and closes.
 * The back view closes without a result.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvevan.talkie.R;

public class Input2Activity extends BaseActivity {

    private void initViews(){
        setContentView(R.layout.view_input_2);
        initTitleBar();
        initContent();
    }

    private void initTitleBar(){
        findViewById(R.id.ivTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without setResult the caller receives the default RESULT_CANCELED.
                getActivity().finish();
            }
        });
        String title=getIntent().getStringExtra("com.syvevan.talkie.extra.TITLE");
        if(!TextUtils.isEmpty(title)){
            ((TextView)findViewById(R.id.tvTitleBarCenter)).setText(title);
        }
        findViewById(R.id.tvTitleBarRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content=((TextView)findViewById(R.id.et)).getText().toString();
                Intent data=new Intent();
                data.putExtra("com.syvevan.talkie.extra.CONTENT",content);
                setResult(RESULT_OK,data);
                getActivity().finish();
            }
        });
    }

    private void initContent(){
        String content=getIntent().getStringExtra("com.syvevan.talkie.extra.CONTENT");
        // TextUtils.isEmpty covers both a missing extra and an empty one, so the layout's own text
        // stays in either case.
        if(!TextUtils.isEmpty(content)){
            ((TextView)findViewById(R.id.et)).setText(content);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
