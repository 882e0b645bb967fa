/*
 * Lists the topic hints of one lesson, plays a hint's audio, and lets the user save a hint to
 * their notes. onCreate sets up text-to-speech and the view, takes the lesson from the intent, and
 * reloads it from /lessons/{id}; on success the server copy replaces the field and its topic's
 * hints go to the adapter. Pull-to-refresh repeats the same load. Playing a hint streams its audio
 * URL through a MediaPlayer when there is one, and otherwise speaks the English title with
 * TextToSpeech. Adding to notes posts the hint id and reports the outcome in a toast.
 */
package com.syvevan.talkie.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.TopicHintAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.TopicHint;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LessonHintListActivity extends BaseActivity {

    /**
     * Starts as the intent's lesson, which supplies the id for the request, and is then replaced
     * by the server copy; showHints reads its topic's hints.
     */
    private Lesson lesson;

    /**
     * Created in initTts; the language is set only after the engine reports success in onInit.
     */
    private TextToSpeech tts = null;
    /**
     * Holds the latest hint-audio player; a new play releases the previous one first.
     */
    private MediaPlayer mediaPlayer;

    private static class LessonDetailResp extends BaseResponse {
        Lesson lesson;
    }

    /**
     * Posts the id as a JSON map to /notes/from_hint/; for example, id 42 sends {"id":42}. The
     * result comes back as a toast with either a success message or the server's error_message,
     * and no loading dialog is shown.
     */
    private void addHintToNote(long id) {
        Map data = new HashMap();
        data.put("id", id);
        Request.Builder builder = new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/notes/from_hint/");
        builder.post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, new Gson().toJson(data)));
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    try {
                        final BaseResponse result = new Gson().fromJson(body, BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.status.error_code == 0) {
                                    Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), result.status.error_message, Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure is routed through onFailure, so the user sees the
                        // network error toast.
                        onFailure(call, new IOException(e));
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
     * A null lesson skips the request entirely; otherwise the lesson's id selects the path.
     */
    private void loadLesson(Lesson lesson) {
        if (lesson != null) {
            final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
            loadingDialog.show(getSupportFragmentManager(), "loading");
            Request.Builder builder = new Request.Builder()
                    .url(ApiHost.getBaseUrl() + "/lessons/" + lesson.id);
            HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                            // Failure clears both the loading dialog and the swipe spinner.
                            loadingDialog.dismiss();
                            ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String body = response.body().string();
                        try {
                            final LessonDetailResp resp = new Gson().fromJson(body, LessonDetailResp.class);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (resp.status.error_code == 0) {
                                        // Replaces the intent's lesson with the server copy, which
                                        // showHints expects to carry topic.topic_hints.
                                        LessonHintListActivity.this.lesson = resp.lesson;
                                        showHints();
                                    } else {
                                        Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            response.body().close();
                            // Posted from finally, so the dialog and spinner are cleared on the
                            // main thread whether parsing succeeded or threw.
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
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }
                }
            });
        }
    }

    /**
     * Asks for US English once the engine is ready; a result other than LANG_COUNTRY_AVAILABLE or
     * LANG_AVAILABLE shows a warning toast.
     */
    private void initTts() {
        tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Set preferred language to US english.
                    int result = tts.setLanguage(Locale.US);
                    if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE && result != TextToSpeech.LANG_AVAILABLE) {
                        Toast.makeText(getActivity(), "TTS暂时不支持这种语言的朗读！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * The layout is set before the helpers look up srl and rv in it.
     */
    private void initView() {
        setContentView(R.layout.view_lesson_hint_list);
        initTitleBar();
        initRefresh();
        initHintList();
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
     * Reads the Serializable lesson passed under the extra.LESSON key; loadLesson uses it for its
     * id.
     */
    private void readLessonExtra() {
        lesson = (Lesson) getIntent().getSerializableExtra("com.syvevan.talkie.extra.LESSON");
    }

    /**
     * A pull re-fetches the same lesson by id, and loadLesson's callbacks stop the spinner.
     */
    private void initRefresh() {
        ((SwipeRefreshLayout) findViewById(R.id.srl)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLesson(lesson);
            }
        });
    }

    /**
     * A plain hint click does nothing; play and add-to-note are handed to this activity's players
     * and addHintToNote.
     */
    private void initHintList() {
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new TopicHintAdapter());
        ((TopicHintAdapter) rv.getAdapter()).setOnHintActionListener(new TopicHintAdapter.OnHintActionListener() {
            @Override
            public void onHintClick(TopicHint hint) {
            }

            @Override
            public void onHintPlay(TopicHint hint) {
                // With no audio URL, the English title is spoken and anything already queued is
                // flushed.
                if (TextUtils.isEmpty(hint.us_audio_host)) {
                    tts.speak(hint.title_en, TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    try {
                        // Releasing the previous player first stops a quick second tap from
                        // leaving two players running.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(hint.us_audio_host);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The source is prepared off the UI thread; playback starts once it is ready.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        // prepareAsync returns at once, and playback starts in onPrepared.
                        mediaPlayer.prepareAsync();
                    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                    }
                    // Each player releases itself when its playback ends.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                }
            }

            @Override
            public void onHintAddToNote(TopicHint hint) {
                addHintToNote(hint.id);
            }
        });
    }

    /**
     * Uses the lesson set by loadLesson's success, which must include its topic.
     */
    private void showHints() {
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        ((TopicHintAdapter) rv.getAdapter()).setHints(lesson.topic.topic_hints);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TTS starts first, and initView must come before loadLesson, whose callbacks look up srl
        // and rv.
        initTts();
        initView();
        readLessonExtra();
        loadLesson(lesson);
    }

    @Override
    protected void onDestroy() {
        // Shuts down TTS and releases the current player so neither outlives the screen.
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
