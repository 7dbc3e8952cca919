package com.vallatix.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the WebView provider's part of FileChooserParams.parseResult, which a device has
 * and Robolectric lacks: the picked URIs on RESULT_OK, else null. Registered for all tests in
 * robolectric.properties.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
        Uri[] picked = new Uri[clip.getItemCount()];
        for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
        return picked;
    }
}
