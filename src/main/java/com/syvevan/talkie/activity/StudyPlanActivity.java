/*
 * Runs a two-step questionnaire that builds a study-plan request. Each screen shows four options
 * for the question passed in the launching intent, and a tap maps the chosen row to a fixed
 * keyword for either the target or the current level. On step 1 the chosen target is forwarded to
 * a new instance of this activity for step 2, which asks for the current level; any other step
 * fetches a recommendation. The fetch sends both keywords as query parameters and, on success,
 * passes the raw body to StudyPlanResultActivity. Questions are recognised by comparing the intent
 * text with string resources.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public class StudyPlanActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The step number comes from the intent and is 0 if absent. It is shown in the title as
     * "(n/3)", and when it is 1 a tap advances to the level question instead of fetching.
     */
    private int stepIndex;
    private String question;
    /**
     * targetValue is carried from step 1 through the "target" extra. currentLevel is read from
     * "current", which step 1 does not send, so it is filled by the step-2 tap.
     */
    private String targetValue;
    private String currentLevel;

    private void readIntentExtras() {
        Intent intent = getIntent();
        stepIndex = intent.getIntExtra("step", 0);
        question = intent.getStringExtra("question");
        targetValue = intent.getStringExtra("target");
        currentLevel = intent.getStringExtra("current");
    }

    private void showOptions() {
        setContentView(R.layout.view_study_plan_option);
        initTitleBar();
        // If the question matches neither resource, all four labels stay null and taps later leave
        // both keywords unchanged.
        String first = null, second = null, third = null, fourth = null;

        if (question.equals(getString(R.string.study_target))) {
            first = getString(R.string.option_target_first);
            second = getString(R.string.option_target_second);
            third = getString(R.string.option_target_third);
            fourth = getString(R.string.option_target_fourth);
        } else if (question.equals(getString(R.string.current_level))) {
            first = getString(R.string.option_level_first);
            second = getString(R.string.option_level_second);
            third = getString(R.string.option_level_third);
            fourth = getString(R.string.option_level_fourth);
        }
        ((TextView) findViewById(R.id.text_study_plan_first_option)).setText(first);
        ((TextView) findViewById(R.id.text_study_plan_second_option)).setText(second);
        ((TextView) findViewById(R.id.text_study_plan_third_option)).setText(third);
        ((TextView) findViewById(R.id.text_study_plan_fourth_option)).setText(fourth);
        // The four rows share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.rel_study_plan_first).setOnClickListener(this);
        findViewById(R.id.rel_study_plan_second).setOnClickListener(this);
        findViewById(R.id.rel_study_plan_third).setOnClickListener(this);
        findViewById(R.id.rel_study_plan_fourth).setOnClickListener(this);
    }

    /**
     * init title bar
     */
    private void initTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        ((TextView) findViewById(R.id.textTitle)).setText(getText(R.string.study_plan) + "(" + stepIndex + "/3" + ")");
    }

    private void fetchStudyPlan() {
        // Without a login, the user is sent to sign-in and this screen closes; nothing is
        // requested.
        if (!TalkieApplication.isLoggedIn()) {
            startActivity(new Intent().setClass(getActivity(), SignInActivity.class));
            getActivity().finish();
        } else {
            final LoadingDialogFragment loading = new LoadingDialogFragment();
            loading.show(getSupportFragmentManager(), "loading");
            // Values are concatenated as-is, so current=beginner and target=business give
            // "/study_plans/recommend?current=beginner&target=business".
            String url = ApiHost.getBaseUrl() + "/study_plans/recommend?current=" + currentLevel + "&target=" + targetValue;
            Log.e(tag, url);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .get();
            Call call = HttpClient.client.newCall(requestBuilder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The dismissal is posted before the status check, so it runs for both
                    // successful and HTTP-error responses.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                        }
                    });
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        try {
                            // Started from the OkHttp thread with the unparsed JSON in the "data"
                            // extra; the result screen does the parsing.
                            Intent intent = new Intent(getActivity(), StudyPlanResultActivity.class);
                            intent.putExtra("data", body);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        response.close();
                        // A non-2xx status is closed and turned into an IOException such as "HTTP
                        // 404", which leads to the same toast as a network failure.
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Rows map to keywords in order. For the target question they are proficiency,
        // intermediate, business and exam; for the level question they are pre-beginner, beginner,
        // intermediate and proficiency.
        switch (v.getId()) {
            case R.id.rel_study_plan_first:
                if (question.equals(getString(R.string.study_target))) {
                    targetValue = "proficiency";
                } else if (question.equals(getString(R.string.current_level))) {
                    currentLevel = "pre-beginner";
                }
                break;
            case R.id.rel_study_plan_second:
                if (question.equals(getString(R.string.study_target))) {
                    targetValue = "intermediate";
                } else if (question.equals(getString(R.string.current_level))) {
                    currentLevel = "beginner";
                }
                break;
            case R.id.rel_study_plan_third:
                if (question.equals(getString(R.string.study_target))) {
                    targetValue = "business";
                } else if (question.equals(getString(R.string.current_level))) {
                    currentLevel = "intermediate";
                }
                break;
            case R.id.rel_study_plan_fourth:
                if (question.equals(getString(R.string.study_target))) {
                    targetValue = "exam";
                } else if (question.equals(getString(R.string.current_level))) {
                    currentLevel = "proficiency";
                }
                break;
        }
        // Step 1 opens step 2 carrying only target, step and the level question. Step 1 is not
        // finished, so closing step 2 returns to it.
        if (stepIndex == 1) {
            Intent intent = new Intent(getActivity(), StudyPlanActivity.class);
            intent.putExtra("target", targetValue);
            intent.putExtra("step", 2);
            intent.putExtra("question", getString(R.string.current_level));
            startActivity(intent);
        } else {
            fetchStudyPlan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireLogin runs before extras are read and views are built, and fetchStudyPlan
        // separately checks TalkieApplication.isLoggedIn at fetch time.
        requireLogin();
        readIntentExtras();
        showOptions();
    }
}
