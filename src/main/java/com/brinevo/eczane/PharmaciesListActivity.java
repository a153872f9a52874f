/*
 * Shows one region's pharmacies in a list, with loaded list ads from AdManager inserted between
 * the rows. The region name, city id and pharmacy list come from the starting intent.
 * showPharmacies rebuilds the adapter's mixed rows at creation, on every NOTIFY_ADAPTER broadcast
 * and when the map returns fresh data. Tapping a located pharmacy opens the map over all located
 * pharmacies, tapping any other offers a phone call, and ad rows ignore taps. Map results for
 * request code 99 replace the list and are passed back with RESULT_OK.
 */
package com.brinevo.eczane;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinevo.eczane.a.PharmacyAdapter;
import com.brinevo.eczane.entities.AdItem;
import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.entities.RegionListResultItem;
import com.brinevo.eczane.utils.AdManager;
import com.brinevo.eczane.utils.AnalyticsTracker;
import com.brinevo.eczane.utils.PhoneCaller;
import com.brinevo.eczane.utils.UiUtils;

import java.util.ArrayList;

/**
 * Lists the pharmacies of one region, with loaded list ads between the rows. A located pharmacy
 * opens the map, any other one the call confirmation.
 */
public class PharmaciesListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * An ad row follows every AD_SPACING pharmacies.
     */
    private static final int AD_SPACING = 3;

    /**
     * Toolbar title, and also the key used to find this region's list in map results.
     */
    private String regionName;
    private String cityId;
    private ArrayList<Pharmacy> pharmacies;
    private ListView listView;
    /**
     * Its items list mixes Pharmacy and AdItem objects and is rebuilt in place by showPharmacies.
     */
    private PharmacyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacies_list);

        regionName = getIntent().getStringExtra("selectedRegionName");
        cityId = getIntent().getStringExtra("SELECTED_CITY_ID");
        pharmacies = (ArrayList<Pharmacy>) getIntent().getSerializableExtra("PHARMACY_LIST");
        // A missing extra becomes an empty list, so the loops in showPharmacies and onItemClick
        // need no null checks.
        if (pharmacies == null) {
            pharmacies = new ArrayList<>();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(UiUtils.createMediumSpannable(regionName));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.homes_up_icon);

        listView = (ListView) findViewById(R.id.listViewPharmacyList);
        adapter = new PharmacyAdapter(this, new ArrayList<Object>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        showPharmacies();

        // Registered on the application's LocalBroadcastManager and removed in onDestroy. Each
        // broadcast rebuilds the rows so newly loaded ads appear.
        LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).registerReceiver(adReceiver,
                new IntentFilter("NOTIFY_ADAPTER"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("PharmacyList");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).unregisterReceiver(adReceiver);
    }

    /**
     * Rebuilds the rows: the pharmacies, with an ad after every AD_SPACING of them. Ads already in
     * the list stay; others are taken only when loaded and not yet displayed.
     */
    private void showPharmacies() {
        ArrayList<AdItem> ads = new ArrayList<>();
        for (AdItem ad : AdManager.listAds) {
            // An ad already displayed is kept only if this adapter holds it now, so rebuilding
            // does not drop the list's own ads. This check must run before the clear below.
            if (ad.isLoaded && (!ad.isDisplayed || adapter.items.contains(ad))) {
                ads.add(ad);
            }
        }
        adapter.items.clear();
        for (int i = 0; i < pharmacies.size(); i++) {
            // Example with 7 pharmacies and 2 ads: the ads go before indexes 3 and 6, giving P0 P1
            // P2 A P3 P4 P5 A P6. No ad ever follows the last pharmacy, and once the ads run out
            // the remaining rows are plain pharmacies.
            if (i > 0 && i % AD_SPACING == 0 && ads.size() > 0) {
                adapter.items.add(ads.remove(0));
            }
            adapter.items.add(pharmacies.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        // Ad rows do nothing when tapped.
        if (!(item instanceof Pharmacy)) {
            return;
        }
        Pharmacy pharmacy = (Pharmacy) item;
        if (pharmacy.hasItemLocation()) {
            // The map gets every located pharmacy of the region, not only the tapped one. The
            // tapped pharmacy's index in that list selects it, and the subtitle shows located and
            // total counts, such as 4 of 10.
            ArrayList<Pharmacy> located = new ArrayList<>();
            for (Pharmacy p : pharmacies) {
                if (p.hasItemLocation()) {
                    located.add(p);
                }
            }
            // Request code 99 is the one onActivityResult waits for.
            startActivityForResult(MapActivity.createIntent(this, regionName,
                    getString(R.string.x_x_pharmacy, located.size(), pharmacies.size()),
                    located, located.indexOf(pharmacy), cityId, regionName), 99);
        } else {
            PhoneCaller.showCallConfirm(this, pharmacy.Name, pharmacy.PhoneNumber);
        }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fresh data from the map replaces the rows and goes up to the region list.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing payload, or a region absent from it, leaves the current rows in place.
            RegionListResultItem result = (RegionListResultItem) data.getSerializableExtra("REGION_LIST_DATA");
            ArrayList<Pharmacy> list = result == null ? null : result.findPharmacyList(regionName);
            if (list != null) {
                pharmacies = list;
                showPharmacies();
            }
            // The result is forwarded even when this region's list was not found, so the caller
            // still receives the update.
            setResult(Activity.RESULT_OK, data);
        }
    }

    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPharmacies();
        }
    };
}
