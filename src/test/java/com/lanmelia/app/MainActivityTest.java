/*
 * Robolectric tests that boot MainActivity with its Capacitor bridge, take the live
 * XtreamDownloads plugin, and drive it with hand-made PluginCalls. Replies go to a Recorder, not
 * to a WebView. A shadow supplies the service worker controller, and setUp sets a WebView package
 * before building the activity. The download test serves files through NativePlayerActivityTest's
 * local HTTP helper. The play test checks the launched intent, then runs a real player and feeds
 * its result back to the activity.
 */
package com.lanmelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow applies to every test in this class, so each activity build uses the stub controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** Robolectric has no WebView provider: the host's service worker controller is supplied here. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a fresh controller. Its settings are null and its client setter
            // does nothing.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Records what a plugin call sends back: {resolved, rejected}, one of them null. */
    static class Recorder extends MessageHandler {
        /**
         * A blocking queue is used because download answers from its own thread, while the test
         * thread waits in next.
         */
        final BlockingQueue<PluginResult[]> results = new LinkedBlockingQueue<>();

        Recorder(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult resolved, PluginResult rejected) {
            // Every reply is queued as a {resolved, rejected} pair in arrival order, so tests read
            // answers in the order the calls finished.
            results.add(new PluginResult[] { resolved, rejected });
        }

        /**
         * next waits up to 20 seconds and fails if no reply arrives. It asserts that the
         * unexpected slot is null, then parses the other slot as JSON. For a 404 download,
         * next(false) checks that r[0] is null and reads r[1], whose code is "404".
         */
        JSONObject next(boolean resolved) throws Exception {
            PluginResult[] r = results.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer", r);
            assertNull(r[resolved ? 1 : 0]);
            return new JSONObject(r[resolved ? 0 : 1].toString());
        }
    }

    private MainActivity activity;
    private XtreamDownloadsPlugin plugin;
    private Recorder recorder;

    @Before
    public void setUp() {
        // The WebView package is set before buildActivity, so it is in place while the activity
        // and its bridge are set up.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin is looked up by its registered name, so the test calls the same instance the
        // bridge uses.
        plugin = (XtreamDownloadsPlugin) activity.getBridge().getPlugin("XtreamDownloads").getInstance();
        recorder = new Recorder(activity.getBridge());
    }

    private PluginCall call(String method, JSObject data) {
        // Every call reuses callback id "1" and answers through the recorder, so the tests tell
        // replies apart only by order.
        return new PluginCall(recorder, "XtreamDownloads", "1", method, data);
    }

    @Test
    public void startsBridgeWithPluginAndServesPage() throws Exception {
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // A minimal anonymous request stands for a main-frame GET of the root path with no
        // headers.
        WebResourceResponse page = activity.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        // The served page must contain the native promise call for XtreamDownloads, which shows
        // the page routes its calls to this plugin.
        assertTrue(html.contains("Capacitor.nativePromise('XtreamDownloads', method, options)"));
    }

    @Test
    public void downloadsFileAndRejectsFailures() throws Exception {
        byte[] body = "movie bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = NativePlayerActivityTest.serve("/movie.mp4", body);
        try {
            String url = NativePlayerActivityTest.url(server, "/movie.mp4");
            // The call returns at once. The file arrives later from the plugin's thread, so the
            // test blocks in next.
            plugin.download(call("download", new JSObject().put("url", url).put("fileName", "a.mp4")));
            JSONObject done = recorder.next(true);
            File file = new File(activity.getFilesDir(), "downloads/a.mp4");
            assertEquals(file.getAbsolutePath(), done.getString("path"));
            // The reported size must equal the 11 bytes of "movie bytes", and the file on disk
            // must hold exactly those bytes.
            assertEquals(body.length, done.getLong("size"));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));

            // Appending "x" gives the path /movie.mp4x, which the helper answers with 404.
            plugin.download(call("download", new JSObject().put("url", url + "x").put("fileName", "b.mp4")));
            assertEquals("404", recorder.next(false).getString("code"));
            // The rejected download must leave no b.mp4 behind.
            assertFalse(new File(activity.getFilesDir(), "downloads/b.mp4").exists());

            // With fileName missing, the plugin rejects before starting its thread; only the
            // presence of a message is checked.
            plugin.download(call("download", new JSObject().put("url", url)));
            assertTrue(recorder.next(false).has("message"));

            // The server is stopped first, so this connection is refused and the rejection message
            // carries the refusal.
            server.stop(0);
            plugin.download(call("download", new JSObject().put("url", url).put("fileName", "c.mp4")));
            assertTrue(recorder.next(false).getString("message").contains("refused"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playStartsPlayerAndResolvesItsResult() throws Exception {
        // positionMs is 1500 and isLive is omitted, so the intent should carry 1500 and false.
        plugin.play(call("play", new JSObject().put("url", "http://127.0.0.1:1/a.wav").put("title", "Film").put("positionMs", 1500)));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NativePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/a.wav", intent.getStringExtra(NativePlayerActivity.EXTRA_URL));
        assertEquals("Film", intent.getStringExtra(NativePlayerActivity.EXTRA_TITLE));
        assertEquals(1500, intent.getLongExtra(NativePlayerActivity.EXTRA_POSITION_MS, -1));
        // The default passed here is true, so getting false shows the plugin wrote the extra
        // itself.
        assertFalse(intent.getBooleanExtra(NativePlayerActivity.EXTRA_IS_LIVE, true));

        // Closed before it loads anything, the player returns its start position.
        NativePlayerActivity player = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().get();
        player.finish();
        // The player's result code and intent are delivered to MainActivity as the answer to this
        // intent, which reaches the plugin's playResult.
        shadowOf(activity).receiveResult(intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        JSONObject done = recorder.next(true);
        assertEquals(1500, done.getLong("positionMs"));
        // No media was loaded, so the duration falls back to 0.
        assertEquals(0, done.getLong("durationMs"));
    }
}
