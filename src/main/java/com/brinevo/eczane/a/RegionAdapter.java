/*
 * Backs a filterable list of regions, showing each name above a separator line. The full source
 * stays in regions, and filteredRegions holds the rows that getCount, getRegion and getView read.
 * getFilter().filter(text) runs RegionFilter. performFiltering collects the matching regions, and
 * publishResults installs them as filteredRegions and notifies the attached list. Until a result
 * is published, every region is shown in source order.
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
import com.brinevo.eczane.entities.Region;
import com.brinevo.eczane.f.AppState;

import java.util.ArrayList;

public class RegionAdapter extends BaseAdapter implements Filterable {

    LayoutInflater inflater;
    Context context;
    /**
     * The full source list. Filtering only reads it, so its order decides the order of results.
     */
    public ArrayList<Region> regions;
    /**
     * The rows currently shown. It starts as a copy of regions and is replaced or cleared by each
     * published filter result.
     */
    public ArrayList<Region> filteredRegions;
    RegionFilter regionFilter;

    public RegionAdapter(Context context, ArrayList<Region> regions) {
        this.context = context;
        this.regions = regions;
        // A separate list, so clearing or replacing filteredRegions later never alters regions.
        filteredRegions = new ArrayList<Region>();
        filteredRegions.addAll(this.regions);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filteredRegions.size();
    }

    @Override
    public Object getItem(int i) {
        return getRegion(i);
    }

    public Region getRegion(int i) {
        return filteredRegions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        RegionViewHolder regionViewHolder;
        // Any non-null view is reused and its tag cast to RegionViewHolder, so only rows inflated
        // here can be recycled safely.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_region_list, viewgroup, false);
            regionViewHolder = new RegionViewHolder();
            regionViewHolder.nameText = (TextView) view.findViewById(R.id.textViewRegionItem);
            regionViewHolder.separator = view.findViewById(R.id.regionSeperator);
            view.setTag(regionViewHolder);
        } else {
            regionViewHolder = (RegionViewHolder) view.getTag();
        }

        Region region = filteredRegions.get(i);
        regionViewHolder.nameText.setText(region.Name);

        // The last row's separator starts at the left edge, and other rows indent it by 15 dp
        // converted to pixels by AppState.dpToPx. Both branches write the margin because a
        // recycled row keeps its earlier margin.
        if (i == filteredRegions.size() - 1) {
            RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) regionViewHolder.separator.getLayoutParams();
            layoutparams.leftMargin = 0;
            regionViewHolder.separator.setLayoutParams(layoutparams);
        } else {
            RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) regionViewHolder.separator.getLayoutParams();
            layoutparams.leftMargin = AppState.dpToPx(15F, context);
            regionViewHolder.separator.setLayoutParams(layoutparams);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then shared, so repeated filter calls reuse one RegionFilter.
        if (regionFilter == null)
            regionFilter = new RegionFilter();

        return regionFilter;
    }

    static class RegionViewHolder {
        TextView nameText;
        View separator;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    private class RegionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // NOTE: this function is *always* called from a background thread, and
            // not the UI thread.
            constraint = constraint.toString().toLowerCase();
            // Each variant swaps every occurrence of one plain letter in the typed text, mostly
            // for a Turkish letter, so text typed without those letters can still match. For
            // example, "sisli" becomes "şişli" in iSs, which is found in the lowercased name of
            // "Şişli".
            String iNew = constraint.toString().replace('\uFFFD', 'i');
            String iEczane = constraint.toString().replace('i', '\uFFFD');
            String iCik = constraint.toString().replace('i', '\u0131');
            String i = constraint.toString().replace('i', 'i');
            String iBuyuk = constraint.toString().replace('i', '\u0130');
            String iSs = constraint.toString().replace('s', '\u015F');
            String iSc = constraint.toString().replace('c', '\u00E7');
            String iSu = constraint.toString().replace('u', '\u00FC');
            String iSo = constraint.toString().replace('o', '\u00F6');
            String iSg = constraint.toString().replace('g', '\u011F');
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                final ArrayList<Region> filt = new ArrayList<Region>();
                for (Region region : regions) {
                    // A region matches when either its lowercased name or its stored name contains
                    // the text or any variant. The stored-name checks let a variant with capital İ
                    // match; for example, "iz" becomes "İz" in iBuyuk and is found in a stored
                    // name that begins with "İz".
                    if (region.Name.toLowerCase().contains(constraint) || region.Name.toLowerCase().contains(iNew) || region.Name.toLowerCase().contains(iEczane) || region.Name.toLowerCase().contains(iCik) || region.Name.toLowerCase().contains(iBuyuk) || region.Name.toLowerCase().contains(iSs) || region.Name.toLowerCase().contains(iSc) || region.Name.toLowerCase().contains(iSu) || region.Name.toLowerCase().contains(iSo) || region.Name.toLowerCase().contains(i) || region.Name.toLowerCase().contains(iSg) || region.Name.contains(constraint) || region.Name.contains(iNew) || region.Name.contains(iEczane) || region.Name.contains(iCik) || region.Name.contains(iBuyuk) || region.Name.contains(iSs) || region.Name.contains(iSc) || region.Name.contains(iSu) || region.Name.contains(iSo) || region.Name.contains(i) || region.Name.contains(iSg)) {
                        filt.add(region);
                    }
                }
                // publishResults checks this count. Zero empties the shown list instead of
                // installing the empty result.
                result.count = filt.size();
                result.values = filt;
            } else {
                // add all objects; a copy so that clearing the filtered list leaves the source list intact
                result.values = new ArrayList<Region>(regions);
                result.count = regions.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // With no matches, the current list is emptied in place and observers are told the
            // data is invalid. Otherwise the result list itself becomes filteredRegions and a
            // change is signalled.
            if (results.count == 0) {
                RegionAdapter.this.filteredRegions.clear();
                notifyDataSetInvalidated();
            } else {
                RegionAdapter.this.filteredRegions = (ArrayList<Region>) results.values;
                notifyDataSetChanged();
            }
        }
    }

}
