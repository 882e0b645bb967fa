/*
 * Shows the account balance and up to six top-up promotions, and pays for a chosen promotion
 * through the Alipay SDK. onCreate sets the layout and calls refreshBalance, which GETs
 * /promotions. On a zero error_code it fills the promotion slots and the balance line on the main
 * thread. Tapping a promotion POSTs it as JSON to /transactions/alipay, and a zero error_code
 * hands the returned order string to payWithAlipay. That method runs PayTask on a worker thread
 * and, on status 9000, refreshes the balance again. Each request shows a LoadingDialogFragment
 * tagged "loading", which its callbacks dismiss.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.pay.PayResult;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Promotion;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class BalanceActivity extends BaseActivity {

    /**
     * A balance of exactly 0.0 is shown as a bare 0 with no currency. Any other value is appended
     * the way Java prints a double, then a space and the currency, so 12.5 with CNY reads 12.5 CNY
     * after the label.
     */
    private void showBalance(double balance, String currency, String slogan, String description) {
        if (balance == 0.0) {
            ((TextView) findViewById(R.id.tvBalance)).setText("余额：0");
        } else {
            ((TextView) findViewById(R.id.tvBalance)).setText("余额：" + balance + " " + currency);
        }
        ((TextView) findViewById(R.id.tvSlogan)).setText(slogan);
        ((TextView) findViewById(R.id.tvDescription)).setText(description);
    }

    /**
     * Starts a top-up for one promotion. Gson serializes the whole Promotion object as the request
     * body, so its field names become the JSON keys sent to the server.
     */
    private void pay(final Promotion promotion) {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.show(getSupportFragmentManager(), "loading");

        Request.Builder builder = new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/transactions/alipay");
        builder.post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, new Gson().toJson(promotion)));

        // OkHttp runs these callbacks off the main thread, which is why each toast and view change
        // below is posted to a Handler on the main looper.
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed here and again in finally. A response that is not
                // successful only closes the dialog and shows no toast.
                dialog.dismiss();
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    try {
                        // A body Gson cannot parse lands in the catch and is only logged, without
                        // a message to the user.
                        final OrderPostResp resp = new Gson().fromJson(body, OrderPostResp.class);
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // An error_code of 0 means the server accepted the order, and
                                // order_str is passed unchanged to the payment SDK. Otherwise the
                                // server's error_message is shown.
                                if (resp.status.error_code == 0) {
                                    payWithAlipay(resp.order_str);
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the response once the body string has been read, whether parsing
                        // succeeded or not.
                        response.close();
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    private void payWithAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.payV2 blocks until the payment flow ends, which is why this runnable
                // runs on its own thread rather than the main thread.
                Map<String, String> result = new PayTask(getActivity()).payV2(orderInfo, true);
                // The result is read and shown on the main thread because the toasts and
                // refreshBalance touch views.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PayResult payResult = new PayResult(result);
                        payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                            //支付成功后，更新余额
                            refreshBalance();
                        } else {
                            Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Fills six fixed slots from the list, where index i uses the i-th id of each array, so the
     * three arrays must keep the same length and order. With three promotions, slots 0 to 2 become
     * visible with a pay handler and slots 3 to 5 are hidden. Entries beyond the sixth are never
     * shown.
     */
    private void showPromotions(List<Promotion> promotions) {
        final int[] promotionViewIds = {
                R.id.viewPromotion_0, R.id.viewPromotion_1, R.id.viewPromotion_2,
                R.id.viewPromotion_3, R.id.viewPromotion_4, R.id.viewPromotion_5
        };
        int titleViewIds[] = {
                R.id.tvPromotionTitle_0, R.id.tvPromotionTitle_1, R.id.tvPromotionTitle_2,
                R.id.tvPromotionTitle_3, R.id.tvPromotionTitle_4, R.id.tvPromotionTitle_5
        };
        int priceViewIds[] = {
                R.id.tvPromotionPrice_0, R.id.tvPromotionPrice_1, R.id.tvPromotionPrice_2,
                R.id.tvPromotionPrice_3, R.id.tvPromotionPrice_4, R.id.tvPromotionPrice_5
        };
        for (int i = 0; i < promotionViewIds.length; i ++) {
            View promotionView = findViewById(promotionViewIds[i]);
            TextView titleView = (TextView) findViewById(titleViewIds[i]);
            TextView priceView = (TextView) findViewById(priceViewIds[i]);
            if (i < promotions.size()) {
                final Promotion promotion = promotions.get(i);
                promotionView.setVisibility(View.VISIBLE);
                priceView.setText(promotion.price);
                titleView.setText(promotion.title);
                // Each slot captures its own final Promotion, so a tap pays for the promotion
                // shown in that slot.
                promotionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pay(promotion);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the empty slots' space, so the visible slots
                // stay in place.
                promotionView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initView() {
        setContentView(R.layout.view_balance);

        setupTitleBar();

        findViewById(R.id.tvTransaction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the transaction history screen on top of this one.
                BalanceActivity.this.startActivity(new Intent().setClass(getActivity(), TransactionListActivity.class));
            }
        });
    }

    private void setupTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar's left view closes this screen.
                getActivity().finish();
            }
        });
    }

    /**
     * Gson target for /promotions, so the field names must match the JSON keys. A missing balance
     * stays 0.0, which showBalance renders as a bare 0.
     */
    private static class PromotionResp extends BaseResponse {
        double balance;
        String currency;
        String slogan;
        String description;
        List<Promotion> promotions;
    }

    /**
     * Gson target for the order response. order_str is the string handed to payWithAlipay.
     */
    private static class OrderPostResp extends BaseResponse {
        String order_str;
    }

    /**
     * Reloads balance and promotions together from /promotions. It runs at startup and after each
     * successful payment.
     */
    private void refreshBalance() {
        fetchPromotions();
    }

    /**
     * A plain GET with no body. One response drives both the promotion slots and the balance line.
     */
    private void fetchPromotions() {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.show(getSupportFragmentManager(), "loading");

        Request.Builder builder = new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/promotions");

        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dialog.dismiss();
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    try {
                        final PromotionResp resp = new Gson().fromJson(body, PromotionResp.class);
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resp.status.error_code == 0) {
                                    // Promotions and balance are updated in the same main-thread
                                    // post, so the screen changes in one step.
                                    showPromotions(resp.promotions);
                                    showBalance(resp.balance, resp.currency, resp.slogan, resp.description);
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        refreshBalance();
    }

}
