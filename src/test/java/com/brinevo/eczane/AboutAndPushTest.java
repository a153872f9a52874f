package com.brinevo.eczane;

import android.app.Application;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about screen, the privacy policy and push messages. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndPushTest {

    private static ListView loadedApps(InfoActivity activity) throws Exception {
        ListView apps = (ListView) activity.findViewById(R.id.apps_listview);
        TestSupport.waitFor(() -> apps.getAdapter() != null);
        return apps;
    }

    /** Adds an activity of that package whose filter has the action and either a category or a data scheme. */
    private static void addActivity(String pkg, String action, String category, String scheme) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void aboutShowsVersionAndOtherAppsAndStartsWhatItsButtonsAsk() throws Exception {
        TestSupport.startServer();
        addActivity("com.example.app1", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals("v 1.0", ((TextView) activity.findViewById(R.id.version_name_textview)).getText().toString());
        ListView apps = loadedApps(activity);
        assertEquals(3, apps.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.otherAppProgressBar).getVisibility());
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            labels[i] = ((TextView) apps.getAdapter().getView(i, null, apps).findViewById(R.id.open_app)).getText().toString();
        }
        assertEquals(Arrays.asList(activity.getString(R.string.open_app), activity.getString(R.string.download_app),
                activity.getString(R.string.download_app)), Arrays.asList(labels));

        apps.performItemClick(null, 0, 0);
        assertEquals("com.example.app1", shadow.getNextStartedActivity().getComponent().getPackageName());
        apps.performItemClick(null, 1, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app2", shadow.getNextStartedActivity().getDataString());

        shadow.clickMenuItem(R.id.action_share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Size en yakın nöbetçi eczaneyi bulun. \n https://play.google.com/store/apps/details?id=com.example.eczane",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.email_button).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("mailto:support@company.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        activity.findViewById(R.id.privacy_policy_button).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(Tracker.sentHits.stream().anyMatch(h -> "InfoView".equals(h.get("screenName"))));
    }

    @Test
    public void aboutOpensTheStoreWhenNothingOpensTheAppsLink() throws Exception {
        TestSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        addActivity("com.example.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http");
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

        loadedApps(activity).performItemClick(null, 2, 0);
        assertEquals(UrlConstants.storeUrl, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsNoConnectionWhenTheInfoRequestFails() throws Exception {
        TestSupport.pointAt(TestSupport.startServer().baseUrl() + "nope/");
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.otherAppProgressBar).getVisibility());
        assertNull(((ListView) activity.findViewById(R.id.apps_listview)).getAdapter());
    }

    @Test
    public void privacyPolicyLoadsThePolicyWithAProgressBarAndUpCloses() {
        Application app = RuntimeEnvironment.getApplication();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                PrivacyPolicyActivity.createIntent(app)).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        View bar = activity.findViewById(R.id.progressBar);
        assertEquals("https://policy.example/privacy-policy.html", shadowOf(web).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(web, 0);
        chrome.onProgressChanged(web, 60);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /** Hands the data to the listener service as Firebase would and returns the notifications it posted. */
    private static List<Notification> push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Robolectric.setupService(IMCGcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagePostsANotificationThatOpensItsWebLink() {
        String text = "Bugün nöbetçi eczaneler listesi yenilendi. Size en yakın eczaneyi uygulamadan hemen bulabilirsiniz.";
        List<Notification> posted = push("NotificationTitle", "Nöbetçi Eczane", "NotificationText", text,
                "WebLink", "https://example.com/duyuru", "SMS", "Merhaba", "Number", "5551234567");

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Nöbetçi Eczane", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("Bugün nöbetçi eczaneler listesi ", "yenilendi. Size en yakın eczaneyi ",
                "uygulamadan hemen bulabilirsiniz. "), Arrays.asList(Arrays.stream(notification.extras
                .getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).map(CharSequence::toString).toArray()));
        assertEquals(Intent.ACTION_VIEW, tap(notification).getAction());
        assertEquals("https://example.com/duyuru", tap(notification).getDataString());
    }

    @Test
    public void pushMessageOpensTheSmsDraftElseMainAndNeedsTitleAndText() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Intent sms = tap(push("NotificationTitle", "T", "NotificationText", "x", "SMS", "Merhaba", "Number", "5551234567").get(0));
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234567", sms.getDataString());
        assertEquals("Merhaba", sms.getStringExtra("sms_body"));

        Intent main = tap(push("NotificationTitle", "T", "NotificationText", "x", "SMS", "Merhaba").get(0));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertEquals(MainActivity.class.getName(), tap(push("NotificationTitle", "T", "NotificationText", "x",
                "SMS", "Merhaba", "Number", "5551234567").get(0)).getComponent().getClassName());

        assertTrue(push("NotificationText", "x", "WebLink", "https://example.com").isEmpty());
        assertTrue(push("NotificationTitle", "T").isEmpty());
    }
}
