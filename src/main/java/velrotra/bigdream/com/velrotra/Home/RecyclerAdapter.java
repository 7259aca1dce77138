/*
 * Binds the shared Place list to cards. A row with a city shows its city, country, photo and
 * selection overlay. A row with a null city becomes an input field whose typed text is geocoded
 * into dropdown suggestions. Picking a suggestion fills that row's Place, rebinds it as a normal
 * card and puts the place first in the user's stored placeList. Selection uses the Place's own
 * selected flag, and every toggle or tap goes to the delegate, so the fragment and this adapter
 * share the list's state. Photos are requested once per Place by coordinates and kept on the
 * Place.
 */
package velrotra.bigdream.com.velrotra.Home;

import android.content.Context;
import android.location.Address;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonArray;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByTheUser;
import velrotra.bigdream.com.velrotra.Utils;
import velrotra.bigdream.com.velrotra.rGeocoderString;

import java.util.ArrayList;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyHolder> {

    /**
     * The list object the fragment passes in is kept as is, so rows added or removed on either
     * side appear here after a notify.
     */
    private List<Place> list;
    /**
     * Receives placeSelected with see false after a selection toggle and see true after a plain
     * tap.
     */
    private onPlaceSelected delegate = null;
    /**
     * tw() fills cityList and placeList in step, so cityList entry i describes placeList.get(i).
     */
    private List<String> cityList;
    /**
     * Replaced by each non-empty geocoder result in tw(), together with cityList.
     */
    private List<Place> placeList;
    /**
     * The dropdown adapter of the input row, replaced each time suggestions change.
     */
    private ArrayAdapter<String> adapter;
    private RecyclerView mRecyclerView;

    public RecyclerAdapter(List<Place> list, onPlaceSelected onPlaceSelected, RecyclerView rv) {
        this.list = list;
        this.delegate = onPlaceSelected;
        this.mRecyclerView = rv;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home, parent, false);
        return new MyHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        // A null city marks the input row that the fragment inserted.
        final Place place = list.get(position);
        String city = place.getCity();
        final String country = place.getCountry();

        if (city != null) {
            holder.city.setText(city);
            holder.country.setText(country);
            // The holder may be recycled from an input row, so the autocomplete is hidden and the
            // text views shown again.
            holder.autoCompleteTextView.setVisibility(View.GONE);
            holder.city.setVisibility(View.VISIBLE);
            holder.country.setVisibility(View.VISIBLE);
            // INVISIBLE, not GONE, so the card keeps its layout space.
            holder.userNumber.setVisibility(View.INVISIBLE);

            if (place.getUserNumber() == -1 && place.getLongitude() != null || place.getUserNumber() == -1) {
            }

            // Row 0 gets no long-click, so it can never be selected and removed. A view recycled
            // from a later row drops that row's long-click.
            if (position != 0) {
                holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The overlay is set from the old flag before the flag is flipped, so both
                        // end in the same state.
                        holder.frame.setVisibility(place.isSelected() ? View.GONE : View.VISIBLE);
                        place.setSelected(!place.isSelected());
                        delegate.placeSelected(position, holder.image, false);
                        return true;
                    }
                });
            } else holder.container.setOnLongClickListener(null);
            // A recycled view gets its overlay back from the stored flag, not from what it last
            // showed.
            holder.frame.setVisibility(place.isSelected() ? View.VISIBLE : View.GONE);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With nothing selected, a tap opens the place at the row's current position,
                    // as rows shift when a place is added. In selection mode, it toggles this row
                    // instead, except row 0.
                    boolean trigger = true;
                    for (Place p : list) {
                        if (p.isSelected()) {
                            trigger = false;
                            break;
                        }
                    }
                    if (trigger) {
                        delegate.placeSelected(holder.getAdapterPosition(), holder.image, true);
                    } else if (position != 0) {
                        holder.frame.setVisibility(place.isSelected() ? View.GONE : View.VISIBLE);
                        place.setSelected(!place.isSelected());
                        delegate.placeSelected(position, holder.image, false);
                    }
                }
            });
        } else {
            // Only a null-city row below row 0 becomes an input field.
            if (position != 0) {
                //set keyboard
                holder.autoCompleteTextView.setVisibility(View.VISIBLE);
                holder.autoCompleteTextView.requestFocus();
                InputMethodManager imm = (InputMethodManager) holder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The field gets focus and the keyboard is forced open so the user can type at
                // once.
                imm.showSoftInput(holder.itemView, InputMethodManager.SHOW_FORCED);

                holder.city.setVisibility(View.GONE);
                holder.country.setVisibility(View.GONE);
                holder.userNumber.setVisibility(View.GONE);

                // Each bind of the input row starts with an empty suggestion list. The fields are
                // shared by the whole adapter, so they follow the most recent input row.
                cityList = new ArrayList<>();
                adapter = new ArrayAdapter<>(holder.context, android.R.layout.simple_dropdown_item_1line, cityList);
                holder.autoCompleteTextView.setAdapter(adapter);
                // Every edit starts a geocoder lookup through tw(), which refills cityList and
                // placeList.
                holder.autoCompleteTextView.addTextChangedListener(tw(holder.context, holder.autoCompleteTextView));

                holder.autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                        // index is the position in the dropdown, which the typed text may have
                        // filtered, so the picked text is looked up in cityList.
                        if (placeList.size() > 0) {
                            try {
                                // If the chosen text is not in cityList, indexOf gives -1 and get
                                // throws IndexOutOfBoundsException, which the catch below reports.
                                Place place1 = placeList.get(cityList.indexOf(holder.autoCompleteTextView.getAdapter().getItem(index)));
                                place.setCity(place1.getCity());
                                place.setCountry(place1.getCountry());
                                place.setLongitude(place1.getLongitude());
                                place.setLatitude(place1.getLatitude());
                                holder.autoCompleteTextView.setVisibility(View.GONE);
                                // Position 1 is where the fragment inserts the input row. Its
                                // Place now has a city, so rebinding shows it as a normal card.
                                notifyItemChanged(1);
                                InputMethodManager imm = (InputMethodManager) holder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                                try {
                                    VisibleByTheUser vbu = Utils.userData(BaasUser.current());
                                    List<Place> aux;
                                    // The list read back from the profile gets the new place at
                                    // the front and is saved again.
                                    aux = vbu.getPlaceList();
                                    // The new place goes first in the stored placeList, which is
                                    // then saved.
                                    aux.add(0, place);
                                    String json = new Gson().toJson(aux);
                                    BaasUser.current().getScope(BaasUser.Scope.PRIVATE).put("placeList", JsonArray.decode(json));
                                    // The save result is ignored.
                                    BaasUser.current().save(new BaasHandler<BaasUser>() {
                                        @Override
                                        public void handle(BaasResult<BaasUser> res) {
                                        }
                                    });
                                } catch (BaasException e) {
                                    e.printStackTrace();
                                }

                            } catch (IndexOutOfBoundsException e) {
                                // Sent to Firebase crash reporting instead of being rethrown.
                                FirebaseCrash.report(e);
                            }
                        }
                    }
                });
            }
        }

        // A photo is only requested for a place with a latitude and no photo yet, so a Place that
        // already holds a URL is not fetched again.
        Double lat = list.get(position).getLatitude();
        if (lat != null && place.getPhoto() == null) {
            // The row's coordinates and 5000.0 go to Utils.getPhotoFromFlickr; the URL comes back
            // in the callback.
            new Utils(holder.context).getPhotoFromFlickr(place.getLatitude(), place.getLongitude(), 5000.0,
                    new Utils.onPhotoReceived() {
                        @Override
                        public void photoReceived(String url) {
                            // Keeping the URL on the Place makes later binds skip the lookup and
                            // load it directly.
                            place.setPhoto(url);

                            // NO_STORE for both memory and network, so the image is not kept in
                            // Picasso's caches. A holder that shows another row by now is left
                            // alone; this row loads the photo when it binds again.
                            if (holder.getAdapterPosition() == list.indexOf(place))
                                Picasso.with(holder.context)
                                        .load(place.getPhoto())
                                        .memoryPolicy(MemoryPolicy.NO_STORE)
                                        .networkPolicy(NetworkPolicy.NO_STORE)
                                        .into(holder.image);
                        }
                    });
        }

        // Runs right after the request above. A photo that has not arrived yet falls to the
        // placeholder branch until its callback loads it.
        if (place.getPhoto() != null) {

            Picasso.with(holder.context)
                    .load(place.getPhoto())
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_STORE)
                    .into(holder.image);

        } else {
            // A plain green colour stands in while there is no photo, and a load still running
            // for the row this view showed before is dropped.
            Picasso.with(holder.context).cancelRequest(holder.image);
            holder.image.setImageDrawable(ContextCompat.getDrawable(holder.context, R.color.colorGreen));
        }

        // Only row 0, the location row, shows the location icon; recycled views hide it again.
        if (position == 0) holder.myLocation.setVisibility(View.VISIBLE);
        else holder.myLocation.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Implemented by HomeFragment. number is the row position, and see tells a tap (true) from a
     * selection toggle (false).
     */
    public interface onPlaceSelected {
        void placeSelected(int number, ImageView view, boolean see);
    }

    /**
     * Looks up each child view once when a card is inflated, so binding only sets values on them.
     */
    class MyHolder extends RecyclerView.ViewHolder {

        TextView city;
        TextView country;
        ImageView image;
        CardView container;
        ImageView myLocation;
        TextView userNumber;
        /**
         * The item view's context, used for Picasso, the input method service and the dropdown
         * adapters.
         */
        Context context;
        AutoCompleteTextView autoCompleteTextView;
        ImageView frame;

        public MyHolder(View itemView) {
            super(itemView);
            city = (TextView) itemView.findViewById(R.id.listitem_name);
            country = (TextView) itemView.findViewById(R.id.listitem_subname);
            image = (ImageView) itemView.findViewById(R.id.list_image);
            container = (CardView) itemView.findViewById(R.id.cardlist_item);
            myLocation = (ImageView) itemView.findViewById(R.id.listitem_location);
            userNumber = (TextView) itemView.findViewById(R.id.listitem_usernumber);
            context = itemView.getContext();
            autoCompleteTextView = (AutoCompleteTextView) itemView.findViewById(R.id.listitem_autocomplete);
            // The selection overlay, VISIBLE while the row's Place is selected.
            frame = (ImageView) itemView.findViewById(R.id.photo_blue);

        }
    }

    /**
     * Starts a new geocoder lookup on each text change. A result rebuilds cityList and placeList
     * in step and puts a new dropdown adapter on the field.
     */
    private TextWatcher tw(final Context context, final AutoCompleteTextView autoCompleteTextView) {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                rGeocoderString geo = new rGeocoderString(context, new rGeocoderString.AsyncResponse() {
                    @Override
                    public void processFinish(List<Address> address) {

                        if (address != null && address.size() > 0) {
                            // Fresh lists are made only for a non-empty result; a null or empty
                            // result keeps the previous suggestions.
                            cityList = new ArrayList<String>();
                            placeList = new ArrayList<Place>();
                            for (Address adrs : address) {
                                if (adrs != null) {
                                    String city = adrs.getLocality();
                                    String country = adrs.getCountryName();
                                    Double lat = adrs.getLatitude();
                                    Double lng = adrs.getLongitude();

                                    // The same check as in the fragment's updateUI2: a non-empty
                                    // locality and country, and non-zero coordinates.
                                    if (city != null && !city.equals("") && country != null && !country.equals("") && lat != null && lat != 0 && lng != null && lng != 0) {
                                        cityList.add(city + ", " + country);
                                        placeList.add(new Place(city, country, adrs.getLatitude(), adrs.getLongitude()));
                                        // The dropdown adapter is rebuilt after each accepted
                                        // address, so after the loop it holds all of them.
                                        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, cityList);
                                        autoCompleteTextView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            }
                        }
                    }
                });
                // Surrounding spaces are removed before lookup, so "  Paris " is looked up as
                // "Paris".
                String locationName = editable.toString().trim();
                geo.geoStringAddress(locationName);


            }
        };
    }

    /**
     * Counts users whose anonymous-visible profile matches the given city and country, stores the
     * count on the row at position and rebinds it.
     */
    private void getUserNumer(String city, String country, final int position) {
        String query = "";
        String[] params = new String[0];
        // The parameters follow the order of the placeholders. For city "Lyon" and country
        // "France" they are {"France", "Lyon"}. With only a city, the query filters on city alone.
        if (country != null && city != null) {
            query += "visibleByAnonymousUsers.country= ? AND visibleByAnonymousUsers.city= ?";
            params = new String[]{country, city};
        } else if (city != null) {
            query += "visibleByAnonymousUsers.city= ?";
            params = new String[]{city};
        }

        BaasQuery.Criteria filter = BaasQuery.builder().where(query).whereParams(params).criteria();
        BaasUser.fetchAll(filter, new BaasHandler<List<BaasUser>>() {
            @Override
            public void handle(BaasResult<List<BaasUser>> res) {
                if (res.isSuccess()) {
                    try {
                        if (res.get() != null) {
                            // The size of the fetched user list is the number shown for the row.
                            int number = res.get().size();
                            list.get(position).setUserNumber(number);
                            notifyItemChanged(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrash.report(e);
                    }
                }
            }
        });
    }

}
