/*
 * Shows the splash layout, records once whether storage-write permission is held, then starts
 * UpdateHandler after init has given it this activity. showGame later swaps the splash for a
 * JavaScript-enabled WebView and loads whatever gameUrl holds when it is called.
 */
package com.calmevex.tappay;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    public boolean bGetWritePermission;
    public UpdateHandler updateHandler = new UpdateHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bGetWritePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        setContentView(R.layout.activity_splash);
        updateHandler.init(this);
        updateHandler.startUpdate();
    }

    public void showGame() {
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(updateHandler.gameUrl);
    }
}
