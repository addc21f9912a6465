/*
 * Stand-in for the host's fullscreen lyrics activity (SpotifyMapping.FULLSCREEN): a plain activity
 * whose player root holds the video surface under the lyrics.
 */
package com.spotify.lyrics.fullscreenview.page;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LyricsFullscreenPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout playerRoot = new FrameLayout(this);
        playerRoot.setBackgroundColor(Color.BLACK);
        playerRoot.addView(new SurfaceView(this));
        TextView lyrics = new TextView(this);
        lyrics.setText("Lyrics");
        lyrics.setTextColor(Color.WHITE);
        playerRoot.addView(lyrics);
        setContentView(playerRoot);
    }
}
