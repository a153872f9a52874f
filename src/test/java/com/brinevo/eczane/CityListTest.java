/*
 * Checks that MainActivity, once set up under Robolectric, shows the cities from the test server
 * in the server's own order, keeps the empty view hidden and enables the search action. setUp
 * resets the server before the test, and the test polls until the list adapter is set before it
 * reads any rows.
 */
package com.brinevo.eczane;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.brinevo.eczane.entities.City;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CityListTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void listsTheServersCities() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listViewCityList);
        // Rows are read only after an adapter exists, because reading earlier would dereference a
        // null adapter.
        TestSupport.waitFor(() -> list.getAdapter() != null);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((City) list.getAdapter().getItem(i)).Name);
        }
        // List equality compares element by element, so the cities must arrive in exactly this
        // order.
        assertEquals(Arrays.asList("İstanbul", "Ankara", "Çankırı", "Uşak"), names);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).isEnabled());
    }
}
