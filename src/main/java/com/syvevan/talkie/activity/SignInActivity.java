/*
 * Signs a user in with a phone number and a password. The region chosen in CountryListActivity
 * comes back through onActivityResult and fills the region code text. submitSignIn joins that text
 * with the phone field, and signIn posts both as a form. The request runs on OkHttp's thread. Each
 * outcome is posted to the main looper, which closes the loading dialog and either hands the
 * returned user's fields to loginIm or shows a toast. The sign-up link replaces this screen with
 * SignUpActivity.
 */
package com.syvevan.talkie.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Country;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Sign-in by phone and password. The full phone number is the region code text followed by the
 * phone field, as on sign-up. On success BaseActivity.loginIm logs into IM, saves the login, binds
 * push, then opens MainActivity, as after sign-up.
 */
public class SignInActivity extends BaseActivity {

    /**
     * Gson fills user by name, next to the status from BaseResponse.
     */
    private static class SignInResp extends BaseResponse {
        User user;
    }

    private void initViews() {
        setContentView(R.layout.view_sign_in);
        initTitleBar();
        findViewById(R.id.tvPhoneRegionCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(new Intent().setClass(getActivity(), CountryListActivity.class), 0);
            }
        });
        findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSignIn();
            }
        });
        findViewById(R.id.tvSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SignUpActivity.class));
                // Finished so that going back from sign-up does not return here.
                getActivity().finish();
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

    /**
     * No field is checked here; empty text is sent as it is.
     */
    private void submitSignIn() {
        EditText phone = (EditText) findViewById(R.id.etPhone);
        EditText password = (EditText) findViewById(R.id.etPassword);
        TextView regionCode = (TextView) findViewById(R.id.tvPhoneRegionCode);
        // The region code is not separated from the number; for example, region text "+1" and
        // field "5550100" send "+15550100".
        signIn(regionCode.getText().toString() + phone.getText().toString(), password.getText().toString());
    }

    private void signIn(String phone, String password) {
        // One dialog per request; every path below dismisses it on the main looper.
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");
        // Sent as a form body (application/x-www-form-urlencoded), unlike the JSON body that
        // ReviewActivity posts.
        Request request = new Request.Builder().url(ApiHost.getBaseUrl() + "/users/signin/")
                .post(new FormBody.Builder().add("phone", phone).add("password", password).build())
                .build();
        HttpClient.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status shows the network message and returns before the body is read.
                if (!response.isSuccessful()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // Read outside the try, so the catch below covers only parsing and posting.
                String resp = response.body().string();
                try {
                    final SignInResp result = new Gson().fromJson(resp, SignInResp.class);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // This dialog is closed before loginIm, which shows its own.
                            loading.dismiss();
                            if (result.status.error_code == 0) {
                                // The token and ids go straight to loginIm, so a successful result
                                // is expected to carry a user.
                                loginIm(result.user.token, result.user.id, result.user.type, result.user.im_user_id, result.user.tc_user_sign);
                            } else {
                                Toast.makeText(getActivity(), result.status.error_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A body Gson cannot parse only closes the dialog; no message is shown.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The region picked in CountryListActivity replaces the region code text.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // With RESULT_OK, the picker is expected to return the country extra.
            Country country = (Country) data.getSerializableExtra("com.syvevan.talkie.extra.COUNTRY");
            ((TextView) findViewById(R.id.tvPhoneRegionCode)).setText(country.area_code);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
