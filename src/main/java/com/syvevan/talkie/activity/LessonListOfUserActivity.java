/*
 * Shows a paged list of one user's lesson history; the user is passed in as an extra.
 * loadLessons(true) fetches the first page and replaces the adapter's list, and loadLessons(false)
 * follows the stored next link and appends; the latter is triggered when the last item becomes
 * visible. The nextPage field and the PageRecyclerView's loadState track paging together: each
 * request sets LOADING, a non-empty page sets END or IDLE from its next link, and a failure picks
 * END or IDLE from the stored link. Tapping a lesson opens its detail screen.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.LessonAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

public class LessonListOfUserActivity extends BaseActivity {

    /**
     * Read from the extra.USER intent extra; its id builds the first-page URL.
     */
    private User user;

    /**
     * Relative link to the next page taken from the last page's next field; empty or null means no
     * more pages.
     */
    private String nextPage;

    private static class LessonListResp extends BaseResponse {
        List<Lesson> lessons;
        /**
         * Relative path of the following page, empty on the last one.
         */
        String next;
    }

    /**
     * With refresh true the first page replaces the list; with false the next page is appended.
     * The state is set to LOADING here and changes when a non-empty page arrives or the request
     * fails.
     */
    private void loadLessons(final boolean refresh) {
        // Each call adds its own dialog and turns on the swipe spinner; the failure and finally
        // paths turn both off.
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");
        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(true);
        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.LOADING;
        String url;
        // A refresh loads the first page of the user's lesson history; otherwise the next page link is followed.
        if (refresh) {
            url = ApiHost.getBaseUrl() + "/users/" + user.id + "/lessons/?shift=history";
        } else {
            // nextPage is relative, so it is joined to the base URL.
            url = ApiHost.getBaseUrl() + nextPage;
        }
        Request.Builder builder = new Request.Builder()
                .url(url);
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back from the stored link: if the last page had no next link, a
                        // failed load leaves END; otherwise IDLE, so scrolling to the end can try
                        // again.
                        loadingDialog.dismiss();
                        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = TextUtils.isEmpty(nextPage)
                                ? PageRecyclerView.LoadState.END : PageRecyclerView.LoadState.IDLE;
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    Log.e(tag, "me resp:" + body);
                    try {
                        final LessonListResp resp = new Gson().fromJson(body, LessonListResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resp.status.error_code == 0) {
                                    // An empty or missing list only shows a toast, and nextPage
                                    // keeps its previous value.
                                    if (resp.lessons == null || resp.lessons.size() == 0) {
                                        Toast.makeText(getActivity(), "列表为空", Toast.LENGTH_LONG).show();
                                    } else {
                                        // A refresh replaces the whole list; a next-page load
                                        // appends after what is shown.
                                        if (refresh) {
                                            ((LessonAdapter) ((RecyclerView) findViewById(R.id.rv)).getAdapter()).setLessons(resp.lessons);
                                        } else {
                                            ((LessonAdapter) ((RecyclerView) findViewById(R.id.rv)).getAdapter()).addLessons(resp.lessons);
                                        }

                                        // END when the page has no next link, IDLE when another
                                        // page exists.
                                        if (TextUtils.isEmpty(resp.next)) {
                                            ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.END;
                                        } else {
                                            ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                                        }

                                        // Stored last, so the next loadLessons(false) follows the
                                        // link of this page.
                                        nextPage = resp.next;
                                    }
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Malformed JSON shows a parse error toast instead of the network one.
                        e.printStackTrace();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "无法解析返回的数据", Toast.LENGTH_LONG).show();
                            }
                        });
                    } finally {
                        // Posted from finally, so the dialog and spinner are cleared whether
                        // parsing succeeded or threw.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                            }
                        });
                    }
                } else {
                    response.close();
                    // A non-2xx reply takes the failure path; for example, a 500 becomes an
                    // IOException with the message HTTP 500.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    private void readUserExtra() {
        user = (User) getIntent().getSerializableExtra("com.syvevan.talkie.extra.USER");
    }

    /**
     * When no one is logged in it opens sign-up and finishes; the rest of onCreate still runs
     * after this returns.
     */
    private void checkLogin() {
        if (!TalkieApplication.isLoggedIn()) {
            Toast.makeText(getActivity(), "请先注册或登录", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), SignUpActivity.class));
            getActivity().finish();
        }
    }

    /**
     * The layout is set before the helpers look up the title bar, srl and rv.
     */
    private void initView() {
        setContentView(R.layout.view_lesson_list_of_user);
        initTitleBar();
        initRefresh();
        initList();
    }

    private void initTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    /**
     * A pull always restarts from the first page and replaces the list.
     */
    private void initRefresh() {
        ((SwipeRefreshLayout) findViewById(R.id.srl)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLessons(true);
            }
        });
    }

    private void initList() {
        final PageRecyclerView rv = (PageRecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rv.setAdapter(new LessonAdapter());
        // Reaching the last item requests the next page through the stored link.
        rv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadLessons(false);
            }
        });

        ((LessonAdapter) rv.getAdapter()).setOnLessonClickListener(new LessonAdapter.OnLessonClickListener() {
            @Override
            public void onLessonClick(Lesson lesson) {
                // The tapped lesson is passed whole as a Serializable under EXTRA_LESSON.
                startActivity(new Intent()
                        .setClass(getActivity(), LessonDetailActivity.class)
                        .putExtra("com.syvevan.talkie.EXTRA_LESSON", lesson));
            }
        });
    }

    /**
     * readUserExtra must run before loadLessons(true), which reads user.id to build the first URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkLogin();
        initView();
        readUserExtra();
        loadLessons(true);
    }
}
