package velrotra.bigdream.com.velrotra.LoginAndRegister;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Picasso;

import velrotra.bigdream.com.velrotra.CountrySelector.CountrycodeActivity;
import velrotra.bigdream.com.velrotra.ImageConverter;
import velrotra.bigdream.com.velrotra.LanguageSelector.LanguagecodeActivity;
import velrotra.bigdream.com.velrotra.LoadingFragment;
import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.Push.GcmIntentService;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RegisterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener{
    /* Static values */
    public final static int TYPE_FB=1,TYPE_EMAIL=2;
    /**
     * Request codes for startActivityForResult. Each must stay distinct, because onActivityResult
     * tells the results apart only by these values.
     */
    private final int CODE_IMG=12,CODE_COUNTRY = 34,CODE_SPEAKING=5,CODE_LEARNING=142;
    /* Params and values*/
    private static final String ARG_EMAIL = "param1",ARG_TYPE = "param2";
    private String mEmail;
    private int type;
    private LoadingFragment loadingFragment;
    private Uri selectedImage;
    /* Views */
    private EditText mEmailView,mPasswordView ,mDay,mMonth,mYear,mNickView,mDescription;
    private Button backbt,registerbt;
    private CircleImageView mProfilePicture;
    private CheckBox checkBox;
    private RadioButton mRBFemale,mRBMale;
    private TextView mCountry,tv_speaking,tv_learning;
    private ImageView mCountryFlag;
    /* Country code values*/
    String nationality = "",nationality_code="" ;
    List<Integer> speakingLanguages=new ArrayList<>(),learningLanguages=new ArrayList<>();

    /* Authentication objects */
    private RequestToken mSignupOrLogin;                                                            //BAASBOX returns a token once we send the username/email and the password
                                                                                                    // we can use that in case we have to suspend the request for some reason
    /* Callback for the login/singup request */
    private final BaasHandler<BaasUser> onComplete = new BaasHandler<BaasUser>() {                  // set the callback
        // The token is cleared first so that onPause and onResume no longer suspend or resume a
        // request that has already finished.
        @Override
        public void handle(BaasResult<BaasUser> result) {
            mSignupOrLogin = null;
            if(result.isFailed()) {
                completeLogin(false);
            }else{
                // On success, completeLogin(true) is reached only through enablePush, after the
                // push service has been started.
                enablePush();
            }
        }
    };


    /**
     * Android recreates fragments through this constructor. Arguments must go through newInstance,
     * not constructor parameters.
     */
    public RegisterFragment() {
        // Required empty public constructor
    }

    /**
     * This factory method will set the arguments to instantiate the fragment
     * @param email In case of email registration it is the email to prefill
     * @param type Type of The login type we are passing
     * @return A new instance of fragment RegisterFragment.
     */
    public static RegisterFragment newInstance(String email, int type) {
        RegisterFragment fragment = new RegisterFragment();                                         //instantiate the object and set the parameters
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If we have parameters, set them into the current values
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type stays 0. That matches neither TYPE_FB nor TYPE_EMAIL, so
        // setUpView and the sign-up button do nothing type-specific.
        if (getArguments() != null) {
            mEmail = getArguments().getString(ARG_EMAIL);
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    /**
     * Take the view and set all the references.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        mEmailView = (EditText) v.findViewById(R.id.email);
        mPasswordView = (EditText)v.findViewById(R.id.password);
        mNickView = (EditText)v.findViewById(R.id.profile_nick);
        checkBox=(CheckBox)v.findViewById(R.id.register_cb);
        backbt=(Button)v.findViewById(R.id.back_button);
        mDescription = (EditText)v.findViewById(R.id.description);
        mProfilePicture=(CircleImageView)v.findViewById(R.id.register_picture);
        mDay=(EditText)v.findViewById(R.id.register_dob_day);
        mMonth=(EditText)v.findViewById(R.id.register_dob_month);
        mYear=(EditText)v.findViewById(R.id.register_dob_year);
        mCountry=(TextView)v.findViewById(R.id.register_country);
        mCountryFlag=(ImageView)v.findViewById(R.id.register_country_flag);
        mCountry.setOnClickListener(this);
        mCountryFlag.setOnClickListener(this);
        mRBFemale = (RadioButton)v.findViewById(R.id.register_radio_female);
        mRBMale = (RadioButton)v.findViewById(R.id.register_radio_male);
        mRBFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set the other button before the border colour. Checking female turns male off,
                // which fires the male listener and applies colorPrimary. The outer call to
                // setBorderColor runs last, so the button just checked decides the colour: accent
                // for female, primary for male.
                mRBMale.setChecked(!isChecked);
                mProfilePicture.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
        });
        mRBMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the female listener. setChecked only fires a listener when the state
                // actually changes, so the two listeners stop after one round instead of looping.
                mRBFemale.setChecked(!isChecked);
                mProfilePicture.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }
        });
        mProfilePicture.setOnClickListener(this);
        backbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).seeLogo();
                getFragmentManager().popBackStack();
            }
        });
        registerbt=(Button)v.findViewById(R.id.sign_up_button);
        registerbt.setOnClickListener(this);
        // Must run after backbt and registerbt are found, since it sets their text. For TYPE_FB it
        // also replaces the back listener set above.
        setUpView(v);
        tv_speaking= (TextView)v.findViewById(R.id.myspinner);
        tv_learning= (TextView)v.findViewById(R.id.myspinner2);
        tv_speaking.setOnClickListener(launchSpeaking());
        tv_learning.setOnClickListener(launchLearning());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE rather than GONE, so the layout keeps its space when the checkbox is
                // cleared.
                tv_learning.setVisibility(checkBox.isChecked()?View.VISIBLE:View.INVISIBLE);
            }
        });
        mDay.addTextChangedListener(twoDigits(1));
        mMonth.addTextChangedListener(twoDigits(2));
        mYear.addTextChangedListener(twoDigits(3));
        return v;
    }

    /**
     * 1- Dates
     * This code limits the dates,months and year to reduce the range.
     * @param type
     * @return
     */
    TextWatcher twoDigits(final int type) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Each case acts only once the field reaches its full width. For day, "35" clears
                // the field and "07" moves focus to month. For month, "13" clears it and "09"
                // moves focus to year.
                switch (type){
                    case 1:
                        if(editable.length()>=2) {
                            if(Integer.parseInt(editable.toString())>31)
                                mDay.setText("");
                            else
                                mMonth.requestFocus();
                        }
                        break;
                    case 2:
                        if(editable.length()>=2) {
                            if(Integer.parseInt(editable.toString())>12)
                                mMonth.setText("");
                            else
                                mYear.requestFocus();
                        }
                        break;
                    case 3:
                        if(editable.length()>=4) {
                            int year = Calendar.getInstance().get(Calendar.YEAR);
                            // The current year itself is rejected too, so entering this year
                            // clears the field. An earlier year drops focus.
                            if(Integer.parseInt(editable.toString())>=year){
                                mYear.setText("");
                            }else {
                                mYear.clearFocus();
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * 1- REQUEST IMAGES OR SPEAKING LANGUAGES RESULT
     * This Code switch the image or languages result
     * @param requestCode Activity we are return from
     * @param resultCode If something happened Ok
     * @param data Data returned
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case CODE_IMG:
                if(resultCode == Activity.RESULT_OK){
                    selectedImage = data.getData();
                    changeImage();
                }
                break;
            case CODE_SPEAKING:
                if (resultCode == Activity.RESULT_OK) {
                    // The codes replace any earlier selection entirely. The names are used only
                    // for the label.
                    speakingLanguages=data.getIntegerArrayListExtra("languagecode");                //Get the list of languages
                    List<String> lang = data.getStringArrayListExtra("languagename");               //Get the list of languages names
                    String text = "";
                    // Names are joined with ", ". ["English", "French"] gives "English, French",
                    // and an empty list leaves the label blank.
                    if (lang.size() > 0) {                                                          // if list is greater than 0
                        for (int i = 0; i < lang.size() - 1; i++) {                                 // Concatenate the names
                            text += lang.get(i) + ", ";
                        }
                        text += lang.get(lang.size() - 1);
                    }
                    tv_speaking.setText(text);
                }
                break;
            case CODE_COUNTRY:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // "Error" is shown as the country name when the picker returns none. The ISO
                    // code falls back to an empty string.
                    nationality = bundle.getString("countryname", "Error");
                    int flag = bundle.getInt("countryflag");
                    nationality_code=bundle.getString("countrycode","");
                    mCountry.setText(nationality);
                    mCountryFlag.setImageDrawable(ContextCompat.getDrawable(getContext(),flag));
                }
                break;
            case CODE_LEARNING:
                if (resultCode == Activity.RESULT_OK) {
                    learningLanguages = data.getIntegerArrayListExtra("languagecode");
                    List<String> lang = data.getStringArrayListExtra("languagename");
                    String text = "";
                    if (lang.size() > 0) {                                                          // if list is greater than 0
                        for (int i = 0; i < lang.size() - 1; i++) {                                 // Concatenate the names
                            text += lang.get(i) + ", ";
                        }
                        text += lang.get(lang.size() - 1);
                    }
                    tv_learning.setText(text);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 2- LOAD IMAGE
     * Check if the image is on external storage
     */
    private void changeImage(){
        // && binds tighter than ||, so the "storage" test applies at every SDK level. The SDK
        // check only guards the "External" test.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && selectedImage.toString().contains("External") || selectedImage.toString().contains("storage")){
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
                // Code 123 means an image is already chosen. onRequestPermissionsResult loads it
                // into the preview when access is granted.
                requestPermissions(permissions, 123);                 //If it is on external storage asks for permission
            } else {
                loadPicasso();
            }
        }else {
            loadPicasso();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123:
                // Answers the 123 request from changeImage. The preview loads only when the first
                // grant result is PERMISSION_GRANTED.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    loadPicasso();
                break;
            case 124:
                // Answers the 124 request from the picture click by opening the gallery picker
                // with the same CODE_IMG.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, CODE_IMG);
                break;

        }
    }

    /**
     * This code loads the selected image with Picasso,
     * scaled down to 200x200, into the profile picture
     */
    private void loadPicasso (){
        // onlyScaleDown never enlarges, and centerInside keeps the aspect ratio. An 800x400
        // picture becomes 200x100, and a 150x150 one stays 150x150.
        Picasso.with(getContext()).load(selectedImage).resize(200,200).onlyScaleDown().centerInside().into(mProfilePicture);
    }


    /**
     * This code sets the fragment view adapted depending on the type of registration:
     *   TYPE_FB:If it is a Facebook Registration will ask to complete the fields for the Facebook user
     *             and it will load the image.
     *   TYPE_EMAIL: If it is a Email Registration will prefill the email and ask for the rest of fields to fill up.
     * @param v
     */

    private void setUpView(View v) {
        switch (type ){
            case TYPE_FB:
                BaasUser user =  BaasUser.current();
                mEmailView.setVisibility(View.GONE);
                mPasswordView.setVisibility(View.GONE);
                backbt.setText(getString(R.string.complete_fb_later));
                backbt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For Facebook users, the back button skips completing the profile,
                        // registers for push and goes to the main screen.
                        enablePush();
                    }
                });
                registerbt.setText(getString(R.string.complete_fb_accept));
                try {
                    VisibleByAnonymousUsers vba = Utils.anonymousUsers(user);
                    new UploadPhotoHelper(getContext()).setProfilePicture(user,mProfilePicture);
                    mNickView.setText(vba.getNick());
                    mRBFemale.setChecked(vba.isFemale());
                    mRBMale.setChecked(!vba.isFemale());
                    // "dob" is held as epoch milliseconds, as putScopes writes it, and is split
                    // back into day, month and year fields here.
                    Date date = new Date(vba.getDob());
                    mDay.setText(new SimpleDateFormat("dd").format(date));
                    mMonth.setText(new SimpleDateFormat("MM").format(date));
                    mYear.setText(new SimpleDateFormat("yyyy").format(date));
                } catch (BaasException e) {
                    e.printStackTrace();
                }
                break;
            case TYPE_EMAIL:
                // For email sign-up, the email passed to newInstance is prefilled.
                mEmailView.setText(mEmail);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register_country:
            case R.id.register_country_flag:
                launchCountrySelector();
                break;
            case R.id.register_picture:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
                    // Code 124 comes from tapping the picture. onRequestPermissionsResult opens
                    // the picker for this code.
                    requestPermissions(permissions, 124);
                } else {
                    try {
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        i.setType("image/*");
                        startActivityForResult(i, CODE_IMG);
                    }catch(Exception e){
                        FirebaseCrash.report(e);
                    }
                }
            break;
            case R.id.sign_up_button:
                switch (type){
                    case TYPE_FB:
                        attempModification();
                        break;
                    case TYPE_EMAIL:
                        attemptRegister();
                        break;
                }
                break;
        }
    }
    /**
     * Launch the country selector in a new activity
     */
    private void launchCountrySelector (){
        Intent i = new Intent(getActivity(),CountrycodeActivity.class);
        startActivityForResult(i, CODE_COUNTRY);
    }

    @Override
    public void onPause () {
        super.onPause();
        // The request is suspended rather than dropped. mSignupOrLogin stays set, so onResume can
        // resume it with the same onComplete handler.
        if (mSignupOrLogin != null) {                                                               // In case we exit the app in the middle of a register process
            showProgress(false);                                                                    // I dismiss the Loading fragment
            mSignupOrLogin.suspend();                                                               // suspend the registration process
        }
    }

    /**
     * This event resumes the registration
     */
    @Override
    public void onResume () {
        super.onResume();
        if (mSignupOrLogin != null) {
            showProgress(true);
            mSignupOrLogin.resume(onComplete);
        }
    }


    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptRegister () {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        View focusView = check(); // focusview will show the field which has the wrong content
        if (focusView != null)    // If a field was returned its content is wrong
            focusView.requestFocus();
        else {
            showProgress(true);
            String email = mEmailView.getText().toString();
            BaasUser user = BaasUser.withUserName(email);                                           //create a BaasUser object
            user.setPassword(mPasswordView.getText().toString());                                   //set the password
            user.getScope(BaasUser.Scope.PRIVATE).put("email", email);                              //we can store whatever we want in that 3 scopes (PRIVATE (only the user can get it)
                                                                                                    // PUBLIC (any user) and REGISTERED (only registered users
            putScopes(user);
            // The token is kept so onPause and onResume can suspend and resume this request.
            // onComplete clears it when the request ends.
            mSignupOrLogin = user.signup(onComplete);                                               //create the signup request to the server
        }
    }

    /**
     * Check if the email is valid
     * @param email
     * @return
     */
    private boolean isEmailValid (String email) {
        // The only email rule is the presence of "@". "a@b" passes and "ab" fails.
        return email.contains("@");
    }

    /**
     * Check if the password is valid
     * @param password
     * @return
     */
    private boolean isPasswordValid (String password) {
        return password.length() > 4;
    }

    /**
     * Dismiss the loading fragment
     * if it was succesful reduce the picture
     * @param success
     */
    private void completeLogin (boolean success) {
        // With a chosen picture, the loading dialog stays up until the compress, upload and save
        // chain finishes. Without one, the user goes straight to the main screen.
        mSignupOrLogin = null;
        if (success){
            if(selectedImage!=null){
                reducePicture();
            }else {
                showProgress(false);
                openMain();
            }
        }else {
            showProgress(false);
            mPasswordView.setError(getString(R.string.error_incorrect_password));
            mPasswordView.requestFocus();
        }
    }


    /**
     * Compress the image
     */
    private void reducePicture(){
        try {
            new ImageConverter(getContext(), selectedImage, new ImageConverter.AsyncResponse() {
                @Override
                public void processFinish(File f) {
                    uploadPicture(f);
                }
            }).execute();
        }catch (NullPointerException e1){
            // If the conversion throws here, the user is warned and still sent on to the main
            // screen without a picture.
            Toast.makeText(getContext(),getString(R.string.error_photo),Toast.LENGTH_LONG).show();
            openMain();
        }
    }

    /**
     * Once is succesful upload
     * @param f
     */
    private void uploadPicture (File f){                                                            // Upload the picture and associate it to the user
        JsonObject attachedData = new JsonObject();                                                 //Create the json to store in the server
        attachedData.put("user", BaasUser.current().getName());
        BaasFile file = new BaasFile(attachedData);                                                 //Create a file and set the object
        // Anonymous users may read the uploaded file. This matches the public scope that stores
        // its id below.
        BaasACL acl = BaasACL.builder().roles(Grant.READ, "anonymous").build();                    // ACL: anonymous users can read that file
        file.upload(acl, f, new BaasHandler<BaasFile>() {
            @Override
            public void handle(BaasResult<BaasFile> res) {
                if (res.isSuccess()){
                    try {
                        BaasUser user = BaasUser.current();
                        // Only the file id is stored in the PUBLIC scope, and the user is saved
                        // again so the id reaches the server.
                        user.getScope(BaasUser.Scope.PUBLIC).put("profileimage", res.get().getId());
                        user.save(new BaasHandler<BaasUser>() {
                            @Override
                            public void handle(BaasResult<BaasUser> res) {
                                showProgress(false);                                                // once the profile picture is saved
                                if(res.isSuccess())                                                 // open the main screen
                                    openMain();
                                else {
                                    showProgress(false);
                                    Toast.makeText(getContext(),getString(R.string.error_photo),Toast.LENGTH_LONG).show();
                                    openMain();                                                      // signed up already: on without the picture
                                }
                            }
                        });
                        return;
                    } catch (BaasException e) {e.printStackTrace();}
                }
                // As in reducePicture, a failed upload still sends the user on without a picture.
                Toast.makeText(getContext(),getString(R.string.error_photo),Toast.LENGTH_LONG).show();
                openMain();
            }
        });
    }

    // Redirect to MainActivity
    private void openMain(){
        showProgress(false);
        Intent intent = new Intent(getActivity(),MainActivity.class);
        intent.putExtra("login",MainActivity.TYPE_REGISTER);
        // A new task is started and the hosting activity is finished, so Back from MainActivity
        // does not return to registration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    private void attempModification () {
        mEmailView.setError(null);
        mPasswordView.setError(null);
        View v = check();
        if(v!=null)
            v.requestFocus();
        else{
            showProgress(true);
            // A Facebook user is already signed in, so the current user is updated and saved
            // instead of signing up again. On success, enablePush continues the same way as a new
            // sign-up.
            BaasUser user = BaasUser.current();
            putScopes(user);
            user.save(new BaasHandler<BaasUser>() {
                @Override
                public void handle(BaasResult<BaasUser> res) {
                    if(res.isSuccess())
                        enablePush();
                    else
                        loadingFragment.dismiss();
                }
            });
        }
    }


    private View check (){
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String nick = mNickView.getText().toString();
        String desc = mDescription.getText().toString();
        View focusView = null;
        // The password is checked only for email sign-up, and only when non-empty. "abcd" is
        // rejected and "abcde" passes. An empty password is not flagged by this method.
        if (type == TYPE_EMAIL&&!TextUtils.isEmpty(password) && !isPasswordValid(password)) {// Check for a valid password
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
        }
        // Each failing check overwrites focusView, so a password error can be replaced by a later
        // field. Only the first failure in this else-if chain is reported; the password error text
        // stays visible either way.
        if(type == TYPE_EMAIL&&TextUtils.isEmpty(email)){                                                // Check for a valid email address
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
        }else if (type == TYPE_EMAIL && !isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
        }else if (TextUtils.isEmpty(nick) ) {                                                 // Check for the nick
            mNickView.setError(getString(R.string.error_invalid_nick));
            focusView = mNickView;
        }else if(TextUtils.isEmpty(desc))  {                                                           // Check for the desc
            mDescription.setError(getString(R.string.error_invalid_description));
            focusView = mDescription;
        }
        else if (!mRBFemale.isChecked() && !mRBMale.isChecked()) {
            focusView = mRBFemale;
            Toast.makeText(getActivity(),getString(R.string.select_sex),Toast.LENGTH_LONG).show();
        }
        else {
            String dtStart = mYear.getText()+"-"+mMonth.getText()+"-"+mDay.getText();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                format.parse(dtStart);
                // Rejects anyone older than 79. A date that will not parse is reported on the year
                // field as well.
                if(getAge(Integer.parseInt(mYear.getText().toString()),Integer.parseInt(mMonth.getText().toString()),Integer.parseInt(mDay.getText().toString()))>79){
                    mYear.setError(getString(R.string.error_invalid_date));
                    focusView = mYear;
                }
            } catch (ParseException e) {
                mYear.setError(getString(R.string.error_invalid_date));
                focusView = mYear;
                e.printStackTrace();
            }
        }
        return focusView;
    }
    private int getAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.set(year, month - 1, day);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Lowers the age by one if today's month and day come before the birthday's, meaning the
        // birthday has not yet come this year.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {             // birthday not reached yet this year
            age--;
        }
        return age;
    }
    private void putScopes(BaasUser user){
        String nick = mNickView.getText().toString().trim();
        String desc = mDescription.getText().toString().trim();
        // Built as "yyyy-MM-dd", for example "1990-04-07". The date is parsed in the device's
        // default time zone and stored as epoch milliseconds. If parsing fails, no "dob" is
        // written.
        String dtStart = mYear.getText()+"-"+mMonth.getText()+"-"+mDay.getText();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = format.parse(dtStart);
            user.getScope(BaasUser.Scope.PUBLIC).put("dob", date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Only the numeric language codes are stored. The names are kept just for the on-screen
        // labels.
        user.getScope(BaasUser.Scope.PUBLIC).put("languages_learning", JsonArray.of(learningLanguages.toArray()));
        user.getScope(BaasUser.Scope.PUBLIC).put("languages_spoken", JsonArray.of(speakingLanguages.toArray()));
        user.getScope(BaasUser.Scope.PUBLIC).put("nick",nick);
        user.getScope(BaasUser.Scope.PUBLIC).put("description",desc);
        user.getScope(BaasUser.Scope.PUBLIC).put("nationality", nationality);
        user.getScope(BaasUser.Scope.PUBLIC).put("nationality_isocode", nationality_code);
        user.getScope(BaasUser.Scope.PUBLIC).put("female", mRBFemale.isChecked());
    }

    private void enablePush(){
        Intent intent = new Intent(getActivity(), GcmIntentService.class);                          // this service registers the user to the GCM and get the token
         getActivity().startService(intent);
        completeLogin(true);
    }

    /**
     * Shows the progress bar or a message
     * if param is true creates the fragment
     * if not dismiss it
     * @param show
     */
    private void showProgress (boolean show) {
        // Each call with true replaces loadingFragment, so a later false dismisses only the most
        // recent one.
        if(show)
            loadingFragment = LoadingFragment.loadAndShow("",getActivity().getSupportFragmentManager());
        else if(loadingFragment!=null)
            loadingFragment.dismiss();
    }

    /**
     * Launch activity LanguagecodeActivity and pass the type: Speaking
     * @return
     */
    View.OnClickListener launchSpeaking(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),LanguagecodeActivity.class);
                // The type marks the speaking list, and the result returns under CODE_SPEAKING.
                i.putExtra("type",LanguagecodeActivity.TYPE_SPEAKING);
                i.putExtra("maxi",3);
                startActivityForResult(i,CODE_SPEAKING);
            }
        };
    }

    /**
     * Launch activity LanguagecodeActivity and pass the type: Learning
     * @return
     */
    View.OnClickListener launchLearning(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),LanguagecodeActivity.class);
                // The type marks the learning list, and the result returns under CODE_LEARNING.
                i.putExtra("type",LanguagecodeActivity.TYPE_LEARNING);
                i.putExtra("maxi",3);
                startActivityForResult(i,CODE_LEARNING);
            }
        };
    }
}
