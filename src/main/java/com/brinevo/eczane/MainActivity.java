/*
 * Shows the city list fetched from the API, filters it through a toolbar search view, and opens
 * the regions screen either for a tapped city or for the city matched to the device's location.
 * onCreate sets up the banner, toolbar, list, a local broadcast receiver and a one-shot
 * interstitial, while onStart and onStop start and stop location updates. loadCities fills the
 * shared cities list and adapter, which the search, focus and location callbacks then read. The
 * locationHandled flag, checked by loadCities, onLocationReceived and onLocationFailed, lets the
 * automatic jump to a matched city happen at most once per activity instance.
 */
package com.brinevo.eczane;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brinevo.eczane.a.CityAdapter;
import com.brinevo.eczane.d.LocationCallback;
import com.brinevo.eczane.f.ApiHolder;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.custom.ImcAdView;
import com.brinevo.eczane.entities.City;
import com.brinevo.eczane.entities.CityListResultItem;
import com.brinevo.eczane.e.ActivityHolder;
import com.brinevo.eczane.notification.IntentFactory;
import com.brinevo.eczane.utils.AdRequests;
import com.brinevo.eczane.utils.AnalyticsTracker;
import com.brinevo.eczane.utils.LocationFinder;
import com.brinevo.eczane.utils.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener,
        View.OnFocusChangeListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        LocationCallback{

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Built and configured in onCreate, but added to adContainer only after an ad loads; onResume
     * detaches it and requests a new ad each time.
     */
    private ImcAdView adView;
    boolean isSearching;
    private boolean searchFocused;
    ListView cityListView;
    /**
     * Starts empty, so the first onResume loads it; loadCities replaces it with the API list. A
     * size of zero makes onResume, onQueryTextChange and onFocusChange retry the load.
     */
    ArrayList<City> cities;
    Menu optionsMenu;
    CityListResultItem cityListResult;
    ProgressBar progressBar;
    private CityAdapter cityAdapter;
    /**
     * Points to this activity, so the anonymous callbacks can pass it as a Context where this
     * would mean the callback object.
     */
    Activity hostActivity;
    ActivityHolder activityHolder;
    /**
     * Created with this activity as both context and LocationCallback, so its results arrive in
     * onLocationReceived and onLocationFailed.
     */
    LocationFinder locationFinder;
    /**
     * Null until the first fix arrives. loadCities tries a match only when this is set, because
     * findCityForLocation reads it without a null check.
     */
    Location lastLocation;
    /**
     * Once true, no later list load or location result opens a city or hides the list behind the
     * spinner. Only onLocationReceived resets it, and only when it found no match.
     */
    boolean locationHandled;

    /**
     * Set by backgroundReceiver and consumed by the next onResume, which clears it and reloads the
     * list.
     */
    public boolean refreshNeeded;

    private TextView emptyView;
    private FrameLayout adContainer;

    /**
     * Holds only the latest request, since each loadCities overwrites it; onDestroy cancels that
     * one.
     */
    Call<CityListResultItem> cityListCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated, so the automatic jump to a
        // location-matched city is not repeated.
        if(savedInstanceState != null)
            locationHandled = true;
        setContentView(R.layout.activity_main);
        adContainer = (FrameLayout) findViewById(R.id.adViewContainer);
        adView = new ImcAdView(this);
        adView.configure(R.string.city_banner_dfp_unit_id, R.string.city_banner_ad_unit_id, true, new ImcAdView.AdStateListener() {
            @Override
            public void onAdLoaded() {
                // Clearing the container first matters because adding the same view again while it
                // still has a parent would throw an IllegalStateException.
                adContainer.removeAllViews();
                adContainer.addView(adView);
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int failureReason) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        });

        hostActivity = this;
        activityHolder = ActivityHolder.newInstance();
        activityHolder.setActivity(this);
        locationFinder = new LocationFinder(this,this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(UiUtils.createMediumSpannable(
                    GoogleAnalyticsApplication.getInstance().getString(R.string.cities)));
            setSupportActionBar(toolbar);
        }
        cityListView = (ListView)findViewById(R.id.listViewCityList);
        cityListView.setOnScrollListener(this);
        progressBar = (ProgressBar)findViewById(R.id.mainProgressBar);
        // The spinner stays up until loadCities gets an answer, and longer when the location
        // decision is still open.
        progressBar.setVisibility(View.VISIBLE);
        emptyView = (TextView)findViewById(R.id.emptyView);

        cities = new ArrayList<City>();

        refreshNeeded = false;

        // The receiver is registered in onCreate and unregistered in onDestroy, so broadcasts
        // still set refreshNeeded while the activity is stopped.
        LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance())
                .registerReceiver(backgroundReceiver,
                        new IntentFilter("BACKGROUNG_NOTIFY"));
        // Requests an interstitial on every onCreate, recreations included; its listener shows it
        // as soon as it loads.
        showInterstitialAd();
        // Launch extras, such as those from a notification, are turned into a follow-up screen by
        // handleNotification.
        if(getIntent().getExtras() != null){
            handleNotification(getIntent().getExtras());

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Location updates run only between onStart and onStop.
        locationFinder.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("CityList");
        // The banner is hidden on each resume until the fresh ad request below succeeds and the
        // load listener shows it again.
        if(adContainer != null){
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
        adView.loadAd();
       // The first resume always loads. Later resumes reload only after a broadcast, clearing the
       // adapter and showing the spinner so the old list is not visible during the reload.
       if(cities.size() == 0)
            loadCities();
        else if(refreshNeeded){
            refreshNeeded = false;
            cityListView.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);
            loadCities();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        locationFinder.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled call ends in onFailure, which checks isCanceled and then skips the toast on
        // the destroyed activity.
        if(cityListCall != null) {
	        cityListCall.cancel();
        }
        LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance())
                .unregisterReceiver(backgroundReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main,menu);
        optionsMenu = menu;
        // Search stays disabled until a city list has loaded, also when the list loaded before
        // the menu was created. The first callback hides both menu items while the action view
        // is expanded, and the second restores them.
        menu.getItem(0).setEnabled(cityAdapter != null);

        MenuItemCompat.setOnActionExpandListener(menu.getItem(0),new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case R.id.action_search:
                // A fresh SearchView is built on every selection and set as the item's action
                // view. This activity receives its text and focus events, and the collapse flag
                // lets it fold back into the icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                SearchView searchView = new SearchView(this);
                searchView.setQueryHint(getResources().getString(R.string.city_search_query_hint));
                searchView.setOnQueryTextListener(this);
                searchView.setOnQueryTextFocusChangeListener(this);
                item.setActionView(searchView);
                break;
            case R.id.action_about:
                startActivity(new Intent(hostActivity, InfoActivity.class));
                break;
        }

        // Both handled cases still fall through to the superclass, which returns false for items
        // it does not know.
        return super.onOptionsItemSelected(item);
    }

    //city selected
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
        //only cities are clickable
        if(cityListView.getItemAtPosition(itemPosition) instanceof City){
            City clickedCity;
            clickedCity = (City)cityListView.getItemAtPosition(itemPosition);
                // Uses the same extra keys as openRegions, so both routes into the regions screen
                // carry the same data.
                Intent dutyRegionDetailActivity = new Intent(hostActivity,RegionsListActivity.class);
                dutyRegionDetailActivity.putExtra("SELECTED_CITY_NAME",clickedCity.Name);
                dutyRegionDetailActivity.putExtra("SELECTED_CITY_ID",clickedCity.Id);
                startActivity(dutyRegionDetailActivity);
                // The category and action strings differ from those in openRegions, so manual taps
                // and location-driven opens are counted as separate events.
                AnalyticsTracker.trackEvent("CityList",
                        "CitySelected",
                        clickedCity.Name, 0L);
                Bundle params = new Bundle();
                params.putString("value", "CitySelected");
                params.putString("item_name", clickedCity.Name);
                FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance())
                        .logEvent("select_content", params);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the SearchView's own submit handling in place after the keyboard
        // is hidden and the filter is applied.
        UiUtils.hideKeyboard(this);
        cityAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke filters the adapter. An emptied query reattaches the adapter, resets the
        // filter to show every city, and retries the load if the list is still empty.
        cityAdapter.getFilter().filter(newText);
        if (newText.equals("")){
            if (!isSearching || cityAdapter == null){
                cityListView.setAdapter(cityAdapter);
                cityAdapter.notifyDataSetChanged();
                cityAdapter.getFilter().filter("");
                if(cities.size() == 0)
                    loadCities();
                //if cities.size == 0 trying to connect again
            }
        }
        // Returning true tells the SearchView that the text change is handled here.
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus){
            // Gaining focus reattaches the adapter so the list reflects the current filter. Losing
            // focus either retries an empty list or requests a new banner.
            cityListView.setAdapter(cityAdapter);
            cityAdapter.notifyDataSetChanged();
            searchFocused = true;
        } else {
            if (cities.size()== 0)
                loadCities();
            else {
                adView.loadAd();
            }
                searchFocused = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change hides the keyboard, so starting a scroll dismisses it.
        UiUtils.hideKeyboard(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * Enqueues the request asynchronously, and Retrofit on Android delivers both callbacks on the
     * main thread, so they may touch views directly.
     */
    private void loadCities(){
        cityListCall = ApiHolder.getApi().getCityList();
        cityListCall.enqueue(new Callback<CityListResultItem>() {
            @Override
            public void onResponse(Call<CityListResultItem> call, Response<CityListResultItem> response) {
                // The spinner is hidden for every HTTP response; the location step below may show
                // it again.
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    cityListResult = response.body();
                    // An HTTP success whose body reports failure or carries no list only shows an
                    // error, leaving the earlier list and adapter untouched.
                    if(!cityListResult.Success || cityListResult.CityList == null){
                        Toast.makeText(hostActivity,R.string.error_occured,
                                Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }
                    else{
                        // The adapter is rebuilt around the new list. The click listener is set
                        // only here, so taps before the first load do nothing.
                        cities = cityListResult.CityList;
                        cityAdapter = new CityAdapter(hostActivity,cities);
                        cityListView.setAdapter(cityAdapter);
                        if (optionsMenu != null && optionsMenu.size() > 0 && optionsMenu.getItem(0) != null)
                            optionsMenu.getItem(0).setEnabled(true);
                        cityListView.setOnItemClickListener(MainActivity.this);
                        cityAdapter.notifyDataSetChanged();
                        // When no location decision has been made yet, the list stays hidden
                        // behind the spinner. onLocationReceived or onLocationFailed will decide
                        // later. If a fix is already stored, the match is tried at once, and
                        // without a match the list shows.
                        if(!locationHandled){
                            progressBar.setVisibility(View.VISIBLE);
                            cityListView.setVisibility(View.GONE);
                            // With no fix yet, the list stays hidden and the spinner stays up
                            // until onLocationReceived or onLocationFailed decides.
                            if(lastLocation !=null){
                                City theCity = findCityForLocation();
                                // findCityForLocation returns a blank City when nothing matches,
                                // so a null or empty Name means no match.
                                if(theCity.Name !=null && !theCity.Name.equals("")) {
                                    openRegions(theCity);
                                    locationHandled = true;
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    cityListView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // The empty view reflects the loaded list, for example a successful
                        // response with zero cities.
                        if(cities.size() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                        else
                            emptyView.setVisibility(View.GONE);
                    }
                } else {
                    // Non-2xx responses are reported as a connection problem, like network
                    // failures.
                    Toast.makeText(hostActivity, R.string.no_connection,
                            Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<CityListResultItem> call, Throwable t) {
                // Calls cancelled from onDestroy also arrive here and are ignored silently.
                if(!call.isCanceled()) {
	                Toast.makeText(hostActivity, R.string.no_connection,
			                Toast.LENGTH_LONG).show();
	                progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onLocationReceived(Location location) {
        // The fix is stored even when the decision is already made, but only an undecided
        // loadCities reads it later.
        lastLocation = location;
        if(!locationHandled) {
            // The flag is set before the lookup. If the list has not loaded yet, nothing matches,
            // so the flag goes back to false and the next successful loadCities retries the match
            // with this stored fix.
            locationHandled = true;
            City theCity = findCityForLocation();
            if (theCity.Name != null && !theCity.Name.equals("")) {
                openRegions(theCity);
            }
            else{
                locationHandled  = false;
                cityListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    private void openRegions(City theCity){
        // The list is made visible before leaving, so returning from the regions screen shows it
        // rather than the spinner.
        progressBar.setVisibility(View.GONE);
        cityListView.setVisibility(View.VISIBLE);
        Intent dutyRegionDetailActivity = new Intent(hostActivity,RegionsListActivity.class);
        dutyRegionDetailActivity.putExtra("SELECTED_CITY_NAME",theCity.Name);
        dutyRegionDetailActivity.putExtra("SELECTED_CITY_ID",theCity.Id);
        startActivity(dutyRegionDetailActivity);
        AnalyticsTracker.trackEvent("Cities List",
                "Selected City",
                theCity.Name, 0L);
        Bundle params = new Bundle();
        params.putString("value", "Selected City");
        params.putString("item_name", theCity.Name);
        FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance())
                .logEvent("select_content", params);
    }

    @Override
    public void onLocationFailed() {
        // A failure ends the pending decision. Later list loads then show the list directly
        // instead of waiting behind the spinner.
        if(!locationHandled){
            progressBar.setVisibility(View.GONE);
            cityListView.setVisibility(View.VISIBLE);
            locationHandled = true;
        }
    }

    /**
     * Reverse-geocodes lastLocation to at most one address and compares its admin area with each
     * city Name. The comparison is exact and case-sensitive, so an admin area spelled differently
     * from every name yields the blank City.
     */
    private City findCityForLocation(){
        City theCity = new City();
        Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
        String address = null;

        try {
            List<Address> addresses = geoCoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
            if(addresses != null && addresses.size() > 0){
                address = addresses.get(0).getAdminArea();
            }
            else {
                // A non-null placeholder lets the matching loop run on every path, including no
                // result and an IOException.
                address = "Not found";
            }
        } catch (IOException e) {
            e.printStackTrace();
            address = "Not found";
        }
        if(address == null)
            address = "Not found";


        // The loop does not stop at the first match, so if two cities share a name, the later one
        // wins.
        for(int i = 0; i < cities.size();i++){
            if(address.equals(cities.get(i).Name))
                theCity = cities.get(i);
        }

        return theCity;
    }

    /**
     * The receiver only sets the flag; the reload itself waits for the next onResume.
     */
    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNeeded = true;
        }
    };

    /**
     * Builds an interstitial on the application context, loads it once, and shows it from
     * onAdLoaded. The listener logs the received, opened and left-application events to both
     * analytics services.
     */
    private void showInterstitialAd() {
        Context context = GoogleAnalyticsApplication.getInstance();
        if (context != null) {
            final PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.intersitial_dfp_unit_id));

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    final GoogleAnalyticsApplication application = GoogleAnalyticsApplication.getInstance();
                    if (application != null) {
                        AnalyticsTracker.trackEvent(
                                application.getString(R.string.DFPInterstitialAdOpened),
                                application.getString(R.string.intersitial_dfp_unit_id),
                                null,
                                0L);
                        Bundle params = new Bundle();
                        params.putString("value",
                                application.getString(R.string.DFPInterstitialAdOpened));
                        params.putString("item_id",
                                application.getString(R.string.intersitial_dfp_unit_id));
                        FirebaseAnalytics.getInstance(application)
                                .logEvent("select_content", params);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    final GoogleAnalyticsApplication application = GoogleAnalyticsApplication.getInstance();
                    if (application != null) {
                        AnalyticsTracker.trackEvent(
                                application.getString(R.string.DFPInterstitialDidShow),
                                application.getString(R.string.intersitial_dfp_unit_id),
                                null,
                                0L);

                        Bundle params = new Bundle();
                        params.putString("value",
                                application.getString(R.string.DFPInterstitialDidShow));
                        params.putString("item_id",
                                application.getString(R.string.intersitial_dfp_unit_id));
                        FirebaseAnalytics.getInstance(application)
                                .logEvent("view_item", params);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    final GoogleAnalyticsApplication application = GoogleAnalyticsApplication.getInstance();
                    if (application != null) {
                        AnalyticsTracker.trackEvent(
                                application.getString(R.string.DFPInterstitialDidReceive),
                                application.getString(R.string.intersitial_dfp_unit_id),
                                null,
                                0L);
                    }
                    // The shared flag is set just before show, whenever an interstitial has loaded
                    // in this activity.
                    AppState.interstitialShown = true;
                    interstitialAd.show();
                }
            });
            interstitialAd.loadAd(AdRequests.newPublisherAdRequest());
        }
    }

    /**
     * IntentFactory turns the extras into a follow-up Intent; a null result means nothing is
     * started.
     */
    private void handleNotification(Bundle intentExtras){
        Intent intent = IntentFactory.fromBundle(intentExtras);
        if(intent != null)
            startActivity(intent);
    }
}
