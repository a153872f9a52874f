/*
 * Places phone calls, either at once or after a yes/no dialog. showCallConfirm shows a dialog that
 * must be answered with a button, and only the yes button leads to dial, which starts an
 * ACTION_CALL intent for the number.
 */
package com.brinevo.eczane.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brinevo.eczane.GoogleAnalyticsApplication;
import com.brinevo.eczane.R;

public class PhoneCaller {

    public static void showCallConfirm(final Activity activity, String title, final String phoneNumber) {
        try {
            // The dialog is shown only for a live activity; any exception while building or
            // showing it is printed and dropped.
            if (activity != null && !activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(GoogleAnalyticsApplication.getInstance().getString(R.string.phone_call_request))
                        .setCancelable(false)
                        .setPositiveButton(GoogleAnalyticsApplication.getInstance().getString(R.string.call_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dial(activity, phoneNumber);
                            }
                        })
                        .setNegativeButton(GoogleAnalyticsApplication.getInstance().getString(R.string.call_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dial(Activity activity, String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // A leading 0 is added to the stored number, so 2125551234 becomes tel:02125551234;
        // ACTION_CALL starts the call without the dialer's own confirmation step.
        callIntent.setData(Uri.parse("tel:0" + number));
        activity.startActivity(callIntent);
    }
}
