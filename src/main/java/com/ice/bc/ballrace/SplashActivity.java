package com.ice.bc.ballrace;

import android.content.Intent;

import com.duapps.ad.games.GameSplashBaseActivity;

/**
 * The launcher: the library's splash, then the game.
 */
public class SplashActivity extends GameSplashBaseActivity {

    @Override
    public void onEnterGameActivity() {
        startActivity(new Intent(this, UnityPlayerActivity.class));
        finish();
    }
}
