/*
 * Shows the wallet balance and coupon count fetched from the /common/wallet/ endpoint, plus a
 * badge driven by the stored coupon unread count. onCreate reads the count and builds the views.
 * Each onResume rereads the count and calls loadWallet, so the first fetch happens at the first
 * resume. loadWallet sends users without a token to SignInActivity and closes this screen. Network
 * callbacks arrive off the main thread, so every view and dialog change they make is posted to the
 * main looper.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public class WalletActivity extends BaseActivity {

    /**
     * Local copy of the stored count; only the badge visibility reads it.
     */
    private int couponUnreadCount;

    /**
     * Gson fills fields by JSON key name, so the reply must use balance and coupon_count; absent
     * keys leave 0. status comes from BaseResponse.
     */
    private static class WalletResp extends BaseResponse {
        double balance;
        long coupon_count;
    }

    /**
     * Writes raw values plus a unit suffix. Because balance is a double, a balance of 10 shows as
     * 10.0.
     */
    private void bindWallet(WalletResp resp) {
        ((TextView) findViewById(R.id.tvBalance)).setText(resp.balance + " 元");
        ((TextView) findViewById(R.id.tvCoupon)).setText(resp.coupon_count + " 张");
    }

    private void setupViews() {
        // The layout must be set before any findViewById below, including the one in
        // setupTitleBar.
        setContentView(R.layout.view_wallet);
        setupTitleBar();

        findViewById(R.id.viewBalance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent().setClass(getActivity(), BalanceActivity.class));
            }
        });

        findViewById(R.id.viewCoupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent().setClass(getActivity(), CouponListActivity.class));
            }
        });

        // Uses the count read in onCreate just before this call.
        if (couponUnreadCount > 0) {
            findViewById(R.id.ic_coupon_unread).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ic_coupon_unread).setVisibility(View.GONE);
        }
    }

    private void setupTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    private void loadWallet() {
        // The check runs on every resume, so a token lost while away sends the user to sign in
        // instead of making the request.
        if (!TalkieApplication.isLoggedIn()) {
            startActivity(new Intent().setClass(getActivity(), SignInActivity.class));
            getActivity().finish();
            return;
        }

        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");
        Request.Builder requestBuilder = new Request.Builder().url(ApiHost.getBaseUrl() + "/common/wallet/");
        HttpClient.client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    String jsonStr = response.body().string();
                    try {
                        final WalletResp resp = new Gson().fromJson(jsonStr, WalletResp.class);
                        // An empty body makes Gson return null. That, or a reply without status,
                        // is turned into an exception so it takes the same path as a network
                        // error.
                        if (resp == null || resp.status == null) throw new JsonParseException("no status");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // error_code 0 is the only value treated as success; any other
                                // shows the server's error_message.
                                if (resp.status.error_code == 0) {
                                    bindWallet(resp);
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors reuse onFailure for the network-error toast. The finally
                        // block still posts its own dismiss.
                        onFailure(call, new IOException(e));
                    } finally {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // A non-2xx reply is closed unread and reported through onFailure, for example
                    // as "HTTP 500".
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setupViews, which sets the badge from this value.
        couponUnreadCount = TalkieApplication.getCouponUnread();

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the count again, updating the badge and fetching the wallet again lets changes
        // made while another screen was in front show on return; the loaded texts stay until then.
        couponUnreadCount = TalkieApplication.getCouponUnread();
        findViewById(R.id.ic_coupon_unread).setVisibility(couponUnreadCount > 0 ? View.VISIBLE : View.GONE);
        loadWallet();
    }
}
