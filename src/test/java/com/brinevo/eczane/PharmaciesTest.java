/*
 * Exercises PharmaciesListActivity through its ListView. Tests cover row text and location icons,
 * opening the map for a located pharmacy and a confirm dialog before calling an unlocated one.
 * They also cover a list ad inserted after three pharmacies, and data returned by the map
 * replacing the list and being passed up. AppState.interstitialShown is set before each test and
 * cleared after it, together with the ad fill flag and the list ads, because these are static and
 * shared across tests.
 */
package com.brinevo.eczane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinevo.eczane.entities.AdItem;
import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.entities.Region;
import com.brinevo.eczane.entities.RegionListResultItem;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.utils.AdManager;
import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PharmaciesTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        AppState.interstitialShown = true;
    }

    @After
    public void tearDown() {
        AdRequest.testFill = false;
        AdManager.listAds.clear();
        AppState.interstitialShown = false;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listViewPharmacyList);
    }

    private static View row(Activity activity, int position) {
        // Builds a fresh row through the adapter with no convertView, so it works without a layout
        // pass on the ListView.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Returns the resource id that the location icon's drawable was created from, so located
        // and unlocated rows can be told apart.
        return shadowOf(((ImageView) row.findViewById(R.id.location_imageview)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void regionTapListsItsPharmacies() throws Exception {
        PharmaciesListActivity activity = TestSupport.pharmacies("Ankara", 6, 0);
        assertEquals("Çankaya", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(4, list(activity).getAdapter().getCount());
        View row = row(activity, 0);
        assertEquals("Kızılay Eczanesi", text(row, R.id.textViewPharmacyName));
        assertEquals("Kızılay Mah. Atatürk Bulvarı No:101 Çankaya", text(row, R.id.textViewPharmacyAddress));
        assertEquals("0(312) 418 11 22", text(row, R.id.textViewPharmacyNumber));
        assertEquals(R.drawable.active_location, icon(row));
    }

    @Test
    public void locatedPharmacyOpensTheMapAndOtherOneAsksBeforeCalling() throws Exception {
        // In İstanbul region 34, row 0 has a location and row 1 does not.
        PharmaciesListActivity activity = TestSupport.pharmacies("İstanbul", 34, 1);
        shadowOf(list(activity)).performItemClick(0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map receives only the located pharmacies, one of the two here, so the selected
        // position is 0 and the subtitle is formatted with 1 and 2.
        assertEquals(0, map.getIntExtra("SELECTED_ITEM_POSITION", -1));
        assertEquals(1, ((ArrayList<?>) map.getSerializableExtra("PHARMACY_LIST")).size());
        assertEquals(activity.getString(R.string.x_x_pharmacy, 1, 2), map.getStringExtra("ACTION_BAR_SUBTITLE"));
        assertEquals("Beşiktaş", map.getStringExtra("SELECTED_REGION_NAME"));
        assertEquals("34", map.getStringExtra("SELECTED_CITY_ID"));

        assertEquals(R.drawable.inactive_location, icon(row(activity, 1)));
        // An unlocated row asks first, and confirming the dialog leads to ACTION_CALL with only
        // the digits of the shown number.
        shadowOf(list(activity)).performItemClick(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Run the work queued by the button click before reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02122273355", call.getDataString());
    }

    @Test
    public void loadedListAdFollowsEveryThirdPharmacy() throws Exception {
        PharmaciesListActivity activity = TestSupport.pharmacies("Ankara", 6, 0);
        // The fill flag is set after the list has loaded, so loadListAds fills an ad and the
        // adapter grows from four items to five.
        AdRequest.testFill = true;
        AdManager.loadListAds();
        TestSupport.waitFor(() -> list(activity).getAdapter().getCount() == 5);
        // The ad sits at index 3, right after the first three pharmacies, and the fourth pharmacy
        // moves to index 4.
        assertTrue(list(activity).getAdapter().getItem(3) instanceof AdItem);
        assertTrue(list(activity).getAdapter().getItem(4) instanceof Pharmacy);
    }

    @Test
    public void freshDataFromTheMapIsShownAndPassedUp() throws Exception {
        PharmaciesListActivity activity = TestSupport.pharmacies("Ankara", 6, 0);
        shadowOf(list(activity)).performItemClick(0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        Region region = new Region();
        region.Name = "Çankaya";
        // The returned region holds only the pharmacy from index 3, so after the result the list
        // has one row with that pharmacy's number.
        region.PharmacyList = new ArrayList<>(Arrays.asList((Pharmacy) list(activity).getAdapter().getItem(3)));
        RegionListResultItem data = new RegionListResultItem();
        data.Success = true;
        data.RegionList = new ArrayList<>(Arrays.asList(region));
        Intent result = new Intent().putExtra("REGION_LIST_DATA", data);

        // A RESULT_OK carrying REGION_LIST_DATA replaces the list and is passed on as this
        // activity's own RESULT_OK result with the same data.
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, result);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("0(312) 418 55 66", text(row(activity, 0), R.id.textViewPharmacyNumber));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(data, shadowOf(activity).getResultIntent().getSerializableExtra("REGION_LIST_DATA"));
    }
}
