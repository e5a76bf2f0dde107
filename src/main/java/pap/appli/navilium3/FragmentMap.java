/*
 * Shows a map where the user picks a point or a route, sends that search to the server, and draws
 * the returned images and trajets as markers filtered by year, category and distance. initViews
 * wires the controls and requests the map; onMapReady sets up the map listeners and then handles
 * any pending request flagged in SearchParams. sendSearch chooses between a route search, an
 * interests-only search, a point search or geocoding addr1 first, and every branch ends in
 * sendSearch_step2, whose response feeds applyFilters. Shared state is SearchParams.global, the
 * radius field and paired lists whose indexes line up (filteredImages with imageMarkers,
 * filteredTrajets with trajetMarkers). Every method that draws on the map needs map to be set,
 * which happens only in onMapReady.
 */
package pap.appli.navilium3;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen fragment; acts as its own OnMapReadyCallback, so the map-dependent setup happens in
 * onMapReady rather than in initViews.
 */
public class FragmentMap extends MainFragmentBase implements OnMapReadyCallback
{
	protected int getLayout() { return R.layout.fragment_map; }
	public int getTitle() { return R.string.title_map; }

	@Override
	public void inflateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The map menu is inflated before the base class adds its own items.
		inflater.inflate(R.menu.map, menu);
		super.inflateOptionsMenu(menu, inflater);
	}

	@Override
	protected boolean menuItemSelected(MenuItem item)
	{
		// The search action does not search here; it switches the main navigation to the search
		// screen, where the parameters are edited.
		if (item.getItemId() == R.id.action_search)
		{
			main.selectItem(R.id.nav_search);
			return true;
		}

		return super.menuItemSelected(item);
	}

	SeekBar s_radius;
	TextView lbl_radius;
	Button btn_filters;

	ImageButton btn_mapMode;
	ImageButton btn_myLoc;
	ImageButton btn_saveTrajet;

	Button btn_showResults;

	SupportMapFragment mapFragment = null;
	GoogleMap map = null;
	Geocoder geocoder = null;

	/**
	 * Search radius in meters, used for the circle, for distance filtering and for the request;
	 * 200 is the starting value shown on the slider.
	 */
	int radius = 200;

	/**
	 * Index of the choice in CONST.MAP.MODES: 0 maps to the normal map type, 1 to satellite, and
	 * any other index leaves the map type unchanged.
	 */
	int mapMode = 0;

	/**
	 * Set only by doPointSearch; a non-null pointCircle tells applyFilters to drop results outside
	 * the circle, and clearMap nulls both.
	 */
	Marker pointMarker;
	Circle pointCircle;

	/**
	 * Start and end markers of the current route; a non-empty list makes a map click ask for
	 * confirmation before a point search replaces the route.
	 */
	ArrayList<Marker> routeMarkers = new ArrayList<>();
	ArrayList<Circle> routeCircles = new ArrayList<>();
	/**
	 * Non-null only while a route is drawn; saving a trajet reads its first point as the trajet
	 * position.
	 */
	Polyline routePolyline = null;

	/**
	 * filteredImages.get(i) is the data for imageMarkers.get(i); the info window and click
	 * handlers rely on this pairing by index.
	 */
	ArrayList<JSONObject> filteredImages = new ArrayList<>();
	ArrayList<Marker> imageMarkers = new ArrayList<>();
	/**
	 * Index of the image marker whose info window is open, or -1 when none; it drives the
	 * tap-again-to-close toggle and the back button.
	 */
	int currentActiveImageMarker = -1;

	ArrayList<JSONObject> filteredTrajets = new ArrayList<>();
	ArrayList<Marker> trajetMarkers = new ArrayList<>();
	int currentActiveTrajetMarker = -1;

	/**
	 * One-entry thumbnail cache: only the last loaded bitmap is kept, tagged with its image id,
	 * and -1 means nothing usable is cached.
	 */
	ImageLoader.ImageContainer thumbnailLoader;
	Bitmap loadedThumbnailBitmap;
	int loadedThumbnailId = -1;

	/**
	 * Raw arrays from the last search response; applyFilters rebuilds markers from these without a
	 * new request.
	 */
	JSONArray images, trajets;

	/**
	 * Finds the controls, attaches their listeners and asks for the map asynchronously; nothing
	 * that touches map can run before onMapReady.
	 */
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()));

		s_radius = layout.findViewById(R.id.s_radius);
		lbl_radius = layout.findViewById(R.id.lbl_radius);
		btn_filters = layout.findViewById(R.id.btn_filters);

		btn_mapMode = layout.findViewById(R.id.btn_mapMode);
		btn_myLoc = layout.findViewById(R.id.btn_myLoc);
		btn_saveTrajet = layout.findViewById(R.id.btn_saveTrajet);

		btn_showResults = layout.findViewById(R.id.btn_showResults);

		// === INIT
		updateRadius(radius);

		// === RADIUS SLIDER
		s_radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				// On release, secondary progress records the committed position; a new search
				// starts only in point mode, since clearMap nulls pointMarker for routes.
				s_radius.setSecondaryProgress(s_radius.getProgress());

				if (pointMarker != null)
				{
					sendSearch();
				}
			}

			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Dragging only converts the position to meters and refreshes the label; the
				// search waits until the thumb is released.
				radius = Utils.radiusSliderValue(progress);
				lbl_radius.setText(String.format(getString(R.string.lbl_radius), Utils.formatRadius(radius)));
			}
		});

		// === FILTERS BUTTON
		btn_filters.setOnClickListener((view) -> main.pushFragment(new FragmentFilters()));

		// === MAP MODE
		btn_mapMode.setOnClickListener((view) ->
		{
			// The dialog needs an activity, which is absent once the fragment is detached.
			if (getActivity() == null) return;

			new AlertDialog.Builder(getActivity())
					.setTitle("Type de carte")
					.setSingleChoiceItems(CONST.MAP.MODES, mapMode, (d, i) ->
					{
						// Picking the mode already in use only closes the dialog.
						if (i != mapMode)
						{
							mapMode = i;

							if (mapMode == 0) map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							else if (mapMode == 1) map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						}
						d.dismiss();
					})
					.setCancelable(true)
					.show();
		});

		// === MY LOCATION
		btn_myLoc.setOnClickListener((v) ->
		{
			// The location callback first turns on the map's my-location layer, which throws
			// SecurityException without location permission; that exception is caught, so the
			// point search still runs.
			GPSManager.instance.requestLocation(getActivity(), (lat, lng) ->
			{
				try { map.setMyLocationEnabled(true); }
				catch (SecurityException e) { e.printStackTrace(); }

				setLocForAddr1(new LatLng(lat, lng));
			});
		});

		// === SAVE TRAJET
		btn_saveTrajet.setVisibility(View.GONE);
		// Saving needs a drawn route; without one the button hides itself and does nothing.
		btn_saveTrajet.setOnClickListener((v) ->
		{
			if (getActivity() == null) return;

			if (routePolyline == null)
			{
				btn_saveTrajet.setVisibility(View.GONE);
				return;
			}

			// request list of trajets
			Utils.startLoading(getContext());
			// First fetches the user's existing trajets so the dialog can offer to overwrite one
			// of them by name.
			requestServer("user/trajets", null, (res) ->
			{
				Utils.stopLoading();
				// The response can arrive after the fragment has left the screen, so its views
				// must not be touched then.
				if (!isAdded() || showError(res)) return;

				// if successful, ask user which trajet to replace, or create new

				View dialog = View.inflate(getActivity(), R.layout.dialog_save_trajet, null);
				AppCompatSpinner sel_trajet = dialog.findViewById(R.id.sel_trajet);
				EditText tv_name = dialog.findViewById(R.id.tv_name);

				JSONArray trajets = res.optJSONArray("trajets");
				ArrayList<String> names = new ArrayList<>(trajets.length()+1);

				// Entry 0, "Nouveau trajet", stands for creating a new trajet and is recognised
				// later by this exact text.
				names.add("Nouveau trajet");
				for (int i = 0; i < trajets.length(); i++) names.add(trajets.optJSONObject(i).optString("name"));

				ArrayAdapter<String> adapt = new ArrayAdapter<>(sel_trajet.getContext(), android.R.layout.simple_spinner_item, names);
				adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sel_trajet.setAdapter(adapt);
				sel_trajet.setSelection(0);

				sel_trajet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// The name field is only needed, and so only shown, when a new trajet is
						// being created.
						tv_name.setVisibility(sel_trajet.getSelectedItem().equals("Nouveau trajet") ? View.VISIBLE : View.GONE);
					}

					public void onNothingSelected(AdapterView<?> parent) { }
				});

				// send SearchParams to server
				new AlertDialog.Builder(getActivity())
						.setView(dialog)
						.setPositiveButton(R.string.btn_save, (d, p) ->
						{
							String name = (String) sel_trajet.getSelectedItem();

							// An existing entry sends its own name; a new name must be non-empty
							// and not equal to any listed name, so typing "Nouveau trajet" itself
							// is rejected too.
							if (name.equals("Nouveau trajet"))
							{
								name = tv_name.getText().toString().trim();

								if (name.isEmpty())
								{
									Toast.makeText(getContext(), "ERREUR: Veuillez spécifier un nom", Toast.LENGTH_LONG).show();
									return;
								}
								else if (names.contains(name))
								{
									Toast.makeText(getContext(), "ERREUR: Ce nom est déjà utilisé !", Toast.LENGTH_LONG).show();
									return;
								}
							}

							// The request body holds the name, the route's first point as the
							// trajet position, and the current global search parameters.
							JSONObject send = js.make("name", name);

							js.set(send, "lat", routePolyline.getPoints().get(0).latitude);
							js.set(send, "lng", routePolyline.getPoints().get(0).longitude);

							js.set(send, "start", Utils.fallback(SearchParams.global.addr1, ""));
							js.set(send, "dest", Utils.fallback(SearchParams.global.addr2, ""));
							js.set(send, "waypoints", new JSONArray(SearchParams.global.waypoints));
							js.set(send, "routemode", Utils.fallback(SearchParams.global.routeMode, "DRIVING"));
							js.set(send, "year1", SearchParams.global.year1);
							// year2 is sent as is only when it is before the current year; a value
							// equal to or after the current year is sent as -1.
							js.set(send, "year2", SearchParams.global.year2 < DateTime.now().year ? SearchParams.global.year2 : -1);
							js.set(send, "interests", Utils.fallback(SearchParams.global.interests, ""));

							Utils.startLoading(getContext());
							requestServer("session/saveTrajet", send, (res2) ->
							{
								Utils.stopLoading();
								if (!isAdded() || showError(res2)) return;

								Toast.makeText(getContext(), "Trajet enregistré !", Toast.LENGTH_LONG).show();
							});
						})
						.setNegativeButton(R.string.btn_cancel, null)
						.show();
			});
			Utils.startLoading(getContext());
			Utils.stopLoading();
		});

		// === SHOW RESULTS
		btn_showResults.setOnClickListener((v) ->
		{
			// The gallery receives its own JSONArray filled from filteredImages, so the later
			// clearing of filteredImages here does not empty it.
			FragmentResultGallery fr = new FragmentResultGallery();
			fr.passedImages = new JSONArray();

			for (JSONObject img : filteredImages) fr.passedImages.put(img);

			main.pushFragment(fr);
		});

		// === INIT MAP
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// onMapReady runs later, once the map object is available.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// The geocoder is created only here, so the geocoding in sendSearch and setLocForAddr1
		// depends on the map being ready.
		map = googleMap;
		geocoder = new Geocoder(getActivity());

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(CONST.MAP.INITIAL_LATLNG, CONST.MAP.INITIAL_ZOOM));

		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMapToolbarEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);

		// On each layout pass the map's bottom padding follows the results button: its height plus
		// 4dp (at density 2.0, a 96px button gives 104px), or zero when hidden.
		btn_showResults.getViewTreeObserver().addOnGlobalLayoutListener(() ->
		{
			if (btn_showResults.getVisibility() == View.VISIBLE)
			{
				map.setPadding(0, 0, 0, btn_showResults.getMeasuredHeight() + (int)(4 * getResources().getDisplayMetrics().density));
			}
			else
			{
				map.setPadding(0, 0, 0, 0);
			}
		});

		// A click first closes an open info window; with a route shown it asks before replacing
		// it; otherwise it starts a point search at the clicked spot.
		map.setOnMapClickListener((locClicked) ->
		{
			if (currentActiveImageMarker != -1 || currentActiveTrajetMarker != -1)
			{
				backButtonPressed();
			}
			else if (routeMarkers.size() > 0)
			{
				Utils.confirmDialog(getActivity(),
						"Voulez-vous désactiver le trajet actuel pour effectuer une recherche là où vous avez cliqué ?",
						() -> setLocForAddr1(locClicked));
			}
			else setLocForAddr1(locClicked);
		});

		// getInfoWindow returns null so the map draws its default frame around the view built by
		// getInfoContents.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
		{
			@Override
			public View getInfoWindow(Marker marker) { return null; }

			@Override
			public View getInfoContents(Marker marker)
			{
				int i;
				// The map calls this whenever a window opens, so a second tap on the open image
				// marker is turned into closing it.
				if ((i = imageMarkers.indexOf(marker)) != -1)
				{
					if (i == currentActiveImageMarker)
					{
						imageMarkers.get(i).hideInfoWindow();
						currentActiveImageMarker = -1;
						return null;
					}

					currentActiveImageMarker = i;

					// A thumbnail is rendered only when the cached bitmap belongs to this image;
					// otherwise a load starts and the default contents are shown meanwhile.
					final int imgId = filteredImages.get(i).optInt("id");

					// thumbnail already loaded: render tooltip
					if (imgId == loadedThumbnailId)
					{
						View win = View.inflate(getContext(), R.layout.marker_image_window, null);
						// The window is a third of the smaller layout side wide, e.g. 360px for a
						// 1080x1920 layout.
						win.setLayoutParams(new ViewGroup.LayoutParams(Math.min(layout.getMeasuredWidth(),layout.getMeasuredHeight()) / 3, ViewGroup.LayoutParams.WRAP_CONTENT));
						((ImageView) win.findViewById(R.id.img_thumb)).setImageBitmap(loadedThumbnailBitmap);
						TextView lbl_title = win.findViewById(R.id.lbl_title);
						lbl_title.setTypeface(Utils.getFontNavilium(getContext()));
						lbl_title.setText(Utils.getImageDate(filteredImages.get(i), false));
						return win;
					}
					else
					{
						// Cancelling the previous pending load keeps a late response for another
						// image from replacing the cache.
						if (thumbnailLoader != null) thumbnailLoader.cancelRequest();
						thumbnailLoader = RequestManager.getImageLoader(getApplicationContext()).get(Utils.getThumbSRC(filteredImages.get(i)), new ImageLoader.ImageListener()
						{
							@Override
							public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
							{
								loadedThumbnailBitmap = response.getBitmap();
								loadedThumbnailId = imgId;

								thumbnailLoader = null;

								// re-render tooltip

								marker.hideInfoWindow();
								// Resetting the index before showing again is needed, or the
								// repeat call would hit the toggle branch and close the window
								// instead of drawing the thumbnail.
								currentActiveImageMarker = -1;
								marker.showInfoWindow();
							}

							@Override public void onErrorResponse(VolleyError error)
							{
								// Clearing the cached id makes the next tap on any image start a
								// fresh load.
								loadedThumbnailId = -1;
							}
						});

						return null;
					}
				}
				else currentActiveImageMarker = -1;

				if ((i = trajetMarkers.indexOf(marker)) != -1)
				{
					if (i == currentActiveTrajetMarker)
					{
						trajetMarkers.get(i).hideInfoWindow();
						currentActiveTrajetMarker = -1;
						return null;
					}

					currentActiveTrajetMarker = i;

					JSONObject trajet = filteredTrajets.get(i);

					View win = View.inflate(getContext(), R.layout.marker_trajet_window, null);
					// Width is half of the smaller of (layout width minus 20) and layout height,
					// e.g. 530px for 1080x1920.
					win.setLayoutParams(new ViewGroup.LayoutParams((Math.min(layout.getMeasuredWidth()-20, layout.getMeasuredHeight()) / 2), ViewGroup.LayoutParams.WRAP_CONTENT));

					TextView lbl_name = win.findViewById(R.id.lbl_name);
					TextView lbl_desc = win.findViewById(R.id.lbl_desc);
					View line2 = win.findViewById(R.id.line2);
					TextView lbl_footer = win.findViewById(R.id.lbl_footer);

					lbl_name.setText(trajet.optString("name"));

					// Public trajets show their description and author; the others hide the
					// description and its separator and are labelled as the user's own.
					if (trajet.optInt("public") > 0)
					{
						lbl_desc.setText(trajet.optString("desc"));
						lbl_footer.setText(getString(R.string.lbl_trajet_author, trajet.optString("author")));
						lbl_footer.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
					}
					else
					{
						lbl_desc.setVisibility(View.GONE);
						line2.setVisibility(View.GONE);
						lbl_footer.setText(getString(R.string.lbl_trajet_mine));
						lbl_footer.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					}

					return win;
				}
				else currentActiveTrajetMarker = -1;

				return null;
			}
		});

		// Clicking an image window opens the photo with the whole filtered list as its gallery;
		// clicking a trajet window copies its parameters into the global ones and runs its route
		// search.
		map.setOnInfoWindowClickListener((marker) ->
		{
			int i;
			if ((i = imageMarkers.indexOf(marker)) != -1)
			{
				FragmentPhoto fr = new FragmentPhoto();
				fr.passedImageData = filteredImages.get(i);
				fr.passedGallery = filteredImages;
				main.pushFragment(fr);
			}
			else if ((i = trajetMarkers.indexOf(marker)) != -1)
			{
				SearchParams sp = SearchParams.makeFromTrajet(filteredTrajets.get(i));

				SearchParams.global.copyFrom(sp);
				doRouteSearch(sp);
			}
		});

		// Pending requests set elsewhere can only be served now that the map exists.
		fragmentAppearedAndMapReady();
	}

	@Override
	public void onFragmentAppearing()
	{
		super.onFragmentAppearing();
		// When the map is not ready yet, onMapReady makes this call instead, so a pending request
		// is not lost.
		if (map != null) fragmentAppearedAndMapReady();
	}

	public void fragmentAppearedAndMapReady()
	{
		// Each flag is cleared before acting so that appearing again does not repeat the same
		// search.
		if (SearchParams.bFromSearch)
		{
			SearchParams.bFromSearch = false;
			sendSearch();
		}
		else if (SearchParams.bFromPhoto)
		{
			SearchParams.bFromPhoto = false;
			setLocForAddr1(SearchParams.global.coords);
		}
	}

	@Override
	public boolean backButtonPressed()
	{
		// Back closes an open info window first and consumes the event; the size check guards an
		// index left from lists that were since rebuilt.
		if (currentActiveImageMarker != -1)
		{
			if (currentActiveImageMarker < imageMarkers.size()) imageMarkers.get(currentActiveImageMarker).hideInfoWindow();
			currentActiveImageMarker = -1;
			return true;
		}
		else if (currentActiveTrajetMarker != -1)
		{
			if (currentActiveTrajetMarker < trajetMarkers.size()) trajetMarkers.get(currentActiveTrajetMarker).hideInfoWindow();
			currentActiveTrajetMarker = -1;
			return true;
		}
		else return super.backButtonPressed();
	}

	/**
	 * setProgress notifies the slider listener when the position changes, which recomputes radius
	 * from that position and rewrites the label.
	 */
	public void updateRadius(int r)
	{
		radius = r;
		s_radius.setProgress(Utils.progressFromRadius(radius));
		lbl_radius.setText(String.format(getString(R.string.lbl_radius), Utils.formatRadius(radius)));
	}

	/**
	 * Turns a map position into a fresh point search: route fields are cleared, and addr1 is
	 * filled later by the reverse geocoding callback if it returns text.
	 */
	public void setLocForAddr1(LatLng loc)
	{
		SearchParams.global.coords = loc;
		SearchParams.global.addr1 = null;

		Utils.reverseGeocode(getActivity(), geocoder, loc.latitude, loc.longitude, "", new GeocoderCallback()
		{
			public void run()
			{
				if (!isAdded() || isDetached() || result.isEmpty()) return;
				SearchParams.global.addr1 = result;
			}
		});

		SearchParams.global.addr2 = null;
		SearchParams.global.waypoints.clear();

		// With addr1 still null and coords set, sendSearch takes the point-search branch.
		sendSearch();
	}

	/**
	 * map.clear removes every overlay, so all held references are reset to match; filteredImages
	 * and filteredTrajets are left as they are.
	 */
	public void clearMap()
	{
		map.clear();

		pointMarker = null;
		pointCircle = null;

		routePolyline = null;
		routeMarkers.clear();
		routeCircles.clear();

		imageMarkers.clear();
		trajetMarkers.clear();

		btn_saveTrajet.setVisibility(View.GONE);
	}

	/**
	 * Order of choice: both addresses give a route search; no coords and no addr1 give an
	 * interests-only search (skipped if interests are empty); coords give a point search;
	 * otherwise addr1 is geocoded.
	 */
	public void sendSearch()
	{
		if (!Utils.stringNullOrEmpty(SearchParams.global.addr1) && !Utils.stringNullOrEmpty(SearchParams.global.addr2))
		{
			doRouteSearch(SearchParams.global);
		}
		else if (SearchParams.global.coords == null && Utils.stringNullOrEmpty(SearchParams.global.addr1))
		{
			if (!Utils.stringNullOrEmpty(SearchParams.global.interests))
			{
				// clear map
				clearMap();

				sendSearch_step2(js.make("interests", SearchParams.global.interests));
			}
		}
		else if (SearchParams.global.coords != null)
		{
			doPointSearch();
		}
		else
		{
			try
			{
				// Geocoding runs on the calling thread; no match makes get(0) throw, and any
				// exception ends in the "Adresse introuvable" toast with no search.
				Address address = geocoder.getFromLocationName(SearchParams.global.addr1, 1).get(0);
				SearchParams.global.coords = new LatLng(address.getLatitude(), address.getLongitude());

				doPointSearch();
			}
			catch (Exception e)
			{
				Toast.makeText(getActivity(), "Adresse introuvable !", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Draws the marker and radius circle at the global coords, frames them, and requests results
	 * within the radius.
	 */
	public void doPointSearch()
	{
		// clear map
		clearMap();

		// create location marker
		pointMarker = createLocationMarker(SearchParams.global.coords);
		pointCircle = createCircleAt(SearchParams.global.coords, radius);

		// get zoom level
		final LatLngBounds bounds = Utils.radiusBounds(SearchParams.global.coords, radius);

		// adjust view
		if (mapFragment != null && mapFragment.getView() != null)
		{
			// A bounds camera update needs a laid-out map view; when its height is still 0, a
			// one-shot layout listener applies it after layout and removes itself.
			if (mapFragment.getView().getMeasuredHeight() > 0)
			{
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
			}
			else
			{
				mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
						map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
					}
				});
			}
		}

		// Route search disables the slider; a point search makes it usable again.
		s_radius.setEnabled(true);
		lbl_radius.setAlpha(1.f);

		// The body carries the encoded location and interests, then radius and degree deltas are
		// added.
		final JSONObject send = js.make("loc", Utils.latLngToHttpParam(SearchParams.global.coords),
										"interests", Utils.fallback(SearchParams.global.interests, ""));
		addRadiusParameters(send, SearchParams.global.coords, radius);
		sendSearch_step2(send);
	}

	/**
	 * Requests a route between req.addr1 and req.addr2, draws it, derives a radius from its
	 * length, resamples it, and searches along it.
	 */
	public void doRouteSearch(SearchParams req)
	{
		Map<String, String> send = new HashMap<>();
		try
		{
			// Both addresses and every waypoint are URL-encoded; an encoding failure aborts the
			// search before any request is sent.
			send.put("origin", URLEncoder.encode(req.addr1,"utf-8"));
			send.put("destination", URLEncoder.encode(req.addr2,"utf-8"));
		}
		catch (Exception e) { e.printStackTrace(); return; }

		send.put("mode", Utils.fallback(req.routeMode, "DRIVING").toLowerCase());
		try
		{
			ArrayList<String> waypoints = new ArrayList<>();
			for (String waypoint : SearchParams.global.waypoints) waypoints.add(URLEncoder.encode(waypoint,"utf-8"));
			// Waypoints are joined with "|" in their list order.
			send.put("waypoints", TextUtils.join("|", waypoints));
		}
		catch (Exception e) { e.printStackTrace(); return; }

		// send request
		googleRequest_route(send, (res) ->
		{
			if (!isAdded()) return;
			if (showError(res)) return;

			// get route data
			JSONObject route = res.optJSONArray("routes").optJSONObject(0);
			ArrayList<LatLng> routeList = listOfPointsForRoute(route);

			// clear map
			clearMap();

			// route polyline (one point per two points)
			PolylineOptions polyRoute = new PolylineOptions().color(ContextCompat.getColor(getApplicationContext(), R.color.mapRoute));
			// Only every other decoded point is drawn, e.g. 9 points give indexes 0, 2, 4, 6, 8.
			for (int i = 0; i < routeList.size(); i += 2) polyRoute.add(routeList.get(i));
			routePolyline = map.addPolyline(polyRoute);

			// get zoom level
			JSONObject routeBounds = route.optJSONObject("bounds");
			final LatLngBounds bounds = new LatLngBounds(jsonLatLng(routeBounds.optJSONObject("southwest")),
														 jsonLatLng(routeBounds.optJSONObject("northeast")));

			// adjust view
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Math.min(layout.getMeasuredWidth(), layout.getMeasuredHeight()) / 6));

			// markers at the start and the end of the route
			LatLng from = routeList.get(0);
			LatLng to = routeList.get(routeList.size()-1);

			routeMarkers.clear();
			routeMarkers.add(createLocationMarker(from));
			routeMarkers.add(createLocationMarker(to));

			// calculate radius
			int dist = routeTravelDistance(route);
			double dist_line = SphericalUtil.computeDistanceBetween(from, to);
			// Radius is (road distance + straight distance) / 60 with a 50m floor: 12000m + 6000m
			// gives 300m, while 1000m + 1000m gives 33 and so 50.
			int radius = (int)Math.max((dist + dist_line) / 60, 50);

			// step 2: adjust size of steps accordingly
			ArrayList<LatLng> points = processRoute(routeList, radius, bounds.getCenter());

			// adjust
			while (points.size() > 1000)
			{
				// While over 1000 points remain, radius grows by max((n/1000 - 1)/2 + 1, 1.1): n =
				// 1500 gives 1.25 (300 becomes 375), n = 1040 gives 1.1.
				double r = Math.max((points.size() / 1000.0 - 1) / 2 + 1, 1.1);
				radius = (int)Math.floor(radius * r);
				points = processRoute(routeList, radius, bounds.getCenter());
			}

			// adjust slider
			updateRadius(radius);
			// In route mode the radius is derived, so the slider is greyed and disabled, and
			// saving becomes possible.
			s_radius.setEnabled(false);
			lbl_radius.setAlpha(0.5f);
			btn_saveTrajet.setVisibility(View.VISIBLE);

			StringBuilder searchParams = new StringBuilder();
			// Each resampled point is encoded and appended in route order into a single parameter.
			for (LatLng ll : points) searchParams.append(Utils.latLngToHttpParam(ll));

			JSONObject send2 = js.make("route", searchParams.toString(),
										"interests", Utils.fallback(SearchParams.global.interests, ""));
			addRadiusParameters(send2, bounds.getCenter(), radius);
			sendSearch_step2(send2);
		});
	}

	/**
	 * Besides the radius in meters, sends the half-extent in degrees of the radius box around
	 * center, measured from center to the southwest corner.
	 */
	public void addRadiusParameters(JSONObject dst, LatLng center, int radius)
	{
		js.set(dst, "radius", radius);

		LatLngBounds b = Utils.radiusBounds(center, radius);

		double dLat = Math.abs(b.southwest.latitude - center.latitude);
		double dLng = Math.abs(b.southwest.longitude - center.longitude);

		js.set(dst, "deltaLat", dLat);
		js.set(dst, "deltaLng", dLng);
	}

	public void sendSearch_step2(JSONObject send)
	{
		Utils.startLoading(getContext());
		requestServer("search", send, (res) ->
		{
			Utils.stopLoading();
			if (!isAdded()) return;
			if (showError(res)) return;

			// Both arrays are kept as received so filtering can be redone from them.
			images = res.optJSONArray("images");
			trajets = res.optJSONArray("trajets");

			applyFilters();
		});
	}

	public void applyFilters()
	{
		// Old markers are removed from the map before the lists are rebuilt, and any open-window
		// index is reset since indexes change.
		for (Marker marker : imageMarkers) marker.remove();
		for (Marker marker : trajetMarkers) marker.remove();
		imageMarkers.clear();
		trajetMarkers.clear();

		currentActiveImageMarker = -1;
		currentActiveTrajetMarker = -1;

		filteredImages.clear();
		for (int i = 0; i < images.length(); i++)
		{
			JSONObject img = images.optJSONObject(i);
			if (img == null) continue;

			int year = Utils.getImageYear(img);
			// The year range is inclusive at both ends.
			if (year < SearchParams.global.year1 || year > SearchParams.global.year2) continue;

			// A result is kept only when its category's flag is set in the global parameters.
			if (!SearchParams.global.categories[Utils.getImageCategoryIndex(img)]) continue;

			// Distance filtering only applies in point mode and uses the current radius field,
			// measured from the circle's center.
			if (pointCircle != null)
				if (SphericalUtil.computeDistanceBetween(
					pointCircle.getCenter(), new LatLng(img.optDouble("latitude"), img.optDouble("longitude"))
				) > radius) continue;

			filteredImages.add(img);

			imageMarkers.add(createImageMarker(img));
		}

		filteredTrajets.clear();
		for (int i = 0; i < trajets.length(); i++)
		{
			JSONObject trajet = trajets.optJSONObject(i);
			if (trajet == null) continue;

			// Trajets follow the same distance rule, using their lat and lng fields.
			if (pointCircle != null && SphericalUtil.computeDistanceBetween(pointCircle.getCenter(), jsonLatLng(trajet)) > radius)
				continue;

			filteredTrajets.add(trajet);
			trajetMarkers.add(createTrajetMarker(trajet));
		}

		// use search results
		Toast.makeText(getActivity(), filteredImages.size() + " images trouvées!", Toast.LENGTH_SHORT).show();

		// The results button appears only for two or more images; exactly one image opens its
		// window directly instead.
		if (filteredImages.size() > 1)
		{
			btn_showResults.setText(String.format(getString(R.string.btn_showResults), filteredImages.size()));
			btn_showResults.setVisibility(View.VISIBLE);
		}
		else
		{
			btn_showResults.setVisibility(View.GONE);
		}

		if (filteredImages.size() == 1) imageMarkers.get(0).showInfoWindow();
	}

	public Marker createImageMarker(JSONObject img)
	{
		// Categories missing from CONST.CATEGORY_ICON get the cat_divers icon.
		Integer resource = CONST.CATEGORY_ICON.get(img.optString("category"));
		if (resource == null) resource = R.drawable.cat_divers;

		return map.addMarker(new MarkerOptions()
				.position(new LatLng(img.optDouble("latitude"), img.optDouble("longitude")))
				.icon(BitmapDescriptorFactory.fromResource(resource))
				.zIndex(30));
	}

	public Marker createTrajetMarker(JSONObject trajet)
	{
		// Public trajets use the red icon at z 31, others the blue one at z 32, so both sit above
		// image markers at z 30.
		return map.addMarker(new MarkerOptions()
				.position(jsonLatLng(trajet))
				.icon(BitmapDescriptorFactory.fromResource(trajet.optInt("public") > 0 ? R.drawable.trajet_red : R.drawable.trajet_blue))
				.zIndex(trajet.optInt("public") > 0 ? 31 : 32));
	}

	public Marker createLocationMarker(LatLng loc)
	{
		return map.addMarker(new MarkerOptions()
			.position(loc)
			.title("RECHERCHE")
			);
	}

	public Circle createCircleAt(LatLng loc, int radius)
	{
		return map.addCircle(new CircleOptions()
			.center(loc)
			.radius(radius)
			.fillColor(ContextCompat.getColor(getApplicationContext(), R.color.mapCircleFill))
			.strokeWidth(2)
			.strokeColor(ContextCompat.getColor(getApplicationContext(), R.color.mapCircleStroke))
			);
	}

	/**
	 * Reads "lat" and "lng"; image objects use "latitude" and "longitude" instead and are read
	 * directly.
	 */
	static LatLng jsonLatLng(JSONObject json) { return new LatLng(json.optDouble("lat"), json.optDouble("lng"));	}

	static ArrayList<LatLng> listOfPointsForRoute(JSONObject route)
	{
		// A malformed route is logged and yields an empty point list.
		try { return Utils.decodePoly(route.getJSONObject("overview_polyline").getString("points")); }
		catch (JSONException e) { Log.e("Navilium", "GoogleRoute JSON Error", e); return new ArrayList<>(); }
	}

	/**
	 * Sums each leg's distance value; a JSON error is logged and the sum gathered so far is
	 * returned.
	 */
	static int routeTravelDistance(JSONObject route)
	{
		int dist = 0;
		try
		{
			JSONArray legs = route.getJSONArray("legs");
			for (int i = 0; i < legs.length(); i++)
			{
				dist += legs.getJSONObject(i).getJSONObject("distance").getInt("value");
			}
		}
		catch (JSONException e) { Log.e("Navilium", "GoogleRoute JSON Error", e); }
		return dist;
	}

	/**
	 * Returns half the radius box's span in degrees, packed in a LatLng as deltas rather than as a
	 * position.
	 */
	static LatLng radiusMetersToLatLng(int radius_meters, LatLng center)
	{
		LatLngBounds bounds = Utils.radiusBounds(center, radius_meters);
		return new LatLng(Math.abs(bounds.southwest.latitude - bounds.northeast.latitude) / 2,
						  Math.abs(bounds.southwest.longitude - bounds.northeast.longitude) / 2);
	}

	/**
	 * Resamples the route so that each kept point lies between 0.55 and 1.2 times the radius box
	 * from the previous one; j always stays i+1, since points are removed or inserted at that
	 * index.
	 */
	static ArrayList<LatLng> processRoute(ArrayList<LatLng> points, int radius_meters, LatLng center)
	{
		LatLng center_radius = radiusMetersToLatLng(radius_meters, center);

		// points closer than "near" are dropped, points farther than "far" get a midpoint inserted
		LatLng near = new LatLng(center_radius.latitude*0.55, center_radius.longitude*0.55);
		LatLng far = new LatLng(center_radius.latitude*1.2, center_radius.longitude*1.2);

		ArrayList<LatLng> out = new ArrayList<>();
		ArrayList<LatLng> visited = new ArrayList<>(points);
		for (int i = 0; i < visited.size(); i++)
		{
			LatLng curr = visited.get(i);
			out.add(curr);

			int j = i+1;
			while (j < visited.size())
			{
				LatLng next = visited.get(j);

				if (new LatLngBounds.Builder()
						.include(new LatLng(curr.latitude + near.latitude, curr.longitude - near.longitude))
						.include(new LatLng(curr.latitude - near.latitude, curr.longitude + near.longitude))
						.build().contains(next))
				{
					// we have reached the end: keep the last point
					if (i+2 == visited.size()) break;

					// delete this next point
					visited.remove(j);
				}
				else if (!new LatLngBounds.Builder()
						.include(new LatLng(curr.latitude + far.latitude, curr.longitude - far.longitude))
						.include(new LatLng(curr.latitude - far.latitude, curr.longitude + far.longitude))
						.build().contains(next))
				{
					// fill gap between curr and next
					visited.add(j, new LatLng((curr.latitude + next.latitude)*0.5, (curr.longitude + next.longitude)*0.5));
				}
				else
				{
					// nothing to do
					break;
				}
			}
		}

		// Every visited point is added to the output in order, so the result starts with the first
		// input point.
		return out;
	}
}
