/*
 * Sends feedback through the page's VallaTixAndroid bridge and checks what the page is told back,
 * by watching the last script the WebView evaluated. Only the first test needs a running server;
 * its address and received-file path come from system properties. The other tests get their
 * answer, or no answer, without a server, because the host or the id is refused. awaitScript polls
 * the main looper until a script appears that differs from the one already seen.
 */
package com.vallatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LAN feedback through the page's bridge, against the feedback server's stand-in in
 * stubs/xs-server, whose address and received file come from the xs.host and xs.received settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Field initialisers run in order, and site and bridge both read home, so home must come
     * first.
     */
    private final HomeActivity home = HomeActivityTest.launch();
    private final WebView site = HomeActivityTest.site(home);
    private final HomeActivity.AppScanner bridge = HomeActivityTest.bridge(home);

    /** Waits, for at most millis, until the page is given a script other than previous. */
    private String awaitScript(String previous, long millis) throws InterruptedException {
        return HomeActivityTest.idleUntil(() -> {
            String script = shadowOf(site).getLastEvaluatedJavascript();
            // A null result keeps idleUntil looping. Comparing with previous lets a second ack be
            // told apart from the first, as refusedHostsAreAnsweredFalse needs.
            return script == null || script.equals(previous) ? null : script;
        }, millis);
    }

    @Test
    public void feedbackReachesTheServerAndThePageHearsIt() throws Exception {
        String host = System.getProperty("xs.host"), file = System.getProperty("xs.received");
        assertNotNull("start stubs/xs-server/start.sh and pass -Dxs.host", host);
        assertNotNull("pass the stand-in's file as -Dxs.received", file);
        Path received = Path.of(file);
        // System.nanoTime makes each run's body unique, so the last line of the file matches only
        // this run's message. The non-ASCII text, compared as bytes, checks that UTF-8 survives
        // the trip.
        String body = "{\"message\":\"客厅的灯不亮了 — 请看一下\",\"id\":" + System.nanoTime() + "}";
        String id = "0123456789abcdef0123456789abcdef";

        bridge.submitXS(host, body, id);

        assertEquals("window.xsAck('" + id + "',true)", awaitScript(null, 15000));
        List<String> lines = Files.readAllLines(received, StandardCharsets.UTF_8);
        assertArrayEquals(body.getBytes(StandardCharsets.UTF_8),
                lines.get(lines.size() - 1).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refusedHostsAreAnsweredFalse() throws Exception {
        String empty = "fedcba9876543210fedcba9876543210";
        bridge.submitXS("", "{\"message\":\"x\"}", empty);
        String ack = awaitScript(null, 5000);
        assertEquals("window.xsAck('" + empty + "',false)", ack);
        String name = "00000000000000000000000000000001";
        bridge.submitXS("xs-server.local", "{\"message\":\"x\"}", name);
        assertEquals("window.xsAck('" + name + "',false)", awaitScript(ack, 5000));
    }

    @Test
    public void anIdThatIsNotLowercaseHexGetsNoAck() throws Exception {
        bridge.submitXS("", "{\"message\":\"x\"}", "0123456789ABCDEF0123456789ABCDEF");
        bridge.submitXS("", "{\"message\":\"x\"}", "'+alert(1)+'");
        // Neither call evaluates a script within one second, so awaitScript gives null. The second
        // id holds quotes that would end the string literal in window.xsAck('...').
        assertNull(awaitScript(null, 1000));
    }
}
