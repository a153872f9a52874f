/*
 * Shows a list of pharmacies as numbered markers on a Google Map, with a bottom-sheet ViewPager
 * holding one page per pharmacy. Tapping a marker turns the pager, and turning the pager
 * re-highlights the marker and refits the camera, so selectedMarker, selectedPosition and the
 * pager page are kept in step. A local broadcast received while the app is in the background only
 * sets a flag. The next onResume then reloads the shown ad and, once an hour has passed since the
 * last update, refetches the city's region list through Retrofit. finishWithResult hands any
 * refreshed region data back to the caller.
 */
package com.brinevo.eczane;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brinevo.eczane.a.PharmacyPagerAdapter;
import com.brinevo.eczane.custom.ImcAdView;
import com.brinevo.eczane.entities.AdItem;
import com.brinevo.eczane.entities.FontEnum;
import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.entities.RegionListResultItem;
import com.brinevo.eczane.f.ApiHolder;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.utils.AdManager;
import com.brinevo.eczane.utils.AnalyticsTracker;
import com.brinevo.eczane.utils.FontCache;
import com.brinevo.eczane.utils.MapCameraHelper;
import com.brinevo.eczane.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens to pager page changes, marker taps and map readiness itself, so each of these paths
 * updates the shared selection fields.
 */
public class MapActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	private String actionBarTitle;
	private String actionBarSubtitle;
	ArrayList<Pharmacy> pharmacies;
	/**
	 * Index into pharmacies of the pharmacy to open with; -1 means no selection, and the camera
	 * then fits the nearest pharmacies instead.
	 */
	int selectedPosition;

	NestedScrollView bottomSheet;

	private ViewPager viewPager;

	CoordinatorLayout.LayoutParams bottomSheetLayoutParams;
	/**
	 * Kept as the generic behavior type; the state callback is installed only when it really is a
	 * BottomSheetBehavior.
	 */
	CoordinatorLayout.Behavior bottomSheetBehavior;

	GoogleMap googleMap;
	ArrayList<Marker> markers;
	/**
	 * The one marker drawn with the highlighted icon; onPageSelected moves the highlight and this
	 * reference together.
	 */
	Marker selectedMarker;
	/**
	 * Pixel height from calculateBottomSheetPeekHeight; 0 means it could not be computed, and the
	 * layout's own peek height is kept.
	 */
	int bottomSheetPeekHeight;

	HashMap<Marker, Bitmap> markerBitmaps;

	/**
	 * Set once refreshed data has been applied or has emptied the list; only then does
	 * finishWithResult return data.
	 */
	private boolean regionChanged;
	private RegionListResultItem regionResult;
	private ProgressBar progressBar;

	Call<RegionListResultItem> regionCall;

	private String cityId;
	String regionName = null;

	private FrameLayout adContainer;

	/**
	 * Set only by backgroundReceiver and consumed by the next onResume.
	 */
	private boolean refreshNeeded = false;
	private long lastUpdateTime;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms. lastUpdateTime is set on creation and again at the start of
	 * each fetch.
	 */
	private long refreshInterval = 60 * 60 * 1000; // 1 hour

	SupportMapFragment mapFragment;

	/**
	 * The extra keys here must match the ones read in onCreate. The list travels as a Serializable
	 * extra.
	 */
	public static Intent createIntent(Activity origin, String actionBarTitle, String actionBarSubtitle,
			ArrayList<Pharmacy> pharmacies, int selectedPosition, String cityId, String regionName) {
		Intent intent = new Intent(origin, MapActivity.class);
		intent.putExtra("ACTION_BAR_TITLE", actionBarTitle);
		intent.putExtra("PHARMACY_LIST", pharmacies);
		intent.putExtra("SELECTED_ITEM_POSITION", selectedPosition);
		intent.putExtra("ACTION_BAR_SUBTITLE", actionBarSubtitle);
		intent.putExtra("SELECTED_CITY_ID", cityId);
		intent.putExtra("SELECTED_REGION_NAME", regionName);
		return intent;
	}

	/**
	 * Stores -1 as the position, so onMapLoaded fits the camera to the pharmacies instead of
	 * zooming to one marker.
	 */
	public static Intent createIntentWithoutSelection(Activity origin, String actionBarTitle, String actionBarSubtitle,
			ArrayList<Pharmacy> pharmacies, String cityId, String regionName) {
		Intent intent = new Intent(origin, MapActivity.class);
		intent.putExtra("ACTION_BAR_TITLE", actionBarTitle);
		intent.putExtra("PHARMACY_LIST", pharmacies);
		intent.putExtra("SELECTED_ITEM_POSITION", -1);
		intent.putExtra("ACTION_BAR_SUBTITLE", actionBarSubtitle);
		intent.putExtra("SELECTED_CITY_ID", cityId);
		intent.putExtra("SELECTED_REGION_NAME", regionName);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		actionBarTitle = getIntent().getStringExtra("ACTION_BAR_TITLE");
		actionBarSubtitle = getIntent().getStringExtra("ACTION_BAR_SUBTITLE");

		// Unchecked cast. The result is null if the extra is absent, which is why the methods
		// below null-check pharmacies.
		pharmacies = (ArrayList<Pharmacy>) getIntent().getSerializableExtra("PHARMACY_LIST");
		selectedPosition = getIntent().getIntExtra("SELECTED_ITEM_POSITION", -1);

		cityId = getIntent().getStringExtra("SELECTED_CITY_ID");
		regionName = getIntent().getStringExtra("SELECTED_REGION_NAME");

		markers = new ArrayList<Marker>();
		markerBitmaps = new HashMap<>();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setupActionBar();

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// onMapReady arrives later. Until then googleMap is null, which setMapPadding and
		// applyRegionResult check before using it.
		mapFragment.getMapAsync(this);

		bottomSheet = (NestedScrollView) findViewById(R.id.bottom_sheet);
		bottomSheetLayoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
		bottomSheetBehavior = bottomSheetLayoutParams.getBehavior();
		BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

		// Computed before the adapter is built, because PharmacyPagerAdapter receives this height.
		bottomSheetPeekHeight = calculateBottomSheetPeekHeight();
		if (bottomSheetPeekHeight != 0) {
			behavior.setPeekHeight(bottomSheetPeekHeight);
		}

		viewPager = (ViewPager) findViewById(R.id.map_viewpager);
		viewPager.addOnPageChangeListener(this);
		viewPager.setAdapter(new PharmacyPagerAdapter(getSupportFragmentManager(), pharmacies, bottomSheetPeekHeight));
		viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.view_pager_page_margin));

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		adContainer = (FrameLayout) findViewById(R.id.adViewContainer);

		// Padding changes are posted instead of being made inside the callback. The expanded
		// padding reads viewPager.getHeight(), so this keeps the map area above the sheet in step
		// with its state.
		if (bottomSheetBehavior instanceof BottomSheetBehavior) {
			((BottomSheetBehavior) bottomSheetBehavior).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
				@Override
				public void onStateChanged(View bottomSheet, int newState) {
					if (BottomSheetBehavior.STATE_EXPANDED == newState) {
						bottomSheet.post(new Runnable() {
							@Override
							public void run() {
								setMapPadding(true);
							}
						});
					}
					if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
						bottomSheet.post(new Runnable() {
							@Override
							public void run() {
								setMapPadding(false);
							}
						});
					}
				}

				@Override
				public void onSlide(View view, float v) {
				}
			});
		}

		lastUpdateTime = System.currentTimeMillis();

		// Registered on the application context from creation until onDestroy, so it still hears
		// the broadcast while this screen is paused. expandSheetReceiver, by contrast, only
		// listens while the screen is resumed.
		LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).registerReceiver(backgroundReceiver, new IntentFilter("BACKGROUNG_NOTIFY"));

		// Show the first loaded ad that has not been displayed yet
		if (AdManager.mapAds != null && AdManager.mapAds.size() > 0) {
			for (AdItem adItem : AdManager.mapAds) {
				if (adItem.isLoaded && !adItem.isDisplayed) {
					adItem.isDisplayed = true;
					// The ad view is detached from any earlier parent before addView, since a View
					// with a parent makes addView throw IllegalStateException. Setting isDisplayed
					// first means later map screens pick another loaded ad.
					adContainer.removeView(adItem.imcAdView);
					adContainer.removeAllViews();
					if (adItem.imcAdView.getParent() != null) {
						((ViewGroup) adItem.imcAdView.getParent()).removeView(adItem.imcAdView);
					}
					adContainer.addView(adItem.imcAdView);
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so sheet toggles are only handled while
		// this screen is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(expandSheetReceiver, new IntentFilter("EXPAND_BOTTOM_SHEET"));
		// Only a background broadcast triggers this, once. The ad is reloaded on every such resume,
		// but data is fetched only after the interval has passed.
		if (refreshNeeded) {
			refreshNeeded = false;
			if (adContainer != null && adContainer.getChildCount() > 0) {
				View adView = adContainer.getChildAt(0);
				if (adView instanceof ImcAdView) {
					((ImcAdView) adView).loadAd();
				}
			}
			if (System.currentTimeMillis() - lastUpdateTime >= refreshInterval) {
				fetchRegionData();
			}
		}

		AnalyticsTracker.trackScreen("MapView");
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(expandSheetReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled calls end in onFailure with isCanceled true, which touches no view.
		if (regionCall != null) {
			regionCall.cancel();
		}
		LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).unregisterReceiver(backgroundReceiver);
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.homes_up_icon);
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (actionBarTitle != null && actionBarTitle.length() > 0) {
				actionBar.setTitle(UiUtils.createMediumSpannable(actionBarTitle));
			}
			if (actionBarSubtitle != null && actionBarSubtitle.length() > 0) {
				actionBar.setSubtitle(UiUtils.createRegularSpannable(actionBarSubtitle));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up behaves like Back, so refreshed data is returned either way.
			finishWithResult();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		this.googleMap.setOnMarkerClickListener(this);
		// Enabling the my-location layer needs location permission to be granted already, or the
		// Maps SDK throws SecurityException.
		this.googleMap.setMyLocationEnabled(true);
		this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);

		// Fixed wide starting view; onMapLoaded replaces it once markers exist.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.9573415, 35.2407410), 4.5f));

		addMarkers();
		setMapPadding(false);

		// With a selection, the camera zooms to level 20 on that marker and the pager jumps to its
		// page. Without one, the camera snaps to fit every pharmacy, then one second later
		// animates in on the first four.
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				if (selectedPosition != -1) {
					MapActivity.this.googleMap.moveCamera(
							CameraUpdateFactory.newLatLngZoom(markers.get(selectedPosition).getPosition(), 20.0f));
					// The listener is detached while jumping, so onPageSelected does not run its
					// own camera fit over the zoom just made.
					viewPager.removeOnPageChangeListener(MapActivity.this);
					viewPager.setCurrentItem(selectedPosition, false);
					viewPager.addOnPageChangeListener(MapActivity.this);
					expandBottomSheetDelayed();
				} else {
					moveCameraToPharmacies(false, false, null);
					viewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							moveCameraToPharmacies(true, true, null);
						}
					}, 1000);
				}
			}
		});
	}

	/**
	 * nearestOnly caps the points at the first four list entries; these are the nearest only when
	 * the list is sorted by distance. For example, 10 pharmacies plus a marker location give 4 + 1
	 * = 5 points for MapCameraHelper to fit. googleMap must already be ready.
	 */
	private void moveCameraToPharmacies(boolean nearestOnly, boolean animated, LatLng location) {
		if (pharmacies != null) {
			ArrayList<LatLng> pharmaciesPosition = new ArrayList<>();
			int count = pharmacies.size();
			if (nearestOnly) {
				count = count < 4 ? count : 4;
			}
			for (int i = 0; i < count; i++) {
				Pharmacy pharmacy = pharmacies.get(i);
				pharmaciesPosition.add(new LatLng(pharmacy.Latitude, pharmacy.Longitude));
			}
			if (location != null) {
				pharmaciesPosition.add(location);
			}
			if (animated) {
				googleMap.animateCamera(new MapCameraHelper().getCameraUpdate(pharmaciesPosition));
			} else {
				googleMap.moveCamera(new MapCameraHelper().getCameraUpdate(pharmaciesPosition));
			}
		}
	}

	/**
	 * Rebuilds markers from pharmacies. Each title is the 1-based list index, which onMarkerClick
	 * and onPageSelected parse back into an index and reuse as the icon label. The highlighted
	 * icon goes to the selected index, or to index 0 when selectedPosition is -1.
	 */
	private void addMarkers() {
		if (markers != null) {
			markers.clear();
			clearMarkerBitmaps();
		}
		if (pharmacies != null) {
			int pharmaciesCount = pharmacies.size();

			for (int i = 0; i < pharmaciesCount; i++) {
				Pharmacy pharmacy = pharmacies.get(i);

				// Coordinates of exactly 0 mean no location, so such pharmacies get no marker and
				// are skipped in markers.
				if (pharmacy.Latitude != 0.0f && pharmacy.Longitude != 0.0f) {
					Bitmap markerBitmap = UiUtils.createMarkerBitmap((i + 1),
							(selectedPosition == -1 && i == 0) || selectedPosition == i);
					Marker newMarker = googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(pharmacy.Latitude, pharmacy.Longitude)).snippet(i + ";0")
							.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)).title("" + (i + 1)));
					if ((selectedPosition == -1 && i == 0) || selectedPosition == i) {
						selectedMarker = newMarker;
					}
					markers.add(newMarker);
				}

			}
		}
	}

	private void clearMarkerBitmaps() {
		if (markerBitmaps != null) {
			markerBitmaps.clear();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// A marker titled "3" maps to page 2. setCurrentItem triggers onPageSelected, which moves
		// selectedMarker to this marker before the zoom below reads its position.
		if (!marker.equals(selectedMarker)) {
			int index = Integer.parseInt(marker.getTitle()) - 1;

			setMapPadding(true);
			viewPager.setCurrentItem(index, false);
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 20.0f));

			expandBottomSheetDelayed();

		} else {
			// Tapping the already selected marker only opens a collapsed sheet. The camera pans
			// only if the marker is off screen.
			if (selectedMarker != null && marker.equals(selectedMarker)
					&& BottomSheetBehavior.from(bottomSheet).getState() != BottomSheetBehavior.STATE_EXPANDED) {
				setMapPadding(true);
				BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
				if (!isMarkerVisible(selectedMarker)) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(selectedMarker.getPosition()));
				}
			}
		}
		// Returning true consumes the tap, so the map's default behavior of centering on the
		// marker and opening its info window does not happen.
		return true;
	}

	/**
	 * The sheet opens one second later, after the page change and camera move started just before
	 * it.
	 */
	private void expandBottomSheetDelayed() {
		viewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		}, 1000);
	}

	/**
	 * The peek height is the name row plus the number row plus the tallest address, laid out in
	 * Roboto regular at 13dp and wrapped at 280dp. Only pharmacies with a location count. For
	 * example, 40 + 20 + 34 px gives a peek height of 94 px. An empty or null list, or any
	 * exception, yields 0.
	 */
	private int calculateBottomSheetPeekHeight() {
		int totalHeight = 0;
		try {
			if (pharmacies != null && pharmacies.size() > 0) {
				int pharmacyNameHeight = getResources().getDimensionPixelSize(R.dimen.height_of_pharmacy_name);
				int pharmacyNumberHeight = getResources().getDimensionPixelSize(R.dimen.height_of_pharmacy_number);

				int maxAddressHeight = 0;
				int dataCount = pharmacies.size();
				for (int i = 0; i < dataCount; i++) {
					Pharmacy pharm = pharmacies.get(i);
					int currentAddressHeight = 0;
					if (pharm.Address != null && pharm.Latitude != 0.0f && pharm.Longitude != 0.0f) {
						TextPaint textPaint = new TextPaint();
						textPaint.setTypeface(FontCache.getInstance().getTypeface(GoogleAnalyticsApplication.getInstance(),
								FontEnum.ROBOTO_REGULAR));
						textPaint.setAntiAlias(true);
						textPaint.setTextSize(UiUtils.dpToPx(13));
						currentAddressHeight = new StaticLayout(pharm.Address, textPaint, (int) UiUtils.dpToPx(280),
								Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false).getHeight();

						if (maxAddressHeight < currentAddressHeight) {
							maxAddressHeight = currentAddressHeight;
						}
					}
				}
				totalHeight = pharmacyNameHeight + pharmacyNumberHeight + maxAddressHeight;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalHeight;
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixel) {
	}

	@Override
	public void onPageSelected(int position) {
		// The new page's marker gets the highlighted icon and the previous one the plain icon,
		// keeping each icon's number from its title. The camera then fits the first four
		// pharmacies plus this marker.
		Marker marker = markers.get(position);
		Bitmap markerBitmap = UiUtils.createMarkerBitmap(Integer.parseInt(marker.getTitle()), true);
		marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
		if (selectedMarker != null) {
			markerBitmap = UiUtils.createMarkerBitmap(Integer.parseInt(selectedMarker.getTitle()), false);
			selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
		}
		selectedMarker = marker;
		moveCameraToPharmacies(true, true, marker.getPosition());
	}

	private boolean isMarkerVisible(Marker marker) {
		// Tests against the bounds currently on screen, so a marker hidden behind padding can
		// still count as visible.
		return marker != null && googleMap != null && googleMap.getProjection().getVisibleRegion().latLngBounds
				.contains(marker.getPosition());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Expanded, the bottom padding is the pager height plus 4dp; collapsed, it is the peek height.
	 * The other sides get 16dp, so camera fits land on the map area not covered by the sheet.
	 */
	private void setMapPadding(boolean sheetExpanded) {
		if (googleMap != null) {
			if (sheetExpanded) {
				googleMap.setPadding((int) UiUtils.dpToPx(16), (int) UiUtils.dpToPx(16), (int) UiUtils.dpToPx(16),
						(int) (viewPager.getHeight() + UiUtils.dpToPx(4)));
			} else {
				googleMap.setPadding((int) UiUtils.dpToPx(16), (int) UiUtils.dpToPx(16), (int) UiUtils.dpToPx(16),
						bottomSheetPeekHeight);
			}
		}
	}

	private BroadcastReceiver expandSheetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast toggles the sheet between expanded and collapsed.
			if (BottomSheetBehavior.from(bottomSheet).getState() == BottomSheetBehavior.STATE_EXPANDED) {
				BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
			} else {
				BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
				bottomSheet.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Before the map is ready no marker is selected, and the camera stays.
						if (selectedMarker != null && !isMarkerVisible(selectedMarker)) {
							googleMap.animateCamera(CameraUpdateFactory.newLatLng(selectedMarker.getPosition()));
						}
					}
				}, 1000);
			}
		}
	};

	private void fetchRegionData() {
		// The timestamp is set before the request, so a failed fetch also waits a full interval
		// before the next try.
		lastUpdateTime = System.currentTimeMillis();
		// Without a city there is nothing to query, so the screen closes.
		if (cityId == null) {
			finishWithResult();
			return;
		}
		regionCall = ApiHolder.getApi().getRegionList(cityId);
		regionCall.enqueue(new Callback<RegionListResultItem>() {
			@Override
			public void onResponse(Call<RegionListResultItem> call, Response<RegionListResultItem> response) {
				if (response.isSuccessful()) {
					RegionListResultItem result = response.body();
					// A body that is missing, unsuccessful or has no regions ends the screen; any
					// earlier refreshed data is still returned.
					if (result != null && result.Success && result.RegionList != null && result.RegionList.size() > 0) {
						// The selection follows its pharmacy by Id into the new list, and is dropped
						// when that pharmacy is gone.
						Pharmacy selected = selectedPosition != -1 ? MapActivity.this.pharmacies.get(selectedPosition) : null;
						if (regionName != null && regionName.length() > 0) {
							// When a region is set, its list replaces the current one only if it
							// is non-empty; the replacement keeps only located pharmacies, sorted
							// by distance. Otherwise every located pharmacy in the city is used.
							ArrayList<Pharmacy> pharmacies = result.findPharmacyList(regionName);
							if (pharmacies != null && pharmacies.size() > 0) {
								MapActivity.this.pharmacies = filterAndSortByDistance(pharmacies);
							}
						} else {
							MapActivity.this.pharmacies = result.getPharmacyListHasLocation();
						}
						// An empty list after the refresh ends the activity, and the new data goes back
						// to the caller.
						if (MapActivity.this.pharmacies == null || MapActivity.this.pharmacies.size() == 0) {
							regionResult = response.body();
							regionChanged = true;
							finishWithResult();
							return;
						}
						selectedPosition = -1;
						// Matches by Id and keeps the last match. For example, an old selection
						// with Id "7" that now sits at index 2 gives selectedPosition 2; no match
						// leaves -1.
						for (int i = 0; selected != null && i < MapActivity.this.pharmacies.size(); i++) {
							if (selected.Id != null && selected.Id.equals(MapActivity.this.pharmacies.get(i).Id)) {
								selectedPosition = i;
							}
						}
						applyRegionResult(response.body());
					} else {
						finishWithResult();
					}
				} else {
					// HTTP errors keep the current data and only tell the user and hide the
					// spinner.
					Toast.makeText(MapActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Call<RegionListResultItem> call, Throwable t) {
				if (!call.isCanceled()) {
					Toast.makeText(MapActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Stores the result for finishWithResult, collapses the sheet and rebuilds markers and pages
	 * from the new pharmacies. If the map is not ready yet, onMapReady's addMarkers later draws
	 * the new list.
	 */
	private void applyRegionResult(RegionListResultItem result) {
		regionResult = result;
		regionChanged = true;
		BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
		if (googleMap != null) {
			// clear removes every marker from the map, so the markers list is rebuilt by
			// addMarkers right after.
			googleMap.clear();
			bottomSheetPeekHeight = calculateBottomSheetPeekHeight();
			viewPager.setAdapter(null);
			viewPager.setAdapter(new PharmacyPagerAdapter(getSupportFragmentManager(), pharmacies, bottomSheetPeekHeight));
			addMarkers();
			// Replaces the earlier load callback. Unlike the first load, there is no instant fit
			// here; only the animated fit on the nearest four is used.
			googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					if (selectedPosition != -1) {
						googleMap.moveCamera(
								CameraUpdateFactory.newLatLngZoom(markers.get(selectedPosition).getPosition(), 20.0f));
						viewPager.removeOnPageChangeListener(MapActivity.this);
						viewPager.setCurrentItem(selectedPosition, false);
						viewPager.addOnPageChangeListener(MapActivity.this);
						expandBottomSheetDelayed();
					} else {
						moveCameraToPharmacies(true, true, null);
					}
				}
			});
		}
	}

	/**
	 * With applied data, the caller gets RESULT_OK and the region list under REGION_LIST_DATA.
	 * Otherwise no result is set, so the caller sees Activity's default RESULT_CANCELED.
	 */
	private void finishWithResult() {
		if (regionChanged) {
			Intent intent = new Intent();
			intent.putExtra("REGION_LIST_DATA", regionResult);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	/**
	 * Drops pharmacies without coordinates, sets each remaining one's Distance from the last known
	 * location when there is one, and sorts ascending. For example, 3.2, 0.8, 1.5 become 0.8, 1.5,
	 * 3.2. It updates the Pharmacy objects passed in. Collections.sort is stable, so ties keep
	 * their input order.
	 */
	private ArrayList<Pharmacy> filterAndSortByDistance(ArrayList<Pharmacy> pList) {
		ArrayList<Pharmacy> pharmacyList = new ArrayList<>();
		if (pList != null && pList.size() > 0) {
			int pharmacyCount = pList.size();
			for (int i = 0; i < pharmacyCount; i++) {
				Pharmacy pharmacy = pList.get(i);
				if (pharmacy.Latitude != 0.0f && pharmacy.Longitude != 0.0f) {
					if (AppState.lastLocation != null) {
						pharmacy.setDistance(AppState.lastLocation);
					}
					pharmacyList.add(pharmacy);
				}
			}

			if (pharmacyList.size() > 0) {
				Collections.sort(pharmacyList, new Comparator<Pharmacy>() {
					@Override
					public int compare(Pharmacy o1, Pharmacy o2) {
						return compareByDistance(o1, o2);
					}

					public int compareByDistance(Pharmacy p1, Pharmacy p2) {
						return p1.Distance > p2.Distance ? 1 : (p1.Distance < p2.Distance ? -1 : 0);
					}
				});
			}
		}

		return pharmacyList;
	}

	private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only records the request; the ad reload and the interval check wait for onResume.
			refreshNeeded = true;
		}
	};
}
