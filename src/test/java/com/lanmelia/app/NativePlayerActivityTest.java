/*
 * Robolectric tests for NativePlayerActivity, played against a local HttpServer that serves a
 * generated silent WAV file. Each test starts the server in setUp and stops it in tearDown. Each
 * test creates the activity from intent extras, pumps the main looper until playback ends or an
 * error shows, then finishes the activity and reads its result intent. The serve and url helpers
 * are static so MainActivityTest can reuse them for downloads.
 */
package com.lanmelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerActivityTest {
    private HttpServer server;

    /** Serves body at path on 127.0.0.1; any other path answers 404. */
    static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            // A length of -1 sends headers with no body for the 404 case; found responses declare
            // the exact body length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A silent 8 kHz mono 16-bit WAV of the given length. */
    static byte[] wav(int seconds) {
        // Sample data is 8000 samples per second times 2 bytes per sample, so 3 seconds gives
        // 48000 bytes after a 44-byte header.
        int data = 8000 * 2 * seconds;
        // RIFF is little-endian. The buffer starts zeroed, so every sample is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields are: chunk size 36 plus data, a 16-byte fmt chunk, PCM format 1, one
        // channel, 8000 Hz, 16000 bytes per second, 2-byte blocks, 16 bits, and then the data
        // size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        return b.array();
    }

    @Before
    public void setUp() throws IOException {
        server = serve("/a.wav", wav(3));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Creates the activity only: the player's position is read before the main looper runs. */
    private static NativePlayerActivity start(String url, String title, long positionMs, boolean live) {
        Intent intent = new Intent()
            .putExtra(NativePlayerActivity.EXTRA_URL, url)
            .putExtra(NativePlayerActivity.EXTRA_TITLE, title)
            .putExtra(NativePlayerActivity.EXTRA_POSITION_MS, positionMs)
            .putExtra(NativePlayerActivity.EXTRA_IS_LIVE, live);
        return Robolectric.buildActivity(NativePlayerActivity.class, intent).create().get();
    }

    /** Runs the main looper in small steps until done holds, for at most ten seconds. */
    static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 steps of 10 ms cap the wait near ten seconds. idleFor advances the looper's clock,
        // while the real sleep gives background loading time to progress. The final assert fails
        // the test if the condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static Player player(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.nativePlayerView)).getPlayer();
    }

    @Test
    public void playsFromGivenPositionAndReturnsPositionReached() throws Exception {
        // The start position is 1000 ms; the title is non-null, so it must be shown.
        NativePlayerActivity activity = start(url(server, "/a.wav"), "Film", 1000, false);
        TextView title = text(activity, R.id.nativePlayerTitle);
        assertEquals("Film", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // The position already reads 1000 before the looper has run, so the start position is
        // applied when the activity is created.
        assertEquals(1000, player(activity).getCurrentPosition());

        pumpUntil(() -> player(activity).getPlaybackState() == Player.STATE_ENDED);
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // After a 3-second file plays to its end, both the reached position and the duration are
        // 3000.
        assertEquals(3000, result.getLongExtra(NativePlayerActivity.RESULT_POSITION_MS, -1));
        assertEquals(3000, result.getLongExtra(NativePlayerActivity.RESULT_DURATION_MS, -1));
    }

    @Test
    public void liveStreamReturnsStartPositionAndNoDuration() throws Exception {
        // Live playback with a 5000 ms start position and no title.
        NativePlayerActivity activity = start(url(server, "/a.wav"), null, 5000, true);
        // For live playback the player starts at 0 and not at the requested 5000.
        assertEquals(0, player(activity).getCurrentPosition());
        pumpUntil(() -> player(activity).getPlaybackState() == Player.STATE_ENDED);
        activity.finish();
        Intent result = shadowOf(activity).getResultIntent();
        // The result still reports the requested 5000, and the duration is 0.
        assertEquals(5000, result.getLongExtra(NativePlayerActivity.RESULT_POSITION_MS, -1));
        assertEquals(0, result.getLongExtra(NativePlayerActivity.RESULT_DURATION_MS, -1));
    }

    @Test
    public void showsErrors() throws Exception {
        // An empty URL shows the error at creation with no looper pumping, and no player is
        // attached to the view.
        NativePlayerActivity empty = start("", "Film", 0, false);
        assertEquals("رابط التشغيل غير صالح", text(empty, R.id.nativePlayerError).getText().toString());
        assertEquals(View.VISIBLE, text(empty, R.id.nativePlayerError).getVisibility());
        assertNull(player(empty));

        // A path the server answers with 404 fails only after loading, so the test pumps until the
        // error view appears; the message includes the player's error code name.
        NativePlayerActivity missing = start(url(server, "/missing.wav"), null, 0, false);
        TextView error = text(missing, R.id.nativePlayerError);
        pumpUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("تعذر تشغيل الفيديو: ERROR_CODE_IO_BAD_HTTP_STATUS", error.getText().toString());
    }
}
