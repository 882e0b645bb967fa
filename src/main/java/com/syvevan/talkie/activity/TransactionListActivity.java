/*
 * Lists the user's transaction records in a paged list with pull-to-refresh. Layout setup wires
 * the back button, the refresh listener and the end-of-list listener, then starts the first load.
 * loadTransactions fetches the first page on refresh, or the stored next path otherwise. Its
 * callback runs off the main thread and posts view updates, load-state changes and the new
 * nextPageUrl back to the main looper.
 */
package com.syvevan.talkie.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.TransactionAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Transaction;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.List;

public class TransactionListActivity extends BaseActivity {

    /**
     * Relative path of the next page, taken from the last successful non-empty reply and appended
     * to the API base URL for paging loads.
     */
    private String nextPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.view_transaction_list);

        setupBackButton();
        setupRefresh();
        setupList();

        // The first load runs only after the list has its adapter, because the reply is handed to
        // that adapter.
        loadTransactions(true);
    }

    private void setupBackButton() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void setupRefresh() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTransactions(true);
            }
        });
    }

    private void setupList() {
        PageRecyclerView rv = (PageRecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new TransactionAdapter());
        rv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Each end-of-list callback starts a paging load from nextPageUrl; this listener
                // does not check the path itself.
                loadTransactions(false);
            }
        });
    }

    private void loadTransactions(final boolean refresh) {
        // Every load shows a new dialog, sets the spinner and sets LOADING. Each exit path below
        // dismisses this same dialog and clears the spinner; a failed load sets IDLE again, so the
        // next scroll to the end retries.
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");
        ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(true);
        ((PageRecyclerView)findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.LOADING;

        String url;
        // A refresh always starts from "/transactions/", whatever nextPageUrl holds.
        if (refresh) {
            url = ApiHost.getBaseUrl() + "/transactions/";
        } else {
            url = ApiHost.getBaseUrl() + nextPageUrl;
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(url);
        HttpClient.client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When this check fails, the body is closed unread and the network error toast is
                // shown.
                if (!response.isSuccessful()) {
                    response.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(false);
                            ((PageRecyclerView)findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                            Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                        }
                    });
                    // Returning here skips the try and finally below, so the dismiss and spinner
                    // reset posted above are the only cleanup on this path.
                    return;
                }
                String body = response.body().string();
                try {
                    // A malformed body, or one without a status, throws into the catch below, which
                    // shows the parse-failure toast.
                    final TransactionListResp resp = new Gson().fromJson(body, TransactionListResp.class);
                    // Gson gives null for an empty body, so that case also reaches the catch
                    // through this check.
                    if (resp == null || resp.status == null) throw new JsonParseException("no status");
                    // IDLE is set first, so each branch below, including an error code or an empty
                    // page, leaves paging retryable. Only a page with records and no next moves
                    // the list to END.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                            if (resp.status.error_code == 0) {
                                // An empty or missing page shows a toast and leaves both the
                                // adapter and nextPageUrl unchanged, so a paging load asks for the
                                // same next path again.
                                if (resp.transaction_records == null || resp.transaction_records.size() == 0) {
                                    Toast.makeText(getActivity(), "列表为空", Toast.LENGTH_LONG).show();
                                } else {
                                    // A refresh replaces the adapter's records, while a paging
                                    // load appends them.
                                    if (refresh) {
                                        ((TransactionAdapter) ((RecyclerView) findViewById(R.id.rv)).getAdapter()).setTransactions(resp.transaction_records);
                                    } else {
                                        ((TransactionAdapter) ((RecyclerView) findViewById(R.id.rv)).getAdapter()).addTransactions(resp.transaction_records);
                                    }
                                    // For example, a page with records and next "" ends paging,
                                    // while a non-empty next keeps the list IDLE and becomes the
                                    // path for the following load.
                                    if (TextUtils.isEmpty(resp.next)) {
                                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.END;
                                    } else {
                                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                                    }
                                    nextPageUrl = resp.next;
                                }
                            } else {
                                // A non-zero error_code shows the server's message and leaves the
                                // list and the next path as they were.
                                Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown before the runnable above is posted, mainly parse
                    // errors, land here. Errors inside the posted runnable happen later on the
                    // main thread and are outside this block.
                    e.printStackTrace();
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                            Toast.makeText(getActivity(), "无法解析返回的数据", Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Posted after the success or catch runnable, so the main looper runs its
                    // dismiss and spinner reset after them.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(false);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(false);
                        ((PageRecyclerView)findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * One page of records plus the next path. Field names match the JSON keys that Gson reads.
     */
    private static class TransactionListResp extends BaseResponse {
        String next;
        List<Transaction> transaction_records;
    }
}
