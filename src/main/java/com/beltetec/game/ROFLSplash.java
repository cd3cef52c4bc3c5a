/*
 * Shows a splash above the activity's content: a full-screen solid background with a centred
 * square logo that fades in on the main looper, after which a cheer sound plays. The constructor
 * adds both views and starts the fade, and any message sent to this Handler removes them.
 */
package com.beltetec.game;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ROFLSplash extends Handler {

    private ImageView logo;
    private View background;
    private MediaPlayer mediaPlayer;
    private float currentMillis;

    private Handler mhandle = new Handler();
    private Runnable timeRunable = new Runnable() {
        private boolean sfxPlayed = false;
        @Override
        public void run() {
            // Ticks are posted 10 ms apart and each adds 15, so the alpha passes 1 after 67 ticks
            // (1005 / 1000), about 670 ms of delays.
            currentMillis = currentMillis + 15;
            if (logo != null) {
                logo.setAlpha(currentMillis / 1000);
            }

            // From 1000 on, the runnable stops reposting, so the sound branch below is reached on
            // that last tick.
            if (currentMillis < 1000) {
                mhandle.postDelayed(this, 10);
                return;
            }

            if (currentMillis > 500 && !sfxPlayed) {
                sfxPlayed = true;

                // MediaPlayer.create gives null when the sound can't be loaded, and the splash
                // then stays silent.
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                }
            }

        }
    };

    public ROFLSplash(final UnityPlayerActivity activity) {

        FrameLayout.LayoutParams rect = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rect.gravity = Gravity.CENTER;
        background = new View(activity);
        background.setBackgroundColor(Color.parseColor("#fffdf6"));
        activity.addContentView(background, rect);
        logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo);
        logo.setAlpha(0.f);

        FrameLayout.LayoutParams imgParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int w = dm.widthPixels * 3 / 5;
        int h = dm.heightPixels * 3 / 5;

        // The side is three fifths of the shorter screen side: on 1080 x 1920, w is 648 and h is
        // 1152, so the logo is 648 x 648.
        imgParam.width = Math.min(w, h);
        imgParam.height = Math.min(w, h);
        imgParam.gravity = Gravity.CENTER;

        activity.addContentView(logo, imgParam);
        currentMillis = 0;

        mediaPlayer = MediaPlayer.create(activity, R.raw.cheer);

        mhandle.post(timeRunable);
    }

    @Override
    public void handleMessage(Message msg) {
        // The message's contents are ignored. Clearing each field makes a second message do
        // nothing and lets later fade ticks skip the logo.
        if (background != null) {
            ViewGroup parent = (ViewGroup) background.getParent();
            parent.removeView(background);
            background = null;
        }

        if (logo != null) {
            ViewGroup parent = (ViewGroup)logo.getParent();
            parent.removeView(logo);
            logo = null;
        }
    }
}
