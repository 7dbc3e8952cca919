package com.vallatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    /** Starts the launcher activity the way the system does, from the manifest's launch intent. */
    static HomeActivity launch() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.vallatix.app");
        assertNotNull(main);
        assertEquals(HomeActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, main).setup().get();
    }

    static WebView site(HomeActivity home) {
        return (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void opensTheBundledPageAndRefusesEverythingElse() throws Exception {
        WebView site = site(launch());
        assertEquals(INDEX, shadowOf(site).getLastLoadedUrl());
        assertTrue(shadowOf(site).getJavascriptInterface("VallaTixAndroid")
                instanceof HomeActivity.AppScanner);
        WebViewClient client = shadowOf(site).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(site, request(INDEX));
        String html;
        try (InputStream in = page.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            html = out.toString(StandardCharsets.UTF_8);
        }
        assertEquals("text/html", page.getMimeType());
        assertTrue(html.contains("VallaTixAndroid.openGuide('whole')"));
        assertFalse(client.shouldOverrideUrlLoading(site, request(INDEX)));

        String outside = "https://example.com/assets/index.html";
        assertTrue(client.shouldOverrideUrlLoading(site, request(outside)));
        assertTrue(client.shouldOverrideUrlLoading(site,
                request("https://appassets.androidplatform.net/other/x.js")));
        WebResourceResponse empty = client.shouldInterceptRequest(site, request(outside));
        assertEquals("text/plain", empty.getMimeType());
        assertNull(empty.getData());
    }
}
