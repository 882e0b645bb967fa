/*
 * Shows the teacher of a lesson and lets a student send a written review of them. The intent
 * extras are read first, since the header is filled from the teacher and lesson they carry.
 * Confirm checks that the text field is not empty and hands the text to postReview. postReview
 * sends it on OkHttp's thread and posts the outcome to the main looper. A server result of 0
 * closes the screen; 401 or 403 clears the stored token and opens SignInActivity; any other result
 * only shows the server's message.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets a student review the teacher of a lesson. The review is posted to the href of the lesson's
 * "review" operation, passed as extra HREF with the LESSON and its TEACHER.
 */
public class ReviewActivity extends BaseActivity {

    /**
     * A path relative to ApiHost's base URL, which postReview appends as given.
     */
    private String href;
    private Lesson lesson;
    private User teacher;

    /**
     * initViews expects the teacher and lesson extras to be present, because it reads their fields
     * directly.
     */
    private void readExtras() {
        href = getIntent().getStringExtra("com.syvevan.talkie.extra.HREF");
        lesson = (Lesson) getIntent().getSerializableExtra("com.syvevan.talkie.extra.LESSON");
        teacher = (User) getIntent().getSerializableExtra("com.syvevan.talkie.extra.TEACHER");
    }

    private void initViews() {
        setContentView(R.layout.view_review);
        initTitleBar();
        ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        // fit() scales the image to the view's size; the default avatar shows while loading and
        // when the load fails.
        Picasso.with(getActivity()).load(teacher.avatar).placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar).fit().into(ivAvatar);
        ((TextView) findViewById(R.id.tvName)).setText(teacher.name);
        // A lesson without a topic leaves the topic title as the layout sets it.
        if (lesson.topic != null) {
            ((TextView) findViewById(R.id.tvTopicTitle)).setText(lesson.topic.getTitle());
        }
        findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etDetail = (EditText) findViewById(R.id.etDetail);
                // Only a zero length is refused, so text made only of spaces is still sent.
                if (etDetail.getText().length() == 0) {
                    etDetail.setError("不能为空");
                    return;
                }
                postReview(etDetail.getText().toString());
            }
        });
    }

    private void initTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Posts {"detail": ...}; the server knows the reviewer from the token. Success closes this
     * screen; a rejected token opens sign-in.
     */
    private void postReview(String detail) {
        // A fresh dialog per request; both the failure path and the finally block below dismiss
        // this one.
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");
        // Gson turns the map into {"detail": "..."} with the text escaped as JSON.
        Map<String, String> data = new HashMap<>();
        data.put("detail", detail);
        Request request = new Request.Builder().url(ApiHost.getBaseUrl() + href)
                .post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, new Gson().toJson(data))).build();
        HttpClient.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        // Sent to the catch below, which shows the network message.
                        throw new IOException("HTTP " + response.code());
                    }
                    final BaseResponse resp = new Gson().fromJson(response.body().string(), BaseResponse.class);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (resp.status.error_code == 0) {
                                Toast.makeText(getActivity(), "评价成功", Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                // Only these two codes clear the token; this screen stays open
                                // under the sign-in screen.
                                if (resp.status.error_code == 401 || resp.status.error_code == 403) {
                                    TalkieApplication.clearToken();
                                    startActivity(new Intent(getActivity(), SignInActivity.class));
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached by a non-2xx status or by a body Gson cannot parse.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Posted after the result runnable, so on the main looper the dialog closes
                    // after the toast or finish.
                    response.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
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
        readExtras();
        initViews();
    }
}
