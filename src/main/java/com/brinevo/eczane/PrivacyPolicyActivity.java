/*
 * Shows a fixed privacy-policy web page under a toolbar whose up arrow closes the screen. onCreate
 * binds the views, sets up the toolbar and then starts the page load. A progress callback on the
 * WebView shows the spinner at 0 percent and hides it at 100 percent, and every resume logs a
 * screen view.
 */
package com.brinevo.eczane;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.brinevo.eczane.utils.AnalyticsTracker;
import com.brinevo.eczane.utils.UiUtils;

public class PrivacyPolicyActivity extends AppCompatActivity {

    Toolbar toolbar;
    WebView webView;
    ProgressBar progressBar;

    /**
     * Gives callers an explicit intent for this screen without needing to build it themselves.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PrivacyPolicyActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        toolbar  = (Toolbar) findViewById(R.id.toolbar);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Both helpers use the view fields, so they must run after the findViewById calls above.
        setupToolbar();
        loadPolicyPage();

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("PrivacyPolicy");
    }

    private void setupToolbar(){
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The title is built from the application's string resource and styled by UiUtils
            // before it is set.
            actionBar.setTitle(UiUtils.createMediumSpannable(GoogleAnalyticsApplication.getInstance().getString(R.string.privacy_policy)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.homes_up_icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow simply finishes this activity instead of navigating to a parent screen.
        if(id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void loadPolicyPage(){

        String url = "https://policy.example/privacy-policy.html";
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Only the two end values change visibility: 0 shows the spinner, 100 hides it,
                // and a value such as 45 leaves it as it was.
                if (newProgress == 0){
                    setProgressVisible(true);
                } else if (newProgress == 100){
                    setProgressVisible(false);
                }
            }
        });
    }

    private void setProgressVisible(boolean visible) {
        // Visibility updates are skipped once the activity is finishing.
        if (!isFinishing() && progressBar != null){
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
