/*
 * Shows the About screen: the app's version name, a list of other apps fetched from the server,
 * and buttons for support email, privacy policy and sharing. onCreate binds the views and starts
 * loadInfo, whose asynchronous Retrofit callback fills info, marks each listed app as installed or
 * not and attaches the adapter. List taps read that same info to launch an installed app or open
 * its store link. The share action and the support button each ignore repeat taps within one
 * second. onDestroy cancels the request, and onFailure ignores that cancellation.
 */
package com.brinevo.eczane;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brinevo.eczane.a.ApplicationAdapter;
import com.brinevo.eczane.e.UrlConstants;
import com.brinevo.eczane.custom.CustomFontButton;
import com.brinevo.eczane.f.ApiHolder;
import com.brinevo.eczane.entities.ApplicationItem;
import com.brinevo.eczane.entities.InfoItem;
import com.brinevo.eczane.utils.AnalyticsTracker;
import com.brinevo.eczane.utils.PackageChecker;
import com.brinevo.eczane.utils.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own listener for both buttons and the list; onClick tells the buttons apart
 * by object identity.
 */
public class InfoActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    ListView appsListView;
    CustomFontButton emailButton;
    ProgressBar progressBar;
    CustomFontButton privacyPolicyButton;
    TextView versionTextView;


    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    Call<InfoItem> infoCall;
    /**
     * Null until a successful response arrives. shareApp checks it; onItemClick reads it directly,
     * which works because list rows exist only after an adapter built from info.ApplicationList is
     * set.
     */
    InfoItem info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setupToolbar reads getSupportActionBar, so it must run after setSupportActionBar.
        setupToolbar();

        progressBar = (ProgressBar) findViewById(R.id.otherAppProgressBar);
        emailButton = (CustomFontButton) findViewById(R.id.email_button);
        emailButton.setOnClickListener(this);
        appsListView = (ListView) findViewById(R.id.apps_listview);
        appsListView.setOnItemClickListener(this);
        privacyPolicyButton = (CustomFontButton) findViewById(R.id.privacy_policy_button);
        privacyPolicyButton.setOnClickListener(this);

        showVersionName();
        // loadInfo shows progressBar right away, so it must run after the views above are found.
        loadInfo();


    }

    private void setupToolbar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            Spannable titleSpannable = UiUtils.createMediumSpannable(GoogleAnalyticsApplication.getInstance().getString(R.string.action_about));
            actionbar.setTitle(titleSpannable);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.homes_up_icon);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("InfoView");
    }

    private void showVersionName() {
        versionTextView = (TextView) findViewById(R.id.version_name_textview);

        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // Flags of 0 request basic package info; a versionName of "1.2" displays as "v 1.2".
            // On failure the stack trace is printed and the text is left unchanged.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionTextView.setText("v " + packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadInfo() {
        progressBar.setVisibility(View.VISIBLE);

        // Retrofit on Android delivers enqueue callbacks on the main thread, so the callbacks
        // below can touch views directly.
        infoCall = ApiHolder.getApi().getInfo(UrlConstants.infoUrl);
        infoCall.enqueue(new Callback<InfoItem>() {
            @Override
            public void onResponse(Call<InfoItem> call, Response<InfoItem> response) {
                // isSuccessful covers HTTP 2xx only; any other status shows the no-connection
                // toast.
                if (response.isSuccessful()) {
                    progressBar.setVisibility(View.GONE);
                    info = response.body();
                    // A null body or an empty list hides the progress bar but attaches no adapter,
                    // so the list stays empty.
                    if (info != null && info.ApplicationList != null && info.ApplicationList.size() > 0) {
                        int size = info.ApplicationList.size();
                        for(int i = 0; i < size; i++) {
                            ApplicationItem item = info.ApplicationList.get(i);
                            // Items with a null or empty package name keep whatever isInstalled
                            // value they arrived with.
                            if (item.PackageName != null && item.PackageName.length() > 0) {
                                item.isInstalled = PackageChecker.isPackageInstalled(item.PackageName);
                            }
                        }
                        // The adapter gets the same list object, so list positions in onItemClick
                        // index info.ApplicationList directly.
                        appsListView.setAdapter(new ApplicationAdapter(info.ApplicationList));
                    }
                } else {
                    Toast.makeText(InfoActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<InfoItem> call, Throwable t) {
                // cancel() in onDestroy also ends in onFailure; this check keeps the toast off a
                // screen that is going away.
                if (!call.isCanceled()) {
                    Toast.makeText(InfoActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_share:
                shareApp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts at 0, so the first share passes the check (0 + 1000 < now).
     */
    private long lastShareTime;
    private void shareApp() {
        // ignore taps that come within a second of the previous one
        if (lastShareTime + 1000 < System.currentTimeMillis() && info != null) {
            AnalyticsTracker.trackEvent("InfoView", "ApplicationShared", info.ApplicationName, 0);

            Bundle params = new Bundle();
            params.putString("value", "ApplicationShared");
            FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent("share", params);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The shared text is the short description, a newline, then the store link.
            sendIntent.putExtra(Intent.EXTRA_TEXT, info.ShortDescription + " \n " + info.StoreLink);

            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = null;

            try {
                // If the version lookup fails, the subject extra is left out, but the chooser
                // still opens.
                packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name_for_share) + " (v " + packageInfo.versionName + ")");
            } catch (Exception e) {
            }

            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_text)));
        }

        // Updated on every tap, even an ignored one, so taps 0.8 s apart keep blocking each other,
        // while a tap more than 1 s after the last goes through.
        lastShareTime = System.currentTimeMillis();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // info is not null-checked here; rows only exist once a list from info is showing.
        ApplicationItem item = info.ApplicationList.get(pos);

        AnalyticsTracker.trackEvent("InfoView", "OtherAppSelected", item.ApplicationName, 0);
        Bundle params = new Bundle();
        params.putString("value", "OtherAppSelected");
        params.putString("item_name", item.ApplicationName);
        FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent("select_content", params);

        // isInstalled was computed when the list loaded. If no launch intent is returned,
        // addCategory throws, the catch prints it and nothing opens.
        if (item.isInstalled) {
            try {
                Intent intent =  getPackageManager().getLaunchIntentForPackage(item.PackageName);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                startActivity(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Items without a store link do nothing beyond the analytics events.
            if (item.StoreLink != null && item.StoreLink.length() > 0) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.ApplicationList.get(pos).StoreLink)));
                } catch (ActivityNotFoundException e) {
                    // When no app handles the item's link, the general store URL from UrlConstants
                    // is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlConstants.storeUrl)));
                }
            }
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if loadInfo never ran; cancelling triggers onFailure with isCanceled() true.
        if (infoCall != null) {
            infoCall.cancel();
        }


    }

    /**
     * Same one-second rule as lastShareTime, applied to the support button.
     */
    private long lastSupportTime;

    @Override
    public void onClick(View view) {
        if (view == emailButton) {
            contactSupport();
        }
        else if (view == privacyPolicyButton) {
            startActivity(PrivacyPolicyActivity.createIntent(this));
        }
    }

    private void contactSupport() {
        // ignore taps that come within a second of the previous one
        if (lastSupportTime + 1000 < System.currentTimeMillis()) {

            AnalyticsTracker.trackEvent("InfoView", "SupportButtonSelected", null, 0);
            Bundle params = new Bundle();
            params.putString("value", "SupportButtonSelected");
            FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent("select_content", params);

            // ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle email
            // addresses.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setType("text/plain");

            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                // Unlike the share subject, there is no space after "v" here, giving for example
                // "(v1.2)".
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name_for_share) + " (v" + packageInfo.versionName + ")");
            } catch (Exception e) {
            }

            // The mailto URI fixes the recipient; the subject comes from the extra set above.
            emailIntent.setData(Uri.parse("mailto:support@company.example"));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                // If no app can take the intent, a short toast is shown instead of crashing.
                startActivity(Intent.createChooser(emailIntent, "Send email using..."));
            }
            catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(this, "No email clients installed.", Toast.LENGTH_SHORT).show();
            }


        }
        // Updated on every tap, so rapid repeated taps keep extending the block.
        lastSupportTime = System.currentTimeMillis();
    }

}
