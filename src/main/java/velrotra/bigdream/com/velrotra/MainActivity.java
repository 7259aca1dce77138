/*
 * Hosts the app's main screen: a navigation drawer picks one of seven sections, and a single
 * ViewPager shows that section's fragments. The pager's adapter reads the current section code
 * (item_navigator) and swaps in new pages each time the data set is notified. Users without a
 * current BaasBox session are sent to the login screen. Otherwise a Google API client connects,
 * and the pages are built only once the location permission question is settled. A known location
 * is written to the user's private scope, and the reverse-geocoded city and country go to the
 * public scope. Fragments call back through the listener interfaces to refresh the drawer header,
 * open a conversation or start a place search, and the section, page and open conversation are
 * kept across recreation in the saved instance state.
 */
package velrotra.bigdream.com.velrotra;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.androidsx.rateme.OnRatingListener;
import com.androidsx.rateme.RateMeDialog;
import com.androidsx.rateme.RateMeDialogTimer;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.firebase.analytics.FirebaseAnalytics;

import velrotra.bigdream.com.velrotra.Following.FollowingFragment;
import velrotra.bigdream.com.velrotra.Home.HomeFragment;
import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;
import velrotra.bigdream.com.velrotra.Maps.MapsFragment;
import velrotra.bigdream.com.velrotra.Messages.ConversationFragment;
import velrotra.bigdream.com.velrotra.Messages.MessageFragment;
import velrotra.bigdream.com.velrotra.MyPhotos.MyPhotosFragment;
import velrotra.bigdream.com.velrotra.MyProfile.MyProfileFragment;
import velrotra.bigdream.com.velrotra.Preferences.SettingsFragment;
import velrotra.bigdream.com.velrotra.Push.GcmIntentService;
import velrotra.bigdream.com.velrotra.Search.SearchFragment;
import velrotra.bigdream.com.velrotra.SingleMessage.SingleMessageActivity;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByTheUser;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Implements the fragments' listener interfaces so child pages can report back, the drawer
 * listener for section changes, and the Google API client callbacks that decide when the pages are
 * first built.
 */
public class MainActivity extends AppCompatActivity implements SearchFragment.OnFragmentInteractionListener, MessageFragment.OnFragmentInteractionListener,
        MyProfileFragment.OnFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener, HomeFragment.OnFragmentInteractionListener,
        MapsFragment.OnFragmentInteractionListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks
{
    /**
     * Built once in setTabBar and null until then; several methods use that null as the sign that
     * the pages do not exist yet.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Its null check keeps setTabBar from running twice, since several callbacks may each try to
     * build the pages.
     */
    private CustomViewPager mViewPager;
    private Toolbar toolbar;
    TabLayout tabLayout;
    NavigationView navigationView;
    FloatingActionButton fab;
    /**
     * item_navigator is the current drawer section: 1 home, 2 search, 3 messages, 4 map, 5
     * profile, 6 photos, 7 settings. The adapter, the fab and back handling all switch on it. page
     * is the restored pager index, and type is the launch mode read from the intent.
     */
    int item_navigator = 1, page = 0, type=0;
    /**
     * City and country handed to each new SearchFragment; onPlaceSelected fills them, and choosing
     * any drawer item other than search clears them.
     */
    String defCitySearch="", defCountrySearch="";
    /**
     * Partner of the conversation opened from the messages list; while it is non-null the messages
     * section has a second page showing that conversation.
     */
    BUser conversationUser;
    /**
     * Static flags: running is true between onResume and onPause, and created is true from
     * onCreate until onDestroy; every instance of the class shares them.
     */
    public static boolean running =false;
    public static boolean created =false;
    /**
     * Intent extra keys and the values of the ARG_TYPE extra, which select what onCreate does on
     * launch.
     */
    public static final String ARG_USER = "user";
    public static final String ARG_TYPE = "login";
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_MESSAGE = 3;
    public static final int TYPE_LOGIN = 4;
    /**
     * Restored state bundle, set only when the activity is recreated.
     */
    Bundle saved;
    /**
     * Created in onCreate only for a signed-in user, so it stays null when the login screen is
     * shown instead; onStart and onStop check for that.
     */
    public GoogleApiClient googleApiClient;
    /**
     * Latest fix from the fused location provider; saveLocation reads it, and the one-shot update
     * listener replaces it.
     */
    public Location lastLocation;
    int drawerState = 0; // 1->onBackPressed already pressed

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
        // Set before the login check, so it is true even when this instance finishes at once to
        // show login.
        created=true;
        // With no current BaasBox user, control passes to login and all setup is skipped, leaving
        // every view field null.
        if(BaasUser.current()==null)
            startLoginScreen();
        else {
            if(savedInstanceState!=null)
            {
                saved=savedInstanceState;
                // The defaults match a fresh start: the home section on its first page.
                item_navigator = saved.getInt("item_navigator", 1);
                page = saved.getInt("page", 0);
                // Restores the open conversation, so getCount returns 2 for the messages section
                // again.
                conversationUser = saved.getParcelable("user");
            }
            setContentView(R.layout.activity_main);
            // The client is only built here. It connects in onStart, and then onConnected or
            // onConnectionFailed builds the pages.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            fab = (FloatingActionButton) findViewById(R.id.fab);
            setSupportActionBar(toolbar);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle links the toolbar's home button to the drawer; overriding onDrawerSlide
            // hides the soft keyboard whenever the drawer moves.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                    hideKeyboard();
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            // Only the drawer is set up here. The pager is left to setTabBar, which needs the
            // drawer's menu to restore the section.
            setNavigationView();
            Bundle bundle = getIntent().getExtras();
            new StorageHelper(this);
            // Without extras, type stays 0 and neither launch branch runs.
            if (bundle != null)
                type = bundle.getInt(ARG_TYPE, 0);
            // TYPE_LOGIN starts the push service. TYPE_MESSAGE opens the conversation passed in
            // the "user" extra, forwarding "login" TYPE_MESSAGE.
            if (type == TYPE_LOGIN)
            {
                Intent intent = new Intent(this, GcmIntentService.class);
                startService(intent);
            }
            else if (type == TYPE_MESSAGE)
            {
                Intent i = new Intent(this, SingleMessageActivity.class);
                i.putExtra("user", (Parcelable) bundle.getParcelable("user"));
                i.putExtra("login", TYPE_MESSAGE);
                startActivity(i);
            }
            new Utils(this).registerAlarm();

            // The fab acts only in the home (1) and photos (6) sections, calling add on the
            // fragment registered at page 0. If that page is not registered yet or is of another
            // type, the exception is caught and the tap does nothing.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        switch (item_navigator) {
                            case 1:
                                HomeFragment fragment = (HomeFragment) mSectionsPagerAdapter.getRegisteredFragment(0);
                                fragment.add();
                                break;
                            case 6:
                                MyPhotosFragment fragmentPhotos = (MyPhotosFragment) mSectionsPagerAdapter.getRegisteredFragment(0);
                                fragmentPhotos.add();
                                break;
                            default:
                                break;
                        }
                    }catch(Exception e)
                    {}
                }
            });
        }
    }

    /**
     * Any non-null extras, whatever their keys, open SingleMessageActivity with the "user" extra
     * and the TYPE_MESSAGE marker, as the TYPE_MESSAGE launch path does; this instance's section
     * and pages stay as they are.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            Intent i = new Intent(this, SingleMessageActivity.class);
            i.putExtra("user", (Parcelable) bundle.getParcelable("user"));
            i.putExtra("login", TYPE_MESSAGE);
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        created=false;
    }
    /**
     * Back unwinds in stages. An open drawer is closed. In a messages conversation, an expanded
     * image is closed, or else the list is shown again. In photos, an expanded image is closed.
     * Otherwise the drawer opens and drawerState becomes 1. The next back while drawerState is 1
     * goes to the default handling, even if the drawer was closed by hand in between; choosing a
     * drawer item resets it to 0.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawerState==1)
        {
            super.onBackPressed();
        }
        else {
            if (drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
            else
            {
                // This is the messages section on page 1, the open conversation.
                if (item_navigator == 3 && mViewPager.getCurrentItem() == 1)
                {
                    // Looks up the expanded_image view inside the conversation page and, when it
                    // is visible, clicks it instead of leaving the page.
                    if (mSectionsPagerAdapter.getRegisteredFragment(1).getView().findViewById(R.id.expanded_image).getVisibility() == View.VISIBLE)
                    {
                        mSectionsPagerAdapter.getRegisteredFragment(1).getView().findViewById(R.id.expanded_image).performClick();
                    }
                    else mViewPager.setCurrentItem(0);
                }
                else if (item_navigator == 6 && mSectionsPagerAdapter.getItem(0).getView().findViewById(R.id.expanded_image).getVisibility() == View.VISIBLE) {
                    // In photos, getItem(0) returns the fragment still registered at page 0 when
                    // there is one, so this reaches the live page's view.
                    mSectionsPagerAdapter.getItem(0).getView().findViewById(R.id.expanded_image).performClick();
                } else {
                    // First back with nothing else to close: the drawer opens and the exit is
                    // armed.
                    drawerState=1;
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        }
    }

    /**
     * Each start records the last-connection time, connects the location client if it was built,
     * and lets the rating-dialog timer count the launch.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        new getTimeOnline().updateMillis(this,getTimeOnline.TYPE_LASTCONNECTION);
        // The client is null when onCreate sent the user to login.
        if (googleApiClient != null)
            googleApiClient.connect();
        // Monitor launch times and interval from installation
        RateMeDialogTimer.onStart(this);
        // Show a dialog if criteria is satisfied
        if (RateMeDialogTimer.shouldShowRateDialog(this,5,20)) {
            // Built only when RateMeDialogTimer reports its criteria met; it is shown through the
            // platform fragment manager under the tag "custom-dialog".
            new RateMeDialog.Builder(this.getPackageName(), getString(R.string.app_name))
                    .setHeaderBackgroundColor(Color.parseColor("#2196f3"))
                    .setHeaderTextColor(ContextCompat.getColor(this, R.color.colorWhite))
                    .setBodyBackgroundColor(ContextCompat.getColor(this,R.color.colorWhite))
                    .setBodyTextColor(Color.parseColor("#2196f3"))
                    .enableFeedbackByEmail("contact@app.example")
                    .showAppIcon(R.mipmap.ic_launcher)
                    .setRateButtonBackgroundColor(Color.parseColor("#2196f3"))
                    .setRateButtonPressedBackgroundColor(Color.parseColor("#3f51b5"))
                    .setRateButtonTextColor(ContextCompat.getColor(this, R.color.colorWhite))
                    .setShowShareButton(true)
                    .setOnRatingListener(new OnRatingListener() {
                        // Any rating action only shows a thank-you toast.
                        @Override
                        public void onRating(RatingAction action, float rating) {
                            Toast.makeText(MainActivity.this,
                                    "Thank you!",
                                    Toast.LENGTH_SHORT).show();
                        }

                        // OnRatingListener requires the Parcelable methods; this listener has no
                        // fields, so it writes nothing and reports no special contents.
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }

                    })
                    .build()
                    .show(getFragmentManager(), "custom-dialog");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the connect in onStart.
        if (googleApiClient != null)
            googleApiClient.disconnect();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only once the pages exist; before that, recreation falls back to
        // onCreate's defaults: home, page 0, no conversation.
        if(mSectionsPagerAdapter!=null) {
            outState.putInt("item_navigator", item_navigator);
            // Saves the live pager index, which setTabBar reapplies after restoring the section.
            outState.putInt("page", mViewPager.getCurrentItem());
            outState.putParcelable("user",conversationUser);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void startLoginScreen()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        // The two flags start a new task with the login screen as its only activity, and finish
        // removes this one as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void hideKeyboard()
    {
        // Does nothing when no view has focus.
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Switches sections by setting item_navigator first and then calling notifyDataSetChanged.
     * Because getItemPosition returns POSITION_NONE, that call drops every page and the adapter
     * rebuilds them from the new code. Share and contact only start another activity and leave the
     * section unchanged. The method also clears the search defaults unless search was chosen,
     * closes the drawer and sets the toolbar title from page 0. setTabBar and onPlaceSelected call
     * it directly as well.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Any drawer choice disarms the double-back exit.
        drawerState=0;
        int id = item.getItemId();
        if (id == R.id.nav_home)
        {
            item_navigator = 1;
            if (tabLayout != null)
                tabLayout.setVisibility(View.VISIBLE);
            // Home is the only section whose page is forced back to 0 here; the null checks cover
            // calls made before setTabBar has run.
            if (mViewPager != null) {
                if(mSectionsPagerAdapter!=null)
                mSectionsPagerAdapter.notifyDataSetChanged();
                mViewPager.setCurrentItem(0);
            }
            if (fab != null)
            {
                fab.show();
            }
        }
        else if (id == R.id.nav_search)
        {
            item_navigator = 2;
            if (mSectionsPagerAdapter != null)
                mSectionsPagerAdapter.notifyDataSetChanged();
            if (tabLayout != null)
                tabLayout.setVisibility(View.GONE);
            if (fab != null)
                fab.hide();
        }
        else if (id == R.id.nav_messages)
        {
            item_navigator = 3;
            if (fab != null)
                fab.hide();
            if (mSectionsPagerAdapter != null)
                mSectionsPagerAdapter.notifyDataSetChanged();
            // Without an open conversation there is a single page, so the tabs are hidden and the
            // list is shown.
            if (conversationUser == null) {
                if (tabLayout != null)
                    tabLayout.setVisibility(View.GONE);
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(0);
                }
            } else if (tabLayout != null) {
                tabLayout.setVisibility(View.VISIBLE);
            }
        }
        else if (id == R.id.nav_map) {
            item_navigator = 4;
            if (mSectionsPagerAdapter != null)
                mSectionsPagerAdapter.notifyDataSetChanged();
            if (tabLayout != null)
                tabLayout.setVisibility(View.GONE);
            if (fab != null)
                fab.hide();
        }
        else if (id == R.id.nav_profile) {
            item_navigator = 5;
            if (mSectionsPagerAdapter != null)
                mSectionsPagerAdapter.notifyDataSetChanged();
            if (tabLayout != null)
                tabLayout.setVisibility(View.GONE);
            if (fab != null)
                fab.hide();
        }
        else if (id == R.id.nav_photos)
        {
            item_navigator = 6;
            if (mSectionsPagerAdapter != null)
                mSectionsPagerAdapter.notifyDataSetChanged();
            if (tabLayout != null)
                tabLayout.setVisibility(View.GONE);
            if (fab != null)
                fab.show();
        }
        else if (id == R.id.nav_settings) {
            item_navigator = 7;
            if (mSectionsPagerAdapter != null)
                mSectionsPagerAdapter.notifyDataSetChanged();
            if (tabLayout != null)
                tabLayout.setVisibility(View.GONE);
            if (fab != null)
                fab.hide();
        }
        else if (id == R.id.nav_share)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Shares a store link built from this app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
        else if (id == R.id.nav_contact)
        {
            // The rfc822 type asks for mail apps; if starting the chooser throws
            // ActivityNotFoundException, a toast is shown instead.
            Intent i = new Intent(Intent.ACTION_SEND);
            String[] TO = {"contact@app.example"};
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, TO);
            i.putExtra(Intent.EXTRA_SUBJECT, "Contact");
            try {
                startActivity(Intent.createChooser(i, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Unknown ids fall back to home.
            item_navigator = 1;
            if (mSectionsPagerAdapter != null)
                mSectionsPagerAdapter.notifyDataSetChanged();
        }
        // The defaults set by onPlaceSelected survive only for the search section. For example,
        // choosing map after a place search leaves the next SearchFragment without a city.
        if (id != R.id.nav_search) {
            defCitySearch = "";
            defCountrySearch = "";
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);
        // Every section takes the toolbar title from its page 0; onPageSelected updates it when
        // another tab is chosen.
        if (mSectionsPagerAdapter != null)
            toolbar.setTitle(mSectionsPagerAdapter.getPageTitle(0));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        running=true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        running=false;
    }

    /**
     * Builds the adapter and pager, ties the tabs to it, and then replays the current section
     * through onNavigationItemSelected, so a restored item_navigator and page are shown. It must
     * run after setNavigationView, since it reads the drawer menu. It must also run at most once,
     * which each caller ensures through the mViewPager null check.
     */
    private void setTabBar()
    {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (CustomViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position)
            {
                toolbar.setTitle(mSectionsPagerAdapter.getPageTitle(position));
                // The fab shows only on home's first page, and the title follows the selected tab.
                if (item_navigator == 1 && position == 0)
                    fab.show();
                else fab.hide();
                hideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (item_navigator != 0)
        {
            // Replays the section through the menu item at index item_navigator - 1. This relies
            // on the drawer menu listing its items in code order (home first, search second and so
            // on), as onPlaceSelected also assumes.
            onNavigationItemSelected(navigationView.getMenu().getItem(item_navigator - 1));
            // Applied after the replay, because choosing home resets the pager to page 0. For
            // example, a restored home section with page 2 ends on the followers tab.
            mViewPager.setCurrentItem(page);
        }
    }

    /**
     * Fills the drawer header from the current BaasUser: the profile picture, a darkened large
     * photo, the nick, and the email or, when that is null, the name. A failure while reading the
     * user data is printed and leaves the header partly filled. It runs again when a fragment
     * reports a Uri interaction, to refresh the header.
     */
    private void setNavigationView()
    {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_home);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        TextView name = (TextView)header.findViewById(R.id.nav_name);
        TextView subname = (TextView)header.findViewById(R.id.nav_subname);
        CircleImageView profileImage = (CircleImageView)header.findViewById(R.id.btCamera);
        ImageView prImageBig = (ImageView)header.findViewById(R.id.photo_big);

        new UploadPhotoHelper(getApplicationContext()).setProfilePicture(BaasUser.current(), profileImage);
        // Multiplying by gray darkens the big header photo.
        prImageBig.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        try
        {
            VisibleByAnonymousUsers anonymousUser = Utils.anonymousUsers(BaasUser.current());
            name.setText(anonymousUser.getNick());
            VisibleByTheUser visibleUser = Utils.userData(BaasUser.current());
            String username = visibleUser.getEmail();
            subname.setText(username != null ? username : visibleUser.getName());
            new UploadPhotoHelper(getApplicationContext()).setPicture(anonymousUser.getProfileimage(), prImageBig);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri)
    {
        setNavigationView();
    }

    @Override
    public void onFragmentInteraction(String string) {

    }

    /**
     * Only the messages section reacts. It stores the partner, rebuilds the pages so getCount
     * becomes 2, shows the tabs and moves to the conversation. ViewPager clamps index 2 to the
     * last page, 1, which is the ConversationFragment.
     */
    @Override
    public void onFragmentInteraction(BUser conversationUser)
    {
        switch (item_navigator)
        {
            case 3:
                this.conversationUser = conversationUser;
                mSectionsPagerAdapter.notifyDataSetChanged();
                tabLayout.setVisibility(View.VISIBLE);
                mViewPager.setCurrentItem(2);
                break;
        }
    }

    /**
     * Stores the place before navigating, so the SearchFragment built during the rebuild receives
     * it, and search being the chosen item keeps it from being cleared. Menu index 1 is the search
     * entry.
     */
    @Override
    public void onPlaceSelected(String city, String country)
    {
        defCitySearch=city;
        defCountrySearch=country;
        navigationView.setCheckedItem(R.id.nav_search);
        onNavigationItemSelected(navigationView.getMenu().getItem(1));
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Without location services the screen still gets its pages.
        if(mViewPager==null)
            setTabBar();
    }

    /**
     * Asks for location only when both fine and coarse are denied. The first time, tracked by the
     * "first" default preference, an explanation dialog appears: confirming requests the
     * permission, while cancelling or dismissing it builds the pages without location. Later
     * connections request the permission directly. When either permission is held, the last known
     * location is read and saved.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean first = prefs.getBoolean("first", true); // Never Asked
            if (first)
            {
                // Cleared before the dialog shows, so the explanation is offered once even if the
                // user never answers it.
                prefs.edit().putBoolean("first", false).apply();
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
                dialog.setTitleText(getString(R.string.perm_alert_title)).
                        setContentText(getString(R.string.perm_location_body)).
                        setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                                // onRequestPermissionsResult matches request code 123 and builds
                                // the pages after the answer.
                                ActivityCompat.requestPermissions(MainActivity.this, permissions, 123);
                            }
                        }).
                        setCancelText(getString(R.string.cancel)).
                        setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog)
                            {
                                sweetAlertDialog.dismissWithAnimation();
                                if(mViewPager==null)
                                setTabBar();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(mViewPager==null)
                        setTabBar();
                    }
                });
                dialog.show();
            }
            else
            {
                // No Explain, Just Ask
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions ( this, permissions, 123);
            }
        }
        else
        {
            // May be null when the provider has no cached fix; saveLocation then requests a fresh
            // one.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            saveLocation();
            // The tab bar is built only once the location permission question is settled: here
            // when already granted, otherwise in the dialog's cancel paths or in
            // onRequestPermissionsResult (or in onConnectionFailed when location services fail).
            // The mViewPager null check keeps it from being built twice.
            if(mViewPager==null)
                setTabBar();
        }
    }

    public void relogin()
    {
        new Utils(this).relogin(this);
    }

    /**
     * Whatever the answer, the pages get built; location is read and saved only when both
     * permissions report granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123)
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                saveLocation();
            }
            if(mViewPager==null)
                setTabBar();
        }
    }

    /**
     * With a fix and a connected client, stores latitude and longitude in the private scope and
     * reverse-geocodes the fix. When the address arrives, it writes city and country to the public
     * scope and saves the user. Without a fix, it saves the user as is when no location permission
     * is held. Otherwise it requests updates and, on the first one, reruns itself with that
     * location and removes the listener.
     */
    private void saveLocation() {
        final BaasUser user = BaasUser.current();
        if (lastLocation != null && googleApiClient.isConnected())
        {

            // These values go to the server with the save inside processFinish, together with city
            // and country.
            user.getScope(BaasUser.Scope.PRIVATE).put("latitude", lastLocation.getLatitude());
            user.getScope(BaasUser.Scope.PRIVATE).put("longitude", lastLocation.getLongitude());
            new rGeocoder(this.getApplication(), new rGeocoder.AsyncResponse() {
                @Override
                public void processFinish(Address address)
                {
                    String city = address.getLocality(), country = address.getCountryName();
                    user.getScope(BaasUser.Scope.PUBLIC).put("country", country);
                    user.getScope(BaasUser.Scope.PUBLIC).put("city", city);
                    // The save result is not inspected.
                    user.save(new BaasHandler<BaasUser>() {
                        @Override
                        public void handle(BaasResult<BaasUser> result) {

                        }
                    });
                }
            }).geoMyLocation(lastLocation);
        } else {
            LocationRequest request = new LocationRequest();
            // A balanced-power request, used below only when a location permission is held.
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Saves whatever the user object holds, with no location fields added by this
                // call.
                user.save(new BaasHandler<BaasUser>()
                {
                    @Override
                    public void handle(BaasResult<BaasUser> result) {

                    }
                });
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, new LocationListener()
                {
                    @Override
                    public void onLocationChanged(Location location) {
                        lastLocation = location;
                        saveLocation();
                        // Removing the listener on the first callback makes this a one-shot fix:
                        // the first update triggers one geocode and one save.
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Serves the pages of the current section: getCount and getItem both switch on item_navigator.
     * registeredFragments mirrors the instantiated fragments by position for callers such as the
     * fab and back handling.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Holds a fragment only between instantiateItem and destroyItem for its position.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called by the base class when a page is created or recreated. It returns a new fragment
         * for the section's position, except that photos reuses the fragment still registered at 0
         * when there is one.
         */
        @Override
        public Fragment getItem(int position)
        {
            switch (item_navigator)
            {
                case 1:
                    switch (position)
                    {
                        case 0:
                            return HomeFragment.newInstance("", "");
                        case 1:
                            return FollowingFragment.newInstance(FollowingFragment.TYPE_FOLLOWING);
                        case 2:
                            return FollowingFragment.newInstance(FollowingFragment.TYPE_FOLLOWERS);
                        default:
                            return SearchFragment.newInstance(defCitySearch, defCountrySearch);
                    }
                case 2:
                    return SearchFragment.newInstance(defCitySearch, defCountrySearch);
                case 3:
                    switch (position)
                    {
                        case 0:
                            // Building the messages list page also sets the toolbar title as a
                            // side effect.
                            toolbar.setTitle(getString(R.string.menu_messages));
                            return MessageFragment.newInstance("a", "a");
                        case 1:
                            // Uses the conversationUser stored by onFragmentInteraction(BUser) or
                            // restored in onCreate.
                            return ConversationFragment.newInstance(conversationUser,0);
                        default:
                            return MapsFragment.newInstance("","");
                    }
                case 4:
                    return MapsFragment.newInstance("","");
                case 5:
                    return MyProfileFragment.newInstance();
                case 6:
                    if(registeredFragments.get(0)==null)
                        return MyPhotosFragment.newInstance(BaasUser.current(), 1);
                    return  registeredFragments.get(0);
                case 7:
                    return new SettingsFragment();
                default:
                    return null;
            }
        }

        /**
         * Home has three tabs (the home page plus the following and followers lists), messages has
         * one or two depending on conversationUser, and every other section has one.
         */
        @Override
        public int getCount() {
            int nOfPages = 1;
            switch (item_navigator)
            {
                case 1:
                    nOfPages =3;
                    break;
                case 3:
                    nOfPages=conversationUser!=null ? 2 : 1;
                    break;
                default:
                    nOfPages=1;
                    break;
            }
            return nOfPages;
        }

        /**
         * Titles exist for home's three tabs and messages' two; any other position in those
         * sections, and any unknown section, gets an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title="";
            switch (item_navigator)
            {
                case 1:
                    switch (position)
                    {
                        case 0:
                            title =  getResources().getString(R.string.tab1_sec1);
                            break;
                        case 1:
                            title =  getResources().getString(R.string.tab1_sec2);
                            break;
                        case 2:
                            title =  getResources().getString(R.string.tab1_sec3);
                            break;
                    }
                    break;
                case 3:
                    switch (position)
                    {
                        case 0:
                            title =  getResources().getString(R.string.tab2_sec1);
                            break;
                        case 1:
                            title =  getResources().getString(R.string.tab2_sec2);
                            break;
                    }
                    break;
                case 2:
                    title =  getString(R.string.menu_search);
                    break;
                case 4:
                    title =  getResources().getString(R.string.menu_map);
                    break;
                case 5:
                    title =  getResources().getString(R.string.menu_myprofile);
                    break;
                case 6:
                    title =  getResources().getString(R.string.menu_myphotos);
                    break;
                case 7:
                    title =  getResources().getString(R.string.menu_settings);
                    break;
            }
            return title;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as gone, so notifyDataSetChanged destroys
            // and recreates all pages; this is how one pager swaps between sections.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Recorded after the base class returns the fragment, which may be a restored one, so
            // lookups see the instance actually attached.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the base class destroys the page, so a lookup does not return a
            // destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            // Returns null for a position that is not currently instantiated.
            return registeredFragments.get(position);
        }
    }

    /**
     * Before the tab bar is built again (a turned screen brings the open thread back first), the
     * messages page builds its list itself.
     */
    public void updateConversations()
    {
        // Precondition: the messages section must be current, so page 0 is a MessageFragment; its
        // list adapter is told to redraw.
        if (mSectionsPagerAdapter != null)
        ((MessageFragment)mSectionsPagerAdapter.getRegisteredFragment(0)).getmAdapter().notifyDataSetChanged();
    }

    public FloatingActionButton getFab() {
        return fab;
    }
    public void setViewPagerEnabled(boolean enabled)
    {
        // No effect before setTabBar has created the pager.
        if (mViewPager != null)
        {
            mViewPager.setPagingEnabled(enabled);
        }
    }
}
