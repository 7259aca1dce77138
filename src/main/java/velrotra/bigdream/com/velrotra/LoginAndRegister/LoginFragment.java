/*
 * Drives the three ways out of the login screen. An email sign-in checks both fields, shows the
 * loading dialog and keeps the request token; its answer either opens MainActivity or marks the
 * password as wrong. A Facebook sign-in runs through the SDK callback, which is fed via
 * onActivityResult and trades the access token for a server account. A profile with no nick is
 * sent to RegisterFragment as TYPE_FB. The register button carries the typed email into
 * RegisterFragment as TYPE_EMAIL.
 */
package velrotra.bigdream.com.velrotra.LoginAndRegister;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import velrotra.bigdream.com.velrotra.LoadingFragment;
import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.Utils;

import java.util.Arrays;

/**
 * LoginActivity's first fragment: sign in with email and password, open the register form, or
 * sign in with Facebook.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText mEmailView, mPasswordView;
    private LoadingFragment loadingFragment;
    private CallbackManager mCallbackManager;
    /* Kept so onPause and onResume can suspend and resume a running sign-in */
    private RequestToken mLogin;

    /**
     * Runs when the email sign-in ends. Clearing mLogin first keeps onPause and onResume from
     * touching a finished request.
     */
    private final BaasHandler<BaasUser> onLogin = new BaasHandler<BaasUser>() {
        @Override
        public void handle(BaasResult<BaasUser> result) {
            mLogin = null;
            showProgress(false);
            if (result.isSuccess()) {
                openMain();
            } else {
                // Any failure is shown as a wrong password, whatever error the server gave.
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        }
    };

    /**
     * A Facebook identity signs up (or in) on the server with its access token. A profile without
     * a nick goes to the register form to be completed.
     */
    private final BaasHandler<BaasUser> onFacebook = new BaasHandler<BaasUser>() {
        @Override
        public void handle(BaasResult<BaasUser> result) {
            showProgress(false);
            if (result.isSuccess()) {
                try {
                    // The nick comes from the object Utils.anonymousUsers returns for the
                    // signed-in user. TextUtils.isEmpty treats null and empty alike, so both lead
                    // to the register form.
                    String nick = Utils.anonymousUsers(result.get()).getNick();
                    if (TextUtils.isEmpty(nick))
                        openRegister("", RegisterFragment.TYPE_FB);
                    else
                        openMain();
                } catch (BaasException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed server signup only shows a generic error toast.
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    };

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the SDK ahead of the CallbackManager and LoginManager calls that follow.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                showProgress(true);
                // The Facebook token is passed in both token slots, and the answer goes to
                // onFacebook.
                BaasUser.signupWithProvider("facebook", token, token, onFacebook);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                // An SDK error shows the same generic toast, while a cancel does nothing.
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        mEmailView = (EditText) v.findViewById(R.id.login_email);
        mPasswordView = (EditText) v.findViewById(R.id.login_password);
        v.findViewById(R.id.login_sign_in).setOnClickListener(this);
        v.findViewById(R.id.login_register).setOnClickListener(this);
        v.findViewById(R.id.login_facebook).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_sign_in:
                attemptLogin();
                break;
            case R.id.login_register:
                openRegister(mEmailView.getText().toString(), RegisterFragment.TYPE_EMAIL);
                break;
            case R.id.login_facebook:
                // Opens the Facebook login, which reports back through onActivityResult and then
                // through the callback registered in onCreate.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
        }
    }

    /**
     * LoginActivity forwards its results here; the Facebook sign-in answers through them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the Facebook callbacks do not fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a sign-in still in flight is suspended. Its loading dialog is dismissed now and
        // shown again on resume.
        if (mLogin != null) {
            showProgress(false);
            mLogin.suspend();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLogin != null) {
            showProgress(true);
            // Hands the suspended request back to onLogin so its answer is delivered now.
            mLogin.resume(onLogin);
        }
    }

    private void attemptLogin() {
        mEmailView.setError(null);
        mPasswordView.setError(null);
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        View focusView = null;
        // Password is checked before email. When both are empty, both show errors and the email
        // field ends up with focus.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
        }
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            // The typed email is used as the username.
            mLogin = BaasUser.withUserName(email).setPassword(password).login(onLogin);
        }
    }

    private void openRegister(String email, int type) {
        ((LoginActivity) getActivity()).hideLogo();
        // The transaction is added to the back stack so that back returns to this form.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, RegisterFragment.newInstance(email, type))
                .addToBackStack(null)
                .commit();
    }

    // MainActivity starts the push registration for TYPE_LOGIN.
    private void openMain() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra(MainActivity.ARG_TYPE, MainActivity.TYPE_LOGIN);
        // This activity finishes right after, so back cannot return to the login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    private void showProgress(boolean show) {
        // Each show creates a new dialog and replaces the kept one, and a hide dismisses only the
        // last one shown.
        if (show)
            loadingFragment = LoadingFragment.loadAndShow("", getActivity().getSupportFragmentManager());
        else if (loadingFragment != null)
            loadingFragment.dismiss();
    }
}
