/*
 * Robolectric tests for InfoActivity, PrivacyPolicyActivity and the push listener service. The
 * about tests start the local server through TestSupport and install fake apps in the shadow
 * package manager with addActivity. They then wait for the app list to fill, click rows, buttons
 * and menu items, and read the started intents back from the shadow activity. The push tests feed
 * message data to IMCGcmListenerService through push and inspect what tapping each posted
 * notification would start. Analytics are checked through the recording Tracker and
 * FirebaseAnalytics doubles.
 */
package com.brinevo.eczane;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinevo.eczane.e.UrlConstants;
import com.brinevo.eczane.notification.IMCGcmListenerService;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about screen, the privacy policy and push messages. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndPushTest {

    /**
     * The adapter is not set right after setup, so tests poll until it is.
     */
    private static ListView loadedApps(InfoActivity activity) throws Exception {
        ListView apps = (ListView) activity.findViewById(R.id.apps_listview);
        TestSupport.waitFor(() -> apps.getAdapter() != null);
        return apps;
    }

    /** Installs an activity of that package for the action, category and (if not null) data scheme. */
    private static void addActivity(String pkg, String action, String category, String scheme) {
        // The component is the package name plus .Main. Registering it and then its filter lets
        // the package manager resolve matching intents to that package.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The intent offered by the chooser the activity started last. */
    private static Intent chosen(ShadowActivity shadow) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next start. The outer intent must be a chooser, and the real request is its
        // EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutShowsVersionAndOtherAppsAndStartsWhatItsButtonsAsk() throws Exception {
        TestSupport.startServer();
        // Only the first app in the loaded list is installed, so it alone should read as openable.
        addActivity("com.example.app1", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals("v 1.0", ((TextView) activity.findViewById(R.id.version_name_textview)).getText().toString());
        ListView apps = loadedApps(activity);
        // Expects three rows: the installed one labeled open_app and the other two labeled
        // download_app. The progress bar is hidden once the list has loaded.
        assertEquals(3, apps.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.otherAppProgressBar).getVisibility());
        for (int i = 0; i < 3; i++) {
            assertEquals(activity.getString(i == 0 ? R.string.open_app : R.string.download_app), ((TextView) apps.getAdapter()
                    .getView(i, null, apps).findViewById(R.id.open_app)).getText().toString());
        }

        // Tapping the installed app launches its package; tapping a missing one opens its store
        // page.
        apps.performItemClick(null, 0, 0);
        assertEquals("com.example.app1", shadow.getNextStartedActivity().getComponent().getPackageName());
        apps.performItemClick(null, 1, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app2", shadow.getNextStartedActivity().getDataString());

        // Share and email both go through a chooser. The email button must also have a background
        // and be focusable.
        shadow.clickMenuItem(R.id.action_share);
        assertEquals("Size en yakın nöbetçi eczaneyi bulun. \n https://play.google.com/store/apps/details?id=com.example.eczane",
                chosen(shadow).getStringExtra(Intent.EXTRA_TEXT));
        View email = activity.findViewById(R.id.email_button);
        assertTrue(email.getBackground() != null && email.isFocusable());
        email.performClick();
        assertEquals("mailto:support@company.example", chosen(shadow).getDataString());
        activity.findViewById(R.id.privacy_policy_button).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The screen view and the share event are recorded by the analytics doubles.
        assertTrue(Tracker.sentHits.stream().anyMatch(h -> "InfoView".equals(h.get("screenName"))));
        assertTrue(FirebaseAnalytics.loggedEvents.stream().anyMatch(e -> "share".equals(e.name)));
    }

    @Test
    public void aboutOpensTheStoreWhenNothingOpensTheAppsLink() throws Exception {
        TestSupport.startServer();
        // With activity checking on, a start that nothing resolves fails. Only an http browser is
        // installed, and the third row's tap must end up starting the store URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        addActivity("com.example.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http");
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

        loadedApps(activity).performItemClick(null, 2, 0);
        assertEquals(UrlConstants.storeUrl, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsNoConnectionWhenTheInfoRequestFails() throws Exception {
        // Pointing the client at a path the server does not serve makes the info request fail.
        TestSupport.pointAt(TestSupport.startServer().baseUrl() + "nope/");
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

        // The toast comes after the failed request, so the test polls for it; the progress bar
        // must be hidden in this case too.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.otherAppProgressBar).getVisibility());
    }

    @Test
    public void privacyPolicyLoadsThePolicyWithAProgressBarAndUpCloses() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                PrivacyPolicyActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        View bar = activity.findViewById(R.id.progressBar);
        // The policy page is loaded as soon as the activity is set up.
        assertEquals("https://policy.example/privacy-policy.html", shadowOf(web).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Progress 100 hides the bar, any lower value shows it again, and 100 hides it once more;
        // 0 then 60 leave it visible.
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(web, 0);
        chrome.onProgressChanged(web, 60);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // Up in the toolbar finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /** Hands the data to the listener service as Firebase would and returns the notifications it posted. */
    private static List<Notification> push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are key, value pairs, so an even count is required; an odd one indexes past
        // the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the returned list holds only what this message posted.
        manager.cancelAll();
        Robolectric.setupService(IMCGcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent tap(Notification notification) {
        // The saved intent of the content PendingIntent is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagePostsANotificationThatOpensItsWebLink() {
        String text = "Bugün nöbetçi eczaneler listeleri eczane adresleri ile yenilendi.";
        // The data carries both a web link and an SMS number, and the notification must open the
        // link.
        List<Notification> posted = push("NotificationTitle", "Nöbetçi Eczane", "NotificationText", text,
                "WebLink", "https://example.com/duyuru", "SMS", "Merhaba", "Number", "5551234567");

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Nöbetçi Eczane", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expanded style must hold the text in exactly the two pieces shown.
        assertEquals("[Bugün nöbetçi eczaneler listeleri eczane , adresleri ile yenilendi. ]",
                Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals(Intent.ACTION_VIEW + " https://example.com/duyuru", tap(notification).getAction() + " " + tap(notification).getDataString());
    }

    @Test
    public void pushMessageOpensTheSmsDraftElseMainAndNeedsTitleAndText() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With telephony, an SMS body plus a number opens an SMS draft to that number with the
        // body filled in.
        Intent sms = tap(push("NotificationTitle", "T", "NotificationText", "x", "SMS", "Merhaba", "Number", "5551234567").get(0));
        assertEquals(Intent.ACTION_SENDTO + " smsto:5551234567 Merhaba", sms.getAction() + " " + sms.getDataString() + " " + sms.getStringExtra("sms_body"));

        // Without a number the tap opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        Intent main = tap(push("NotificationTitle", "T", "NotificationText", "x", "SMS", "Merhaba").get(0));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Without the telephony feature, even a full SMS request falls back to MainActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertEquals(MainActivity.class.getName(), tap(push("NotificationTitle", "T", "NotificationText", "x",
                "SMS", "Merhaba", "Number", "5551234567").get(0)).getComponent().getClassName());

        // A message missing its title or its text posts nothing.
        assertTrue(push("NotificationText", "x", "WebLink", "https://example.com").isEmpty());
        assertTrue(push("NotificationTitle", "T").isEmpty());
    }
}
