/*
 * Handles every link the WebView tries to load: a link without the close marker is opened through
 * an ACTION_VIEW intent, and a link with it clears the smart-action views.
 */
package com.weldevex.mobilebridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.smartaction.DYSmartActionHandler;

public class DYWebViewClient extends WebViewClient {
    public static final String sClosingUrl = "dycloseoverlay=true";
    public DYSmartActionHandler mBridgeHandler;

    public DYWebViewClient(DYSmartActionHandler bridgeHandler) {
        mBridgeHandler = bridgeHandler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DYLogger.d("checking link: ", url);
        // Matches the marker anywhere in the URL, so a closing link never launches an intent.
        if (!url.contains(sClosingUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DYLogger.e(e, "no app opens link: ", url);
            }
        }

        if (url.contains(sClosingUrl)) {
            DYLogger.d("closing link has been activated, closing SA");
            if (mBridgeHandler != null) {
                mBridgeHandler.clearSmartActionViews();
            }
        }

        // Returning true for every URL stops the WebView from loading any link itself.
        return true;
    }
}
