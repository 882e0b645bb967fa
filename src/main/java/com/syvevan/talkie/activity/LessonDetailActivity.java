/*
 * Shows one lesson's detail screen and drives every action a user can take on it. onCreate takes
 * the Lesson from the launching intent and wires the views. onPostResume then calls refreshLesson,
 * which fetches the lesson detail and the first page of students as two independent OkHttp calls.
 * A successful detail response replaces the lesson and invite fields, and refreshLessonViews
 * rebinds topic, time, teacher, operation buttons and the web detail. Operation buttons dispatch
 * on a server-supplied type to apply, cancel, verify-and-enter-live, share, prepare or review.
 * Every network callback posts its UI work to the main looper, so shared fields are only written
 * there.
 */
package com.syvevan.talkie.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.StudentAdapter;
import com.syvevan.talkie.adapter.TopicHintAdapter2;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.data.GlobalState;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Coupon;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.Operation;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.AppUtils;
import com.syvevan.talkie.net.DateUtils;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.pay.PayResult;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;
import com.tencent.av.PingResult;
import com.tencent.av.ServerInfo;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of one screen: the current lesson, the bound teacher, the invite used for
 * sharing, the student paging cursor and one reusable loading dialog for the paid-apply chain.
 * Other flows create their own short-lived LoadingDialogFragment per request.
 */
public class LessonDetailActivity extends BaseActivity {

    /**
     * Relative path of the next student page, exactly as the server sent it in
     * StudentListResp.next, later prefixed with ApiHost.getBaseUrl(). An empty value marks the end
     * of the list, and loadStudents sets the list's load state from it.
     */
    private String nextUrl;
    /**
     * Starts as the intent extra and is replaced by the server copy on every successful detail
     * load. Its id builds the URL of every lesson request, and refreshLesson is always called with
     * this field.
     */
    private Lesson lesson;
    /**
     * Set by bindTeacher to the lesson's first teacher and read by openTeacherDetail. It stays
     * null while the lesson has no teacher.
     */
    private User teacher;
    /**
     * Filled only from a successful detail response. Until then shareInvite does nothing, so both
     * share entry points stay inert.
     */
    private InviteResp invite;
    /**
     * Shared by applyPaidLesson, requestPayment and hideLoading so the dialog shown at the start
     * of a paid apply can be dismissed by whichever step ends the chain. It is created lazily once
     * and then reused.
     */
    private LoadingDialogFragment loadingDialog;

    /**
     * Gson target for GET /lessons/{id}. The status with error_code and error_message comes from
     * BaseResponse, and a code of 0 means success everywhere in this class.
     */
    private static class LessonDetailResp extends BaseResponse {
        Lesson lesson;
        InviteResp invite;
    }

    /**
     * Its three strings are joined, one per line, into the text sent by shareInvite.
     */
    private static class InviteResp extends BaseResponse {
        String invite_title;
        String name_card_display;
        String name_card_copy;
    }


    /**
     * One page of students plus the path of the following page; an empty next ends paging.
     */
    private static class StudentListResp extends BaseResponse {
        List<User> students;
        String next;
    }

    /**
     * Only is_teacher_online and the "type" and "check" entries of verification are read, all in
     * verifyLesson.
     */
    private static class VerifyResp extends BaseResponse {
        boolean is_teacher_online;
        Map<String, String> verification;
        String room_url;
    }
    /**
     * Payment summary shown by createPaymentView. order_str is handed unchanged to the Alipay
     * PayTask when the user confirms.
     */
    private static class PaymentResp extends BaseResponse {
        Boolean unpaid_plan;
        String order_str;
        Integer balance;
        Coupon coupon;
        Integer gap;
    }

    boolean pending = false;
    NumberFormat percentFormat = NumberFormat.getPercentInstance();
    private List<PingResult> pingResults = new ArrayList<>();
    private List<ServerInfo> serverInfos = new ArrayList<>();
    private List<ServerInfo> extraServerInfos = new ArrayList<>();

    /**
     * Reads the lesson under the app's EXTRA_LESSON key; the value is null when the launcher did
     * not supply one.
     */
    private void readLessonFromIntent() {
        lesson = (Lesson) getIntent().getSerializableExtra("com.syvevan.talkie.EXTRA_LESSON");
    }

    /**
     * Rebinds every lesson-dependent view from the current lesson field. The null guard skips all
     * binding when no lesson is available.
     */
    private void refreshLessonViews() {
        if (lesson != null) {
            bindTopic();
            bindLessonTime();
            bindTeacher();
            setupOperations();
            loadTopicDetail();
        }
    }

    /**
     * Loads the topic's detail_zh URL into the WebView. Nothing is loaded when the lesson has no
     * topic.
     */
    private void loadTopicDetail() {
        if(lesson.topic != null){
            WebView wv = (WebView) findViewById(R.id.wv);
            wv.loadUrl(lesson.topic.detail_zh);
        }
    }

    /**
     * Renders at most two operation slots. For example, operations [apply] shows slot 0 bound to
     * apply and hides slot 1, while [apply, share] shows and binds both. An empty or null list
     * hides the whole operation area. A list of three or more, or one whose relevant entry is
     * null, leaves both slots as they were.
     */
    private void setupOperations() {
        if (lesson.operations == null || lesson.operations.size() == 0) {
            findViewById(R.id.viewOperation).setVisibility(View.GONE);
        } else {
            findViewById(R.id.viewOperation).setVisibility(View.VISIBLE);
            View opView0 = findViewById(R.id.viewOperation_0);
            View opView1 = findViewById(R.id.viewOperation_1);

            // A single non-null operation uses slot 0 only, so slot 1 must be hidden explicitly.
            // Otherwise a second action from an earlier binding would stay visible.
            if (lesson.operations.size() == 1 && lesson.operations.get(0) != null) {
                opView0.setVisibility(View.VISIBLE);
                opView1.setVisibility(View.GONE);
                bindOperation(0, lesson.operations.get(0));
            } else if (lesson.operations.size() == 2 && lesson.operations.get(1) != null) {
                opView0.setVisibility(View.VISIBLE);
                opView1.setVisibility(View.VISIBLE);
                bindOperation(0, lesson.operations.get(0));
                bindOperation(1, lesson.operations.get(1));
            }
        }
    }

    /**
     * Picks the view, title and subtitle of slot 0 or 1 by index, then fills them from the
     * operation. An index other than 0 or 1 leaves all three views null.
     */
    private void bindOperation(int index, final Operation operation) {
        View operationView = null;
        TextView operationTitle = null;
        TextView operationSubtitle = null;
        if (index == 0) {
            operationView = findViewById(R.id.viewOperation_0);
            operationTitle = (TextView) findViewById(R.id.tvOperation_0_title);
            operationSubtitle = (TextView) findViewById(R.id.tvOperation_0_subtitle);
        } else if (index == 1) {
            operationView = findViewById(R.id.viewOperation_1);
            operationTitle = (TextView) findViewById(R.id.tvOperation_1_title);
            operationSubtitle = (TextView) findViewById(R.id.tvOperation_1_subtitle);
        }

        // An empty title hides the title view. Nothing here makes it visible again, so it stays
        // hidden across later bindings of the same slot.
        if (!TextUtils.isEmpty(operation.title)) {
            operationTitle.setText(operation.title);
        } else {
            operationTitle.setVisibility(View.GONE);
        }

        // A non-empty subtitle is wrapped in parentheses; a sub_title of "3 left" is displayed as
        // "(3 left)".
        if (!TextUtils.isEmpty(operation.sub_title)) {
            operationSubtitle.setVisibility(View.VISIBLE);
            operationSubtitle.setText("(" + operation.sub_title + ")");
        } else {
            operationSubtitle.setVisibility(View.GONE);
        }

        // An empty type or the type "finished" leaves the slot disabled, so it cannot be clicked.
        // Any other type enables the slot and installs a click listener that dispatches on the
        // type.
        if (TextUtils.isEmpty(operation.type)) {
            operationView.setEnabled(false);
        } else {
            operationView.setEnabled(true);

            if (TextUtils.equals(operation.type, "finished")) {
                operationView.setEnabled(false);
            } else {
                operationView.setEnabled(true);
                operationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The operation is captured final, so the switch reads the type it had
                        // when the slot was bound. Every case except share first checks login;
                        // without it the token is cleared and SignUpActivity opens. A type
                        // matching no case does nothing on click.
                        switch (operation.type) {
                            case "apply":
                                if (TalkieApplication.isLoggedIn()) {
                                    applyLesson();
                                } else {
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignUpActivity.class));
                                }
                                break;
                            case "cancel":
                                if (TalkieApplication.isLoggedIn()) {
                                    cancelLesson();
                                } else {
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignUpActivity.class));
                                }
                                break;
                            case "verify":
                                if (TalkieApplication.isLoggedIn()) {
                                    // The verify operation's href is the server path that
                                    // verifyLesson POSTs to.
                                    verifyLesson(operation.href);
                                } else {
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignUpActivity.class));
                                }
                                break;
                            case "share":
                                // Sharing needs no login check here because shareInvite does its
                                // own.
                                shareInvite();
                                break;
                            case "prepare":
                                if (TalkieApplication.isLoggedIn()) {
                                    openStudyHints();
                                } else {
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignUpActivity.class));
                                }
                                break;
                            case "review":
                                if (TalkieApplication.isLoggedIn()) {
                                    openReview(operation.href);
                                } else {
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignUpActivity.class));
                                }
                                break;
                            case "evaluate":
                                if (TalkieApplication.isLoggedIn()) {
                                    evaluateLesson(operation.href);
                                } else {
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignUpActivity.class));
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the review screen's extras. The current user is looked up by id among the students
     * already loaded into the adapter. If the user is not on a loaded page, mine stays null and
     * null is sent as the VIP extra. The teacher is always lesson.teachers[0].
     */
    private void openReview(String href) {
        User teacher = lesson.teachers.get(0);
        // Reads the list straight from the adapter installed in setupStudentList. This cast
        // depends on initView having run first.
        List<User> studentList = ((StudentAdapter)(((RecyclerView) findViewById(R.id.rvStudent))
                .getAdapter())).getStudents();
        User mine = null;
        for (User student :
                studentList) {
            if (student.id == TalkieApplication.getLoginUserId()) {
                mine = student;
                break;
            }
        }

        Intent intent = new Intent(getActivity(), ReviewActivity.class);
        intent.putExtra("com.syvevan.talkie.extra.HREF", href);
        intent.putExtra("com.syvevan.talkie.extra.LESSON", lesson);
        intent.putExtra("com.syvevan.talkie.extra.TEACHER", teacher);
        intent.putExtra("com.syvevan.talkie.extra.VIP", mine);
        startActivity(intent);

    }

    /**
     * Invoked for the evaluate operation; has no body.
     */
    private void evaluateLesson(String href) {
    }

    /**
     * Free apply: POSTs an empty form to /lessons/{id}/apply?type=2. Status 0 reloads the lesson
     * and students, and 401 or 403 also clears the token and opens SignInActivity. The loading
     * dialog is local to this call.
     */
    private void applyLesson() {
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");
        HttpClient.client.newCall(new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/lessons/" + this.lesson.id + "/apply?type=2")
                .post(new FormBody.Builder().build())
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string
                                .network_exception), Toast.LENGTH_LONG).show();
                        loading.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx response is parsed. Any other code closes the response and goes
                // through onFailure, so the user sees the same network toast and the dialog is
                // dismissed.
                if (response.isSuccessful()) {
                    final String respStr = response.body().string();
                    try {
                        // A parse failure is caught below. Only the dismiss in finally then runs,
                        // with no toast.
                        final BaseResponse baseResp = new Gson().fromJson(respStr, BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread because refreshLesson and Toast touch
                                // views.
                                if(baseResp.status.error_code == 0){
                                    refreshLesson(lesson);
                                }else{
                                    Toast.makeText(getActivity(), baseResp.status.error_message, Toast.LENGTH_LONG).show();
                                    if (baseResp.status.error_code == 403 || baseResp.status.error_code==401){
                                        TalkieApplication.clearToken();
                                        startActivity(new Intent(getActivity(), SignInActivity.class));
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // Always reached, so the loading dialog is dismissed whether parsing
                        // succeeded or threw. Its runnable is posted after the result runnable, so
                        // the result is handled before the dialog closes.
                        response.body().close();

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                            }
                        });
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Free cancel: the same request flow as applyLesson against /lessons/{id}/cancel?type=2. Here
     * an error status only shows its message, with no redirect to sign-in on 401 or 403.
     */
    private void cancelLesson() {
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");
        HttpClient.client.newCall(new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/lessons/" + this.lesson.id + "/cancel?type=2")
                .post(new FormBody.Builder().build())
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string
                                .network_exception), Toast.LENGTH_LONG).show();
                        loading.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String respStr = response.body().string();
                    try {
                        final BaseResponse baseResp = new Gson().fromJson(respStr,
                                BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(baseResp.status.error_code == 0){
                                    refreshLesson(lesson);
                                }else{
                                    Toast.makeText(getActivity(), baseResp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        response.body().close();

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                            }
                        });
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Opened from the student list's apply callback. Only the positive button continues, into
     * applyPaidLesson; the negative button just closes the dialog.
     */
    private void showApplyConfirmDialog(){
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.apply_vip_confirm))
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        applyPaidLesson();
                    }
                })
                .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Second step of a paid apply, reached when the apply request returned 418. It GETs the
     * payment summary for this lesson and, on status 0, shows a non-cancelable order dialog. Its
     * confirm button starts payWithAlipay with the returned order string. The shared loading
     * dialog left by applyPaidLesson is dismissed as soon as any response or failure arrives.
     */
    private void requestPayment() {
        HttpClient.client.newCall(new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/transactions/payment?lesson_id=" + lesson.id)
                .get()
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
                e.printStackTrace();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string
                                .network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                if (response.isSuccessful()) {
                    final String respStr = response.body().string();
                    try {
                        final PaymentResp paymentResp = new Gson().fromJson(respStr,
                                PaymentResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Cancelable is false, so the order dialog only closes through one
                                // of its two buttons.
                                if (paymentResp.status.error_code == 0) {
                                    View view = createPaymentView(paymentResp);
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("上麦订单")
                                            .setPositiveButton("确认支付", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int
                                                        which) {
                                                    dialog.dismiss();
                                                    payWithAlipay(paymentResp.order_str);
                                                }
                                            })
                                            .setNegativeButton(getText(R.string.cancel), new
                                                    DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface
                                                                                    dialog, int
                                                                                    which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .setView(view)
                                            .setCancelable(false)
                                            .show();
                                } else {
                                    Toast.makeText(getActivity(), paymentResp.status
                                            .error_message, Toast.LENGTH_LONG).show();
                                    // 401 or 403 clears the token and opens SignInActivity. A 400
                                    // posts its message as a second toast after the one above.
                                    if (paymentResp.status.error_code == 403 || paymentResp
                                            .status.error_code == 401) {
                                        TalkieApplication.clearToken();
                                        startActivity(new Intent(getActivity(), SignInActivity
                                                .class));
                                    } else if (paymentResp.status.error_code == 400) {
                                        Toast.makeText(getActivity(), paymentResp.status
                                                .error_message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Dismisses the shared dialog again on every parsed path, including parse
                        // failures.
                        hideLoading();
                        response.body().close();
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }


    /**
     * Paid apply: POSTs to /lessons/{id}/apply?type=1. Status 0 reloads the lesson, and 401 or 403
     * goes to sign-in. 418 calls requestPayment and leaves the shared dialog up, because that
     * request dismisses it. Any other status toasts. After a successful Alipay payment this method
     * runs again, so one run is: apply, 418, payment summary, Alipay result "9000", apply again,
     * status 0, refreshLesson.
     */
    private void applyPaidLesson() {
        // The field is reused rather than recreated so hideLoading, called from requestPayment and
        // the Alipay path, always dismisses the dialog this method showed.
        if(loadingDialog == null){
            loadingDialog = new LoadingDialogFragment();
        }
        loadingDialog.show(getSupportFragmentManager(), "loading");
        HttpClient.client.newCall(new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/lessons/" + this.lesson.id + "/apply?type=1")
                .post(new FormBody.Builder().build())
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                hideLoading();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string
                                .network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String respStr = response.body().string();
                    try {
                        final BaseResponse baseResp = new Gson().fromJson(respStr,
                                BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (baseResp.status.error_code == 0) {
                                    hideLoading();
                                    refreshLesson(lesson);
                                } else if (baseResp.status.error_code == 403 || baseResp.status
                                        .error_code == 401) {
                                    hideLoading();
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignInActivity.class));
                                } else if(baseResp.status.error_code == 418){
                                    // payment required before applying
                                    requestPayment();
                                }else {
                                    Toast.makeText(getActivity(), baseResp.status.error_message, Toast.LENGTH_LONG).show();
                                    hideLoading();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure dismisses here, since the finally block below only
                        // closes the body.
                        hideLoading();
                    } finally {
                        response.body().close();
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Dismisses the shared dialog. It does nothing until applyPaidLesson has created it at least
     * once.
     */
    private void hideLoading(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    /**
     * Opened from the student list's cancel callback. Confirming POSTs to
     * /lessons/{id}/cancel?type=1 with the X-Talkie-Api v2 header, using a local loading dialog,
     * and reloads the lesson on status 0. The dialog's texts carry the refund notice.
     */
    private void showCancelVipDialog(){
        new AlertDialog.Builder(getActivity())
                .setTitle("取消上麦吗？")
                .setMessage("取消上麦将根据规定返还一定比例费用")
                .setPositiveButton("取消上麦", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final LoadingDialogFragment loading = new LoadingDialogFragment();
                        // The outer activity is named explicitly because this code runs inside the
                        // dialog's click listener.
                        loading.show(LessonDetailActivity.this.getSupportFragmentManager(), "loading");
                        HttpClient.client.newCall(new Request.Builder()
                                .url(ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/cancel?type=1")
                                .post(new FormBody.Builder().build())
                                .addHeader("X-Talkie-Api", "v2")
                                .build()).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), getResources().getString(R.string
                                                .network_exception), Toast.LENGTH_LONG).show();
                                        loading.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    final String respStr = response.body().string();
                                    try {
                                        final BaseResponse baseResp = new Gson().fromJson(respStr,
                                                BaseResponse.class);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Any non-zero status only toasts the server
                                                // message, with no sign-in redirect.
                                                if(baseResp.status.error_code == 0){
                                                    refreshLesson(lesson);
                                                }else{
                                                    Toast.makeText(getActivity(), baseResp.status.error_message, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }finally {
                                        response.body().close();

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                loading.dismiss();
                                            }
                                        });
                                    }
                                } else {
                                    response.close();
                                    onFailure(call, new IOException("HTTP " + response.code()));
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("返回",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Passes the teacher set by bindTeacher under the key "teacher". The click listener that calls
     * this exists only after bindTeacher stored a non-null teacher.
     */
    private void openTeacherDetail(){
        Intent intent = new Intent(getActivity(), TeacherDetailActivity.class);
        intent.putExtra("teacher", teacher);
        startActivity(intent);
    }

    /**
     * Inflates the order-confirm layout with no parent, for use as an AlertDialog view.
     * unpaid_plan chooses between two plan labels and shows or hides the unread marker. Each
     * amount is a "¥" prefix concatenated with the raw value: balance 30, coupon value 10 and gap
     * 20 display as ¥30, ¥10 and ¥20. The coupon row is hidden when the response has no coupon.
     */
    private View createPaymentView(PaymentResp paymentResp) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_order_confirm, null);
        TextView tvMakePlan = (TextView) view.findViewById(R.id.make_plan);
        if (paymentResp.unpaid_plan) {
            tvMakePlan.setText("我的学习计划");
            view.findViewById(R.id.plan_unread).setVisibility(View.VISIBLE);
        } else {
            tvMakePlan.setText("制定学习计划");
            view.findViewById(R.id.plan_unread).setVisibility(View.GONE);
        }

        // The plan label opens MyStudyPlanActivity on top of the still-open order dialog.
        tvMakePlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MyStudyPlanActivity.class);
                startActivity(intent);
            }
        });

        TextView tvBalanceAmount = (TextView) view.findViewById(R.id.tv_order_balance_amount);
        tvBalanceAmount.setText("¥" + paymentResp.balance);

        RelativeLayout rlCoupon = (RelativeLayout) view.findViewById(R.id.rl_coupon);
        if (paymentResp.coupon != null) {
            rlCoupon.setVisibility(View.VISIBLE);
            TextView tvCouponAmount = (TextView) view.findViewById(R.id.tv_order_coupon_amount);
            tvCouponAmount.setText("¥" + paymentResp.coupon.value);
        } else {
            rlCoupon.setVisibility(View.GONE);
        }

        TextView tvFinalAmount = (TextView) view.findViewById(R.id.tv_order_final_amount);
        tvFinalAmount.setText("¥" + paymentResp.gap);

        return view;
    }

    /**
     * PayTask.payV2 blocks until the payment UI returns, so it runs on a new plain thread. Its
     * result map is posted back to the main looper and read there.
     */
    private void payWithAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
                final Map<String, String> result = alipay.payV2(orderInfo, true);
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PayResult payResult = new PayResult(result);
                        String resultInfo = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultInfo, "9000")) {
                            applyPaidLesson();
                        } else if (TextUtils.equals(resultInfo, "8000")) {
                            Toast.makeText(getActivity(), "支付宝尚未告知支付结果，请点击'上麦'重试", Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值视为支付失败
                            Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * POSTs an empty form to the operation's href, which must be a path relative to
     * ApiHost.getBaseUrl(); an empty href only toasts. 401 or 403 clears the token and opens
     * SignUpActivity, and any other non-zero status toasts. Status 0 chooses the live role from
     * verification.type.
     */
    private void verifyLesson(String href) {
        if (TextUtils.isEmpty(href)) {
            Toast.makeText(getActivity(), "操作的href为空", Toast.LENGTH_LONG).show();
            return;
        }

        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");
        HttpClient.client.newCall(new Request.Builder()
                .url(ApiHost.getBaseUrl() + href)
                .post(new FormBody.Builder().build())
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string
                                .network_exception), Toast.LENGTH_LONG).show();
                        loading.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String respBodyStr = response.body().string();
                    // Logs the full verify response body at error level under the activity's tag.
                    Log.e(tag, "verify resp:" + respBodyStr);
                    try {
                        final VerifyResp resp = new Gson().fromJson(respBodyStr, VerifyResp.class);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissed before branching, since every branch either leaves for
                                // LiveActivity or only toasts.
                                loading.dismiss();

                                if (resp.status.error_code == 401 || resp.status.error_code == 403) {
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignUpActivity.class));
                                    return;
                                } else if (resp.status.error_code != 0) {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast
                                            .LENGTH_LONG).show();
                                    return;
                                }

                                // "check" must equal the hash of type + lesson id + token
                                if (TextUtils.equals(resp.verification.get("type"), "normal")) {
                                    if (resp.is_teacher_online) {
                                        enterLiveRoom(resp.verification.get("type"));
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.teacher_is_not_ready), Toast.LENGTH_LONG).show();
                                    }
                                } else if (TextUtils.equals(resp.verification.get("type"), "vip")) {
                                    if (resp.is_teacher_online) {
                                        String md5 = resp.verification.get("check");

                                        // The expected check is AppUtils.md5 of type, lesson id
                                        // and token concatenated with no separators. For type
                                        // "vip", lesson id 12 and token T the input is "vip12T".
                                        if (TextUtils.equals(md5, AppUtils.md5(resp.verification.get("type") + lesson.id + TalkieApplication.getToken()))) {
                                            enterLiveRoom("vip");
                                        } else {   // check mismatch: enter as a normal viewer

                                            enterLiveRoom("normal");
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.teacher_is_not_ready), Toast.LENGTH_LONG).show();
                                    }

                                } else if (TextUtils.equals(resp.verification.get("type"), "teacher")) {
                                    // The teacher branch does not consult is_teacher_online, and a
                                    // hash mismatch ends with a verification-error toast and no
                                    // fallback role.
                                    String md5 = resp.verification.get("check");
                                    if (TextUtils.equals(md5, AppUtils.md5(resp.verification.get("type") + lesson.id + TalkieApplication.getToken()))) {
                                        enterLiveRoom("teacher");
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.verification_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        response.body().close();
                        // This second dismiss also covers the parse-failure path, where the posted
                        // runnable above never ran.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                            }
                        });

                    }

                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });

    }

    /**
     * Records the role in three places before starting LiveActivity: the "type" and "id_status"
     * extras, AccountManager, and GlobalState. id_status is 0 for normal, 100 for vip and 1 for
     * teacher. Host id, name and avatar always come from lesson.teachers[0], so the lesson must
     * have at least one teacher. Audience count is the lesson's current count plus one. A type
     * outside the three cases starts nothing.
     */
    private void enterLiveRoom(final String type) {
        switch (type) {
            case "normal":
                Intent normalIntent = new Intent(getActivity(), LiveActivity.class);
                normalIntent.putExtra("type", type);
                normalIntent.putExtra("com.syvevan.talkie.extra.LESSON", lesson);
                normalIntent.putExtra("id_status",0);
                AccountManager.getInstance().setIdStatus(0);
                AccountManager.getInstance().setTeacherMode(false);
                GlobalState.setHostId(""+this.lesson.teachers.get(0).im_user_id);
                GlobalState.setHostName(this.lesson.teachers.get(0).name);
                GlobalState.setHostAvatar(this.lesson.teachers.get(0).avatar);
                GlobalState.setRoomId(this.lesson.av_room_id);
                GlobalState.setAudienceCount(this.lesson.audience_count_now+1);
                startActivity(normalIntent);
                break;
            case "vip":
                Intent vipIntent = new Intent(getActivity(), LiveActivity.class);
                vipIntent.putExtra("type", type);
                vipIntent.putExtra("com.syvevan.talkie.extra.LESSON", lesson);
                vipIntent.putExtra("id_status",100);
                AccountManager.getInstance().setIdStatus(100);
                AccountManager.getInstance().setTeacherMode(false);
                GlobalState.setHostId(""+this.lesson.teachers.get(0).im_user_id);
                GlobalState.setHostName(this.lesson.teachers.get(0).name);
                GlobalState.setHostAvatar(this.lesson.teachers.get(0).avatar);
                GlobalState.setRoomId(this.lesson.av_room_id);
                GlobalState.setAudienceCount(this.lesson.audience_count_now+1);
                startActivity(vipIntent);

                break;
            // Only the teacher role turns teacher mode on, hands the room id to AccountManager and
            // calls its init with the application context before the activity starts.
            case "teacher":
                Intent teacherIntent = new Intent(getActivity(), LiveActivity.class);
                teacherIntent.putExtra("type", type);
                teacherIntent.putExtra("com.syvevan.talkie.extra.LESSON", lesson);
                teacherIntent.putExtra("id_status",1);
                AccountManager.getInstance().setIdStatus(1);
                AccountManager.getInstance().setTeacherMode(true);
                AccountManager.getInstance().setRoomId(this.lesson.av_room_id);
                AccountManager.getInstance().init(getApplicationContext());
                GlobalState.setHostId(""+this.lesson.teachers.get(0).im_user_id);
                GlobalState.setHostName(this.lesson.teachers.get(0).name);
                GlobalState.setHostAvatar(this.lesson.teachers.get(0).avatar);
                GlobalState.setRoomId(this.lesson.av_room_id);
                GlobalState.setAudienceCount(this.lesson.audience_count_now+1);
                startActivity(teacherIntent);
                break;
        }
    }

    /**
     * setContentView must come first because every later step looks views up by id.
     * setupStudentList installs the StudentAdapter that refreshLesson, loadStudents and openReview
     * later cast.
     */
    private void initView() {
        setContentView(R.layout.view_lesson_detail);
        setTitleBarListeners();
        setRefreshListener();
        setupTopicHints();
        setupPlaceholder();
        setupStudentList();
        setupExtras();
    }

    /**
     * The left title-bar button finishes this screen; the right one shares the invite.
     */
    private void setTitleBarListeners() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        findViewById(R.id.viewTitleBarRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite();
            }
        });
    }

    /**
     * Pull-to-refresh reloads both the lesson and the first student page. The spinner is stopped
     * only by loadLessonDetail's callbacks.
     */
    private void setRefreshListener() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl);
        assert swipeRefreshLayout != null;
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLesson(lesson);
            }
        });
    }

    /**
     * Installs an empty hint adapter; bindTopic fills it once a lesson with a topic is bound.
     */
    private void setupTopicHints() {
        RecyclerView rv = (RecyclerView) findViewById(R.id.rvTopicHint);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new TopicHintAdapter2());
    }

    private void setupPlaceholder() {
    }

    /**
     * PageRecyclerView calls back when its last item becomes visible, and that loads the page at
     * nextUrl. The adapter's apply and cancel callbacks open the paid-apply and cancel
     * confirmation dialogs. Student clicks have no handler body.
     */
    private void setupStudentList() {
        final PageRecyclerView rv = (PageRecyclerView) findViewById(R.id.rvStudent);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new StudentAdapter());
        rv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadStudents(lesson, false);
            }
        });

        ((StudentAdapter) rv.getAdapter()).setListener(new StudentAdapter.Listener() {
            @Override
            public void onStudentClick(User student) {

            }

            @Override
            public void onApplyClick() {
                showApplyConfirmDialog();
            }

            @Override
            public void onCancelClick() {
                showCancelVipDialog();
            }
        });
    }

    private void setupExtras() {
    }

    /**
     * GETs /lessons/{id} with the X-Talkie-Api v3 header. On status 0 with a non-null lesson, the
     * lesson and invite fields are replaced and all lesson views rebound. An error status toasts
     * and keeps the current lesson. Every path dismisses the loading dialog and stops the
     * pull-to-refresh spinner.
     */
    private void loadLessonDetail(Lesson lesson) {
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");
        Request.Builder reqBuilder = new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/lessons/" + lesson.id);

        reqBuilder.addHeader("X-Talkie-Api", "v3");
        HttpClient.client.newCall(reqBuilder.build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getResources().getString(R.string
                                        .network_exception), Toast.LENGTH_LONG).show();
                                loading.dismiss();
                                ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String respBodyStr = response.body().string();
                            try {
                                final LessonDetailResp resp = new Gson().fromJson(respBodyStr, LessonDetailResp.class);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resp.status.error_code == 0) {
                                            if (resp.lesson != null) {
                                                // The field is set before refreshLessonViews because
                                                // every bind method reads this.lesson, not the
                                                // response.
                                                LessonDetailActivity.this.lesson = resp.lesson;
                                                invite = resp.invite;
                                                refreshLessonViews();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                response.body().close();
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();
                                        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                                    }
                                });

                            }

                        } else {
                            // A non-2xx response closes the body and only clears the loading UI.
                            // Unlike the other requests there is no network toast here.
                            response.body().close();
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    loading.dismiss();
                                    ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Fires the detail load and a first-page student load together. They finish in either order
     * and touch different views, so neither waits for the other.
     */
    private void refreshLesson(Lesson lesson) {
        loadLessonDetail(lesson);
        loadStudents(lesson, true);
    }

    /**
     * refresh=true requests the first page, /lessons/{id}/students/, and replaces the list.
     * refresh=false requests base URL plus nextUrl and appends to it. After a successful page the
     * next field becomes the new cursor and sets the list's load state: END when empty, IDLE
     * otherwise, so a later scroll can fetch the following page.
     */
    private void loadStudents(final Lesson lesson, final boolean refresh) {
        String url;
        if (refresh) {
            url = ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/students/";
        } else {
            url = ApiHost.getBaseUrl() + nextUrl;
        }
        Request.Builder reqBuilder = new Request.Builder()
                .url(url);

        HttpClient.client.newCall(reqBuilder.build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // After a failure the load state comes from the cursor as it was
                                // before this request. IDLE keeps paging possible on the next
                                // scroll, and END is used when no next page was known.
                                Toast.makeText(getActivity(), getResources().getString(R.string
                                        .network_exception), Toast.LENGTH_LONG).show();
                                ((PageRecyclerView) findViewById(R.id.rvStudent)).loadState = TextUtils.isEmpty(nextUrl)
                                        ? PageRecyclerView.LoadState.END : PageRecyclerView.LoadState.IDLE;
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String respBodyStr = response.body().string();
                            try {
                                final StudentListResp resp = new Gson().fromJson(respBodyStr, StudentListResp.class);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resp.status.error_code == 0) {
                                            PageRecyclerView rv = (PageRecyclerView) findViewById(R.id.rvStudent);
                                            if (refresh) {
                                                // The empty-list message is updated only on refresh;
                                                // appended pages never change it.
                                                if (resp.students == null || resp.students.size() == 0) {
                                                    findViewById(R.id.tvStudentEmpty).setVisibility(View
                                                            .VISIBLE);
                                                } else {
                                                    findViewById(R.id.tvStudentEmpty).setVisibility(View
                                                            .GONE);
                                                }
                                                ((StudentAdapter) rv.getAdapter()).setStudents
                                                        (resp.students);
                                            } else {
                                                ((StudentAdapter) rv.getAdapter()).appendStudents(resp.students);
                                            }

                                            if (TextUtils.isEmpty(resp.next)) {
                                                rv.loadState = PageRecyclerView.LoadState.END;
                                            } else {
                                                rv.loadState = PageRecyclerView.LoadState.IDLE;
                                            }

                                            nextUrl = resp.next;
                                        } else {
                                            Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                response.body().close();
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                            }

                        } else {
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }
                });
    }

    /**
     * Does nothing without a topic. The title is written only when non-empty, so an empty title
     * keeps whatever the view showed. When type_display is set and level is non-zero, the title
     * bar shows the type plus a bracketed level label. Levels 1, 2 and 3 map to three fixed
     * labels, and any other non-zero level leaves the brackets empty. Finally the topic's hints
     * are handed to the hint adapter.
     */
    private void bindTopic() {
        if (lesson.topic == null) {
            return;
        }

        if (!TextUtils.isEmpty(lesson.topic.getTitle())) {
            ((TextView) findViewById(R.id.tvTopicTitle)).setText(lesson.topic.getTitle());
        }
        if(!TextUtils.isEmpty(lesson.type_display) && lesson.level != 0) {
            String levelStr = "";
            if (lesson.level == 1) {
                levelStr = "初级";
            } else if (lesson.level == 2) {
                levelStr = "中级";
            } else if (lesson.level == 3) {
                levelStr = "高级";
            }
            ((TextView) findViewById(R.id.tvTopicTitleBar)).setText(lesson.type_display + "（" + levelStr + "）");
        }

        TopicHintAdapter2 hintAdapter = (TopicHintAdapter2) ((RecyclerView) findViewById(R.id
                .rvTopicHint)).getAdapter();
        hintAdapter.setHints(lesson.topic.topic_hints);
    }

    /**
     * start_time must be a decimal string of epoch milliseconds, because Long.parseLong throws on
     * anything else. duration is in minutes: 45 adds 45 × 60 × 1000 = 2,700,000 ms, so a 10:00
     * start ends at 10:45. The start uses DateUtils' relative format and the end is HH:mm in the
     * app locale.
     */
    private void bindLessonTime() {
        long startTime = Long.parseLong(lesson.start_time);
        String time = DateUtils.formatRelativeDate(startTime);
        long endTime = startTime + lesson.duration * 60 * 1000;
        String endTimeStr = new SimpleDateFormat("HH:mm", TalkieApplication.getLocale()).format((endTime));
        ((TextView) findViewById(R.id.tvTime)).setText(time + " ~ " + endTimeStr);
    }

    /**
     * No teacher list, an empty list or a null first entry hides the teacher card and shows the
     * empty text. Otherwise it binds the first teacher, stores it in the teacher field and makes
     * the card open the teacher's detail page. The bio line shows home_country, and Picasso shows
     * the default avatar while loading and on error.
     */
    private void bindTeacher() {
        if (lesson.teachers == null || lesson.teachers.size() == 0 || lesson.teachers.get(0) == null) {
            findViewById(R.id.rlTeacherContent).setVisibility(View.GONE);
            findViewById(R.id.tvTeacherEmpty).setVisibility(View.VISIBLE);
            return;
        }

        RelativeLayout layoutContent = (RelativeLayout) findViewById(R.id.rlTeacherContent);
        layoutContent.setVisibility(View.VISIBLE);
        findViewById(R.id.tvTeacherEmpty).setVisibility(View.GONE);
        teacher = lesson.teachers.get(0);

        TextView tvTeacherName = (TextView) findViewById(R.id.tvTeacherName);
        tvTeacherName.setText(teacher.name);
        TextView tvTeacherBio = (TextView) findViewById(R.id.tvTeacherBio);
        tvTeacherBio.setText(teacher.home_country);
        ImageView ivTeacherAvatar = (ImageView) findViewById(R.id.ivTeacherAvatar);
        Picasso.with(ivTeacherAvatar.getContext())
                .load(teacher.avatar)
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .fit()
                .into(ivTeacherAvatar);

        layoutContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTeacherDetail();
            }
        });
    }

    /**
     * Opens the hint list with the current lesson under the EXTRA_LESSON key.
     */
    private void openStudyHints() {
        startActivity(new Intent().setClass(getActivity(), LessonHintListActivity.class).putExtra
                ("com.syvevan.talkie.extra.LESSON", lesson));
    }

    /**
     * Needs the invite from a successful detail load, and without it nothing happens. A logged-out
     * user is sent to SignUpActivity, with no token clearing. Otherwise a plain-text share goes
     * out with three lines: invite title, name-card copy, and an invite link whose code parameter
     * is name_card_display.
     */
    private void shareInvite() {
        if(invite != null){
            if (!TalkieApplication.isLoggedIn()) {
                startActivity(new Intent().setClass(getActivity(), SignUpActivity.class));
            } else {

                String shareInfo = invite.invite_title + "\n" + invite.name_card_copy + "\n" + "https://api.lesson-share.example" +
                        "/app/invite/student?code=" + invite.name_card_display;
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                shareIntent.setType("text/plain");

//设置分享列表的标题，并且每次都显示分享列表
                startActivity(Intent.createChooser(shareIntent, "分享"));
            }
        }

    }

    /**
     * The lesson is read before initView so listeners created there can capture the activity. No
     * request starts until onPostResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readLessonFromIntent();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Reloads the lesson and the first student page every time the activity resumes. Operation
     * buttons therefore reflect the server state after returning from sign-in, payment, review or
     * the live room.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        refreshLesson(lesson);
    }

}
