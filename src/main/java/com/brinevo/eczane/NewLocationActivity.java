/*
 * Lets the user send the device's current position and a free-text description as a location
 * correction for one pharmacy. The pharmacy arrives as a serializable intent extra built by
 * newIntent. LocationFinder runs between onStart and onStop and pushes each fix into the location
 * field through onLocationReceived. The send button's onClick reads that field, builds a
 * FeedbackRequestItem and enqueues it through the shared API. The Retrofit callback then picks a
 * toast from the outcome and closes the screen only on a confirmed success.
 */
package com.brinevo.eczane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinevo.eczane.custom.CustomFontEditTextView;
import com.brinevo.eczane.d.LocationCallback;
import com.brinevo.eczane.entities.ApiResult;
import com.brinevo.eczane.entities.FeedbackRequestItem;
import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.f.ApiHolder;
import com.brinevo.eczane.utils.LocationFinder;
import com.brinevo.eczane.utils.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports a pharmacy's right location: the device's current position and a description are sent
 * as feedback.
 */
public class NewLocationActivity extends AppCompatActivity implements LocationCallback, View.OnClickListener {

    /**
     * Read from the intent in onCreate; its Id goes into the feedback and its Name into the
     * header.
     */
    private Pharmacy pharmacy;
    private CustomFontEditTextView descriptionText;
    private LocationFinder locationFinder;
    /**
     * Latest fix from LocationFinder, null until the first one arrives. Each new fix replaces it,
     * and onStop does not clear it, so the last known position is still sent.
     */
    private Location location;

    public static Intent newIntent(Activity activity, Pharmacy pharmacy) {
        Intent intent = new Intent(activity, NewLocationActivity.class);
        // onCreate reads this same key with getSerializableExtra, so the two must be changed
        // together.
        intent.putExtra("PHARMACY_ITEM", pharmacy);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_location);
        pharmacy = (Pharmacy) getIntent().getSerializableExtra("PHARMACY_ITEM");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(UiUtils.createMediumSpannable(getString(R.string.new_location_title)));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.homes_up_icon);

        ((TextView) findViewById(R.id.textViewPharmacyName)).setText(pharmacy.Name);
        descriptionText = (CustomFontEditTextView) findViewById(R.id.descriptionEditText);
        findViewById(R.id.send_button).setOnClickListener(this);
        // The activity is both the context and the callback; nothing is requested until onStart
        // calls start.
        locationFinder = new LocationFinder(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates run only while the screen is visible; onStop pairs with this call.
        locationFinder.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationFinder.stop();
    }

    @Override
    public void onLocationReceived(Location location) {
        this.location = location;
    }

    @Override
    public void onLocationFailed() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Without a fix no request is made; the user is told and can press again later.
        if (location == null) {
            Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Coordinates come from the fix held at click time, and an empty description is sent as an
        // empty string.
        FeedbackRequestItem item = new FeedbackRequestItem(pharmacy.Id, location.getLatitude(), location.getLongitude(),
                descriptionText.getText().toString(), telephonyManager.getDeviceId());
        ApiHolder.getApi().sendFeedback(item).enqueue(new Callback<ApiResult>() {
            @Override
            public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
                // A non-2xx status is reported as no connection, the same message onFailure shows
                // for a transport failure.
                if (!response.isSuccessful()) {
                    Toast.makeText(NewLocationActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                } else if (response.body() != null && response.body().Success) {
                    Toast.makeText(NewLocationActivity.this, R.string.feedback_thanks, Toast.LENGTH_LONG).show();
                    // Closing only after confirmed success leaves the form open for a retry in
                    // every other case.
                    finish();
                } else {
                    // A 2xx reply with no body, or with Success false, lands here.
                    Toast.makeText(NewLocationActivity.this, R.string.error_occured, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResult> call, Throwable t) {
                Toast.makeText(NewLocationActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
            }
        });
    }
}
