/*
 * Plays one media URL full screen with ExoPlayer and hands the last playback position and duration
 * back to the caller as the activity result. onCreate reads the intent extras, hides the system
 * bars, sets up the title overlay, checks the URL and only then builds the player. lastPositionMs
 * and lastDurationMs are shared state: the player listener, onPause, finish and onDestroy all
 * refresh them through capturePlaybackState, and finish reports them. Live streams skip both the
 * initial seek and the capture, so they report the start position and a duration of 0.
 */
package com.lanmelia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

public class NativePlayerActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_POSITION_MS = "positionMs";
    public static final String EXTRA_IS_LIVE = "isLive";
    /**
     * Uses the same key string as EXTRA_POSITION_MS, but in the separate result Intent.
     */
    public static final String RESULT_POSITION_MS = "positionMs";
    public static final String RESULT_DURATION_MS = "durationMs";

    /**
     * Sent as the User-Agent on every HTTP request made through the data source factory.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13) ExoPlayer Xtream";

    private ExoPlayer player;
    private PlayerView playerView;
    private TextView titleView;
    private TextView errorView;

    private String url;
    private String title;
    private boolean isLive;
    private long startPositionMs;
    private long lastPositionMs;
    private long lastDurationMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_native_player);

        playerView = findViewById(R.id.nativePlayerView);
        titleView = findViewById(R.id.nativePlayerTitle);
        errorView = findViewById(R.id.nativePlayerError);

        Intent intent = getIntent();
        // A null intent counts as no extras: no URL, not live, start at 0.
        url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
        title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        isLive = intent != null && intent.getBooleanExtra(EXTRA_IS_LIVE, false);
        startPositionMs = intent != null ? intent.getLongExtra(EXTRA_POSITION_MS, 0) : 0;
        // Seeding with the start position means a live stream or a failed load still returns the
        // caller's position, while lastDurationMs stays 0.
        lastPositionMs = startPositionMs;

        enterImmersiveMode();
        setupTitleOverlay();

        // With no URL the player is never built, so player stays null, and capturePlaybackState
        // and releasePlayer both check for that.
        if (url == null || url.isEmpty()) {
            showError("رابط التشغيل غير صالح");
            return;
        }

        initializePlayer();
    }

    private void enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void setupTitleOverlay() {
        if (title == null || title.isEmpty()) {
            return;
        }
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        // The title shows and hides with the playback controls: visible while they are up, GONE
        // once they time out.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
            visibility -> titleView.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE));
    }

    private void initializePlayer() {
        // 20-second connect and read timeouts; redirects are followed even between http and https.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(20000);

        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
            .build();

        playerView.setPlayer(player);
        playerView.setKeepContentOnPlayerReset(true);
        // Controls hide after 3 s on live streams and 4 s on other media.
        playerView.setControllerShowTimeoutMs(isLive ? 3000 : 4000);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                showError("تعذر تشغيل الفيديو: " + error.getErrorCodeName());
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
                // Every event batch refreshes the saved state, so finish reports current values
                // even if onPause never ran.
                capturePlaybackState();
            }
        });

        player.setMediaItem(MediaItem.fromUri(url));
        // The seek happens before prepare so playback starts at the saved point; a start of 0 or
        // less begins at the start.
        if (!isLive && startPositionMs > 0) {
            player.seekTo(startPositionMs);
        }
        player.setPlayWhenReady(true);
        player.prepare();
    }

    private void capturePlaybackState() {
        if (player == null || isLive) {
            return;
        }
        long pos = player.getCurrentPosition();
        // Only positive readings replace the saved values, so a 0 position after a reset, or an
        // unknown duration (C.TIME_UNSET, which is negative), keeps the last good value.
        if (pos > 0) {
            lastPositionMs = pos;
        }
        long dur = player.getDuration();
        if (dur > 0) {
            lastDurationMs = dur;
        }
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        capturePlaybackState();
        if (player != null) {
            // Playback is paused, not released, so the player keeps its position until onDestroy.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void finish() {
        capturePlaybackState();
        Intent result = new Intent();
        result.putExtra(RESULT_POSITION_MS, lastPositionMs);
        result.putExtra(RESULT_DURATION_MS, lastDurationMs);
        // RESULT_OK is returned even after a playback error; a live stream started at 0 returns
        // position 0 and duration 0.
        setResult(Activity.RESULT_OK, result);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The capture has to come before releasePlayer, which sets player to null.
        capturePlaybackState();
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            // Clearing the field makes any later capturePlaybackState call return early.
            player = null;
        }
    }
}
