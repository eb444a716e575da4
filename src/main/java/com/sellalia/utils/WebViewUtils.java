/*
 * Loads a URL into a new WebView and shows it as the body of an alert dialog.
 */
package com.sellalia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewUtils {

    /** Shows the page in a dialog under the title, with a close button. */
    public static void openWebPage(Context context, String title, String url, boolean cancelable) {
        WebView webView = new WebView(context);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // The OK button has no listener; AlertDialog dismisses itself on a button press.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(webView)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
