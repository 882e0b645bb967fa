/*
 * Shows the user's notes as a paged list and plays each note's sample. onCreate creates a
 * TextToSpeech engine, builds the swipe-refresh layout and a PageRecyclerView backed by
 * NoteAdapter, then loads the first page. loadNotes(true) requests /notes/ and replaces the
 * adapter content, while loadNotes(false) requests the base URL plus nextPageUrl and appends to
 * it. Each reply's next value becomes nextPageUrl and sets the list's loadState to END when empty
 * or IDLE otherwise, and the last-item listener asks for another page only while nextPageUrl is
 * non-empty. A sample plays through TTS when the note has no audio_host, or else through a
 * MediaPlayer, and onDestroy frees both.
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
import com.syvevan.talkie.adapter.NoteAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Note;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class NoteListActivity extends BaseActivity {

    /**
     * Path appended to the base URL for the next page; it becomes empty or null after the last
     * page, which stops further page loads.
     */
    private String nextPageUrl;
    /**
     * Assigned when the constructor returns; the onInit callback reads it through this field to
     * set the language.
     */
    private TextToSpeech tts = null;
    /**
     * The player for the current sample; a new tap releases the previous one before creating
     * another.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Shows the loading dialog and the refresh spinner, then picks the URL: reload always starts
     * again at /notes/, while a page load uses the stored next path.
     */
    private void loadNotes(final boolean reload) {
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");
        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(true);
        String url = reload ? ApiHost.getBaseUrl() + "/notes/"
                : ApiHost.getBaseUrl() + nextPageUrl;
        Request.Builder requestBuilder
                = new Request.Builder().url(url);
        Call call = HttpClient.client.newCall(requestBuilder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                        // Back to IDLE, so the next scroll to the end asks for the page again.
                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    try {
                        final NoteListResp resp = new Gson().fromJson(body, NoteListResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                // A null resp or a nonzero error_code goes to the error branch; a
                                // reload replaces the list through setNotes, and a page load
                                // appends through addNotes.
                                if (resp != null && resp.status.error_code == 0) {
                                    if (reload) {
                                        ((NoteAdapter) ((RecyclerView) findViewById(R.id.rv)).getAdapter()).setNotes(resp.notes);
                                    } else {
                                        ((NoteAdapter) ((RecyclerView) findViewById(R.id.rv)).getAdapter()).addNotes(resp.notes);
                                    }
                                    // An empty or null next sets END so paging stops, and any
                                    // other value sets IDLE so the next scroll to the end loads
                                    // it.
                                    if (TextUtils.isEmpty(resp.next))
                                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.END;
                                    else
                                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                                    nextPageUrl = resp.next;
                                } else {
                                    // With no parsed reply, a fixed message is shown instead of
                                    // the server's.
                                    Toast.makeText(getActivity(), resp != null ? resp.status.error_message : "获取数据时发生异常", Toast.LENGTH_LONG).show();
                                    // Error code 403 also shows the message briefly and clears the
                                    // stored token.
                                    if (resp != null && resp.status.error_code == 403) {
                                        Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_SHORT).show();
                                        TalkieApplication.clearToken();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after success and parse errors alike, so the dialog and spinner
                        // always stop.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                                ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                            }
                        });
                    }
                } else {
                    // A non-2xx reply goes through onFailure, which resets loadState to IDLE and
                    // shows the network toast.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * On a successful start the engine is set to US English; a setLanguage result other than the
     * two available codes shows a toast, and a failed start does nothing.
     */
    private void initTts() {
        tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.US);
                    if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE
                            && result != TextToSpeech.LANG_AVAILABLE) {
                        Toast.makeText(getActivity(), "TTS暂时不支持这种语言的朗读！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void initViews() {
        setContentView(R.layout.view_note_list);
        bindTitleBarListeners();
        initRefresh();
        initList();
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
     * Pull-to-refresh reloads from the first page and replaces the list.
     */
    private void initRefresh() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        assert srl != null;
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotes(true);
            }
        });
    }

    /**
     * Sets up a vertical list with a NoteAdapter, wires the sample playback and turns reaching the
     * last item into the next page load.
     */
    private void initList() {
        PageRecyclerView listView = (PageRecyclerView) findViewById(R.id.rv);
        assert listView != null;
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(new NoteAdapter());
        ((NoteAdapter) listView.getAdapter()).setOnNoteActionListener(new NoteAdapter.OnNoteActionListener() {
            @Override
            public void onNoteClick(Note note) {

            }

            @Override
            public void onSampleClick(Note note) {
                if (TextUtils.isEmpty(note.audio_host))
                    tts.speak(note.text_en, TextToSpeech.QUEUE_FLUSH, null);
                else {
                    try {
                        // Only one player is kept: the old one is released before the field is
                        // replaced.
                        if (mediaPlayer != null)
                            mediaPlayer.release();
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(note.audio_host);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // A network source is prepared off this thread; the clip starts once the
                        // player is ready.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        // Preparation runs in the background, and the listener above starts the
                        // clip once it is ready.
                        mediaPlayer.prepareAsync();
                    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                        e.printStackTrace();
                        // On a setup error the new player is released right away.
                        mediaPlayer.release();
                    }
                    // The player releases itself when the clip finishes playing.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                }
            }
        });
        listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Nothing happens once the last page has cleared nextPageUrl.
                if (!TextUtils.isEmpty(nextPageUrl))
                    loadNotes(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TTS engine is created before the list exists, and loadNotes runs after initViews
        // because it looks up srl and the list view.
        initTts();
        initViews();
        loadNotes(true);
    }

    /**
     * Gson fills next and notes by their JSON key names, and status comes from BaseResponse.
     */
    private static class NoteListResp extends BaseResponse {
        String next;
        List<Note> notes;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the TTS engine and the sample player held by this activity.
        if (tts != null)
            tts.shutdown();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }
}
