/*
 * A FrameLayout that holds one banner ad. It requests a DFP PublisherAdView and builds an AdMob
 * AdView only inside the DFP failure callback. configure must run before loadAd, because loadAd
 * requests nothing while an ad unit id is 0 or no listener is set. A successful load clears the
 * layout and adds the loaded banner as the only child, and keeps it in adMobView or dfpAdView so
 * the next loadAd can destroy it. Opened ads and DFP loads are sent to AnalyticsTracker, and
 * opened ads are also logged to Firebase Analytics as select_content events.
 */
package com.brinevo.eczane.custom;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brinevo.eczane.GoogleAnalyticsApplication;
import com.brinevo.eczane.R;
import com.brinevo.eczane.utils.AdRequests;
import com.brinevo.eczane.utils.AnalyticsTracker;

public class ImcAdView extends FrameLayout
{
    /**
     * String resource ids of the two ad units, resolved through the application context each time
     * they are needed; 0 means not configured.
     */
    private int dfpAdUnitRes;
    private int adMobAdUnitRes;
    /**
     * When true, DFP may serve BANNER or SMART_BANNER and AdMob serves SMART_BANNER. When false,
     * both request MEDIUM_RECTANGLE.
     */
    private boolean useSmartBanner;
    private AdStateListener listener;

    /**
     * The banner now shown, if any. After a load at most one of these is non-null, because
     * clearAds nulls both before the winner is stored.
     */
    private AdView adMobView;
    private PublisherAdView dfpAdView;

    public ImcAdView(Context context)
    {
        super(context);
    }

    public ImcAdView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Detaches the children and drops the references without destroying the banners. loadAd
     * destroys them before calling this, while the load callbacks call it only to swap in the new
     * banner.
     */
    public void clearAds()
    {
        removeAllViews();
        removeView(adMobView);
        removeView(dfpAdView);

        adMobView = null;
        dfpAdView = null;
    }

    /**
     * Only stores the settings; nothing is requested until loadAd runs.
     */
    public void configure(int dfpAdUnitRes, int adMobAdUnitRes, boolean useSmartBanner, AdStateListener listener)
    {
        this.useSmartBanner = useSmartBanner;
        this.dfpAdUnitRes = dfpAdUnitRes;
        this.adMobAdUnitRes = adMobAdUnitRes;
        this.listener = listener;
    }

    // Loads a DFP banner first and falls back to AdMob if it fails.
    public void loadAd()
    {
        // Destroys and clears any previous banner first, so a call that returns early leaves the
        // view empty.
        if (adMobView != null)
        {
            adMobView.destroy();
        }
        if (dfpAdView != null)
        {
            dfpAdView.destroy();
        }
        clearAds();

        // The callbacks report every outcome to the listener, so no request is made without it or
        // without both ad units.
        if (dfpAdUnitRes == 0 || adMobAdUnitRes == 0 || listener == null)
        {
            return;
        }

        final PublisherAdView dfpBanner;
        dfpBanner = new PublisherAdView(GoogleAnalyticsApplication.getAppContext());
        dfpBanner.setAdUnitId(GoogleAnalyticsApplication.getAppContext().getString(dfpAdUnitRes));
        if (useSmartBanner)
        {
            dfpBanner.setAdSizes(AdSize.BANNER, AdSize.SMART_BANNER);
        } else
        {
            dfpBanner.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        }

        dfpBanner.setAdListener(new AdListener()
        {
            @Override
            public void onAdOpened()
            {
                super.onAdOpened();
                Context context = GoogleAnalyticsApplication.getAppContext();
                if (context != null)
                {
                    AnalyticsTracker.trackEvent(context.getString(R.string.DFPBannerAdOpened),
                            context.getString(dfpAdUnitRes), null, 0L);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.VALUE, context.getString(R.string.DFPBannerAdOpened));
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, context.getString(dfpAdUnitRes));
                    FirebaseAnalytics.getInstance(context)
                            .logEvent("select_content", params);
                }
            }

            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                clearAds();
                // Clearing first removes any banner still attached, so the DFP banner is the only
                // child by the time the listener is told.
                dfpAdView = dfpBanner;
                addView(dfpBanner);
                listener.onAdLoaded();
                Context context = GoogleAnalyticsApplication.getAppContext();
                if (context != null)
                {
                    AnalyticsTracker.trackEvent(context.getString(R.string.DFPBannerDidReceive),
                            context.getString(dfpAdUnitRes), null, 0L);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                super.onAdFailedToLoad(errorCode);
                // The DFP error code is not passed on. The listener hears about a failure only if
                // this AdMob request fails too.
                final AdView adMobBanner = new AdView(GoogleAnalyticsApplication.getAppContext());
                adMobBanner.setAdUnitId(GoogleAnalyticsApplication.getAppContext().getString(adMobAdUnitRes));
                if (useSmartBanner)
                {
                    adMobBanner.setAdSize(AdSize.SMART_BANNER);
                } else
                {
                    adMobBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
                }

                adMobBanner.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdOpened()
                    {
                        super.onAdOpened();
                        Context context = GoogleAnalyticsApplication.getAppContext();
                        if (context != null)
                        {
                            AnalyticsTracker.trackEvent(context.getString(R.string.AdMobBannerAdOpened),
                                    context.getString(adMobAdUnitRes), null, 0L);
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.VALUE, context.getString(R.string.AdMobBannerAdOpened));
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, context.getString(adMobAdUnitRes));
                            FirebaseAnalytics.getInstance(context)
                                    .logEvent("select_content", params);
                        }
                    }

                    @Override
                    public void onAdLoaded()
                    {
                        super.onAdLoaded();
                        clearAds();
                        adMobView = adMobBanner;
                        addView(adMobBanner);
                        listener.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        super.onAdFailedToLoad(errorCode);
                        // Both networks failed. The view is left empty, and the AdMob error code
                        // is the one the listener receives.
                        clearAds();
                        listener.onAdFailedToLoad(errorCode);
                    }
                });
                adMobBanner.loadAd(AdRequests.newAdRequest());
            }
        });
        // Loading is asynchronous, so the callbacks above run after loadAd has returned.
        dfpBanner.loadAd(AdRequests.newPublisherAdRequest());
    }

    /**
     * onAdLoaded fires after a banner has been added as a child. onAdFailedToLoad fires only
     * after both DFP and AdMob fail.
     */
    public interface AdStateListener
    {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);
    }
}
