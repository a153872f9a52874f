/*
 * Lists the regions of a city whose name and id arrive in the intent, fetches them over Retrofit
 * by id, and opens either a region's pharmacy list or a map of the city's located pharmacies. Both
 * routes can be held back by a shared interstitial ad, and onAdClosed later completes the
 * navigation using openRegionAfterAd and selectedRegion. A local broadcast sets needsRefresh, and
 * the next onResume then reloads, preferring a result returned by a child screen under request
 * code 99. A banner ad is placed in its container when it loads and hidden when it fails, and the
 * search box filters the adapter.
 */
package com.brinevo.eczane;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brinevo.eczane.a.RegionAdapter;
import com.brinevo.eczane.utils.AdManager;
import com.brinevo.eczane.utils.AdRequests;
import com.brinevo.eczane.utils.AnalyticsTracker;
import com.brinevo.eczane.utils.UiUtils;
import com.brinevo.eczane.custom.ImcAdView;
import com.brinevo.eczane.e.ActivityHolder;
import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.entities.Region;
import com.brinevo.eczane.entities.RegionListResultItem;
import com.brinevo.eczane.f.ApiHolder;
import com.brinevo.eczane.f.AppState;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegionsListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, View.OnFocusChangeListener,AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    Activity activity;
    ListView listView;
    ProgressBar progressBar;
    private RegionAdapter adapter;
    private String cityName;
    ArrayList<Region> regions;
    Menu menu;
    ActivityHolder activityHolder;
    boolean searchActive, searchFocused;
    /**
     * Set by the broadcast receiver and consumed once by the next onResume.
     */
    private boolean needsRefresh;
    /**
     * Kept in a field so the region is still known when onAdClosed runs after the interstitial.
     */
    Region selectedRegion;
    /**
     * Region data returned by a child screen; on the next flagged refresh it is shown in place of
     * a network call.
     */
    RegionListResultItem pendingResult;
    ImcAdView bannerAd;
    private FrameLayout adContainer;
    private String cityId;
    /**
     * Total pharmacy count from the server, shown beside the located count in the map title.
     */
    private int totalPharmacyCount=0;
    /**
     * Pharmacies that have a location; whether it is non-empty decides if the map menu item is
     * visible.
     */
    private ArrayList<Pharmacy>pharmacies;
    private TextView emptyView;
    /**
     * Tells onAdClosed which navigation was deferred: true opens selectedRegion, false opens the
     * map.
     */
    private boolean openRegionAfterAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_list);
        activity = this;
        activityHolder = ActivityHolder.newInstance();
        activityHolder.setActivity(this);

        cityName = getIntent().getStringExtra("SELECTED_CITY_NAME");
        // A missing extra gives 0, so the id becomes the string "0"; the API call takes the id as
        // a string.
        cityId = ""+getIntent().getIntExtra("SELECTED_CITY_ID", 0);
       Toolbar toolbar  = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(UiUtils.createMediumSpannable(cityName));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.homes_up_icon);

        listView = (ListView) findViewById(R.id.listViewRegionList);
        listView.setOnScrollListener(this);
        progressBar = (ProgressBar) findViewById(R.id.regionProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        emptyView = (TextView)findViewById(R.id.emptyView);


        // The listener reads adContainer, which is assigned a few lines below; callbacks only come
        // after loadAd is called in onResume.
        bannerAd = new ImcAdView(GoogleAnalyticsApplication.getInstance());
        bannerAd.configure(R.string.region_banner_dfp_unit_id, R.string.region_banner_ad_unit_id, true, new ImcAdView.AdStateListener() {
            @Override
            public void onAdLoaded() {
                adContainer.removeAllViews();
                adContainer.addView(bannerAd);
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        });

        adContainer = (FrameLayout) findViewById(R.id.adViewContainer);
        regions = new ArrayList<>();

        needsRefresh = false;

        // Registered here and unregistered in onDestroy, so refresh signals are recorded even
        // while the screen is paused.
        LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).registerReceiver(refreshReceiver,
                new IntentFilter("BACKGROUNG_NOTIFY"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("RegionList");

        // The container is cleared on each resume, and the new banner only reappears once
        // onAdLoaded fires.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }

        // The listener is reinstalled on every resume so the shared ad reports its close to this
        // activity's state.
        final InterstitialAd interstitialAd = AdManager.getInterstitialAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

                GoogleAnalyticsApplication application = GoogleAnalyticsApplication.getInstance();
                if (application != null) {
                    AnalyticsTracker.trackEvent(application.getString(R.string.AdMobInterstitialAdOpened), application.getString(R.string.intersitial_ad_unit_id), null, 0);

                    Bundle bundle = new Bundle();
                    bundle.putString("value",  application.getString(R.string.AdMobInterstitialAdOpened));
                    bundle.putString("item_id", application.getString(R.string.intersitial_ad_unit_id));
                    FirebaseAnalytics.getInstance(application).logEvent("select_content", bundle);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

                GoogleAnalyticsApplication application = GoogleAnalyticsApplication.getInstance();
                if (application != null) {
                    AnalyticsTracker.trackEvent(application.getString(R.string.AdMobInterstitialDidShow), application.getString(R.string.intersitial_ad_unit_id), null, 0);

                    Bundle bundle = new Bundle();
                    bundle.putString("value",  application.getString(R.string.AdMobInterstitialDidShow));
                    bundle.putString("item_id", application.getString(R.string.intersitial_ad_unit_id));
                    FirebaseAnalytics.getInstance(application).logEvent("view_item", bundle);
                }
            }

            @Override
            public void onAdClosed() {

                super.onAdClosed();
                // The next interstitial is requested as soon as this one closes.
                interstitialAd.loadAd(AdRequests.newAdRequest());

                // Continue with the navigation that was deferred to show the ad
                if(openRegionAfterAd){
                    openRegionAfterAd = false;
                    openRegionPharmacies(selectedRegion);
                }else {
                    openMap();
                }
            }
        });

        bannerAd.loadAd();
        AdManager.loadListAds();
        AdManager.loadMapAds();

        // An empty list means nothing has been loaded yet, or the last load returned no regions,
        // so a fetch is made; otherwise a reload happens only when flagged.
        if(regions.size() == 0){
            loadRegions();
        }

        else if(needsRefresh){
            needsRefresh = false;
            // The old adapter is detached and the spinner shown before the list is rebuilt.
            listView.setAdapter(null);
            adapter = null;
            progressBar.setVisibility(View.VISIBLE);
            // A pending result from a child screen is used instead of the network, then cleared so
            // it is applied only once.
            if(pendingResult == null)
                loadRegions();
            else {
                showRegionList(pendingResult);
                pendingResult = null;
            }
        }

    }

    private Call<RegionListResultItem> regionCall;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling an in-flight request makes onFailure see isCanceled and skip its toast.
        if (regionCall != null)
            regionCall.cancel();
        LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).unregisterReceiver(refreshReceiver);
    }

    private void loadRegions(){
        // Kept in a field so onDestroy can cancel it.
        regionCall = ApiHolder.getApi().getRegionList(cityId);
        regionCall.enqueue(new Callback<RegionListResultItem>() {
            @Override
            public void onResponse(Call<RegionListResultItem> call, Response<RegionListResultItem> response) {
                // Non-success HTTP responses show a toast and stop the spinner; a successful body
                // still has its own Success flag checked in showRegionList.
                if(response.isSuccessful()){
                    showRegionList(response.body());
                }else {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<RegionListResultItem> call, Throwable t) {

                // Failures caused by cancellation are ignored silently.
                if (!call.isCanceled()) {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showRegionList(RegionListResultItem result){
        // An application-level flag from the server, separate from the HTTP status checked by the
        // caller.
        if(result.Success){
            regions = result.RegionList;
            pharmacies = result.getPharmacyListHasLocation();
            totalPharmacyCount = result.allPharmacySize;
            // The menu may not be inflated yet when data arrives; onPrepareOptionsMenu applies the
            // same visibility rule later.
            if(pharmacies != null && pharmacies.size() > 0) {
                if(menu != null){
                    menu.findItem(R.id.action_map).setVisible(true);
                }
            } else if(menu != null){
                menu.findItem(R.id.action_map).setVisible(false);
            }
            adapter = new RegionAdapter(activity, regions);
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);

            if (regions.size() == 0){
                emptyView.setVisibility(View.VISIBLE);
            }else {
                emptyView.setVisibility(View.GONE);
            }

            // The item click listener is attached only once there is data to click.
            listView.setOnItemClickListener(this);

            adapter.notifyDataSetChanged();
        }else{
            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_region, menu);
        this.menu = menu;
        MenuItem item=menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While the search view is expanded the first menu item is hidden, along with the
                // map item; on collapse the map item returns only if located pharmacies exist.
                menu.getItem(0).setVisible(false);
                if(pharmacies != null && pharmacies.size()>0 ) {
                    menu.findItem(R.id.action_map).setVisible(false);
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                menu.getItem(0).setVisible(true);
                if(pharmacies != null && pharmacies.size()>0 ) {
                    menu.findItem(R.id.action_map).setVisible(true);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(pharmacies != null && pharmacies.size()>0 ) {
            menu.findItem(R.id.action_map).setVisible(true);
        }else{
            menu.findItem(R.id.action_map).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean isConsumed = true;
        switch (id){
            case R.id.action_search: {
                // The search view is created on the first tap and set as the item's action view,
                // wiring query and focus callbacks to this activity.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                SearchView searchView = new SearchView(this);
                searchView.setQueryHint(getResources().getString(R.string.region_search_query_hint));
                searchView.setOnQueryTextListener(this);
                searchView.setOnQueryTextFocusChangeListener(this);
                item.setActionView(searchView);
                break;
            }
            case R.id.action_map:{
                // When the ad is shown, the map opens later from onAdClosed because
                // openRegionAfterAd is false.
                final InterstitialAd ad = AdManager.getInterstitialAd();
                // The interstitial is shown only if it has loaded and none was shown since the app
                // came to the foreground. Setting the flag makes later taps skip the ad.
                if (ad.isLoaded() && !AppState.interstitialShown) {
                    AppState.interstitialShown = true;
                    openRegionAfterAd = false;
                    ad.show();
                }else {
                    openMap();
                }
                break;
            }
            case android.R.id.home:{
                 onBackPressed();
                break;
            }
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    private void openMap() {
        AnalyticsTracker.trackEvent("MapView", "CityMapOpened", null, 0);

        Bundle bundle = new Bundle();
        bundle.putString("value",  "CityMapOpened");
        FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent("select_content", bundle);

        // Request code 99 is shared with the pharmacy list, so either child can return region
        // data. The title formats the located and total counts, for example 12 of 30.
        startActivityForResult(MapActivity.createIntentWithoutSelection(this, cityName,
                                                                        getString(R.string.x_x_pharmacy, pharmacies.size(), totalPharmacyCount),
                                                                        pharmacies,
                                                                        cityId,
                                                                        null), 99);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that are not a Region are ignored.
        if(listView.getItemAtPosition(position) instanceof Region){
            selectedRegion = (Region) listView.getItemAtPosition(position);
            final InterstitialAd ad = AdManager.getInterstitialAd();
            // The same gate as the map action; openRegionAfterAd set to true makes onAdClosed open
            // the stored region.
            if(ad.isLoaded() && !AppState.interstitialShown) {
                AppState.interstitialShown = true;
                openRegionAfterAd = true;
                ad.show();
            } else {
                openRegionPharmacies(selectedRegion);
            }
        }
    }

    private void openRegionPharmacies(Region selectedRegion) {
        Intent intent = new Intent(this,PharmaciesListActivity.class);
        intent.putExtra("selectedRegionName", selectedRegion.Name);
        // The region's own pharmacy list is handed to the next screen, so it does not need to be
        // fetched again.
        intent.putExtra("PHARMACY_LIST", selectedRegion.PharmacyList);
        intent.putExtra("SELECTED_CITY_ID",cityId);
        startActivityForResult(intent, 99);

        AnalyticsTracker.trackEvent("RegionList", "RegionSelected", String.format("%s - %s", cityName, selectedRegion.Name), 0);

        Bundle bundle = new Bundle();
        bundle.putString("value",  "RegionSelected");
        bundle.putString("item_name", String.format("%s - %s", cityName, selectedRegion.Name));
        FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent("select_content", bundle);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        UiUtils.hideKeyboard(this);
        // The adapter stays null until the first successful load, so filtering is skipped before
        // then.
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(adapter != null) {
            adapter.getFilter().filter(newText);
            // Clearing the text reattaches the adapter with an empty filter to restore the full
            // list, and refetches if no regions are loaded.
            if (newText.equals("")) {
                if(!searchActive){

                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    adapter.getFilter().filter("");

                    if (regions.size() == 0){
                        loadRegions();
                    }

                }
            }
        }

        searchFocused = true;
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus reattaches the adapter. Losing focus refetches when the list is empty, or
        // reloads the banner otherwise.
        if(hasFocus){
            listView.setAdapter(adapter);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            searchFocused=true;
        }
        else{
            if (regions.size() == 0){
                loadRegions();
            }
            else {
                bannerAd.loadAd();
            }
            searchFocused=false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any change in scroll state hides the soft keyboard.
        UiUtils.hideKeyboard(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 99 with RESULT_OK is kept, and it is applied on the next onResume only
        // if needsRefresh has been set.
        if(requestCode == 99 && resultCode == Activity.RESULT_OK){
            pendingResult = (RegionListResultItem) data.getSerializableExtra("REGION_LIST_DATA");
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a flag is set here; the reload itself waits for onResume.
            needsRefresh = true;
        }
    };
}
