/*
 * A dialog fragment that lets the current BaasBox user change one profile field, chosen by an
 * integer type that newInstance stores in the arguments. onCreateDialog reads that type, inflates
 * one shared layout and shows or hides its inputs to match. The single button then goes through
 * onClick: a password change is saved to the server and followed by a fresh login, and the
 * description and location cases report back to the target fragment through onActivityResult. For
 * location, a text watcher geocodes the typed text into two parallel lists, cityList and
 * placeList; a tap on a suggestion saves that place on the user and then fires the button. onClick
 * calls getTargetFragment() for description and location, so the caller sets a target fragment
 * before showing the dialog.
 */
package velrotra.bigdream.com.velrotra.MyProfile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.Home.Place;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.Utils;
import velrotra.bigdream.com.velrotra.rGeocoderString;

import java.util.ArrayList;
import java.util.List;

public class ModifyDialogFragmennt extends DialogFragment implements View.OnClickListener
{
    /**
     * Bundle key that newInstance writes the type under and onCreateDialog reads back.
     */
    private static final String ARG_TYPE = "arg1";
    public static final int TYPE_PSSWD = 1;
    /**
     * TYPE_DESCR and TYPE_LOCATION are also used as request codes when the result is handed to the
     * target fragment.
     */
    public static final int TYPE_DESCR = 2;
    public static final int TYPE_EMAIL = 3;
    public static final int TYPE_LOCATION = 4;
    /**
     * Set from the arguments in onCreateDialog; without arguments it stays 0, which matches no
     * case in either switch.
     */
    int type;
    EditText et1;
    EditText et2;
    Button bt;
    ProgressBar pb;
    /**
     * The adapter, cityList and placeList are replaced together by the watcher after each lookup
     * that returns addresses. Index i of cityList and index i of placeList describe the same
     * address.
     */
    ArrayAdapter<String> adapter;
    List<String> cityList;
    List<Place> placeList;
    TextView tv;

    public ModifyDialogFragmennt() {

    }

    /**
     * The type goes through the arguments bundle rather than a constructor, so the framework can
     * recreate the fragment with its empty constructor and keep the type.
     */
    public static ModifyDialogFragmennt newInstance(int type)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        ModifyDialogFragmennt fragment = new ModifyDialogFragmennt();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance)
    {
        super.onCreateDialog(savedInstance);
        if (getArguments() != null) type = getArguments().getInt(ARG_TYPE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        // A null root is used because the view is handed to the AlertDialog builder rather than
        // attached here.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog, null);
        tv = v.findViewById(R.id.alert_text);
        et1 = v.findViewById(R.id.fragment_dialog_et1);
        et2 = v.findViewById(R.id.fragment_dialog_et2);
        bt = v.findViewById(R.id.fragment_dialog_button);
        pb = v.findViewById(R.id.progressbar);
        Toolbar toolbar = v.findViewById(R.id.alert_toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
        switch (type)
        {
            case TYPE_PSSWD:
                toolbar.setTitle(getString(R.string.changepasword));
                tv.setText(getString(R.string.changepasword_insert));
                et1.setHint(getString(R.string.password));
                et2.setHint(getString(R.string.password_repeat));
                et1.requestFocus();
                break;
            case TYPE_DESCR:
                try
                {
                    // If reading the profile throws, the exception is only printed and the dialog
                    // keeps the layout's default title, text and second field.
                    VisibleByAnonymousUsers vba = Utils.anonymousUsers(BaasUser.current());
                    toolbar.setTitle(getString(R.string.description));
                    tv.setText(getString(R.string.prompt_description));
                    // The current description is shown only as a hint, so et1 starts empty and
                    // pressing the button without typing sends an empty string.
                    et1.setHint(vba.getDescription());
                    et1.requestFocus();
                    et1.setInputType(InputType.TYPE_CLASS_TEXT);
                    et2.setVisibility(View.GONE);

                } catch (BaasException e)
                {
                    e.printStackTrace();
                }
                break;

            case TYPE_LOCATION:
                toolbar.setTitle(getString(R.string.location));
                et2.setVisibility(View.GONE);
                et1.setVisibility(View.GONE);
                // In this mode the button works as cancel. Its onClick reports TYPE_LOCATION with
                // an empty intent and dismisses, the same path a successful save takes.
                bt.setText(getString(R.string.cancel));

                // The list starts empty, so no suggestions appear until the first geocoder
                // response arrives.
                cityList = new ArrayList<>();
                adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, cityList);

                AutoCompleteTextView autoCompleteTextView = v.findViewById(R.id.fragment_dialog_autocomplete);
                autoCompleteTextView.setVisibility(View.VISIBLE);
                autoCompleteTextView.setAdapter(adapter);

                autoCompleteTextView.addTextChangedListener(tw(getContext(), autoCompleteTextView));

                autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        // position indexes the suggestions the typed text left shown, so the
                        // tapped one is looked up in cityList, which stays parallel to placeList
                        // because both are filled together and only for addresses that pass the
                        // same check.
                        Place place = placeList.get(cityList.indexOf(adapter.getItem(position)));

                        // Country and city go into the public scope, and the coordinates go into
                        // the private scope. Nothing is stored until save() runs.
                        BaasUser user = BaasUser.current();
                        user.getScope(BaasUser.Scope.PUBLIC).put("country", place.getCountry());
                        user.getScope(BaasUser.Scope.PUBLIC).put("city", place.getCity());
                        user.getScope(BaasUser.Scope.PRIVATE).put("longitude", place.getLongitude().doubleValue());
                        user.getScope(BaasUser.Scope.PRIVATE).put("latitude", place.getLatitude().doubleValue());

                        user.save(new BaasHandler<BaasUser>() {
                            @Override
                            public void handle(BaasResult<BaasUser> baasResult)
                            {
                                // Once the save succeeded, the click reports TYPE_LOCATION to
                                // the target fragment and dismisses the dialog; a failure is shown.
                                if (baasResult.isSuccess()) bt.callOnClick();
                                else Toast.makeText(bt.getContext(), R.string.error, Toast.LENGTH_LONG).show();
                            }
                        });
                        // The keyboard is hidden right after the save starts, without waiting for
                        // its result.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                });

                break;
        }
        // One listener serves every type; onClick chooses its behaviour from the type field, not
        // from the view.
        bt.setOnClickListener(this);
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onClick(View view)
    {
        switch (type)
        {
            case TYPE_PSSWD:
                // On a mismatch the error is set on the second field and the dialog stays open for
                // another try.
                if (et1.getText().toString().equals(et2.getText().toString()))
                {
                    try {
                        pb.setVisibility(View.VISIBLE);
                        BaasUser current = BaasUser.current();
                        // The name is captured before the change so it can be used for the login
                        // that follows.
                        final String name = current.getName();
                        // The new password is read from et2, which equals et1 at this point.
                        final String psswd =et2.getText().toString();
                        current.changePassword(
                                psswd,
                                new BaasHandler<Void>() {
                                    @Override
                                    public void handle(BaasResult<Void> baasResult) {
                                        if (baasResult.isSuccess()) {
                                            // After the change, the user is logged in again with
                                            // the new password. The dialog closes only if that
                                            // login succeeds; otherwise it stays open and shows
                                            // the error.
                                            BaasUser user = BaasUser.withUserName(name).setPassword(psswd);
                                            user.login(new BaasHandler<BaasUser>() {
                                                @Override
                                                public void handle(BaasResult<BaasUser> baasResult) {
                                                    if(baasResult.isSuccess())
                                                    dismiss();
                                                    else {
                                                        pb.setVisibility(View.GONE);
                                                        Toast.makeText(pb.getContext(), R.string.error, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            pb.setVisibility(View.GONE);
                                            Toast.makeText(pb.getContext(), R.string.error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                    catch (IllegalStateException e)
                    {
                        // If changePassword throws IllegalStateException right away, no request is
                        // made: a message is shown and the dialog closes.
                        Toast.makeText(getContext(),getString(R.string.password_fb), Toast.LENGTH_LONG).show();
                        dismiss();
                    }

                } else
                    et2.setError(getString(R.string.passwordDifferent));
                break;
            case TYPE_DESCR:
                Intent intent = new Intent();
                intent.putExtra("desc", et1.getText().toString());
                // The text goes back under the extra "desc" with RESULT_OK and request code
                // TYPE_DESCR. The target fragment saves it, not this dialog.
                getTargetFragment().onActivityResult(TYPE_DESCR, Activity.RESULT_OK, intent);
                dismiss();
                break;
            case TYPE_LOCATION:
                intent = new Intent();
                // The intent carries no data, because the location was already saved on the user
                // before this point or not changed at all.
                getTargetFragment().onActivityResult(TYPE_LOCATION, Activity.RESULT_OK, intent);
                dismiss();
                break;
        }
    }

    /**
     * Builds a watcher tied to the given context and field. Its geocoder callback replaces the
     * fragment's lists and adapter, and it needs no other state.
     */
    TextWatcher tw(final Context context,final AutoCompleteTextView autoCompleteTextView)
    {
        final TextWatcher cityWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Each edit starts a new lookup of the whole text, so typing "Rom" runs three
                // lookups: "R", "Ro" and "Rom".
                rGeocoderString rgs = new rGeocoderString(context, new rGeocoderString.AsyncResponse()
                {

                    @Override
                    public void processFinish(List<Address> address)
                    {
                        // A null or empty result changes nothing, so the previous suggestions and
                        // lists stay in place.
                        if (address != null && address.size() > 0)
                        {
                            cityList = new ArrayList<>();
                            placeList = new ArrayList<>();
                            for (Address adrs : address)
                            {
                                if (adrs != null)
                                {
                                    String city = adrs.getLocality();
                                    String country = adrs.getCountryName();
                                    Double lat = adrs.getLatitude();
                                    Double lng = adrs.getLongitude();

                                    // An address is kept only if it has a non-empty locality and
                                    // country and both coordinates are non-zero. For example,
                                    // locality "Rome", country "Italy", latitude 41.9 and
                                    // longitude 12.5 add "Rome, Italy" and a matching Place. An
                                    // address with latitude 0 is skipped.
                                    if (city != null && !city.equals("") && country != null && !country.equals("") && lat != null && lat != 0 && lng != null && lng != 0)
                                    {

                                        cityList.add(city + ", " + country);
                                        placeList.add(new Place(city, country, adrs.getLatitude(), adrs.getLongitude()));
                                    }
                                }
                            }
                            // A new adapter is needed because cityList now refers to a new list
                            // that the old adapter does not hold, even when no entry passed.
                            adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, cityList);
                            autoCompleteTextView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                // Surrounding spaces are trimmed, so "Rome " and "Rome" send the same query.
                rgs.geoStringAddress(editable.toString().trim());
            }
        };

        return cityWatcher;
    }
}
