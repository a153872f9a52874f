/*
 * Response with a city's pharmacies grouped by district. getPharmacyListHasLocation flattens the
 * regions into one list of pharmacies that have coordinates, sorted by distance from
 * AppState.lastLocation, and counts all pharmacies along the way. findPharmacyList returns one
 * district's pharmacies by name. Both return null when there is no data or no match.
 */
package com.brinevo.eczane.entities;

import com.brinevo.eczane.f.AppState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RegionListResultItem extends ApiResult implements Serializable {

    //region Fields

    public ArrayList<Region> RegionList;
    /**
     * Set by getPharmacyListHasLocation to the sum of the non-empty regions' pharmacy counts,
     * including pharmacies without coordinates. A second call, e.g. on data a child screen
     * returns, counts again from 0.
     */
    public int allPharmacySize = 0;

    //endregion

    //region Methods

    public ArrayList<Pharmacy> getPharmacyListHasLocation() {
        // Stays null when RegionList is null or empty. It is reset to null below when no pharmacy
        // has coordinates.
        ArrayList<Pharmacy> newList = null;
        allPharmacySize = 0;

        if (this.RegionList != null && this.RegionList.size() != 0) {
            newList = new ArrayList<>();

            int regionSize = this.RegionList.size();

            for (int regionIndex = 0; regionIndex < regionSize; regionIndex++) {
                Region region = this.RegionList.get(regionIndex);
                if (region.PharmacyList != null && region.PharmacyList.size() > 0) {

                    int pharmacySize = region.PharmacyList.size();
                    // The count is taken before the coordinate filter. For example, regions of 3
                    // and 2 pharmacies, one without coordinates, give allPharmacySize 5 and a
                    // 4-item list.
                    allPharmacySize += pharmacySize;
                    for (int pharmacyIndex = 0; pharmacyIndex < pharmacySize; pharmacyIndex++) {
                        Pharmacy pharmacy = region.PharmacyList.get(pharmacyIndex);

                        //only add phamacy has location
                        if (pharmacy.Longitude != 0 && pharmacy.Latitude != 0) {
                            // With no known location, Distance keeps its earlier value, from the
                            // response or a previous call, and the sort uses that value.
                            if (AppState.lastLocation != null) {
                                pharmacy.setDistance(AppState.lastLocation);
                            }
                            newList.add(pharmacy);
                        }
                    }
                }
            }

            //sort by distance
            if (newList.size() > 0) {
                // Sorts ascending, nearest first. Collections.sort is stable, so equal distances
                // keep their region order.
                Collections.sort(newList, new Comparator<Pharmacy>() {
                    @Override
                    public int compare(Pharmacy p1, Pharmacy p2) {
                        return p1.Distance > p2.Distance ? 1 : p1.Distance < p2.Distance ? -1 : 0;
                    }
                });
            } else {
                newList = null;
            }
        }

        return newList;
    }

    public ArrayList<Pharmacy> findPharmacyList(String districtName) {
        ArrayList<Pharmacy> list = null;

        if (this.RegionList != null && this.RegionList.size() != 0 && districtName != null && districtName.length() != 0) {
            int size = this.RegionList.size();

            for (int i = 0; i < size; i++) {
                Region region = this.RegionList.get(i);
                // Matching ignores case and stops at the first region with that name. A region
                // with a null Name never matches. The region's own list is returned rather than a
                // copy, and it may be null.
                if (districtName.equalsIgnoreCase(region.Name)) {
                    list = region.PharmacyList;
                    break;
                }
            }
        }

        return list;
    }
    //endregion
}
