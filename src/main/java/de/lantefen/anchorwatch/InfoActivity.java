/*
 * Shows an HTML string resource in a WebView that is built in code and used as the whole content
 * view.
 */
package de.lantefen.anchorwatch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class InfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wvIcons = new WebView(this);
        setContentView(wvIcons);
        wvIcons.loadData(getString(R.string.txt_iconcredential),"text/html; charset=UTF-8","");

    }
}
