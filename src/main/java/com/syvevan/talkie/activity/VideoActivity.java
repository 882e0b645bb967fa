/*
 * onCreate runs initPlayer, which sets the window flags, the layout and the player listeners, and
 * then readIntent, which needs that VideoView to set the path and start playback. A progress view
 * is shown at setup and on every resume, and is hidden when the player reports it is prepared.
 * onPause records the playback position and stops the player, and onResume restarts playback and
 * seeks back to that point.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.syvevan.talkie.R;

/**
 * Plays the "url" extra full screen. When "isFirstIntroduction" is true, back needs two presses,
 * and the end of playback opens MainActivity and closes this screen.
 */
public class VideoActivity extends BaseActivity {
    private String videoUrl = null;
    private VideoView videoView;
    /**
     * Position in milliseconds captured in onPause. 0 means there is nothing to restore, and
     * onResume resets it to 0 after seeking.
     */
    int savedPosition = 0;
    private View progressBar;
    private boolean isFirstIntroduction;
    /**
     * Records whether the back-press toast has already been shown during an intro.
     */
    private boolean introShownOnce;

    private void readIntent() {
        Intent startup = getIntent();
        videoUrl = startup.getStringExtra("url");
        isFirstIntroduction = startup.getBooleanExtra("isFirstIntroduction", false);
        introShownOnce = false;
        // A missing url closes the screen. Otherwise playback starts at once, and the prepared
        // listener hides the progress view later.
        if (videoUrl == null) {
            finish();
        } else {
            videoView.setVideoPath(videoUrl);
            videoView.start();
        }
    }

    private void showProgress() {
        // The progress view is looked up on first show, so hideProgress does nothing before then.
        if (progressBar == null) {
            progressBar = findViewById(R.id.progressBar);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (progressBar == null) return;
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void initPlayer() {
        // requestWindowFeature must come before setContentView, so the window feature and flags
        // are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.view_video_full_screen);
        showProgress();
        videoView = (VideoView) findViewById(R.id.video_full_screen);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // For an intro, the end of playback goes on to MainActivity; in both branches this
                // screen closes.
                if (isFirstIntroduction) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    finish();
                } else {
                    finish();
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                hideProgress();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (this.isFirstIntroduction) {
            if (introShownOnce) {
                // 退出视频播放返回主界面
                startActivity(new Intent(getActivity(), MainActivity.class));
                finish();
            } else {
                Toast.makeText(
                    getActivity(),
                    getString(R.string.introduction_video_toast),
                    Toast.LENGTH_LONG
                ).show();
                // The flag is set after the toast, so the next back press takes the branch that
                // opens MainActivity.
                introShownOnce = true;
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.e(tag, "VideoActivity");
        initPlayer();
        // readIntent runs after initPlayer because it calls setVideoPath and start on the view
        // that initPlayer finds.
        readIntent();
    }

    @Override
    protected void onPause() {
        // stopPlayback ends the current playback, so the position must be read before it.
        savedPosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
        super.onPause();
    }

    @Override
    protected void onResume() {
        showProgress();
        // Only a positive saved position triggers a restart and seek. On the first resume it is 0,
        // so the start call in readIntent is the only one.
        if (savedPosition > 0) {
            videoView.start();
            videoView.seekTo(savedPosition);
            savedPosition = 0;
        }
        super.onResume();
    }
}
