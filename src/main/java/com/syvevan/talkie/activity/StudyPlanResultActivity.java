/*
 * Shows a list of study plans passed in as JSON, lets the user pick one and, once signed in, posts
 * the chosen plan to the server and hands the returned order string to the Alipay SDK. onCreate
 * parses the "data" extra into plans and marks the first as selected, then builds the list and the
 * confirm button. A group click updates selectedPosition, and the confirm button reads it in
 * submitStudyPlan. The request runs on OkHttp's callback thread, and payWithAlipay runs the
 * blocking payment call on a new thread before posting the outcome toast to the main thread.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.StudyPlanResultAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.pay.PayResult;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class StudyPlanResultActivity extends BaseActivity {

    /**
     * Deserialised from the "data" extra. The same list is handed to the adapter, so the entry
     * posted on confirm is the one at selectedPosition in this list.
     */
    private List<StudyPlanItem> plans;
    /**
     * Index into plans for the current choice. It starts at 0 and is replaced on each group click.
     * It is a boxed Integer, so comparisons with int values below unbox it.
     */
    private Integer selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plans must be loaded before initViews because the adapter is built from this list.
        loadPlansFromIntent();
        initViews();
    }

    private void loadPlansFromIntent() {
        String dataJson = getIntent().getStringExtra("data");
        StudyPlanResultResp resp = new Gson()
            .fromJson(dataJson, StudyPlanResultResp.class);
        plans = resp.plans;
        // Marks the first plan as selected to match selectedPosition 0, which requires the reply
        // to hold at least one plan.
        plans.get(0).selected = true;
        selectedPosition = 0;
    }


    private void initViews() {
        setContentView(R.layout.view_study_plan_result);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.exp_list_study_plan);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new StudyPlanResultAdapter(plans));
        ((StudyPlanResultAdapter) recyclerView.getAdapter()).setOnGroupClickListener(
            new StudyPlanResultAdapter.OnGroupClickListener() {
                @Override
                public void onGroupClick(StudyPlanItem item, int position) {
                    // Only the position is stored. The item argument is not used, so the plan sent
                    // later is looked up again from plans.
                    selectedPosition = position;
                    // INVALID_POSITION is -1, so only positions 0, 1 and 2 scroll the list to the
                    // clicked row; later positions are stored without scrolling.
                    if(selectedPosition!= android.widget.ExpandableListView.INVALID_POSITION&&selectedPosition<=2)
                    recyclerView.scrollToPosition(position);

                }
            }
        );

        TextView confirm = (TextView) findViewById(R.id.text_study_plan_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStudyPlan();
            }
        });
    }

    private void submitStudyPlan() {
        // Uses the same 0 to 2 window as the click handler, so a selection past the third row
        // makes the confirm button do nothing.
        if (selectedPosition!= android.widget.ExpandableListView.INVALID_POSITION&&selectedPosition<=2) {
            // A signed-out user is sent to SignInActivity and this screen is finished, so the
            // current choice is not kept.
            if (!TalkieApplication.isLoggedIn()) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SignInActivity.class);
                startActivity(intent);
                getActivity().finish();
            } else {
                if (selectedPosition == null) {
                    Toast.makeText(getActivity(), "请选择您的学习计划", Toast.LENGTH_LONG).show();
                }

                final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
                loadingDialog.show(getSupportFragmentManager(), "loading");

                Log.e(tag, "planSelected = " + selectedPosition);

                // The body is the selected StudyPlanItem serialised by Gson, so its title,
                // subtitle and selected fields are what the server receives.
                Request.Builder requestBuilder =
                    new Request.Builder()
                        .url(ApiHost.getBaseUrl() + "/study_plans")
                        .post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON,
                            new Gson().toJson(plans.get(selectedPosition)))
                        );

                HttpClient.client.newCall(requestBuilder.build()
                ).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        loadingDialog.dismiss();
                        if (!response.isSuccessful()) {
                            loadingDialog.dismiss();
                        } else {
                            String body = response.body().string();
                            // Payment starts only when the body parses and error_code is 0. A
                            // non-zero code only reaches the log line below.
                            CreateStudyPlanResp resp = new Gson().fromJson(body, CreateStudyPlanResp.class);
                            if (resp.status.error_code == 0) {
                                payWithAlipay(resp.order_str);
                            }
                            Log.e(tag, body);
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        // onFailure runs off the main thread, so the dismiss and the toast are
                        // posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    Toast.makeText(
                                        getActivity(),
                                        getResources().getString(R.string.network_exception),
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        );
                    }
                });
            }
        }
    }

    /**
     * payV2 blocks until the payment flow returns, so it runs on a fresh thread. The result map is
     * then wrapped in PayResult and read on the main thread, where toasts can be shown.
     */
    private void payWithAlipay(final String orderStr) {
        //orderStr是后台在请求/study_plans 接口后所获得的订单参数。
        //使用Handler切换主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
                final Map<String,String> result = alipay.payV2(orderStr,true);
                Handler testHandler = new Handler(getMainLooper());
                testHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PayResult payResult = new PayResult(result);
                        String resultStatus = payResult.getResultStatus();
                        // TextUtils.equals accepts a null status, so a missing status falls to the
                        // last branch like any other value besides 9000 and 8000.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(getActivity(), "学习计划创建成功，一定要按时上课哦！", Toast.LENGTH_LONG).show();
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(getActivity(), "支付宝尚未告知支付结果，请点击'上麦'重试", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "支付失败，以为您创建了学习计划，记得按时上课哦！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Bound to the list rows and also posted as the request body. selected is set here only for
     * the first item.
     */
    public static class StudyPlanItem {
        public String title;
        public String subtitle;
        public boolean selected = false;
    }

    private static class StudyPlanResultResp extends BaseResponse {
        public List<StudyPlanItem> plans;
    }

    /**
     * Reply to the create call. order_str is passed unchanged to payV2, and id is not read in this
     * screen.
     */
    private static class CreateStudyPlanResp extends BaseResponse {
        public Long id;
        public String order_str;
    }
}
