/*
 * Shows a user's profile as eleven fixed list rows (positions 0 to 10) in a RecyclerView. Each
 * bind reads the user's scope data through Utils and fills in a title, a subtitle, an optional
 * icon and a tap action. Taps on editable rows only pass a CLICKED_* code to the onCountryChange
 * delegate, while the logout and deactivate rows run their own backend calls. The location row
 * starts an asynchronous reverse geocode of MainActivity's lastLocation, and logout wipes
 * preferences and storage and then restarts the app. The context must be a MainActivity, since
 * both of these paths cast to it.
 */
package velrotra.bigdream.com.velrotra.MyProfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.crash.FirebaseCrash;

import velrotra.bigdream.com.velrotra.LoadingFragment;
import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByTheUser;
import velrotra.bigdream.com.velrotra.Utils;
import velrotra.bigdream.com.velrotra.rGeocoder;

import java.text.SimpleDateFormat;

class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

    /**
     * Codes passed to the delegate's clickedOption. They are not row positions: row 5 sends
     * CLICKED_COUNTRY (1) and row 6 sends CLICKED_DOB (3).
     */
    static final int
            CLICKED_COUNTRY = 1,
            CLICKED_SEX = 2,
            CLICKED_DOB = 3,
            CLICKED_LEARNING = 4,
            CLICKED_SPEAKING = 5,
            CLICKED_LOCATION = 6,
            CLICKED_PSSWD = 7,
            CLICKED_DESCR = 8;

    /**
     * The user whose data rows 0, 1, 2, 3, 5, 6 and 7 display. The location fallback, deactivate
     * and logout act on BaasUser.current() instead.
     */
    private BaasUser user;
    /**
     * Cast to MainActivity in the location and logout rows and to Activity when logging out, so it
     * must be a MainActivity instance.
     */
    private Context c;
    /**
     * Called on every editable row's tap without a null check, so it must be set before such a
     * tap.
     */
    private onCountryChange delegate = null;


    /**
     * The delegate is kept as given and receives every CLICKED_* code from the rows.
     */
    ListAdapter(BaasUser user, Context c, onCountryChange delegation) {
        this.user = user;
        this.c = c;
        this.delegate = delegation;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params and leaves attaching to the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        // Rows that set no text keep this empty string: 9 and 10 always, and 4 while its geocode
        // is pending.
        String subtext = "";
        String name = "";
        // Holders are recycled, so the icon is hidden first and only the cases that want it make
        // it visible again. The subtitle is shown again, as rows 9 and 10 hide it, and the tap is
        // cleared, as rows without an editor set none.
        myViewHolder.image.setVisibility(View.GONE);
        myViewHolder.subtitle.setVisibility(View.VISIBLE);
        myViewHolder.cardview.setOnClickListener(null);
        // Final copy so the geocoder callback, which outlives this call, can reach the holder.
        final MyViewHolder mv = myViewHolder;

        // Utils.anonymousUsers and userData can throw BaasException. The stack trace is then
        // printed, and the title and subtitle still get whatever was assigned before the throw,
        // possibly empty.
        try {

            VisibleByAnonymousUsers vba;
            VisibleByTheUser vbu;

            // Cases are not in position order. 0 basic info, 1 description, 2 learning, 3
            // speaking, 4 location, 5 nationality, 6 birth date, 7 sex, 8 password, 9 logout, 10
            // deactivate.
            switch (i) {
                case 0: //basic info
                    vba = Utils.anonymousUsers(user);
                    vbu = Utils.userData(user);
                    name = c.getString(R.string.profile_basic_info);
                    subtext = c.getString(R.string.nick) + ": " + vba.getNick();

                    // The email line is added only when one is stored, giving a nick line followed
                    // by an email line.
                    if (vbu.getEmail() != null) {
                        subtext = subtext + "\n" + c.getString(R.string.email) + ": " + vbu.getEmail();
                    }
                    break;
                case 1: //description
                    vba = Utils.anonymousUsers(user);
                    name = c.getString(R.string.description);
                    subtext = vba.getDescription();


                    myViewHolder.image.setVisibility(View.VISIBLE);
                    myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_create_black_24dp));
                    myViewHolder.image.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary));
                    myViewHolder.cardview.setOnClickListener(clicked(CLICKED_DESCR));

                    break;
                case 7: //Sex
                    name = c.getString(R.string.sex);

                    if (Utils.anonymousUsers(user).isFemale()) subtext = c.getString(R.string.female);
                    else subtext = c.getString(R.string.male);

                    myViewHolder.image.setVisibility(View.VISIBLE);
                    myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_change));
                    myViewHolder.image.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary));
                    myViewHolder.cardview.setOnClickListener(clicked(CLICKED_SEX));

                    break;
                case 6: //D.O.B.
                    vba = Utils.anonymousUsers(user);
                    name = c.getString(R.string.dob);

                    // For a birth date of 5 March 1990 this prints "05-03-1990".
                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                    subtext = df.format(vba.getDob());


                    myViewHolder.image.setVisibility(View.VISIBLE);
                    myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_create_black_24dp));
                    myViewHolder.image.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary));
                    myViewHolder.cardview.setOnClickListener(clicked(CLICKED_DOB));

                    break;
                case 2: //Learn
                    name = c.getString(R.string.learning);
                    // getLanguages returns an array where this row reads index 0 and the speaking
                    // row reads index 1.
                    subtext += Utils.getLanguages(user, c)[0];


                    myViewHolder.image.setVisibility(View.VISIBLE);
                    myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_create_black_24dp));
                    myViewHolder.image.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary));
                    myViewHolder.cardview.setOnClickListener(clicked(CLICKED_LEARNING));

                    break;
                case 3: //Speak
                    name = c.getString(R.string.speaking);
                    subtext += Utils.getLanguages(user, c)[1];


                    myViewHolder.image.setVisibility(View.VISIBLE);
                    myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_create_black_24dp));
                    myViewHolder.image.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary));
                    myViewHolder.cardview.setOnClickListener(clicked(CLICKED_SPEAKING));
                    break;
                case 4: //location
                    name = c.getString(R.string.location);

                    // The callback runs after binding has finished and writes straight into the
                    // holder's subtitle while the holder still shows this row. It replaces the
                    // empty text set at the end of this method.
                    rGeocoder reverseGeolocator = new rGeocoder(c, new rGeocoder.AsyncResponse() {
                        @Override
                        public void processFinish(Address output) {
                            // By the time the callback arrives the holder may have been recycled
                            // for another row, so it only writes while it still shows position 4.
                            if (mv.getAdapterPosition() == 4)
                                mv.subtitle.setText(output.getLocality() + ", " + output.getCountryName());
                        }
                    });

                    // Fall back to the stored city and country when the current location can't be geocoded
                    if (!reverseGeolocator.geoMyLocation(((MainActivity) c).lastLocation)) {

                        // Only in this fallback does the location row get an edit icon and a tap.
                        // When geocoding starts, the row stays iconless and untappable.
                        myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_create_black_24dp));
                        myViewHolder.image.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary));
                        myViewHolder.cardview.setOnClickListener(clicked(CLICKED_LOCATION));
                        myViewHolder.image.setVisibility(View.VISIBLE);

                        // Reads the current session user, not the user field, for the stored city
                        // and country.
                        final VisibleByAnonymousUsers vbau = Utils.anonymousUsers(BaasUser.current());

                        subtext += vbau.getCity() + ", " + vbau.getCountry();
                    }

                    break;
                case 8: //changepsw
                    name = c.getString(R.string.password);
                    subtext = c.getString(R.string.changepasword);


                    myViewHolder.image.setVisibility(View.VISIBLE);
                    myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_settings_black_24dp));
                    myViewHolder.image.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary));
                    // The holder argument is not used by the listener, which only forwards
                    // CLICKED_PSSWD.
                    myViewHolder.cardview.setOnClickListener(changepsw(myViewHolder));
                    break;
                case 5://nationality
                    vba = Utils.anonymousUsers(user);
                    name = c.getString(R.string.nationality);

                    subtext += vba.getNationality();
                    // Used below as the name of the flag drawable.
                    String icode = vba.getNationality_isocode();


                    myViewHolder.image.setVisibility(View.VISIBLE);
                    // The flag keeps its own colours.
                    myViewHolder.image.clearColorFilter();


                    // The row is tappable even when no flag is found.
                    myViewHolder.cardview.setOnClickListener(clicked(CLICKED_COUNTRY));

                    if (icode != null && !icode.isEmpty()) {
                        // The flag drawable's resource name is the nationality ISO code itself; without
                        // one (id 0) no flag shows.
                        int flag = c.getResources().getIdentifier(icode, "drawable", c.getPackageName());

                        myViewHolder.image.setImageDrawable(flag == 0 ? null : ContextCompat.getDrawable(c, flag));
                    } else myViewHolder.image.setImageDrawable(null);
                    break;
                case 9: //logout
                    name = c.getString(R.string.logout);
                    myViewHolder.subtitle.setVisibility(View.GONE);

                    myViewHolder.image.setVisibility(View.VISIBLE);
                    myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_logout));
                    // Opaque red marks the two account-ending rows, 9 and 10.
                    myViewHolder.image.setColorFilter(Color.argb(255, 255, 0, 0));
                    myViewHolder.cardview.setOnClickListener(logout());
                    break;
                case 10: //deactivate account
                    name = c.getString(R.string.deactivate);
                    myViewHolder.subtitle.setVisibility(View.GONE);

                    myViewHolder.image.setVisibility(View.VISIBLE);
                    myViewHolder.image.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_deactivate));
                    myViewHolder.image.setColorFilter(Color.argb(255, 255, 0, 0));
                    myViewHolder.cardview.setOnClickListener(deactivate());
                    break;
            }
        } catch (BaasException e) {
            e.printStackTrace();
        }

        // Runs after the switch and after any caught exception, so every bound row gets fresh text
        // and no stale text stays from recycling.
        myViewHolder.title.setText(name);
        myViewHolder.subtitle.setText(subtext);
    }

    /**
     * Deactivation sets lastConnection to 0 in the REGISTERED scope, saves the user, then logs
     * out; a failed save is shown and logs nothing out.
     */
    private View.OnClickListener deactivate() {
        // A new listener and dialog are built on each tap, and nothing happens until the dialog is
        // confirmed.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SweetAlertDialog alertDialog = new SweetAlertDialog(c, SweetAlertDialog.WARNING_TYPE);

                alertDialog.setTitleText(c.getString(R.string.deactivate));
                alertDialog.setContentText(c.getString(R.string.deactivate_subtitle));

                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The value is put into the current user's registered scope locally, and
                        // only the save below sends it to the backend.
                        BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("lastConnection", 0L);

                        BaasUser.current().save(new BaasHandler<BaasUser>() {
                            @Override
                            public void handle(BaasResult<BaasUser> result) {
                                // Logout runs only once the save succeeded. The view argument is
                                // unused, so null is passed.
                                if (result.isSuccess()) logout().onClick(null);
                                else new SweetAlertDialog(c, SweetAlertDialog.ERROR_TYPE).setTitleText(c.getString(R.string.error)).show();
                            }
                        });
                    }
                });

                alertDialog.setCancelText(c.getString(R.string.cancel));
                // The confirm button is labelled delete while the cancel button only closes the
                // dialog.
                alertDialog.setConfirmText(c.getString(R.string.delete));

                alertDialog.show();
            }
        };
    }

    @Override
    public int getItemCount() {
        // Fixed at 11 to match positions 0 to 10 in the bind switch; adding a row means changing
        // both.
        return 11;
    }

    /**
     * Looks up the list_item views once per holder so binding does not search the layout again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView title, subtitle;
        EditText et;
        ImageView image;
        CardView cardview;

        MyViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.listitem_name);
            subtitle = (TextView) itemView.findViewById(R.id.listitem_subname);
            image = (ImageView) itemView.findViewById(R.id.list_image);
            cardview = (CardView) itemView.findViewById(R.id.cardlist_item);

            // The edit field is found with the others, but the adapter sets no text or listener on
            // it.
            et = (EditText) itemView.findViewById(R.id.listitem_et);

        }

    }

    private View.OnClickListener changepsw(final MyViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Password changes are handled entirely by the delegate.
                delegate.clickedOption(CLICKED_PSSWD);
            }
        };
    }

    /**
     * Logs out of the backend and, on success, wipes local state and restarts the app from its
     * launcher activity; a failure is shown.
     */
    private View.OnClickListener logout() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A loading dialog stays up during the backend logout and is dismissed on both
                // outcomes below.
                final LoadingFragment load = LoadingFragment.loadAndShow("", ((MainActivity) c).getSupportFragmentManager());

                BaasUser.current().logout(new BaasHandler<Void>() {
                    @Override
                    public void handle(BaasResult<Void> result) {

                        // The alarm is cancelled whether or not the backend logout succeeded.
                        new Utils(c).cancelAlarm();

                        if (result.isSuccess()) {
                            try {
                                // The Facebook session is closed only if a token exists. Any
                                // exception is reported to Firebase Crash so the local wipe still
                                // goes on.
                                if (AccessToken.getCurrentAccessToken() != null)
                                    LoginManager.getInstance().logOut();
                            } catch (Exception e) {
                                FirebaseCrash.report(e);
                            }

                            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
                            // apply writes the cleared preferences asynchronously, so the restart
                            // does not wait on disk.
                            sharedPref.edit().clear().apply();

                            StorageHelper.getInstance(c).resetStorage();

                            load.dismiss();

                            ((Activity) c).finish();
                            Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            c.startActivity(intent);

                        } else {
                            load.dismiss();
                            new SweetAlertDialog(c, SweetAlertDialog.ERROR_TYPE).setTitleText(c.getString(R.string.error)).show();
                        }
                    }
                });
            }
        };
    }

    /**
     * Captures the option code so one listener type serves every editable row.
     */
    private View.OnClickListener clicked(final int option) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.clickedOption(option);
            }
        };
    }


    /**
     * Implemented by the host to receive the CLICKED_* code of the tapped row.
     */
    interface onCountryChange {
        void clickedOption(int option);
    }
}
