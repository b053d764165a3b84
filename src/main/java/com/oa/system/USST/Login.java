package com.oa.system.USST;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * The sign-in screen: the bundled pages in WebView webbg, with WebAppInterface as their
 * JavaScript bridge ("Android" in the pages).
 */
public class Login extends AppCompatActivity {

    WebView webbg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        webbg = findViewById(R.id.webbg);
        webbg.getSettings().setJavaScriptEnabled(true);
        webbg.addJavascriptInterface(new WebAppInterface(this, this), "Android");
        webbg.loadUrl("file:///android_asset/selectschooltype.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A first-time user has no server address yet: settings opens from here too.
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), IPSettings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
