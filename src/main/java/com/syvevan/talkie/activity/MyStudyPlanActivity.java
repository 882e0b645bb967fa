/*
 * Shows the user's study plan and starts its Alipay payment. onCreate inflates the layout, binds
 * the back button and calls loadPlans, which sends a GET to /study_plans with an X-Talkie-Api: v3
 * header. If the reply has both href and study_plan, the href, order string and title go into
 * fields and showPlanDetail loads the href into a WebView and binds two pay buttons. Otherwise
 * showEmptyState shows a button that opens StudyPlanActivity at step 1. startPay runs
 * PayTask.payV2 on a new thread and posts a toast chosen by the result status back to the main
 * thread.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syvevan.talkie.R;
import com.syvevan.talkie.pay.PayResult;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.StudyPlan;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyStudyPlanActivity extends BaseActivity {
    /**
     * Created on the first successful load, and each later successful load adds one more plan to
     * it.
     */
    private List<StudyPlan> studyPlans;

    /**
     * payV2 blocks until the payment flow returns, so it runs on its own thread, and only the
     * toast goes back to the main thread.
     */
    private void startPay(String string) {
        final String p = string;
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
                final Map<String, String> map = alipay.payV2(p, true);
                // The result is handled on the main looper so that the toast is shown from the UI
                // thread.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PayResult payResult = new PayResult(map);
                        // TextUtils.equals is null-safe: "9000" gives a long toast, "8000" a short
                        // one, and any other status, null included, gives the third short toast.
                        String resultStatus = payResult.getResultStatus();
                        if (TextUtils.equals(resultStatus, "9000"))
                            Toast.makeText(MyStudyPlanActivity.this.getActivity(), "学习计划创建成功，一定要按时上课哦！", Toast.LENGTH_LONG).show();
                        else if (TextUtils.equals(resultStatus, "8000"))
                            Toast.makeText(MyStudyPlanActivity.this.getActivity(), "支付宝尚未告知支付结果，请点击'上麦'重试", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(MyStudyPlanActivity.this.getActivity(), "支付失败，以为您创建了学习计划，记得按时上课哦！", Toast.LENGTH_SHORT).show();


                    }
                });
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void bindTitleBarListeners() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Swaps the plan section for the create section; the button here starts StudyPlanActivity with
     * the same step 1 and question extras as the one in the plan detail.
     */
    private void showEmptyState() {
        findViewById(R.id.linear_my_study_plan).setVisibility(View.GONE);
        findViewById(R.id.linear_create_plan).setVisibility(View.VISIBLE);
        findViewById(R.id.linear_create_plan_when_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyStudyPlanActivity.this.getActivity(), StudyPlanActivity.class);
                intent.putExtra("step", 1);
                intent.putExtra("question", "学习目标");
                startActivity(intent);
            }
        });

    }

    /**
     * All three are set together in loadPlans just before showPlanDetail; the pay handlers read
     * orderString when clicked, not when bound.
     */
    private String webUrl, orderString, planTitle;

    private void showPlanDetail() {

        findViewById(R.id.linear_my_study_plan).setVisibility(View.VISIBLE);

        findViewById(R.id.linear_create_plan).setVisibility(View.GONE);
        findViewById(R.id.rel_create_study_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyStudyPlanActivity.this.getActivity(), StudyPlanActivity.class);
                intent.putExtra("step", 1);
                intent.putExtra("question", "学习目标");
                startActivity(intent);
            }
        });
        WebView webView = (WebView) findViewById(R.id.webview_my_plan);
        webView.loadUrl(webUrl);
        ((TextView) findViewById(R.id.tx_my_plan_subtitle)).setText(planTitle);
        // tx_to_pay and ic_more both start the same payment with the stored order string.
        findViewById(R.id.tx_to_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPay(orderString);


            }
        });
        findViewById(R.id.ic_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPay(orderString);


            }
        });
    }

    /**
     * Shows a loading dialog and fetches the current plan; every path of the callback posts a
     * dismiss of that dialog to the main thread.
     */
    private void loadPlans() {
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");

        Request.Builder requestBuilder = new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/study_plans");
        requestBuilder.addHeader("X-Talkie-Api", "v3");

        Call call = HttpClient.client.newCall(requestBuilder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // The failure path also stops the srl swipe indicator, so that view must exist in
                // this layout.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.network_exception),
                                Toast.LENGTH_LONG).show();
                        loading.dismiss();
                        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    try {
                        final MyStudyPlanResp resp = new Gson().fromJson(body, MyStudyPlanResp.class);
                        // A missing status is turned into an exception so it takes the catch path:
                        // a body of {} gives a null status, which throws, goes to onFailure and
                        // shows the network toast.
                        if (resp == null || resp.status == null) throw new JsonParseException("no status");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resp.status.error_code == 0) {
                                    // Both href and study_plan are required, and either one being
                                    // null shows the empty state.
                                    if (resp.href != null && resp.study_plan != null) {

                                        if (studyPlans == null) studyPlans = new ArrayList<>();
                                        studyPlans.add(resp.study_plan);

                                        webUrl = resp.href;
                                        orderString = resp.order_str;
                                        planTitle = resp.title;
                                        showPlanDetail();
                                    } else showEmptyState();

                                } else Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    } finally {
                        // Runs after both success and the catch, closing the body and dismissing
                        // the dialog.
                        response.body().close();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                            }
                        });
                    }
                } else {
                    // A non-2xx reply only closes the body and dismisses the dialog, with no
                    // toast.
                    response.body().close();
                    new Handler(getMainLooper()).post(new Runnable() {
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_my_study_plan);
        bindTitleBarListeners();
        loadPlans();
    }


    /**
     * Gson fills these by their JSON key names, and status comes from BaseResponse.
     */
    private static class MyStudyPlanResp extends BaseResponse {
        StudyPlan study_plan;
        String href, order_str, title;

    }


}
