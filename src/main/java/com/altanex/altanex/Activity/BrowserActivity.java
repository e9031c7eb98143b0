/*
 * Loads the address from the "url" intent extra into a WebView with JavaScript on, under a Toolbar
 * whose up arrow closes the screen. onCreate does all of the setup, and onOptionsItemSelected only
 * handles the up arrow.
 */
package com.altanex.altanex.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altanex.altanex.R;

/**
 * Shows the page given in the "url" extra inside the app, under the Toolbar.
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Web version");

        WebView webView = findViewById(R.id.webView);
        // Links open in this WebView rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The address comes only from the starting intent and is loaded once, when the activity is
        // created; nothing here loads another page later.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above. Finishing returns to the screen that
        // started this one, and every item still passes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
