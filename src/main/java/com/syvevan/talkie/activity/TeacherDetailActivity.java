/*
 * Shows a teacher's profile and a paged, pull-to-refresh list of that teacher's reviews. The
 * teacher arrives either as a serialised User extra, which is bound at once, or as a teacherId
 * extra, which is fetched from the server and bound when the reply arrives. Reviews load from the
 * teacher's reviews path on refresh, and from the server-given next path when the last row becomes
 * visible. nextPageUrl carries that path between calls, and an empty value marks the end. Network
 * callbacks run off the main thread and post their view changes to the main looper.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.ReviewAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Review;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TeacherDetailActivity extends BaseActivity {

    /**
     * Set from the intent or, when absent, by fetchTeacher on the main thread. bindTeacherInfo
     * reads it and may only run once it is non-null.
     */
    private User teacher;
    /**
     * Holds either the User's id or the "teacherId" extra. A value of 0 means no teacher was
     * given.
     */
    private long teacherId;

    /**
     * Created empty in readIntentExtras and passed to the ReviewAdapter. Later pages go through
     * the adapter's setReviews and addReviews rather than through this field.
     */
    private List<Review> reviews;
    /**
     * Path of the next review page, relative to the API base URL, taken from the last reply's next
     * field. Null or empty means there is no further page.
     */
    private String nextPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read first because initViews and loadReviews both need teacher or teacherId.
        readIntentExtras();
        initViews();
        // The first load is a refresh, so it asks for the first page from the teacher's reviews
        // path.
        loadReviews(true);
    }

    private void loadReviews(final boolean refresh) {

        String reviewsUrl;
        // A paging load appends nextPageUrl to the base URL, so the server's next value must be a
        // path rather than a full URL.
        if (!refresh) {
            reviewsUrl = ApiHost.getBaseUrl() + nextPageUrl;
        } else {
            // For example, teacherId 42 gives base URL + "/users/42/reviews".
            reviewsUrl = ApiHost.getBaseUrl() + "/users/" + teacherId + "/reviews";
        }
        Log.e (tag, reviewsUrl);
        Request.Builder requestBuilder =
                new Request.Builder().url(reviewsUrl);
        HttpClient.client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    Log.e (tag, body);
                    try {
                        final ReviewListResp resp = new Gson().fromJson(body, ReviewListResp.class);
                        // Gson returns null for an empty body. That case only stops the spinner
                        // and leaves the list and nextPageUrl as they were.
                        if (resp == null) {
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                                }
                            });
                            return;
                        }
                        new Handler(getMainLooper()).post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list update and the paging state change both run
                                        // here on the main thread, after the parse has finished on
                                        // the callback thread.
                                        if (resp.status.error_code == 0) {
                                            PageRecyclerView rvReview = (PageRecyclerView) findViewById(R.id.rvReview);
                                            // A refresh replaces the adapter's list, while a
                                            // paging load appends to it.
                                            if (refresh) {
                                                ((ReviewAdapter) rvReview.getAdapter()).setReviews(resp.reviews);
                                            } else {
                                                ((ReviewAdapter) rvReview.getAdapter()).addReviews(resp.reviews);
                                            }
                                            // An empty or missing next sets the list to END and,
                                            // through nextPageUrl below, stops onLastItemVisible
                                            // from requesting more. Any other value returns the
                                            // list to IDLE.
                                            if (TextUtils.isEmpty(resp.next)) {
                                                rvReview.loadState = PageRecyclerView.LoadState.END;
                                            } else {
                                                rvReview.loadState = PageRecyclerView.LoadState.IDLE;
                                            }
                                            nextPageUrl = resp.next;
                                        } else {
                                            Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        );

                    } catch (Exception e) {
                        // A parse or runtime error is only printed. The finally block still closes
                        // the body and stops the spinner.
                        e.printStackTrace();
                    } finally {
                        // Runs on every path that reached a successful status, including the early
                        // return after a null parse, so the spinner is always cleared there.
                        response.body().close();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                            }
                        });
                    }
                } else {
                    // A non-2xx reply is closed and routed into onFailure with its HTTP code, so
                    // it gets the same toast and state reset as a network error.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // After the toast, the spinner stops and the load state is derived from
                        // nextPageUrl. A failure leaves that path unchanged, so while a further
                        // page is known the state returns to IDLE and the same page can be asked
                        // for again.
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                        ((PageRecyclerView) findViewById(R.id.rvReview)).loadState = TextUtils.isEmpty(nextPageUrl)
                                ? PageRecyclerView.LoadState.END : PageRecyclerView.LoadState.IDLE;
                    }
                });
            }
        });
    }

    private void readIntentExtras() {
        teacher = (User) getIntent().getSerializableExtra("teacher");

        // With no User extra, the id extra decides, and 0, its default, finishes the activity.
        // finish() does not return from onCreate, so the remaining setup still runs.
        if (teacher == null) {
            teacherId = getIntent().getLongExtra("teacherId", 0);
            if (teacherId == 0) {
                finish();
            }
        } else {
            teacherId = teacher.id;
        }


        if (reviews == null) {
            reviews = new ArrayList<Review>();
        }
    }

    private void initViews() {
        // The layout is set before binding or fetching because both look up views in it.
        setContentView(R.layout.view_teacher_detail);

        // A passed User is shown at once. Otherwise the profile fields stay empty until
        // fetchTeacher's reply binds them.
        if (teacher != null) {
            bindTeacherInfo();
        } else {
            fetchTeacher();
        }

        setupRefresh();
        setupReviewList();

        setupBackButton();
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
        assert srl != null;
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the first page, replacing the list and resetting nextPageUrl from
                // the reply.
                loadReviews(true);
            }
        });
    }

    private void setupReviewList() {
        PageRecyclerView rvReview = (PageRecyclerView) findViewById(R.id.rvReview);

        rvReview.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvReview.setAdapter(new ReviewAdapter(reviews));
        rvReview.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Paging is requested only when the previous reply gave a next path.
                if (!TextUtils.isEmpty(nextPageUrl)) {
                    loadReviews(false);
                }
            }
        });
    }

    /**
     * Fills the title, cover image and text fields from teacher. It runs on the main thread,
     * called either from initViews or from fetchTeacher's posted runnable.
     */
    private void bindTeacherInfo() {
        Log.e (tag, "updateVideoCoverAndTeacherInfo");
        TextView tx_teacher_title = (TextView) findViewById(R.id.title_teacher_detail);
        tx_teacher_title.setText(teacher.name);

        final ImageView imageView = (ImageView) findViewById(R.id.image_teacher_introduction);
        // Picasso shows the default avatar while loading and on error, and scales the cover to fit
        // inside the view.
        Picasso
            .with(imageView.getContext())
            .load(teacher.video_cover)
            .placeholder(R.drawable.ic_default_avatar)
            .error(R.drawable.ic_default_avatar)
            .fit()
            .centerInside()
            .into(imageView);
        imageView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // teacher is read when the cover is clicked, so a teacher fetched later is
                    // used. A null or empty video_introduction shows a toast; otherwise
                    // VideoActivity receives the URL in its "url" extra.
                    if (
                        teacher.video_introduction == null
                            || teacher.video_introduction.length() < 1
                        ) {
                        Toast.makeText(
                            getActivity(),
                            "Sorry, 这位老师还没有视频介绍，去看看其他老师吧",
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    Intent intent = new Intent(
                        getActivity(),
                        VideoActivity.class
                    );
                    intent.putExtra("url", teacher.video_introduction);
                    startActivity(intent);
                }
            }
        );
        TextView tx_teacher_name = (TextView) findViewById(R.id.tx_teacher_name);
        TextView tx_teacher_hometown = (TextView) findViewById(R.id.tx_teacher_hometown);
        TextView tx_teacher_introduction = (TextView) findViewById(R.id.tx_teacher_introduction);
        tx_teacher_name.setText(teacher.name);
        tx_teacher_hometown.setText(teacher.home_country);
        tx_teacher_introduction.setText(teacher.detail);
    }

    private void fetchTeacher() {
        Log.e (tag, "getTeacher");
        // Matches readIntentExtras, where id 0 means there is nothing to fetch.
        if (teacherId != 0) {
            // For teacherId 42 this requests base URL + "/users/teachers/42".
            String teacherDetailUrl = ApiHost.getBaseUrl() + "/users/teachers/" + teacherId;
            Log.e (tag, teacherDetailUrl);
            Request.Builder requestBuilder =
                    new Request.Builder().url(teacherDetailUrl);
            HttpClient.client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        Log.e (tag, "getTeacher"+body);
                        try {
                            final TeacherDetailResp detailResp = new Gson().fromJson(body, TeacherDetailResp.class);
                            // A null parse returns without touching the UI. The finally block
                            // still closes the body.
                            if (detailResp == null) {
                                return;
                            }
                            new Handler(getMainLooper()).post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (detailResp.status.error_code == 0) {
                                                // The fetched teacher replaces the field before
                                                // binding, so later cover clicks read the fetched
                                                // video_introduction.
                                                teacher = detailResp.teacher;
                                                bindTeacherInfo();
                                            } else {
                                                Toast.makeText(getActivity(), detailResp.status.error_message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                            );

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            response.body().close();
                        }
                    } else {
                        // Same routing as in loadReviews: the HTTP code becomes an IOException
                        // handled by onFailure.
                        response.close();
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // Besides the toast, this stops the review spinner, since the first review
                    // load may be running at the same time as this fetch.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.network_exception),
                                    Toast.LENGTH_LONG).show();
                            ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                        }
                    });
                }
            });
        }
    }



    /**
     * Reply to the teacher fetch. Gson leaves teacher null when the JSON has no such key.
     */
    private static class TeacherDetailResp extends BaseResponse {
        User teacher;
    }

    /**
     * One page of reviews. next is the relative path of the following page and is empty or absent
     * on the last page.
     */
    private static class ReviewListResp extends BaseResponse {
        List<Review> reviews;
        String next;
    }
}
