/*
 * Shows a list of application entries, each row with an icon, a name and an action button. The
 * list given to the constructor is kept as is and read by position. Each row is inflated once from
 * R.layout.item_about and then reused through a holder kept in the view's tag. Picasso fills the
 * icon from IconPath, and the button's label and background follow the entry's isInstalled flag.
 */
package com.brinevo.eczane.a;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinevo.eczane.GoogleAnalyticsApplication;
import com.brinevo.eczane.R;
import com.brinevo.eczane.custom.CustomFontTextView;
import com.brinevo.eczane.entities.ApplicationItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ApplicationAdapter extends BaseAdapter {

    /**
     * Kept as given; a null list makes getCount report zero rows.
     */
    private ArrayList<ApplicationItem> applications;

    public ApplicationAdapter(ArrayList<ApplicationItem> applications) {
        this.applications = applications;
    }

    public int getCount() {
        return (applications == null) ? 0 : applications.size();
    }

    public Object getItem(int i) {
        return getApplication(i);
    }

    public ApplicationItem getApplication(int i) {
        return applications.get(i);
    }

    /**
     * Every row reports id 0, so ids do not tell rows apart.
     */
    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        ApplicationViewHolder applicationViewHolder;

        // A null view means there is nothing to recycle, so a row is inflated and its children are
        // looked up once and cached in a holder.
        if (view == null) {
            view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.item_about, viewgroup, false);
            applicationViewHolder = new ApplicationViewHolder();
            applicationViewHolder.actionButton = (CustomFontTextView) view.findViewById(R.id.open_app);
            applicationViewHolder.nameText = (CustomFontTextView) view.findViewById(R.id.app_name_textview);
            applicationViewHolder.icon = (ImageView) view.findViewById(R.id.app_icon_imageview);
            view.setTag(applicationViewHolder);
        } else {
            applicationViewHolder = (ApplicationViewHolder) view.getTag();
        }

        ApplicationItem applicationItem = getApplication(i);
        // The load targets the holder's ImageView, so a recycled row receives the icon for its new
        // position.
        Picasso.with(viewgroup.getContext())
                .load(applicationItem.IconPath)
                .into(applicationViewHolder.icon);

        applicationViewHolder.nameText.setText(applicationItem.ApplicationName);

        // Both branches set text and background, so a recycled row never keeps the button state of
        // the entry it showed before.
        if (applicationItem.isInstalled) {
            applicationViewHolder.actionButton.setText(GoogleAnalyticsApplication.getAppContext().getString(R.string.open_app));
            applicationViewHolder.actionButton.setBackground(ContextCompat.getDrawable(GoogleAnalyticsApplication.getAppContext(), R.drawable.open_app_background));
        } else {
            applicationViewHolder.actionButton.setText(GoogleAnalyticsApplication.getAppContext().getString(R.string.download_app));
            applicationViewHolder.actionButton.setBackground(ContextCompat.getDrawable(GoogleAnalyticsApplication.getAppContext(), R.drawable.download_background));
        }

        return view;
    }

    /**
     * Caches one row's three child views so findViewById runs only when that row is inflated.
     */
    static class ApplicationViewHolder {
        CustomFontTextView actionButton;
        CustomFontTextView nameText;
        ImageView icon;
    }
}
