/*
 * Shows the user's places as cards in a RecyclerView, sharing one list with RecyclerAdapter, which
 * renders whatever this fragment puts in it after each notify call. Row 0 is always a location
 * row, filled in by geocoding the device location or the profile's city and country. The rows
 * after it come from the user's private placeList or from the "cities" asset. Selection callbacks
 * from the adapter switch the activity's FAB between add and delete. add() then either inserts an
 * input row at index 1 or asks to delete the selected rows and saves what is left. The host must
 * be a MainActivity that implements OnFragmentInteractionListener.
 */
package velrotra.bigdream.com.velrotra.Home;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baasbox.android.BaasAsset;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonArray;
import com.google.gson.Gson;

import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByTheUser;
import velrotra.bigdream.com.velrotra.Utils;
import velrotra.bigdream.com.velrotra.rGeocoder;
import velrotra.bigdream.com.velrotra.rGeocoderString;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment implements RecyclerAdapter.onPlaceSelected, BaasHandler<BaasUser> {
    /**
     * Keys for the two strings that newInstance puts into the arguments bundle and onCreate reads
     * back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The same instance is handed to RecyclerAdapter, so every change here must be followed by a
     * notify call on adapter. Index 0 is the location row.
     */
    public List<Place> list = new ArrayList<>();
    RecyclerAdapter adapter;
    RecyclerView rv;
    /**
     * Set in onAttach and cleared in onDetach; placeSelected forwards taps to it.
     */
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    /**
     * True while at least one row is selected. placeSelected recomputes it, the delete
     * confirmation clears it, and add() uses it to choose between inserting and deleting.
     */
    private boolean triger = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown in place of the RecyclerView when the list is empty after a delete.
     */
    private TextView emptyView;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments set here are kept by the fragment framework when it recreates the fragment,
        // which is why the values travel in a Bundle and not in fields.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was built with the empty constructor and not through newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_home2, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        emptyView = (TextView) v.findViewById(R.id.empty_view);

        // A pull only rebinds the rows already in list and stops the spinner at once; it starts no
        // new load.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        rv = (RecyclerView) v.findViewById(R.id.home_recyclerView);
        // The adapter gets the fragment as its onPlaceSelected delegate, so row selections and
        // taps come back to placeSelected.
        adapter = new RecyclerAdapter(list, this, rv);

        // The adapter exists by this point, and loadPlaces calls notify on it. A view made again
        // for this fragment shows the rows already loaded.
        if (list.isEmpty())
            loadPlaces();

        // On large and xlarge screens the rows form a two-column staggered grid; on every other
        // size they form a single vertical column.
        String screenSize = Utils.getSizeName(getContext());
        if (screenSize.equals("large") || screenSize.equals("xlarge")) {
            rv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        rv.setAdapter(adapter);
        return v;

    }

    /**
     * Fills list in order. If the location client is connected, a location row comes first: the
     * device location if it is known, otherwise the city and country stored on the profile. Then
     * come the saved places or, when none are saved, the cities asset, which is then saved as the
     * user's placeList. When no location is known, row 0 says location_not_available.
     */
    void loadPlaces() {
        // The size before the location step, so the check further down can tell whether a location
        // row was added.
        int rows = list.size();
        // The cast requires the host to be MainActivity; a location row is only attempted while
        // its Google API client is connected.
        if (((MainActivity) getActivity()).googleApiClient.isConnected()) {
            Location lastl = ((MainActivity) getActivity()).lastLocation;
            if (lastl != null) {
                // A placeholder row with the searching_location text. updateUI later overwrites it
                // through list.get(0) when reverse geocoding returns.
                list.add(new Place(getString(R.string.searching_location), ""));
                updateUI(getContext());
            } else {
                try {
                    // With no device location, the city and country stored on the profile are used
                    // instead. updateUI2 geocodes the string "City, Country" to add coordinates to
                    // the row.
                    VisibleByAnonymousUsers vba = Utils.anonymousUsers(BaasUser.current());
                    // Both city and country must be non-empty; otherwise the row is added below.
                    if (!(vba.getCity() == null) && !vba.getCity().isEmpty() && !(vba.getCountry() == null) && !vba.getCountry().isEmpty()) {
                        list.add(new Place(vba.getCity(), vba.getCountry(), null, null));
                        updateUI2(getContext(), vba.getCity() + ", " + vba.getCountry());
                    }
                } catch (BaasException e) {
                    e.printStackTrace();
                }
            }
        }
        // Example: the list starts empty, the client is disconnected, so size is still 0 here and
        // the not-available row is added. This keeps a location row at index 0 on every path.
        if (list.size() == rows)
            list.add(new Place(getString(R.string.location_not_available), ""));
        try {
            VisibleByTheUser vbu = Utils.userData(BaasUser.current());
            // A null list and an empty list are treated alike and fall through to the asset.
            if (!(vbu.getPlaceList() == null || vbu.getPlaceList().isEmpty())) {
                list.addAll(vbu.getPlaceList());
                adapter.notifyDataSetChanged();
            } else {
                // The asset arrives asynchronously, so these rows are appended after loadPlaces
                // has already returned.
                BaasAsset.streamAsset("cities", new BaasHandler<byte[]>() {
                    @Override
                    public void handle(BaasResult<byte[]> res) {
                        // Collects only the parsed cities, without the location row, for saving to
                        // the profile.
                        final List<Place> auxlist = new ArrayList<>();
                        if (res.isSuccess()) {
                            try {
                                String content = new String(res.get(), "UTF-8");
                                // Expects a JSON object of the form
                                // {"data":{"cities":[{"city","country","latitude","longitude"},...]}}.
                                JSONArray cities = new JSONObject(content).getJSONObject("data").getJSONArray("cities");
                                for (int i = 0; i < cities.length(); i++) {
                                    final JSONObject city = cities.getJSONObject(i);
                                    list.add(new Place(city.getString("city"), city.getString("country"), city.getDouble("latitude"), city.getDouble("longitude")));
                                    // A second Place is built for each city, so the saved list and
                                    // the shown list hold separate objects.
                                    auxlist.add(new Place(city.getString("city"), city.getString("country"), city.getDouble("latitude"), city.getDouble("longitude")));
                                }
                                adapter.notifyDataSetChanged();
                            } catch (BaasException | UnsupportedEncodingException | JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // When the fetch fails, Utils.addFakePlaces fills the shown list;
                            // auxlist stays empty on this path.
                            Utils.addFakePlaces(list);
                            adapter.notifyDataSetChanged();
                        }
                        // Gson turns auxlist into JSON text, BaasBox decodes it into a JsonArray
                        // under "placeList" in the PRIVATE scope, and the save result comes back
                        // to handle().
                        String json = new Gson().toJson(auxlist);
                        BaasUser user = BaasUser.current();
                        user.getScope(BaasUser.Scope.PRIVATE).put("placeList", JsonArray.decode(json));
                        user.save(HomeFragment.this);
                    }
                });
            }
        } catch (BaasException e) {
            // Reading the profile failed. Fake places then fill both the shown list and a separate
            // list, and the latter is saved as placeList.
            e.printStackTrace();
            Utils.addFakePlaces(list);
            List<Place> auxlist = new ArrayList<>();
            Utils.addFakePlaces(auxlist);
            String json = new Gson().toJson(auxlist);
            BaasUser user = BaasUser.current();
            user.getScope(BaasUser.Scope.PRIVATE).put("placeList", JsonArray.decode(json));
            user.save(HomeFragment.this);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reverse geocodes the activity's lastLocation into row 0 and rebinds only that row. A null
     * address leaves the searching text in place.
     */
    public void updateUI(Context context) {

        rGeocoder geo = new rGeocoder(context, new rGeocoder.AsyncResponse() {
            @Override
            public void processFinish(Address address) {
                if (address != null) {
                    String city = address.getLocality();
                    String country = address.getCountryName();
                    Double lat = address.getLatitude();
                    Double lng = address.getLongitude();
                    list.get(0).setCity(city);
                    list.get(0).setCountry(country);
                    list.get(0).setLatitude(lat);
                    list.get(0).setLongitude(lng);
                    adapter.notifyItemChanged(0);
                }
            }
        });
        // The result arrives later in processFinish above; by then row 0 must still be the
        // placeholder that loadPlaces added.
        geo.geoMyLocation(((MainActivity) getActivity()).lastLocation);
    }

    /**
     * Forward geocodes a "City, Country" string. Every address that passes the check overwrites
     * row 0, so the last valid one wins.
     */
    public void updateUI2(Context context, String location) {

        rGeocoderString geo2 = new rGeocoderString(context, new rGeocoderString.AsyncResponse() {
            @Override
            public void processFinish(List<Address> address) {
                if (address != null && address.size() > 0) {
                    for (Address adrs : address) {
                        if (adrs != null) {
                            String city = adrs.getLocality();
                            String country = adrs.getCountryName();
                            Double lat = adrs.getLatitude();
                            Double lng = adrs.getLongitude();
                            // Only addresses with a non-empty locality and country and non-zero
                            // coordinates are accepted. For example, one with latitude 0 is
                            // skipped.
                            if (city != null && !city.equals("") && country != null && !country.equals("") && lat != null && lat != 0 && lng != null && lng != 0) {
                                list.get(0).setCity(city);
                                list.get(0).setCountry(country);
                                list.get(0).setLatitude(lat);
                                list.get(0).setLongitude(lng);
                                adapter.notifyItemChanged(0);
                            }
                        }
                    }
                }
            }
        });
        geo2.geoStringAddress(location);
    }

    /**
     * The input row goes to index 1, just below the location row. Its null city makes the adapter
     * show the autocomplete field instead of a card.
     */
    public void add() {
        if (!triger) {
            list.add(1, new Place(null, null));
            adapter.notifyItemInserted(1);
            rv.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            // While rows are selected, the FAB that calls add() acts as a delete button.
            showDelete();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching to a host without the listener fails at once, not on the first tap.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void placeSelected(int number, ImageView view, boolean see) {
        if (!see) {
            triger = false;
            for (Place pl : list) {
                if (pl.isSelected()) {
                    triger = true;
                    break;
                }
            }
            ((MainActivity) getActivity()).getFab().setImageResource(triger ? R.drawable.ic_delete_black_24dp : R.drawable.fab_add);
        } else {
            Place place = list.get(number);
            String city = place.getCity();
            String country = place.getCountry();
            mListener.onPlaceSelected(city, country);
        }
    }

    @Override
    public void onPause() {
        // The view may never have been created, in which case the field is still null.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }
        super.onPause();
    }

    private void showDelete() {

        // Confirming removes the selected rows and saves the rest; cancelling only closes the
        // dialog and keeps the selection.
        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.delete_confirm))
                .setContentText(getString(R.string.delete_confirm_text))
                .setCancelText(getString(R.string.dialog_cancelit))
                .setConfirmText(getString(R.string.delete_ok))
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                triger = false;
                                sDialog.dismissWithAnimation();
                                Place p;
                                // Removing through the iterator lets the scan continue over the
                                // list it is changing.
                                Iterator<Place> i = list.iterator();
                                while (i.hasNext()) {
                                    p = i.next();
                                    if (p.isSelected()) {
                                        // The index is read before removal, so it is the position
                                        // the adapter still shows for this row.
                                        int position = list.indexOf(p);
                                        i.remove();
                                        adapter.notifyItemRemoved(position);
                                        // Rebinding from the removed position onward refreshes the
                                        // positions the row listeners captured.
                                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                                    }
                                }
                                // Index 0 is skipped because the location row is not part of the
                                // saved places. It cannot be selected, since the adapter gives it
                                // no long-click.
                                String json = new Gson().toJson(list.subList(1, list.size()));
                                BaasUser user = BaasUser.current();
                                user.getScope(BaasUser.Scope.PRIVATE).put("placeList", JsonArray.decode(json));
                                user.save(HomeFragment.this);
                                if(list.isEmpty()) {
                                    rv.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                ((MainActivity) getActivity()).getFab().setImageResource(R.drawable.fab_add);
                            }
                        }

                )
                .show();
    }


    /**
     * Receives the result of every user.save call in this class; the result is not inspected.
     */
    @Override
    public void handle(BaasResult<BaasUser> result) {

    }

    /**
     * Implemented by the host activity, which receives the city and country of the tapped row.
     */
    public interface OnFragmentInteractionListener {
        void onPlaceSelected(String city, String country);
    }

}
