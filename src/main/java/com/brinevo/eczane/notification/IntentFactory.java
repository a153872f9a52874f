package com.brinevo.eczane.notification;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.brinevo.eczane.GoogleAnalyticsApplication;

import java.util.Map;

//This class is responsible for creating intents for push notification bundle or data map.
public class IntentFactory {

    //region Static Methods

    public static Intent fromDataMap(Map<String, String> dataMap) {
        // WebLink takes precedence over SMS; SMS also needs Number. Returns null when neither
        // applies or a value is null.
        Intent notificationIntent = null;

        if (dataMap.containsKey("WebLink")) {
            //create a web intent (open web browser)
            String weblinkUrl = dataMap.get("WebLink");
            notificationIntent = createWebIntent(weblinkUrl);
        } else if (dataMap.containsKey("SMS") && dataMap.containsKey("Number")) {
            //create sms send intent
            String smsDraftContent = dataMap.get("SMS");
            String smsTargetNumber = dataMap.get("Number");
            notificationIntent = createSmsIntent(smsDraftContent, smsTargetNumber);
        }

        return notificationIntent;
    }

    /**
     * Same rules as fromDataMap for a Bundle; data must not be null.
     */
    public static Intent fromBundle(Bundle data) {
        Intent notificationIntent = null;

        if (data.containsKey("WebLink")) {
            //create a web intent (open web browser)
            String weblinkUrl = data.getString("WebLink");
            notificationIntent = createWebIntent(weblinkUrl);
        }

        else if (data.containsKey("SMS") && data.containsKey("Number")) {
            //create sms send intent
            String smsDraftContent = data.getString("SMS");
            String smsTargetNumber = data.getString("Number");
            notificationIntent = createSmsIntent(smsDraftContent, smsTargetNumber);
        }

        return notificationIntent;
    }

    /**
     * Opens Google Maps with a route to the given point.
     */
    public static Intent googleMapsIntent(float latitude, float longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        intent.setPackage("com.google.android.apps.maps");
        return intent;
    }

    /**
     * Opens Yandex Maps with a route from the current position to the given point.
     */
    public static Intent yandexMapsIntent(float latitude, float longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yandexmaps://maps.yandex.ru/?rtext=~" + latitude + "," + longitude));
        intent.setPackage("ru.yandex.yandexmaps");
        return intent;
    }

    private static Intent createWebIntent(String weblinkUrl) {
        // A null URL yields no intent rather than an empty view intent.
        if (weblinkUrl != null) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(weblinkUrl));
        }

        return null;
    }

    private static Intent createSmsIntent(String content, String number) {
        Intent smsIntent = null;

        // Devices without telephony get null, so onMessageReceived falls back to MainActivity.
        if (content != null && number != null && GoogleAnalyticsApplication.getAppContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // E.g. number 5551234 gives smsto:5551234; sms_body prefills the draft text.
            Uri uri = Uri.parse("smsto:" + number);
            smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", content);
        }

        return smsIntent;
    }

    //endregion
}
