/*
 * Lets the user change the account phone number after SMS verification. The request label sends
 * the region code joined to the typed number to the SMS endpoint, and a zero error_code starts a
 * 20-second countdown that keeps the label disabled. The confirm label posts the same joined
 * number with the typed code to the phone endpoint, and on success returns to MainActivity. Both
 * requests run through the shared OkHttp client, whose callbacks arrive off the main thread, so
 * each dialog dismissal, toast and navigation is posted to the main looper.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PhoneEditActivity extends BaseActivity {

    /**
     * Disabling the label first blocks a second request until onFinish enables it again. The timer
     * runs 20000 ms and ticks about every 1000 ms. The resp argument is not read here.
     */
    private void startSmsCountdown(BaseResponse resp) {
        final TextView smsCodeView = (TextView) findViewById(R.id.tvSmsCodeRequest);
        smsCodeView.setEnabled(false);
        new CountDownTimer(20000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 15400 ms left reads as "15 seconds
                // remaining".
                smsCodeView.setText(millisUntilFinished / 1000 + " seconds remaining");
            }

            public void onFinish() {
                smsCodeView.setText("request sms code");
                smsCodeView.setEnabled(true);
            }

        }.start();
    }

    /**
     * The countdown starts only once the server answers with error_code 0. A network failure or an
     * HTTP error status dismisses the dialog and shows a toast instead.
     */
    private void requestSmsCode(String phone) {
        // Shown before the request is built and dismissed later on the main thread, either by
        // onFailure or by the finally block after parsing.
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        // Serialized by Gson into a flat JSON object with the fields phone and usage, where usage
        // is always "reset" here.
        Map<String, String> requestData = new HashMap<>();
        requestData.put("phone", phone);
        requestData.put("usage", "reset");

        String url = ApiHost.getBaseUrl() + "/requestsmscode/";
        Gson gson = new Gson();
        Request req = new Request.Builder().url(url).post(
                RequestBody.create(HttpClient.MEDIA_TYPE_JSON, gson.toJson(requestData))).build();
        // enqueue returns at once and the callback runs on an OkHttp worker thread, which is why
        // every view and toast change below goes through a main-looper Handler.
        HttpClient.client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(),getText(R.string.network_exception) ,Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                final BaseResponse resp;
                if (httpResponse.isSuccessful()) {
                    // string() reads the whole body into memory and closes it, so the body can be
                    // read only this once.
                    String json = httpResponse.body().string();
                    Gson gson = new Gson();
                    try {
                        // If parsing throws, the catch only prints the trace: no toast appears,
                        // but the finally block still removes the dialog.
                        resp = gson.fromJson(json, BaseResponse.class);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // error_code 0 is taken as success. Any other code shows the
                                // server's error_message as a long toast.
                                if (resp.status.error_code == 0) {
                                    startSmsCountdown(resp);
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Posted after the result runnable to the same looper, so the dialog is
                        // dismissed after the countdown starts or the error toast is shown.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // A non-2xx status closes the unread body and goes through onFailure, so it
                    // takes the same dismiss-and-toast path as a network error. For example, a 500
                    // response becomes an IOException with the message "HTTP 500".
                    httpResponse.close();
                    onFailure(call, new IOException("HTTP " + httpResponse.code()));
                }
            }
        });
    }

    /**
     * Follows the same request, parse and dismiss pattern as requestSmsCode, but sends the phone
     * and the SMS code to the user phone endpoint.
     */
    private void updatePhone(String phone, String code) {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        Map<String, String> requestData = new HashMap<>();
        requestData.put("phone", phone);
        requestData.put("code", code);

        String url = ApiHost.getBaseUrl() + "/users/phone/";
        Gson gson = new Gson();
        Request req = new Request.Builder().url(url).post(
                RequestBody.create(HttpClient.MEDIA_TYPE_JSON, gson.toJson(requestData))).build();
        HttpClient.client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                final BaseResponse resp;
                if (httpResponse.isSuccessful()) {
                    String json = httpResponse.body().string();
                    Log.e(tag,"requestSmsCode  resp:"+json);
                    Gson gson = new Gson();
                    try {
                        resp = gson.fromJson(json, BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resp.status.error_code == 0) {
                                    Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    // Used together with CLEAR_TOP: when MainActivity is already
                                    // in the task, the activities above it, including this one,
                                    // are finished, and the existing instance gets the intent
                                    // instead of a new one being stacked.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                } else {
                    httpResponse.close();
                    onFailure(call, new IOException("HTTP " + httpResponse.code()));
                }
            }
        });

    }

    /**
     * The layout must be set before the two setup calls, because both look up views in it with
     * findViewById.
     */
    private void initView() {
        setContentView(R.layout.view_phone_edit);
        setupTitleBar();
        setupClickListeners();
    }

    private void setupTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void setupClickListeners() {
        findViewById(R.id.tvPhoneRegionCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.tvSmsCodeRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and the region-code join happen in requestSmsCodeFromInput before any
                // network call.
                requestSmsCodeFromInput();
            }
        });

        findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhoneChange();
            }
        });
    }

    /**
     * An empty number marks the field with an error and sends nothing. The SMS code field is not
     * checked here.
     */
    private void requestSmsCodeFromInput() {
        EditText etPhone = (EditText) findViewById(R.id.etPhone);
        String phone = etPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            etPhone.setError("不能为空");
            return;
        }
        // The region code text is joined onto the typed number, as in submitPhoneChange, so the
        // code is sent for the number the update names.
        requestSmsCode(((TextView) findViewById(R.id.tvPhoneRegionCode)).getText().toString() + phone);
    }

    private void submitPhoneChange() {
        EditText etPhone = (EditText) findViewById(R.id.etPhone);
        EditText etSmsCode = (EditText) findViewById(R.id.etSmsCode);
        TextView tvCountryCode = (TextView) findViewById(R.id.tvPhoneRegionCode);
        String phone = etPhone.getText().toString();
        String smsCode = etSmsCode.getText().toString();
        String phoneRegionCode = tvCountryCode.getText().toString();
        // The checks run in order, so only the first empty field shows an error. For example, with
        // both fields empty, only the phone field is marked.
        if (TextUtils.isEmpty(phone)) {
            etPhone.setError("不能为空");
            return;
        }
        if (TextUtils.isEmpty(smsCode)) {
            etSmsCode.setError("不能为空");
            return;
        }
        // The region text is prepended unchanged, so "+1" and "5550100" are sent as "+15550100".
        updatePhone(phoneRegionCode + phone, smsCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the screen on creation. Nothing is loaded from the network until a label is
        // clicked.
        initView();
    }
}
