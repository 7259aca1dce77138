/*
 * Shows and edits the signed-in BaasBox user's profile: a header with two images and name text,
 * and a RecyclerView whose rows ListAdapter draws from BaasUser.current(). Taps on list rows
 * arrive through the countryChange callback, which starts a picker activity, opens a
 * ModifyDialogFragmennt or a date picker, or flips a value at once. Most edits follow one path:
 * write a key into the user's PUBLIC scope, save the user, and in the save callback refresh the
 * one adapter row that shows that key. Changing the avatar takes the longest chain: pick an image,
 * preview it with Picasso, get storage permission if needed, shrink it with ImageConverter, upload
 * it as a BaasFile, store the file id on the user, save, then hide the spinner and tell the host
 * activity. The host must implement OnFragmentInteractionListener, which onAttach enforces.
 */
package velrotra.bigdream.com.velrotra.MyProfile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.facebook.FacebookSdk;
import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Picasso;

import velrotra.bigdream.com.velrotra.CountrySelector.CountrycodeActivity;
import velrotra.bigdream.com.velrotra.ImageConverter;
import velrotra.bigdream.com.velrotra.LanguageSelector.LanguagecodeActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Also acts as a BaasHandler<BaasUser>, though its own handle method does nothing with the result.
 */
public class MyProfileFragment extends Fragment implements BaasHandler<BaasUser> {
    /**
     * The host activity, set in onAttach and cleared in onDetach. Callbacks check it for null
     * because saves can finish after the fragment has been detached.
     */
    private OnFragmentInteractionListener mListener;
    private TextView tvName,tvNick,tvDescription;
    ListAdapter adapter;
    private ImageView imBig;
    private CircleImageView imSmall;
    /**
     * Request codes for startActivityForResult. These, the literal 1 used for the country picker,
     * and the two dialog type constants must all differ, because onActivityResult switches on them
     * and Java rejects duplicate case labels.
     */
    final int CODE_IMG=1412;
    final int CODE_SPEAKING=12;
    final int CODE_LEARNING=142;
    private ProgressBar mProgressBar;
    /**
     * Kept in a field because the permission callback for code 123 has no other way to learn which
     * image to shrink.
     */
    Uri selectedImage;

    /**
     * Initialises the Facebook SDK each time an instance is built, using the SDK's own application
     * context.
     */
    public MyProfileFragment() {
        FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
    }
    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }
    /**
     * Removes any fragment already tagged "dialog" so only one edit dialog is on screen. The
     * transaction joins the back stack, so Back closes the dialog. The type is also the request
     * code on the target fragment, which is how onActivityResult tells description results from
     * location results.
     */
    void launchDialog(int type){
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ModifyDialogFragmennt dialog=ModifyDialogFragmennt.newInstance(type);
        dialog.setTargetFragment(this, type);
        dialog.show(ft, "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Maps the adapter's CLICKED_* options to edits. Options 1, 4 and 5 open pickers, 2 flips gender,
     * 3 opens a date picker, and 6 to 8 open dialogs. Any other option is ignored.
     */
    private ListAdapter.onCountryChange countryChange= new ListAdapter.onCountryChange() {
        @Override
        public void clickedOption(int option) {
            switch (option){
                case ListAdapter.CLICKED_COUNTRY:
                    Intent countryIntent=new Intent(getActivity(),CountrycodeActivity.class);
                    // Request code 1 is matched by the countries case in onActivityResult.
                    startActivityForResult(countryIntent, 1);
                    break;
                case ListAdapter.CLICKED_SEX:
                    // Toggles the gender flag
                    BaasUser user=BaasUser.current();
                    try {
                        VisibleByAnonymousUsers vba=Utils.anonymousUsers(user);
                        // Reads the current value from the decoded public scope and writes its
                        // negation under "female". Row 7 is refreshed once the save callback runs.
                        user.getScope(BaasUser.Scope.PUBLIC).put("female",!vba.isFemale());
                        user.save(new BaasHandler<BaasUser>() {
                            @Override
                            public void handle(BaasResult<BaasUser> result) {
                                adapter.notifyItemChanged(7);
                            }
                        });
                    } catch (BaasException e) {
                        e.printStackTrace();
                    }
                    break;
                case ListAdapter.CLICKED_DOB:
                     user=BaasUser.current();
                    try {
                        VisibleByAnonymousUsers vba=Utils.anonymousUsers(user);
                        Calendar cal=Calendar.getInstance();
                        // Seeds the picker with the stored birth date in millis. Calendar months
                        // are zero-based, which is what DatePickerDialog expects, so they pass
                        // through unchanged. The chosen date is handled by ondatepick.
                        cal.setTimeInMillis(vba.getDob());
                        new DatePickerDialog(getContext(),ondatepick,cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                    } catch (BaasException e) {
                        e.printStackTrace();
                    }
                    break;
                case ListAdapter.CLICKED_LEARNING:
                    Intent learningIntent=new Intent(getActivity(),LanguagecodeActivity.class);
                    // The type opens the picker for learning or for spoken languages.
                    // The request codes must match the cases in onActivityResult.
                    learningIntent.putExtra("type",LanguagecodeActivity.TYPE_LEARNING);
                    startActivityForResult(learningIntent, CODE_LEARNING);
                    break;
                case ListAdapter.CLICKED_SPEAKING:
                    Intent speakingIntent=new Intent(getActivity(),LanguagecodeActivity.class);
                    speakingIntent.putExtra("type",LanguagecodeActivity.TYPE_SPEAKING);
                    startActivityForResult(speakingIntent, CODE_SPEAKING);
                    break;
                case ListAdapter.CLICKED_LOCATION:
                    launchDialog(ModifyDialogFragmennt.TYPE_LOCATION);
                    break;
                case ListAdapter.CLICKED_PSSWD:
                    launchDialog(ModifyDialogFragmennt.TYPE_PSSWD);
                    break;
                case ListAdapter.CLICKED_DESCR:
                    launchDialog(ModifyDialogFragmennt.TYPE_DESCR);
                    break;
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.fragment_my_profile, container, false);
        RecyclerView rv=(RecyclerView) v.findViewById(R.id.fragment_list_rv);
        tvName=(TextView) v.findViewById(R.id.profile_name);
        tvNick =(TextView)v.findViewById(R.id.profile_nick);
        tvDescription=(TextView)v.findViewById(R.id.profile_subnick);

        imBig =(ImageView)v.findViewById(R.id.myprofile_image);
        imSmall =(CircleImageView) v.findViewById(R.id.profile_picture);
        mProgressBar=(ProgressBar)v.findViewById(R.id.profile_progressbar);
        String screenSize= Utils.getSizeName(getContext());

        // Large and xlarge screens get a two-column staggered grid; every other size name gets a
        // single vertical list.
        if (screenSize.equals("large")||screenSize.equals("xlarge")) {
            rv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }else{
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        }
        // The adapter reads the current user itself and reports row taps to countryChange.
        adapter=new ListAdapter(BaasUser.current(),getActivity(),countryChange);
        rv.setAdapter(adapter);
        try {
            VisibleByAnonymousUsers vba=Utils.anonymousUsers(BaasUser.current());
            // The background image uses the stored profileimage value, and the round avatar is
            // filled from the user object. If decoding the public scope throws, both views keep
            // their inflated content and the error is only printed.
            new UploadPhotoHelper(getContext()).setPicture(vba.getProfileimage(), imBig);
            new UploadPhotoHelper(getContext()).setProfilePicture(BaasUser.current(), imSmall);
        } catch (BaasException e) {
            e.printStackTrace();
        }
        // MULTIPLY with grey 123,123,123 scales each colour channel by 123/255, so a white pixel
        // (255) becomes 123 and the whole background is darkened.
        imBig.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        imSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 16 and up, storage permission is checked first. Without it, permission
                // request 124 is made, and the gallery picker is opened from
                // onRequestPermissionsResult instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                        String [] permissions={android.Manifest.permission.READ_EXTERNAL_STORAGE};
                        requestPermissions(permissions,124);
                    }else {
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        i.setType("image/*");
                        // The picked image comes back to onActivityResult under CODE_IMG.
                        startActivityForResult(i, CODE_IMG);
                    }
                }
            }
        });

        setUpText();
        return v;

    }
    /**
     * Fills the header. The name view gets the nick from the public scope, and the description
     * view gets its description.
     */
    private void setUpText(){
        try {
            VisibleByAnonymousUsers vba=Utils.anonymousUsers(BaasUser.current());
            tvName.setText(vba.getNick());
            tvDescription.setText(vba.getDescription());

        } catch (BaasException e) {
            e.printStackTrace();
        }
        String user= BaasUser.current().getName();
        if (user.contains("@")) tvNick.setText(user);
        else tvNick.setVisibility(View.GONE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 1: //Countries
                if (resultCode==Activity.RESULT_OK) {
                    String nationality = data.getStringExtra("countryname");
                    // Both the display name and the ISO code are stored, then row 5 is refreshed.
                    final String nationality_code = data.getStringExtra("countrycode");
                    BaasUser user=BaasUser.current();
                    user.getScope(BaasUser.Scope.PUBLIC).put("nationality",nationality);
                    user.getScope(BaasUser.Scope.PUBLIC).put("nationality_isocode",nationality_code);
                    user.save(new BaasHandler<BaasUser>() {
                        @Override
                        public void handle(BaasResult<BaasUser> result) {
                            adapter.notifyItemChanged(5);
                        }
                    });
                }
                break;
            case ModifyDialogFragmennt.TYPE_DESCR:
                if (resultCode==Activity.RESULT_OK) {
                    // The header text changes inside the save callback, so it updates only after
                    // the save returns.
                    final String text = data.getStringExtra("desc");
                    final BaasUser user = BaasUser.current();
                    user.getScope(BaasUser.Scope.PUBLIC).put("description", text);
                    user.save(new BaasHandler<BaasUser>() {
                        @Override
                        public void handle(BaasResult<BaasUser> result) {
                            adapter.notifyItemChanged(1);
                            tvDescription.setText(text);
                        }
                    });
                }
                break;
            // Result of the location dialog. Only its row is refreshed here, and nothing is saved.
            case ModifyDialogFragmennt.TYPE_LOCATION:
                if (resultCode==Activity.RESULT_OK) {
                    adapter.notifyItemChanged(4);
                }
                break;
            case CODE_SPEAKING:
                if (resultCode==Activity.RESULT_OK){
                    // The picker returns integer codes. They are turned into a JsonArray and
                    // stored under languages_spoken, replacing the earlier list, then row 3 is
                    // refreshed.
                    ArrayList<Integer>languages=(data.getIntegerArrayListExtra("languagecode"));
                    BaasUser user=BaasUser.current();
                    user.getScope(BaasUser.Scope.PUBLIC).put("languages_spoken",JsonArray.of(languages.toArray()));
                    user.save(new BaasHandler<BaasUser>() {
                        @Override
                        public void handle(BaasResult<BaasUser> result) {
                            adapter.notifyItemChanged(3);
                        }
                    });
                }
                break;
            case CODE_LEARNING:
                if (resultCode==Activity.RESULT_OK){
                    // Same flow as the spoken list, but stored under languages_learning and
                    // refreshing row 2.
                    ArrayList<Integer>languages=(data.getIntegerArrayListExtra("languagecode"));
                    BaasUser user=BaasUser.current();
                    user.getScope(BaasUser.Scope.PUBLIC).put("languages_learning",JsonArray.of(languages.toArray()));
                    user.save(new BaasHandler<BaasUser>() {
                        @Override
                        public void handle(BaasResult<BaasUser> result) {
                            adapter.notifyItemChanged(2);
                        }
                    });
                }
                break;
           case CODE_IMG: //Adjusting Pics
                if (resultCode == Activity.RESULT_OK){
                   // The picked image is shown at once in both views before any upload. The
                   // spinner stays up until uploadPicture's user save succeeds or the upload
                   // fails.
                   selectedImage = data.getData();
                   loadPicasso(selectedImage);
                   showProgress(true);
                   initChange(selectedImage);
                }
                break;
        }
    }

    /**
     * Checks storage permission again before reading the image. If it is missing, request 123
     * resumes the shrink in onRequestPermissionsResult, using the selectedImage field. Below API
     * 16 the shrink starts straight away.
     */
    private void initChange(Uri selectedImage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, 123);
            } else {
                reducePicture(selectedImage);
            }
        }else {
            reducePicture(selectedImage);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    reducePicture(selectedImage);
                }
                break;
            case 124:
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, CODE_IMG);
                break;
        }
    }

    /**
     * Loads the same URI into both the avatar and the background so the preview appears before the
     * upload finishes.
     */
    private void loadPicasso(Uri uri){
        Picasso.with(getContext()).load(uri).into(imSmall);
        Picasso.with(getContext()).load(uri).into(imBig);
    }
    DatePickerDialog.OnDateSetListener ondatepick= new DatePickerDialog.OnDateSetListener() {
        // The chosen date keeps the current time of day, because getInstance supplies it and set
        // only changes year, month and day. It is saved only if getAge gives under 79. Picked in
        // 2020, 1942 gives 77 or 78 and is stored, while 1930 gives 89 or 90 and shows the
        // invalid-date toast.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year,monthOfYear,dayOfMonth);
            final long time = cal.getTimeInMillis();
            if (getAge(time) <79) {
                BaasUser user = BaasUser.current();
                user.getScope(BaasUser.Scope.PUBLIC).put("dob", time);
                user.save(new BaasHandler<BaasUser>() {
                    @Override
                    public void handle(BaasResult<BaasUser> result) {
                        adapter.notifyItemChanged(6);
                    }
                });
            }
            else Toast.makeText(getContext(),getString(R.string.error_invalid_date), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Forwards a URI to the host only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    /**
     * Full years between the stored time and now, one less if this year's birthday is still ahead.
     * For example, born on 19 July 1990 and checked on 29 May 2020, the age is 30 - 1 = 29.
     */
    private int getAge(long millis){
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.setTimeInMillis(millis);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)){
            age--;
        }
        return age;
    }
    // Reduce picture size to fix it on the corresponding BaasUser profile

    private void reducePicture(Uri selectedImage) {
        // ImageConverter produces a reduced file from the URI and hands it to processFinish, which
        // uploads it. A FileNotFoundException or NullPointerException from that step is reported
        // to Firebase Crash and shown as a generic error toast.
        ImageConverter.AsyncResponse asyncResponse = new ImageConverter.AsyncResponse() {
            @Override
            public void processFinish(File imageFile) {
                try {
                    uploadPicture(imageFile);
                } catch (FileNotFoundException | NullPointerException e) {
                    FirebaseCrash.report(e);
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        };
        new ImageConverter(getContext(), selectedImage, asyncResponse).execute();
    }
    /**
     * Uploads the reduced file as a new BaasFile. The attached data records the uploader's account
     * name, and the ACL grants READ to the "anonymous" role. On success, the file's id is stored
     * on the user and the user is saved.
     */
    private void uploadPicture(File imageFile) throws FileNotFoundException {
        InputStream inputStream = new FileInputStream(imageFile);
        JsonObject attachedData = new JsonObject();
        attachedData.put("user", BaasUser.current().getName());
        BaasFile file = new BaasFile(attachedData);
        BaasACL acl = BaasACL.builder().roles(Grant.READ, "anonymous").build();
        file.upload(acl, inputStream, new BaasHandler<BaasFile>() {
            @Override
            public void handle(BaasResult<BaasFile> res) {
                if (res.isSuccess()) {
                    try {
                        BaasUser user = BaasUser.current();
                        // The id of the uploaded file, taken from the result, is what goes under
                        // profileimage in the public scope.
                        user.getScope(BaasUser.Scope.PUBLIC).put("profileimage", res.get().getId());
                        user.save(new BaasHandler<BaasUser>() {
                            @Override
                            public void handle(BaasResult<BaasUser> res) {
                                if (res.isSuccess()) {
                                    // The spinner is hidden and the host activity is notified only
                                    // after both the upload and the user save succeed, and only
                                    // while this fragment is still attached to it.
                                    showProgress(false);
                                    if (mListener != null) mListener.onFragmentInteraction(selectedImage);
                                }
                            }
                        });
                    } catch (BaasException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An upload failure only hides the spinner. The Picasso preview stays in both
                    // views.
                    showProgress(false);
                }
            }
        });

    }
    @Override
    public void handle(BaasResult<BaasUser> result) {
        return;
    }
    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private void showProgress(boolean visible){
        if (visible){
            mProgressBar.setVisibility(View.VISIBLE);
        }else{
            mProgressBar.setVisibility(View.GONE);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
