/*
 * Shows one pharmacy as a page of a map bottom sheet and turns its buttons into actions.
 * newInstance packs the pharmacy, its index and a peek height into the arguments, and onCreate
 * unpacks them. onCreateView inflates the layout, wires the buttons and hides the map buttons for
 * apps that are not installed. onViewCreated then fills the text fields, relying on the views
 * found in onCreateView. A tap on the peek strip asks the host to expand the sheet through a local
 * broadcast, while the other buttons log analytics events and then dial, open a map app for
 * directions, or open the location editor for this pharmacy.
 */
package com.brinevo.eczane.b;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brinevo.eczane.GoogleAnalyticsApplication;
import com.brinevo.eczane.NewLocationActivity;
import com.brinevo.eczane.R;
import com.brinevo.eczane.notification.IntentFactory;
import com.brinevo.eczane.utils.AnalyticsTracker;
import com.brinevo.eczane.utils.PackageChecker;
import com.brinevo.eczane.utils.PhoneCaller;
import com.brinevo.eczane.custom.CustomFontTextView;
import com.brinevo.eczane.entities.Pharmacy;

public class PharmacyFragment extends Fragment implements View.OnClickListener {
    private int position;
    private int peekHeight;
    private Pharmacy pharmacy;
    private View view;

    private CustomFontTextView positionText;
    private CustomFontTextView nameText;
    private CustomFontTextView addressText;
    private CustomFontTextView numberText;

    private LinearLayout container;
    private LinearLayout peekContainer;

    private View callButton;
    private View googleMapsButton;
    private View yandexMapsButton;
    private View wrongLocationButton;

    /**
     * The values go into the arguments bundle so they survive when the system recreates the
     * fragment; the keys used here must match the ones read in onCreate.
     */
    public static PharmacyFragment newInstance(Pharmacy pharmacy, int position, int peekHeight) {
        PharmacyFragment pharmacyFragment = new PharmacyFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("PHARMACY_ITEM", pharmacy);
        bundle.putInt("POSITION", position);
        bundle.putInt("PEEK_HEIGHT", peekHeight);

        pharmacyFragment.setArguments(bundle);
        return pharmacyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.pharmacy = (Pharmacy) getArguments().getSerializable("PHARMACY_ITEM");
        // The stored index is zero-based while the label is one-based, so the item at index 0 is
        // shown as 1.
        this.position = getArguments().getInt("POSITION") + 1;
        this.peekHeight = getArguments().getInt("PEEK_HEIGHT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_map_pharmacy, container, false);

        this.container = (LinearLayout) view.findViewById(R.id.container);

        this.peekContainer = (LinearLayout) view.findViewById(R.id.peek_container);
        peekContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendBroadcastSync delivers to the registered receivers before returning, so the
                // sheet is asked to expand while this click is still being handled.
                Intent expandSheetIntent = new Intent("EXPAND_BOTTOM_SHEET");
                LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).sendBroadcastSync(expandSheetIntent);
            }
        });

        // Zero means no height was given, so the layout's own height is kept; any other value, in
        // pixels, replaces it.
        if (peekHeight != 0){
            LinearLayout.LayoutParams peekParams = (LinearLayout.LayoutParams) peekContainer.getLayoutParams();
            peekParams.height = peekHeight;
            peekContainer.setLayoutParams(peekParams);
        }

        this.positionText = (CustomFontTextView) view.findViewById(R.id.textViewPharmacyPosition);
        this.nameText = (CustomFontTextView) view.findViewById(R.id.textViewPharmacyName);
        this.addressText = (CustomFontTextView) view.findViewById(R.id.textViewPharmacyAddress);
        this.numberText = (CustomFontTextView) view.findViewById(R.id.textViewPharmacyNumber);

        this.callButton = view.findViewById(R.id.call_pharmacy_button);
        this.googleMapsButton = view.findViewById(R.id.google_maps_button);
        this.yandexMapsButton = view.findViewById(R.id.yandex_maps_button);
        this.wrongLocationButton = view.findViewById(R.id.location_wrong_button);

        this.callButton.setOnClickListener(this);
        this.googleMapsButton.setOnClickListener(this);
        this.yandexMapsButton.setOnClickListener(this);
        this.wrongLocationButton.setOnClickListener(this);

        // This runs every time the view is created, so button visibility matches the installed
        // apps whenever the page is rebuilt.
        updateMapButtons();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Appending an empty string turns the int into text; passing the int itself to setText
        // would be read as a string resource id.
        positionText.setText(position + "");
        nameText.setText(pharmacy.Name);
        addressText.setText(pharmacy.Address);
        // PhoneNumber must hold at least ten characters, or substring throws, and only the first
        // ten are shown; for 2125551234 the text is 0(212) 555 12 34.
        numberText.setText(String.format("0(%s) %s %s %s",
                pharmacy.PhoneNumber.substring(0,3),
                pharmacy.PhoneNumber.substring(3,6),
                pharmacy.PhoneNumber.substring(6,8),
                pharmacy.PhoneNumber.substring(8,10)));
    }

    /**
     * A button hidden with GONE also gives up its space, so only the map apps found on the device
     * take room in the layout.
     */
    private void updateMapButtons(){
        if (PackageChecker.isPackageInstalled("com.google.android.apps.maps")){
            googleMapsButton.setVisibility(View.VISIBLE);
        } else {
            googleMapsButton.setVisibility(View.GONE);
        }

        if (PackageChecker.isPackageInstalled("ru.yandex.yandexmaps")){
            yandexMapsButton.setVisibility(View.VISIBLE);
        } else {
            yandexMapsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the views kept in onCreateView, so only those
        // four views lead to an action.
        if (v == callButton){
            callPharmacy();
        } else if (v == googleMapsButton){
            // Each map choice is logged to the classic tracker and to Firebase as a SELECT_CONTENT
            // event before the map app opens.
            AnalyticsTracker.trackEvent("MapView", "RouteSelected", "GoogleMaps", 0);
            // Selected item signed event.
            Bundle itemBundle = new Bundle();
            itemBundle.putString(FirebaseAnalytics.Param.VALUE, "RouteSelected");
            itemBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "GoogleMaps");
            FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, itemBundle);

            openGoogleMaps();
        } else if (v == yandexMapsButton){
            AnalyticsTracker.trackEvent("MapView", "RouteSelected", "Yandex", 0);
            // Selected item signed event.
            Bundle itemBundle = new Bundle();
            itemBundle.putString(FirebaseAnalytics.Param.VALUE, "RouteSelected");
            itemBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Yandex");
            FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, itemBundle);

            openYandexMaps();
        } else if (v == wrongLocationButton){
            openLocationEditor();
        }
    }

    private void callPharmacy(){
        AnalyticsTracker.trackEvent("Pharmacy", "PharmacyCalled", "FromMapView", 0);
        // Selected item signed event.
        Bundle itemBundle = new Bundle();
        itemBundle.putString(FirebaseAnalytics.Param.VALUE, "PharmacyCalled");
        itemBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "FromMapView");
        FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, itemBundle);

        // This calls at once through PhoneCaller.dial, without the confirmation dialog that
        // PhoneCaller.showCallConfirm offers.
        PhoneCaller.dial(getActivity(), pharmacy.PhoneNumber);
    }

    private void openGoogleMaps(){
        try {
            Activity activity = getActivity();
            // The launch is skipped once the fragment is detached or its activity is finishing;
            // any exception while building or starting the intent is printed and dropped, so the
            // user stays on this page.
            if (activity != null && !activity.isFinishing()){
                activity.startActivity(IntentFactory.googleMapsIntent(pharmacy.Latitude, pharmacy.Longitude));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void openYandexMaps(){
        try {
            Activity activity = getActivity();
            // Same guard and error handling as openGoogleMaps, using the Yandex map intent.
            if (activity != null && !activity.isFinishing()){
                activity.startActivity(IntentFactory.yandexMapsIntent(pharmacy.Latitude, pharmacy.Longitude));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void openLocationEditor(){
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()){
            // Opens the editor for this pharmacy so its location can be reported from there.
            activity.startActivity(NewLocationActivity.newIntent(activity, pharmacy));
        }
    }
}
