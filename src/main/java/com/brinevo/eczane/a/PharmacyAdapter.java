/*
 * Feeds a list whose rows are pharmacies and ad slots mixed together in one list of Objects.
 * getView picks the row kind from each element's type. An AdItem yields its ready ad view or a
 * hidden placeholder. Any other element is cast to Pharmacy and drawn into an inflated row whose
 * child views a PharmacyViewHolder caches. Rows show name, formatted phone, address, a location
 * icon and a separator.
 */
package com.brinevo.eczane.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.brinevo.eczane.GoogleAnalyticsApplication;
import com.brinevo.eczane.R;
import com.brinevo.eczane.custom.ImcAdView;
import com.brinevo.eczane.entities.AdItem;
import com.brinevo.eczane.entities.Pharmacy;

import java.util.ArrayList;

public class PharmacyAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    /**
     * Elements are AdItem or Pharmacy; getView casts anything that is not an AdItem to Pharmacy.
     */
    public ArrayList<Object> items;

    public PharmacyAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        Object obj = items.get(i);
        if (obj instanceof AdItem) {
            AdItem ad = (AdItem) obj;
            // A loaded ad is returned as its own view and marked displayed, and the recycled view
            // is ignored. An unloaded ad gets a new AdView set to GONE, so the slot takes no
            // space.
            if (ad.isLoaded) {
                ad.isDisplayed = true;
                return ad.imcAdView;
            } else {
                AdView emptyView = new AdView(context);
                emptyView.setVisibility(View.GONE);
                return emptyView;
            }
        } else {
            PharmacyViewHolder pharmacyViewHolder;
            // Ad views carry no PharmacyViewHolder tag, so a recycled ad view is not reused for a
            // pharmacy; a fresh row is inflated instead.
            if (view == null || view instanceof AdView || view instanceof ImcAdView) {
                view = inflater.inflate(R.layout.list_item_pharmacy_list, viewgroup, false);
                pharmacyViewHolder = new PharmacyViewHolder();
                pharmacyViewHolder.nameText = (TextView) view.findViewById(R.id.textViewPharmacyName);
                pharmacyViewHolder.numberText = (TextView) view.findViewById(R.id.textViewPharmacyNumber);
                pharmacyViewHolder.locationIcon = (ImageView) view.findViewById(R.id.location_imageview);
                pharmacyViewHolder.addressText = (TextView) view.findViewById(R.id.textViewPharmacyAddress);
                pharmacyViewHolder.separator = view.findViewById(R.id.pharmacySeperator);
                view.setTag(pharmacyViewHolder);
            } else {
                pharmacyViewHolder = (PharmacyViewHolder) view.getTag();
            }

            Pharmacy pharmacy = (Pharmacy) obj;
            pharmacyViewHolder.nameText.setText(pharmacy.Name);

            // A coordinate of exactly zero counts as missing. Both must be non-zero for the active
            // icon and black address text; otherwise the inactive icon and the no-location text
            // colour are used.
            if (pharmacy.Latitude != 0.0F && pharmacy.Longitude != 0.0F) {
                pharmacyViewHolder.locationIcon.setImageResource(R.drawable.active_location);
                pharmacyViewHolder.addressText.setTextColor(ContextCompat.getColor(GoogleAnalyticsApplication.getAppContext(), R.color.black_color));
            } else {
                pharmacyViewHolder.locationIcon.setImageResource(R.drawable.inactive_location);
                pharmacyViewHolder.addressText.setTextColor(ContextCompat.getColor(GoogleAnalyticsApplication.getAppContext(), R.color.no_location_text));
            }

            // Needs PhoneNumber to have at least 10 characters, since substring throws otherwise.
            // For example, "2125551234" is shown as "0(212) 555 12 34".
            pharmacyViewHolder.numberText.setText(String.format("0(%s) %s %s %s",
                    pharmacy.PhoneNumber.substring(0, 3),
                    pharmacy.PhoneNumber.substring(3, 6),
                    pharmacy.PhoneNumber.substring(6, 8),
                    pharmacy.PhoneNumber.substring(8, 10)));

            pharmacyViewHolder.addressText.setText(pharmacy.Address);

            // The last row's separator spans the full width. A recycled last row gets its margin
            // back.
            LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) pharmacyViewHolder.separator.getLayoutParams();
            if (i == items.size() - 1) {
                layoutparams.leftMargin = 0;
            } else {
                // Other rows indent the separator by the pharmacy_separator_margin dimension, read
                // in pixels.
                layoutparams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.pharmacy_separator_margin);
            }
            pharmacyViewHolder.separator.setLayoutParams(layoutparams);
            return view;
        }
    }

    /**
     * Caches a row's five child views so the lookups run only when the row is inflated.
     */
    static class PharmacyViewHolder {
        TextView nameText;
        TextView numberText;
        ImageView locationIcon;
        TextView addressText;
        View separator;
    }
}
