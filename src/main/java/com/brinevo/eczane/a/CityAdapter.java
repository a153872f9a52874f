/*
 * Backs a filterable list of cities, showing each name above a separator line. It keeps two lists:
 * cities is the full source, and filteredCities is what getCount, getCity and getView read.
 * Calling getFilter().filter(text) runs CityFilter. Its performFiltering builds the matching list,
 * and its publishResults installs that list as filteredCities and notifies the attached list.
 * Until a filter result is published, filteredCities holds every city in source order.
 */
package com.brinevo.eczane.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinevo.eczane.R;
import com.brinevo.eczane.entities.City;
import com.brinevo.eczane.f.AppState;

import java.util.ArrayList;

public class CityAdapter extends BaseAdapter implements Filterable {

    LayoutInflater inflater;
    Context context;
    /**
     * The full source list. Filtering only reads it, so its order decides the order of results.
     */
    public ArrayList<City> cities;
    /**
     * The rows currently shown. It starts as a copy of cities and is replaced or cleared by each
     * published filter result.
     */
    public ArrayList<City> filteredCities;
    CityFilter cityFilter;

    public CityAdapter(Context context, ArrayList<City> cities) {
        this.context = context;
        this.cities = cities;
        // A separate list, so clearing or replacing filteredCities later never alters cities.
        filteredCities = new ArrayList<City>();
        filteredCities.addAll(this.cities);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return filteredCities.size();
    }

    public Object getItem(int i) {
        return getCity(i);
    }

    public City getCity(int i) {
        return filteredCities.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        CityViewHolder cityViewHolder;
        // A recycled view is reused only if its tag holds a CityViewHolder; any other view is
        // dropped and a fresh row is inflated.
        if (view == null || !(view.getTag() instanceof CityViewHolder)) {
            view = inflater.inflate(R.layout.list_item_city_list, viewgroup, false);
            cityViewHolder = new CityViewHolder();
            cityViewHolder.nameText = (TextView) view.findViewById(R.id.textViewCityItem);
            cityViewHolder.separator = view.findViewById(R.id.citySeperator);
            view.setTag(cityViewHolder);
        } else {
            cityViewHolder = (CityViewHolder) view.getTag();
        }
        City city = filteredCities.get(i);
        cityViewHolder.nameText.setText(city.Name);
        // The last row's separator starts at the left edge, and every other row indents it by 15
        // dp converted to pixels by AppState.dpToPx. Both branches write the margin because a
        // recycled row keeps whatever margin it had before.
        if (i == filteredCities.size() - 1) {
            RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) cityViewHolder.separator.getLayoutParams();
            layoutparams.leftMargin = 0;
            cityViewHolder.separator.setLayoutParams(layoutparams);
        } else {
            RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) cityViewHolder.separator.getLayoutParams();
            layoutparams.leftMargin = AppState.dpToPx(15F, context);
            cityViewHolder.separator.setLayoutParams(layoutparams);
        }
        return view;
    }

    static class CityViewHolder {
        TextView nameText;
        View separator;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then shared, so repeated filter calls go through one
        // CityFilter.
        if (cityFilter == null)
            cityFilter = new CityFilter();

        return cityFilter;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    private class CityFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            // NOTE: this function is *always* called from a background thread, and
            // not the UI thread.
            // A null text clears the filter, as an empty one does.
            constraint = constraint == null ? "" : constraint.toString().toLowerCase();
            // Each variant below swaps every occurrence of one plain letter in the typed text,
            // mostly for a Turkish letter, so text typed without those letters can still match.
            // For example, "usak" becomes "uşak" in iSs, which is found in the lowercased name of
            // "Uşak".
            String iNew = constraint.toString().replace('\uFFFD', 'i');
            String iEczane = constraint.toString().replace('i', '\uFFFD');
            String iCik = constraint.toString().replace('i', '\u0131');
            String iBuyuk = constraint.toString().replace('i', '\u0130');
            String i = constraint.toString().replace('i', 'i');
            String iSs = constraint.toString().replace('s', '\u015F');
            String iSc = constraint.toString().replace('c', '\u00E7');
            String iSu = constraint.toString().replace('u', '\u00FC');
            String iSo = constraint.toString().replace('o', '\u00F6');
            String iSg = constraint.toString().replace('g', '\u011F');

            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                final ArrayList<City> filt = new ArrayList<City>();
                for (City city : cities) {
                    // A city matches when either its lowercased name or its stored name contains
                    // the text or any variant. Checking the stored name lets a variant with
                    // capital İ match; for example, "istanbul" becomes "İstanbul" in iBuyuk and is
                    // found in the stored name "İstanbul".
                    if (city.Name.toLowerCase().contains(constraint) || city.Name.toLowerCase().contains(iNew) || city.Name.toLowerCase().contains(iEczane) || city.Name.toLowerCase().contains(iCik) || city.Name.toLowerCase().contains(iBuyuk) || city.Name.toLowerCase().contains(iSs) || city.Name.toLowerCase().contains(iSc) || city.Name.toLowerCase().contains(iSu) || city.Name.toLowerCase().contains(iSo) || city.Name.toLowerCase().contains(i) || city.Name.toLowerCase().contains(iSg) || city.Name.contains(constraint) || city.Name.contains(iNew) || city.Name.contains(iEczane) || city.Name.contains(iCik) || city.Name.contains(iBuyuk) || city.Name.contains(iSs) || city.Name.contains(iSc) || city.Name.contains(iSu) || city.Name.contains(iSo) || city.Name.contains(i) || city.Name.contains(iSg)) {
                        filt.add(city);
                    }
                }
                // publishResults checks this count. Zero empties the shown list instead of
                // installing the empty result.
                result.count = filt.size();
                result.values = filt;
            } else {
                // add all objects; a copy so that clearing the filtered list leaves the source list intact
                result.values = new ArrayList<City>(cities);
                result.count = cities.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // With no matches, the current list is emptied in place and observers are told the
            // data is invalid. Otherwise the result list itself becomes filteredCities and a
            // change is signalled.
            if (results.count == 0) {
                CityAdapter.this.filteredCities.clear();
                notifyDataSetInvalidated();
            } else {
                CityAdapter.this.filteredCities = (ArrayList<City>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
