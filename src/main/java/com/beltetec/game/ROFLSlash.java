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

public class ROFLSlash extends Handler {

    private ImageView logo;
    private View background;
    private MediaPlayer mediaPlayer;
    private float currentSecond;

    private Handler mhandle = new Handler();
    private Runnable timeRunable = new Runnable() {
        private boolean sfxPlayed = false;
        @Override
        public void run() {
            currentSecond = currentSecond + 15;
            if (logo != null) {
                logo.setAlpha(currentSecond / 1000);
            }

            if (currentSecond < 1000) {
                mhandle.postDelayed(this, 10);
                return;
            }

            if (currentSecond > 500 && !sfxPlayed) {
                sfxPlayed = true;

                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                }
            }

        }
    };

    public ROFLSlash(final UnityPlayerActivity activity) {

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

        imgParam.width = Math.min(w, h);
        imgParam.height = Math.min(w, h);
        imgParam.gravity = Gravity.CENTER;

        activity.addContentView(logo, imgParam);
        currentSecond = 0;

        mediaPlayer = MediaPlayer.create(activity, R.raw.cheer);

        mhandle.post(timeRunable);
    }

    @Override
    public void handleMessage(Message msg) {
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
