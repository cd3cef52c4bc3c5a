/*
 * Hosts the Unity view as the content, then layers the splash over it and creates the billing
 * bridge. Purchase screen results go first to that bridge, and only results it does not claim
 * reach the default handling.
 */
package com.beltetec.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    // read by the game's scripts
    public ROFLSplash mSlash;
    public ROFLIabHelper mIabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new UnityPlayer(this));
        mSlash = new ROFLSplash(this);
        mIabHelper = new ROFLIabHelper(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
