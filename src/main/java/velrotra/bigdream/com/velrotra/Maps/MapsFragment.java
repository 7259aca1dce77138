/*
 * Shows a map screen with a two-level floating menu of place categories, and marks nearby places
 * of the chosen kind on the map. onCreateView builds the menu and asks for the map; onMapReady,
 * when fine-location permission is granted, calls showCurrentLocation, which either uses the fused
 * last location or waits for one fix through LocationManager. Each fix or sub-category click goes
 * through loadNearByPlaces, which queues a Volley request whose JSON answer parseLocationResult
 * turns into markers. The fields insideCategory, itemClicked and lastLocation carry state between
 * the menu toggle callback, the button click handlers and the location callbacks.
 */
package velrotra.bigdream.com.velrotra.Maps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import velrotra.bigdream.com.velrotra.AppConfig;
import velrotra.bigdream.com.velrotra.VelroTra;
import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsFragment extends Fragment implements OnMapReadyCallback, LocationListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private MapsFragment.OnFragmentInteractionListener mListener;
    private GoogleMap mMap;
    LocationManager locationManager;
    /**
     * Last known fix, read by every sub-category click; it stays null until showCurrentLocation or
     * onLocationChanged sets it, and while null a click only shows a toast.
     */
    Location lastLocation;
    FrameLayout mapFrame;
    /**
     * Place type used for the automatic search on the first location fix; menu searches pass their
     * own type instead.
     */
    String type = "grocery_or_supermarket";
    /**
     * True while the menu holds sub-category buttons, false while it holds the top-level
     * categories; onMenuToggle flips it each time it swaps the button set.
     */
    boolean insideCategory;
    /**
     * Number of the top-level category just tapped, or 0 when none is pending; the toggle listener
     * reads it after the menu finishes closing, then resets it to 0.
     */
    int itemClicked;
    FloatingActionMenu floatingMenu;

    public MapsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle so that onCreate can read them back, including
     * after the system recreates the fragment.
     */
    public static MapsFragment newInstance(String param1, String param2) {
        MapsFragment fragment = new MapsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_maps, container, false);

        floatingMenu = (FloatingActionMenu) v.findViewById(R.id.menu);
        // The button set is swapped only when the menu closes, so a click handler just records its
        // choice and closes the menu, and this listener does the swap.
        floatingMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Closing while sub-categories are shown (by a sub-category tap or by dismissing
                // the menu) returns to the top level. Closing at the top level after a category
                // tap moves down: with Bank (4) tapped, itemClicked is 4, so insideCategory
                // becomes true, Bank and ATM are added and the menu reopens. Closing at the top
                // level with nothing tapped leaves itemClicked at 0 and changes nothing.
                if(opened == false && insideCategory == true){
                    insideCategory = !insideCategory;
                    loadButtons();
                }
                else if (opened == false && insideCategory == false
                        && itemClicked != 0) {
                    insideCategory = !insideCategory;
                    floatingMenu.removeAllMenuButtons();
                    loadSubButtons(itemClicked);
                    itemClicked = 0;

                }
            }

        });

        // Fills the menu with the top-level categories before the user can open it; insideCategory
        // starts false to match.
        loadButtons();

        SupportMapFragment mapFragment;
        // A recreated view keeps the map fragment its child manager restored.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            (getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment)).commit();
        }
        // onMapReady runs later, once the map is available, and only there does mMap get a value,
        // so no code that draws on the map may run before it.
        mapFragment.getMapAsync(this);

        // Init location
        mapFrame = (FrameLayout) v.findViewById(R.id.map_frame);
        // When both the GPS and network providers are off, a snackbar offers to open the location
        // settings; the map is still built either way.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Check if GPS is enabled
        if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) &&
                !locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
            showLocationSettings(v);
        }

        return v;
    }

    /**
     * The int is a top-level category number from loadButtons. Each case adds buttons whose type
     * string is the Places type sent in the search. A number with no case (7, or any unknown
     * value) adds nothing, and an empty menu is still opened.
     */
    private void loadSubButtons (int type){
        List<Category> temp = new ArrayList<>();
        Context c = getContext();

        switch (type) {
            case 1: //health
                temp.add(new Category(c, getString(R.string.map_healtcare_doctor), R.drawable.map_doctor, "doctor"));
                temp.add(new Category(c, getString(R.string.map_healtcare_dentist), R.drawable.map_dentist, "dentist"));
                temp.add(new Category(c, getString(R.string.map_healtcare_hospital), R.drawable.map_hospital, "hospital"));
                temp.add(new Category(c, getString(R.string.map_healtcare_pharmacy), R.drawable.map_pharmacy, "pharmacy"));
                break;
            case 2: //Sports
                temp.add(new Category(c, getString(R.string.map_gym), R.drawable.map_fitness, "gym"));
                temp.add(new Category(c, getString(R.string.map_park), R.drawable.map_generic_recreational, "park")); //also for culture
                temp.add(new Category(c, getString(R.string.map_stadium), R.drawable.map_stadium, "stadium"));
                temp.add(new Category(c, getString(R.string.map_tennis), R.drawable.map_tennis, "tennis"));
                break;
            case 3: //Leisure
                temp.add(new Category(c, getString(R.string.map_amusement_park), R.drawable.map_amusement, "amusement_park"));
                temp.add(new Category(c, getString(R.string.map_bowling_alley), R.drawable.map_bowling, "bowling_alley"));
                temp.add(new Category(c, getString(R.string.map_casino), R.drawable.map_casino, "casino"));
                temp.add(new Category(c, getString(R.string.map_spa), R.drawable.map_generic_business, "spa"));
                temp.add(new Category(c, getString(R.string.map_nightclub), R.drawable.map_bar, "night_club"));
                temp.add(new Category(c, getString(R.string.map_zoo), R.drawable.map_zoo, "zoo"));
                temp.add(new Category(c, getString(R.string.map_theater), R.drawable.map_movies, "movie_theater"));
                break;
            case 4: //Bank
                temp.add(new Category(c, getString(R.string.map_bank), R.drawable.map_bank_dollar, "bank"));
                temp.add(new Category(c, getString(R.string.map_atm), R.drawable.map_atm, "atm"));
                break;
            case 5: //Culture
                temp.add(new Category(c, getString(R.string.map_museum), R.drawable.map_museum, "museum"));
                temp.add(new Category(c, getString(R.string.map_park), R.drawable.map_monument, "park"));
                temp.add(new Category(c, getString(R.string.map_art_gallery), R.drawable.map_art_gallery, "art_gallery"));
                temp.add(new Category(c, getString(R.string.map_synagogue), R.drawable.map_worship_jewish, "synagogue"));
                temp.add(new Category(c, getString(R.string.map_church), R.drawable.map_worship_christian, "church"));
                temp.add(new Category(c, getString(R.string.map_mosque), R.drawable.map_worship_islam, "mosque"));
                break;
            case 6: //Business
                temp.add(new Category(c, getString(R.string.map_police), R.drawable.map_police, "police"));
                temp.add(new Category(c, getString(R.string.map_cityhall), R.drawable.map_civic_building, "city_hall"));
                temp.add(new Category(c, getString(R.string.map_postoffice), R.drawable.map_post_office, "post_office"));
                break;
            case 8: //Transportation
                temp.add(new Category(c, getString(R.string.map_carrental), R.drawable.map_car_rental, "car_rental"));
                temp.add(new Category(c, getString(R.string.map_carrepair), R.drawable.map_car_repair, "car_repair"));
                temp.add(new Category(c, getString(R.string.map_gas_station), R.drawable.map_gas_station, "gas_station"));
                temp.add(new Category(c, getString(R.string.map_transit_station), R.drawable.map_travel_agent, "transit_station"));
                temp.add(new Category(c, getString(R.string.map_train_station), R.drawable.map_train, "train_station"));
                temp.add(new Category(c, getString(R.string.map_taxi), R.drawable.map_taxi, "taxi_stand"));
                temp.add(new Category(c, getString(R.string.map_bus), R.drawable.map_bus, "bus_station"));
                break;
            case 9: //Shopping
                temp.add(new Category(c, getString(R.string.map_bicycle_store), R.drawable.map_bicycle, "bicycle_store"));
                temp.add(new Category(c, getString(R.string.map_book_store), R.drawable.map_shopping, "book_store"));
                temp.add(new Category(c, getString(R.string.map_convenience), R.drawable.map_generic_business,
                        "convenience_store"));
                temp.add(new Category(c, getString(R.string.map_clothing), R.drawable.map_shopping, "clothing_store"));
                temp.add(new Category(c, getString(R.string.map_departmentestore), R.drawable.map_shopping,
                        "department_store"));
                temp.add(new Category(c, getString(R.string.map_electronicstore), R.drawable.map_electronics, "electronics_store"));
                temp.add(new Category(c, getString(R.string.map_supermarket), R.drawable.map_supermarket, "grocery_or_supermarket"));
                temp.add(new Category(c, getString(R.string.map_liqourstore), R.drawable.map_bar, "liquor_store"));
                break;
            case 10: //Food
                temp.add(new Category(c, getString(R.string.map_supermarket), R.drawable.map_supermarket, "grocery_or_supermarket"));
                temp.add(new Category(c, getString(R.string.map_restaurant), R.drawable.map_restaurant, "restaurant"));
                temp.add(new Category(c, getString(R.string.map_bar), R.drawable.map_bar, "bar"));
                temp.add(new Category(c, getString(R.string.map_meal_takeaway), R.drawable.map_restaurant, "meal_takeaway"));
                temp.add(new Category(c, getString(R.string.map_meal_delivery), R.drawable.map_restaurant, "meal_delivery"));
                temp.add(new Category(c, getString(R.string.map_cafe), R.drawable.map_cafe, "cafe"));
                break;
        }

        // A sub-category click closes the menu first, which makes the toggle listener return to
        // the top level, and then searches around the last fix for that button's type.
        for (final Category cat: temp){
            cat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    floatingMenu.close(true);

                    if (lastLocation != null) {
                        loadNearByPlaces(lastLocation.getLatitude(), lastLocation.getLongitude(), cat.getType());
                    } else {
                        Toast.makeText(getContext(),
                                getString(R.string.location_not_available), Toast.LENGTH_LONG).show();
                    }
                }
            });
            floatingMenu.addMenuButton(cat);
        }
        // Opens the menu right away so that the new sub-category set is visible without a second
        // tap.
        floatingMenu.open(true);
    }

    /**
     * Clears whatever buttons are present, because this runs both at creation and each time the
     * menu comes back from a sub-category set.
     */
    private void loadButtons(){
        floatingMenu.removeAllMenuButtons();
        Context c = getContext();
        List<Category> cats = new ArrayList<>();

        cats.add(new Category(c, getString(R.string.map_healthcare), R.drawable.map_doctor, 1));
        cats.add(new Category(c, getString(R.string.map_sports), R.drawable.map_baseball, 2));
        cats.add(new Category(c, getString(R.string.map_leisure), R.drawable.map_bar, 3));
        cats.add(new Category(c, getString(R.string.map_bank), R.drawable.map_bank_dollar, 4));
        cats.add(new Category(c, getString(R.string.map_culture), R.drawable.map_museum, 5));
        cats.add(new Category(c, getString(R.string.map_business), R.drawable.map_generic_business, 6));
        cats.add(new Category(c, getString(R.string.map_transportation), R.drawable.map_train, 8));
        cats.add(new Category(c, getString(R.string.map_shopping), R.drawable.map_shopping, 9));
        cats.add(new Category(c, getString(R.string.map_food), R.drawable.map_restaurant, 10));

        // Buttons are ordered by their localized label, ignoring case, not by category number, so
        // the order can change with the device language; the number still travels with each
        // button.
        Collections.sort(cats, new Comparator<Category>() {
            @Override
            public int compare(final Category object1, final Category object2) {
                return object1.getLabelText().compareToIgnoreCase(object2.getLabelText());
            }
        });

        // A top-level click only records the category number and closes the menu; the sub-buttons
        // are loaded by the toggle listener once the close is reported.
        for (final Category cat : cats) {
            cat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClicked = cat.getNumber();
                    floatingMenu.close(true);
                }
            });
            floatingMenu.addMenuButton(cat);
        }
    }

    /**
     * The action opens the system location settings screen. Nothing here watches for the user's
     * return, so a provider turned on there is only picked up by later location requests.
     */
    private void showLocationSettings(View v){
        Snackbar snackbar = Snackbar.make(v, "Location Error: GPS Disabled!", Snackbar.LENGTH_SHORT)
        .setAction("Enable", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        snackbar.setActionTextColor(Color.RED);
        // LENGTH_INDEFINITE replaces the LENGTH_SHORT above, so the bar
        // stays until it is dismissed or the action is pressed.
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Forwards the Uri to the host, but only while the fragment is attached and mListener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener interface; any other host makes
        // attaching fail with a RuntimeException.
        if (context instanceof MapsFragment.OnFragmentInteractionListener) {
            mListener = (MapsFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach stops onButtonPressed from calling into an activity
        // that is gone.
        mListener = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Without fine-location permission the map is shown but has no location layer and no
        // search, because showCurrentLocation is never called.
        if(Utils.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setCompassEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            showCurrentLocation();
        }
    }

    /**
     * Used both as the LocationManager callback and called directly by showCurrentLocation. It
     * centres the map on the fix at zoom level 15, stores the fix for later menu searches, and
     * starts a search for the default type.
     */
    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        LatLng currentLatLng = new LatLng(lat, lng);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15f));
        lastLocation = location;
        loadNearByPlaces(lat, lng, type);
        // Removing the listener after the first fix makes the update request one-shot, so later
        // movement does not move the camera or repeat the search.
        if(Utils.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
            locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    // Call this function to show current user location
    private void showCurrentLocation(){
        // getBestProvider is called with enabledOnly true, so it returns only a provider that is
        // currently enabled, or null when none is.
        Criteria criteria = new Criteria();
        // Getting the name of the best provider
        String provider = locationManager.getBestProvider(criteria, true);
        // The cast means the host activity has to be MainActivity and its googleApiClient has to
        // be usable here, otherwise the call fails.
        if(Utils.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
            // Get current location
            Location location = LocationServices.FusedLocationApi.getLastLocation(
                    ((MainActivity)getActivity()).googleApiClient);

            // Stored even when null, so menu searches keep showing the not-available toast until a
            // real fix arrives.
            lastLocation = location;

            if (location != null) {
                onLocationChanged(location);
            } else if(provider != null) {
                // With no cached fix, updates are requested from the chosen provider;
                // onLocationChanged removes them again after the first fix. When no provider is
                // enabled, neither path runs and no fix ever arrives.
                locationManager.requestLocationUpdates(provider, AppConfig.MIN_TIME_BW_UPDATES, AppConfig.MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending update request so that LocationManager stops calling back into this
        // fragment once it is destroyed.
        if(Utils.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) && locationManager != null){
            locationManager.removeUpdates(this);
        }
    }

    // Load nearby places
    private void loadNearByPlaces(double latitude, double longitude, String type)
    {
        // Builds a Places nearby-search URL from the coordinates, a radius from AppConfig, the
        // place type and a key. For example, latitude 48.85, longitude 2.35 and type bank give
        // location=48.85,2.35 followed by the radius parameter and types=bank.
        StringBuilder googlePlacesUrl =
                new StringBuilder("https://maps.googleapis.com/maps/api/place/nearbysearch/json?");
        googlePlacesUrl.append("location=").append(latitude).append(",").append(longitude);
        googlePlacesUrl.append("&radius=").append(AppConfig.PROXIMITY_RADIUS);
        googlePlacesUrl.append("&types=").append(type);
        googlePlacesUrl.append("&key=").append("YOUR_API_KEY");

        // A JsonObjectRequest created with only a URL and listeners is sent as a GET with no body.
        JsonObjectRequest request = new JsonObjectRequest(googlePlacesUrl.toString(),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    // Volley delivers the response on the main thread, so the map can be changed
                    // here, unless the fragment was left before the answer arrived.
                    if (getActivity() != null)
                        parseLocationResult(result);
                }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Uses the application instance as the Context, so this toast does not depend on
                // the fragment still being attached when the error arrives.
                Toast.makeText(VelroTra.getInstance(), R.string.error, Toast.LENGTH_LONG).show();
            }
        });

        // Queue the request
        VelroTra.getInstance().addToRequestQueue(request);
    }

    // Parse returned nearby places results
    private void parseLocationResult(JSONObject result)
    {
        // use this method to parse the result and make some additional work
        String id, place_id, placeName = null, reference, icon, vicinity = null;
        double latitude, longitude;

        try {
            JSONObject jsonObj = result;
            // The results array is read before status is checked, so an answer without a results
            // array lands in the JSONException branch and shows the generic error, whatever its
            // status says.
            JSONArray placesArray = jsonObj.getJSONArray("results");

            String status = jsonObj.getString("status");
            // Old markers are cleared only on an OK answer; on ZERO_RESULTS or any other status
            // the previous search's markers stay on the map.
            if(status.equalsIgnoreCase("OK")){
                // First you need to clear all Markers on the map to get rid of previous search
                mMap.clear();
                // Loop throught the entire list
                for (int i=0; i<placesArray.length(); i++)
                {
                    JSONObject place = placesArray.getJSONObject(i);
                    // Resetting both optional fields on each pass keeps a place with no name or
                    // vicinity from showing the previous place's text.
                    placeName = vicinity = null;

                    // id, place_id, reference and icon are read with getString, so a place missing
                    // any of them throws and ends the loop; markers already added for earlier
                    // places stay on the map.
                    id = place.getString("id");
                    place_id = place.getString("place_id");
                    if(!place.isNull("name")) {
                        placeName = place.getString("name");
                    }
                    if (!place.isNull("vicinity")) {
                        vicinity = place.getString("vicinity");
                    }
                    latitude = place.getJSONObject("geometry").getJSONObject("location")
                            .getDouble("lat");
                    longitude = place.getJSONObject("geometry").getJSONObject("location")
                            .getDouble("lng");
                    reference = place.getString("reference");
                    icon = place.getString("icon");
                    // Create a Marker object and fill it the information obtained
                    MarkerOptions markerOptions = new MarkerOptions();

                    LatLng latLng = new LatLng(latitude, longitude);
                    markerOptions.position(latLng);
                    markerOptions.title(placeName);
                    markerOptions.snippet(vicinity);

                    // Adding a Marker object to the GoogleMap
                    final Marker marker = mMap.addMarker(markerOptions);
                    // The marker is wrapped and handed to Picasso's into, which loads the place's
                    // icon URL in the background and delivers it to that wrapper once loaded.
                    PicassoMarker pmarker = new PicassoMarker(marker);
                    Picasso.with(getActivity())
                            .load(icon)
                            .into(pmarker);
                }
            } else if(status.equalsIgnoreCase("ZERO_RESULTS")){
                // The same fixed message is shown whatever type was searched for.
                Toast.makeText(getActivity(), "No Supermarket found in 5KM radius!!!", Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // A parse failure part-way through the loop leaves any markers already added and only
            // adds the generic error toast.
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The host activity must implement this interface, as onAttach enforces; onButtonPressed is
     * the only place it is called.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
