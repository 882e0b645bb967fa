/*
 * Shows notifications in a paged list that reloads on pull and loads more when the last row
 * becomes visible. Both gestures and onCreate call loadNotifications, which runs the request on
 * OkHttp's thread and posts every view change back to the main looper. The field nextPage carries
 * the server's `next` value from one page to the next request. The list's loadState tells
 * PageRecyclerView whether another page may be asked for. Each load shows a loading dialog and the
 * refresh spinner, and both are cleared whatever the outcome.
 */
package com.syvevan.talkie.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.NotificationAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Notification;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

/**
 * A paged list of notifications from /notifications/, with pull-to-refresh. Opening it marks the
 * notification of the home banner read.
 */
public class NotificationListActivity extends BaseActivity {

    /**
     * Holds the last `next` sent by the server. It is null until the first page arrives, and empty
     * or null once no more pages exist, which is when a failure leaves the list in END.
     */
    private String nextPage;

    /**
     * Gson fills these fields by name from the JSON body; status comes from BaseResponse.
     */
    private static class NotificationListResp extends BaseResponse {
        String next;
        List<Notification> notifications;
    }

    /**
     * The layout must be set before the helpers below look up their views by id.
     */
    private void initViews() {
        setContentView(R.layout.view_notification_list);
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

    private void initRefresh() {
        ((SwipeRefreshLayout) findViewById(R.id.srl)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications(true);
            }
        });
    }

    private void initList() {
        PageRecyclerView rv = (PageRecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new NotificationAdapter());
        rv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadNotifications(false);
            }
        });
    }

    /**
     * The adapter is read back from the view each time rather than kept in a field.
     */
    private NotificationAdapter getAdapter() {
        return (NotificationAdapter) ((PageRecyclerView) findViewById(R.id.rv)).getAdapter();
    }

    /**
     * With refresh=true, the first page replaces the list; with false, nextPage is appended. A
     * non-empty page sets IDLE, or END when the server sends no `next`.
     */
    private void loadNotifications(final boolean refresh) {
        // A new dialog per call, so each callback dismisses only the dialog its own request
        // opened.
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");
        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(true);
        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.LOADING;

        // On a refresh the first page is requested; otherwise the server's `next` value is
        // appended to the base URL exactly as given.
        String url = refresh ? ApiHost.getBaseUrl() + "/notifications/" : ApiHost.getBaseUrl() + nextPage;
        Request request = new Request.Builder().url(url).build();
        HttpClient.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // OkHttp calls back on a worker thread, so the dialog, spinner, list state and
                // toast are changed on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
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
                try {
                    if (!response.isSuccessful()) {
                        // Goes to the catch below, which shows the same network message as a
                        // failed connection.
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is read and parsed here on the worker thread, and only the finished
                    // object is handed to the main thread.
                    final NotificationListResp resp = new Gson().fromJson(response.body().string(), NotificationListResp.class);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // There are three outcomes: a server error shows its message; an empty
                            // or missing list shows a toast and keeps the rows; only a non-empty
                            // page changes the rows.
                            if (resp.status.error_code != 0) {
                                Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                            } else if (resp.notifications == null || resp.notifications.size() == 0) {
                                Toast.makeText(getActivity(), "列表为空", Toast.LENGTH_LONG).show();
                            } else {
                                if (refresh) {
                                    getAdapter().setNotifications(resp.notifications);
                                } else {
                                    getAdapter().addNotifications(resp.notifications);
                                }
                                ((PageRecyclerView) findViewById(R.id.rv)).loadState = TextUtils.isEmpty(resp.next)
                                        ? PageRecyclerView.LoadState.END : PageRecyclerView.LoadState.IDLE;
                                // Saved for the next call. When the server sends no `next`, later
                                // failures also leave the list in END.
                                nextPage = resp.next;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached by a non-2xx status, or by a body that Gson cannot turn into
                    // NotificationListResp.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((PageRecyclerView) findViewById(R.id.rv)).loadState = TextUtils.isEmpty(nextPage)
                                    ? PageRecyclerView.LoadState.END : PageRecyclerView.LoadState.IDLE;
                            Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Closing frees the connection. The dismiss is posted after any runnable
                    // posted above, and the main looper runs them in order, so the dialog closes
                    // only after the page is shown.
                    response.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // The banner on the home screen shows the last notification until it is read here.
        TalkieApplication.updateLastNotificationStatus();
        // Runs after initViews, because the load looks up the swipe layout and the list by id.
        loadNotifications(true);
    }
}
