/*
 * Supplies one PharmacyFragment page per pharmacy for a pager, giving each fragment its pharmacy,
 * its position and the list type. Each fragment created in getItem is recorded in a map by
 * position. destroyItem removes it once the pager destroys that page.
 */
package com.brinevo.eczane.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.brinevo.eczane.b.PharmacyFragment;
import com.brinevo.eczane.entities.Pharmacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PharmacyPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Pharmacy> pharmacies;
    /**
     * Maps each position to the fragment last created for it. An entry lasts from getItem until
     * destroyItem is called for that position.
     */
    private final Map<Integer, PharmacyFragment> fragments;
    private int listType;

    public PharmacyPagerAdapter(FragmentManager fm, ArrayList<Pharmacy> pharmacies, int listType) {
        super(fm);
        this.pharmacies = pharmacies;
        this.fragments = new HashMap<>();
        this.listType = listType;
    }

    @Override
    public Fragment getItem(int position) {
        PharmacyFragment pharmacyFragment = PharmacyFragment.newInstance(pharmacies.get(position), position, listType);
        fragments.put(position, pharmacyFragment);
        return pharmacyFragment;
    }

    @Override
    public int getCount() {
        // A null list yields no pages.
        return (pharmacies == null) ? 0 : pharmacies.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }
}
