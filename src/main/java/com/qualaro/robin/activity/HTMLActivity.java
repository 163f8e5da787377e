/*
 * Shows the HTML string from the intent extra in the layout's WebView, with the screen title from
 * the intent.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import in.greenbee.R;

/** An article's HTML (extra "html"), titled by the extra "title". */
public class HTMLActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        setTitle(getIntent().getStringExtra("title"));
        // With a base URL the HTML is not URL-decoded: '#' and '%' in it stay as they are
        ((WebView) findViewById(R.id.html_webview)).loadDataWithBaseURL(null, getIntent().getStringExtra("html"),
                "text/html", "utf-8", null);
    }
}
