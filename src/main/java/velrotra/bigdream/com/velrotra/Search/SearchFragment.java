/*
 * Lists other users in pages fetched from BaasBox, narrowed by a preset or a custom filter and
 * shown through a SearchAdapter whose row 0 is the filter row. onItemClick resets paging and picks
 * the preset. refresh turns the preset or the Filter fields into a where clause with bound
 * parameters, empties userList and asks search for the first page. search runs BaasUser.fetchAll,
 * keeps only new, displayable users and appends them to userList, which the adapter shares. Scroll
 * listeners request further pages using lastPagination, skipped and lastOrder, and
 * onActivityResult copies picker results into the Filter.
 */
package velrotra.bigdream.com.velrotra.Search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasInvalidSessionException;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.CountrySelector.CountrycodeActivity;
import velrotra.bigdream.com.velrotra.LanguageSelector.LanguagecodeActivity;
import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.Search.Adapter.Filter;
import velrotra.bigdream.com.velrotra.Search.Adapter.FilterViewHolder;
import velrotra.bigdream.com.velrotra.Search.Adapter.SearchAdapter;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.Utils;
import velrotra.bigdream.com.velrotra.getTimeOnline;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The host context must implement OnFragmentInteractionListener, or onAttach throws. The adapter
 * calls back into onItemClick through FilterViewHolder.onClickDelegate.
 */
public class SearchFragment extends Fragment implements FilterViewHolder.onClickDelegate{
    private static final String ARG_CITY = "param1";
    private static final String ARG_COUNTRY = "param2";
    /**
     * A non-empty city makes onCreate switch the filter to P_CUSTOM, and onCreateView then runs
     * that search at once.
     */
    public static SearchFragment newInstance(String city, String country) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CITY, city);
        args.putString(ARG_COUNTRY, country);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * These are request codes for the language pickers, matched in onActivityResult. They share
     * one switch with FilterViewHolder.VALUE_COUNTRY and VALUE_NATIONALITY, so all four must stay
     * distinct.
     */
    final int CODE_SPEAKING=12,CODE_LEARNING=142;
    /**
     * These are preset positions stored with filter.setSpinner_state. The pull-to-refresh handler
     * treats any state below P_CUSTOM as a preset that can be rerun directly.
     */
    public static final int P_LAST_CONNECTED=0,
                            P_NEW_USERS=1,
                            P_RANDOM=2,
                            P_IN_MY_CITY=3,
                            P_SPEAKING_SAME_LANGUAGE=4,
                            P_SPEAKING_MY_LEARN_LANGUAGE=5,
                            P_LEARNING_MY_SPEAK_LANGUAGE=6,
                            P_CUSTOM=7;
    /**
     * Each value selects an orderby clause in search. Any other value leaves orderby empty.
     */
    private final int ORDER_RANDOM=10, ORDER_SIGNUP=2,ORDER_LASTCONNECTION=1;
    private String mCity;
    private String mCountry;

    /**
     * The same list object is handed to SearchAdapter, so it must be mutated in place and never
     * reassigned. Its index i is adapter position i + 1.
     */
    List<BaasUser> userList = new ArrayList<>();
    /**
     * lastPagination is the server offset of the last requested page. skipped counts fetched users
     * that search dropped, so the scroll threshold can still be reached when fewer rows arrive
     * than were fetched. Both are zeroed by onItemClick.
     */
    int lastPagination=0,lastOrder=ORDER_LASTCONNECTION,skipped=0;
    String query="";
    /**
     * refresh replaces this list with a new one for each search. search compares list identity,
     * not contents, to recognise answers from an older search.
     */
    List<String> queryParams = new ArrayList<>();
    Filter filter;
    int clicked=-1;
    /**
     * seed1 is drawn again on each random refresh and decides whether lastAlarm is sorted
     * ascending or descending.
     */
    boolean seed1, seed2;
    private OnFragmentInteractionListener mListener;
    /**
     * This is true while a fetch is outstanding. Scroll listeners check it before asking for
     * another page.
     */
    boolean refreshing=false;
    private RecyclerView mRecyclerView;
    SwipeRefreshLayout swipeLayout;
    private SearchAdapter mAdapter;
    /**
     * This is the page size, used both in the query and in the scroll thresholds. onCreateView
     * sets 30 or 40 on large screens, but setQueryNumber sets 100 before every onItemClick search.
     */
    int queryNumber =100;

    public SearchFragment() {
        // Required empty public constructor
    }


    /**
     * The refreshing flag drops a page load triggered by scrolling while a request is in flight. A
     * first page (a new search) always goes ahead, and the answers of the searches it replaced
     * (which have another queryParams list) are dropped.
     */
    private void search(String query, final int lastPagination, final int order) {
        // A first-page call goes through even while another request is pending. It sets the flag
        // again, and the stale-params check discards the earlier answer.
        if (refreshing && lastPagination > 0)
            return;
        else
            refreshing = true;
        // swipeLayout is null until onCreateView has run.
        if (swipeLayout != null) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);

            }
        }
        String orderby = "";
        switch (order) {
            case ORDER_LASTCONNECTION:
                orderby = "visibleByRegisteredUsers.lastConnection DESC";
                break;
            case ORDER_RANDOM:
                // For random order the server sorts by lastAlarm in a direction picked by seed1.
                // Each received page is then shuffled locally.
                orderby = String.format(Locale.ENGLISH, "visibleByRegisteredUsers.lastAlarm %s", seed1?"ASC":"DESC");
                break;
            case ORDER_SIGNUP:
                orderby = "_creation_date DESC";
                break;
        }
        // This asks for at most queryNumber users starting at offset lastPagination. For example,
        // the second page with 100 per page skips 100 and returns up to 100.
        BaasQuery.Criteria filter = BaasQuery.builder().pagination(0, queryNumber).skip(lastPagination).orderBy(orderby).where(query)
                .whereParams(queryParams.toArray(new String[queryParams.size()])).criteria();
        // The current list is captured so that the callback can tell whether refresh has started a
        // newer search since.
        final List<String> params = queryParams;
        BaasUser.fetchAll(filter, new BaasHandler<List<BaasUser>>() {
            @Override
            public void handle(BaasResult<List<BaasUser>> res) {
                // A newer refresh has replaced queryParams, so this result belongs to an abandoned
                // search. It is ignored without touching refreshing or userList.
                if (params != queryParams)
                    return;
                // The flag is cleared before the retry below, so a retried later page is not
                // blocked by the guard at the top of search.
                refreshing = false;
                if (lastPagination == 0) {
                }
                if (res.isSuccess()) {
                    tries = 0;
                    //adding new user to personal userlist and to adapter
                    int lastSize = userList.size();
                    List<BaasUser> support=new ArrayList<>();

                    // A user is kept only if the profile yields a non-empty nick, the user is not
                    // the current user, and userList does not already contain the user. A profile
                    // that throws while being read is dropped as well.
                    for (BaasUser u : res.value()) {
                        try {
                            VisibleByAnonymousUsers vba = Utils.anonymousUsers(u);
                            if (vba.getNick()!=null)
                                if (!vba.getNick().isEmpty())
                                    if (!u.getName().equals(BaasUser.current().getName()))
                                        if(!userList.contains(u))
                                            support.add(u);
                        } catch (BaasException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the new page is shuffled, so rows already on screen keep their order.
                    if (order==ORDER_RANDOM){
                        long seed = System.nanoTime();
                        Collections.shuffle(support, new Random(seed));
                    }
                    userList.addAll(support);
                    // For example, a page of 100 users of which 95 are kept adds 5 to skipped.
                    skipped += res.value().size() - support.size();

                    // The insert starts at lastSize + 1 because adapter position 0 is the filter
                    // row.
                    mAdapter.notifyItemRangeInserted(lastSize + 1, support.size());
                    // This toast follows an empty server page, including a later page after
                    // earlier results.
                    if (res.value().size() == 0) {
                        Toast.makeText(getActivity(), R.string.no_user_found,Toast.LENGTH_SHORT).show();
                    }

                    //updating interface

                    if (swipeLayout!=null) {
                        // The spinner is stopped only on success. The error branch leaves it as it
                        // is.
                        swipeLayout.setRefreshing(false);
                    }

                } else {
                    //managing errors
                    Activity callingActivity = getActivity();
                    // An expired session hands control to MainActivity.relogin without retrying.
                    // Other errors retry the same page.
                    if (res.error() instanceof BaasInvalidSessionException && callingActivity instanceof MainActivity)
                        ((MainActivity) callingActivity).relogin();
                    else {
                        // tries is a field shared by all searches. After the fourth consecutive
                        // failure it is reset and no further request is made.
                        tries++;
                        if (tries <= 3)
                            search(query, lastPagination, order);
                        else
                            tries = 0;
                    }
                }
            }
        });
    }

    /**
     * Builds the where clause and its parameters from the given criteria, then restarts the list
     * with a first-page search in the given order. Null or empty strings and null lists add no
     * condition.
     */
    private void refresh(String country, String city, String nationality, boolean female, boolean male, List<Integer> language_spoken, List<Integer> language_learning, int orderby){
        // This lag is 4 hours in milliseconds. The random preset subtracts a further 86400000 (24
        // hours), so it keeps users whose lastAlarm is within roughly the last 28 hours of the
        // reference time.
        long lag = 14400000;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long time = cal.getTimeInMillis() - lag;
        // When the device's automatic time is off, the time from getTimeOnline.millis replaces the
        // device clock if it is non-zero. API 17 and later read Settings.Global, and older
        // versions read Settings.System.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.AUTO_TIME, 0) == 0) {
            if (getTimeOnline.millis != 0) {
                time = getTimeOnline.millis - lag;
            }
        } else {
            if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AUTO_TIME, 0) == 0) {
                if (getTimeOnline.millis != 0) {
                    time = getTimeOnline.millis - lag;
                }
            }
        }
        /*city e country sono le stringhe, language_spoken e language_learning sono array list di interi*/
        query = "user.status = 'ACTIVE'";
        // Assigning a new list here, rather than clearing the old one, is what makes in-flight
        // answers from earlier searches fail the identity check in search.
        queryParams = new ArrayList<>();
        if(orderby==ORDER_RANDOM){
            Random random = new Random();
            seed1 = random.nextBoolean(); seed2 = random.nextBoolean();
            // The query always starts with the status condition, so addAnd always appends " AND "
            // here.
            query = addAnd(query);
            query += "visibleByRegisteredUsers.lastAlarm > "+Long.toString(time-86400000);

        }
        if(country!=null){
            if (!country.equals("")) {
                query = addAnd(query);
                // The ? placeholders are bound in the order of queryParams, which is country,
                // nationality, city. Adding a parameterised condition out of that order would
                // misbind the values.
                query += "visibleByAnonymousUsers.country= ?";
                queryParams.add(country);

            }
        }
        if (nationality!=null) {
            if (!nationality.equals("")) {
                query = addAnd(query);
                query += "visibleByAnonymousUsers.nationality= ?";
                queryParams.add(nationality);

            }
        }
        if(city!=null){
            if(!city.equals("")){
                query = addAnd(query);
                query+="visibleByAnonymousUsers.city= ?";
                queryParams.add(city);
            }
        }
        // The gender condition is added only when exactly one box is set. Both set or both cleared
        // matches everyone.
        if(!female && male){
            query = addAnd(query);
            query+="visibleByAnonymousUsers.female= 'false'";
        }
        if(female && !male){
            query = addAnd(query);
            query+="visibleByAnonymousUsers.female= 'true'";
        }
        if (language_spoken!=null) {
            if (language_spoken.size()>0) {
                // A list whose first entry is 0 or less adds no condition. The entries are joined
                // with OR in brackets; for example, [3, 7] gives "(...contains 3 OR ...contains 7)".
                if (language_spoken.get(0)>0) {
                    // The opening bracket keeps the OR chain from binding with the surrounding AND
                    // conditions.
                    query = addAnd(query) + "(";
                    for (int lan : language_spoken) {
                        query += "visibleByAnonymousUsers.languages_spoken contains " + Integer.toString(lan);
                        if (language_spoken.indexOf(lan) < language_spoken.size() - 1)
                            query = addOr(query);
                    }
                    query += ")";
                }
            }
        }
        // This follows the same rules as the spoken list: skipped when null, empty or led by 0 or
        // less, otherwise an OR group in brackets.
        if (language_learning!=null) {
            if (language_learning.size()>0) {
                if (language_learning.get(0)>0) {
                    query = addAnd(query) + "(";
                    for (int lan : language_learning) {
                        query += "visibleByAnonymousUsers.languages_learning contains " + Integer.toString(lan);
                        if (language_learning.indexOf(lan) < language_learning.size() - 1)
                            query = addOr(query);
                    }
                    query += ")";
                }
            }
        }
        if(!query.isEmpty()) {
            // The removal range starts at position 1 so the filter row at 0 stays. The new search
            // starts at offset 0 with the order passed in.
            int oldSize = userList.size();
            userList.clear();
            mAdapter.notifyItemRangeRemoved(1, oldSize);
            search(query, 0, orderby);
        }
        else{
                Toast.makeText(getActivity(), R.string.badRequest,Toast.LENGTH_SHORT).show();
            int oldSize = userList.size();
            userList.clear();
            mAdapter.notifyItemRangeRemoved(1, oldSize);
        }
    }

    /**
     * An empty query gets no leading " AND ", so the first condition stands alone.
     */
    private String addAnd(String query) {
        if (!query.equals(""))
            return query + " AND ";
        else
            return query;
    }
    private String addOr(String query) {
        if (!query.equals(""))
            return query + " OR ";
        else
            return query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCity = getArguments().getString(ARG_CITY);
            mCountry = getArguments().getString(ARG_COUNTRY);
        }

        //initialize all Filter elements
        filter = new Filter();
        // An empty or null city leaves the filter at its defaults.
        if(mCity!=null)
            if(!mCity.equals(""))
            {
                // Opened on a place: a custom search in that city and country.
                filter.setTv_city(mCity);
                filter.setTv_country(mCountry);
                filter.setSpinner_state(P_CUSTOM);
            }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        // This routes through onItemClick so that paging is reset exactly as a tap would reset it.
        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh repeats the current preset, or reruns the custom search.
                        if (filter.getSpinner_state() < P_CUSTOM)
                            onItemClick(filter.getSpinner_state(), 0);
                        else
                            onItemClick(P_CUSTOM, FilterViewHolder.VALUE_REFRESH);
                    }
                }
        );

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        final LinearLayoutManager  mLayoutManager = new LinearLayoutManager(getActivity());
        final StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        // These sizes only hold until the first onItemClick, where setQueryNumber sets 100.
        String screenSize = Utils.getSizeName(getContext());
        int orientation = getActivity().getResources().getConfiguration().orientation;
        // Large screens use a two-column grid.
        if(screenSize.equals("large") || screenSize.equals("xlarge"))
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                queryNumber = 40;
            else
                queryNumber = 30;
            mRecyclerView.setLayoutManager(manager);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The grid has two spans, and the larger of the two last visible positions is
                    // used.
                    int[] lasts = manager.findLastVisibleItemPositions(null);
                    int last = lasts[0]>lasts[1]?lasts[0]:lasts[1];
                    // The next page loads when that position reaches two before the end of the
                    // loaded rows and no request is in flight. For example, with 100 per page,
                    // offset 0 and no user skipped it fires at 98 and fetches from offset 100.
                    if(!refreshing && last >= lastPagination + queryNumber -2 - skipped){
                        // search receives the new offset directly. lastPagination advances right
                        // after the call, and before the answer arrives.
                        search(query,lastPagination+ queryNumber,lastOrder);
                        lastPagination+= queryNumber;
                    }
                }
            });
        }
        else
        {
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int lastPosition = mLayoutManager.findLastVisibleItemPosition();
                    // The single-column list triggers three rows before the end. For example, with
                    // 100 per page, offset 0 and 5 skipped it fires at position 92 and fetches
                    // from offset 100.
                    if (!refreshing && lastPosition >= lastPagination + queryNumber -3 - skipped) {
                        search(query, lastPagination + queryNumber, lastOrder);
                        lastPagination += queryNumber;
                    }
                }
            });
        }




        // The adapter receives the same userList and Filter objects this fragment changes, plus
        // this fragment as its click delegate.
        mAdapter = new SearchAdapter(userList,this,filter);
        mRecyclerView.setAdapter(mAdapter);
        // Opening with a city runs the custom search as soon as the adapter exists.
        if(mCity!=null)
            if(!mCity.equals(""))
            {
                onItemClick(P_CUSTOM, FilterViewHolder.VALUE_REFRESH);
            }
        return v;

    }

    /**
     * Every branch currently yields 100, so the page size no longer depends on the screen.
     */
    private void setQueryNumber() {
        String screenSize = Utils.getSizeName(getContext());
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if(screenSize.equals("large") || screenSize.equals("xlarge")) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                queryNumber = 100;
            } else {
                queryNumber = 100;
            }
        } else {
            queryNumber = 100;
        }
    }

    /**
     * The host must implement the listener. Otherwise attaching fails with a RuntimeException that
     * names the context.
     */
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

    @Override
    public void onPause() {
        // The spinner is stopped so it is not still shown when the fragment resumes.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
        super.onPause();
    }

    /**
     * position is a preset from the P_ constants. value matters only for P_CUSTOM, where it says
     * which filter control was used. Every call resets paging and, for presets, starts a new
     * search.
     */
    @Override
    public void onItemClick(int position, int value) {
        filter.setSpinner_state(position);
        setQueryNumber();

        //loading new users
        lastPagination = skipped = 0;
        clicked = position;
        switch(position){
            case P_LAST_CONNECTED:
                lastOrder = ORDER_LASTCONNECTION;
                filter.setLl_all(false);
                refresh(null,null,null,true,true,null,null,ORDER_LASTCONNECTION);
                break;
            case P_NEW_USERS:
                lastOrder = ORDER_SIGNUP;
                filter.setLl_all(false);
                refresh(null,null,null,true,true,null,null,ORDER_SIGNUP);
                break;
            case P_RANDOM:
                lastOrder = ORDER_RANDOM;
                filter.setLl_all(false);
                refresh(null,null,null,true,true,null,null,ORDER_RANDOM);
                break;
            case P_IN_MY_CITY:
                filter.setLl_all(false);
                lastOrder=ORDER_LASTCONNECTION;
                try {
                    // This uses the current user's own country and city. If the profile cannot be
                    // read, no search starts and the old list stays.
                    VisibleByAnonymousUsers anonymous = Utils.anonymousUsers(BaasUser.current());
                    refresh(anonymous.getCountry(),anonymous.getCity(),null,true,true,null,null,ORDER_LASTCONNECTION);
                } catch (BaasException e) {
                    e.printStackTrace();
                }
                break;
            case P_SPEAKING_SAME_LANGUAGE:
                lastOrder = ORDER_LASTCONNECTION;

                try {
                    // Others' spoken languages are matched against the current user's spoken
                    // languages.
                    refresh(null,null,null,true,true, Utils.anonymousUsers(BaasUser.current()).getLanguages_spoken(),null,ORDER_LASTCONNECTION);
                } catch (BaasException e) {
                    e.printStackTrace();
                }
                filter.setLl_all(false);
                break;
            case P_SPEAKING_MY_LEARN_LANGUAGE:
                lastOrder = ORDER_LASTCONNECTION;
                try {
                    // The current user's learning languages are matched against what others speak.
                    refresh(null,null,null,true,true, Utils.anonymousUsers(BaasUser.current()).getLanguages_learning(),null,ORDER_LASTCONNECTION);
                } catch (BaasException e) {
                    e.printStackTrace();
                }
                filter.setLl_all(false);
                break;
            case P_LEARNING_MY_SPEAK_LANGUAGE:
                lastOrder = ORDER_LASTCONNECTION;
                try {
                    // The current user's spoken languages are matched against what others are
                    // learning.
                    refresh(null,null,null,true,true,null,Utils.anonymousUsers(BaasUser.current()).getLanguages_spoken(), ORDER_LASTCONNECTION);
                } catch (BaasException e) {
                    e.printStackTrace();
                }
                filter.setLl_all(false);
                break;
            case P_CUSTOM:
                filter.setLl_all(true);
                List<Integer> languages_speak,languages_learn;
                Intent toLanguage;
                // Only VALUE_REFRESH starts a search. The other values open a picker or flip a
                // toggle and leave the list as it is.
                switch(value){
                    // value doubles as the request code of the country and nationality cases in
                    // onActivityResult.
                    case FilterViewHolder.VALUE_COUNTRY:
                        toLanguage = new Intent(getActivity(),CountrycodeActivity.class);
                        startActivityForResult(toLanguage,value);
                        break;
                    case FilterViewHolder.VALUE_NATIONALITY:
                        toLanguage = new Intent(getActivity(),CountrycodeActivity.class);
                        startActivityForResult(toLanguage,value);
                        break;
                    // Toggles take effect only on the next search (VALUE_REFRESH).
                    case FilterViewHolder.VALUE_MALE:
                        filter.setRb_male(!filter.getRb_male());
                        break;
                    case FilterViewHolder.VALUE_FEMALE:
                        filter.setRb_female(!filter.getRb_female());
                        break;
                    case FilterViewHolder.VALUE_SPINNER_SPEAKING:
                        toLanguage = new Intent(getActivity(),LanguagecodeActivity.class);
                        toLanguage.putExtra("type",3);
                        toLanguage.putExtra("maxi",1);
                        startActivityForResult(toLanguage, CODE_SPEAKING);
                        break;
                    case FilterViewHolder.VALUE_SPINNER_LEARNING:
                        toLanguage = new Intent(getActivity(),LanguagecodeActivity.class);
                        toLanguage.putExtra("type",3);
                        toLanguage.putExtra("maxi",1);
                        startActivityForResult(toLanguage, CODE_LEARNING);
                        break;
                    case FilterViewHolder.VALUE_REFRESH:
                        lastOrder = ORDER_LASTCONNECTION;
                        languages_speak=new ArrayList<>();languages_learn=new ArrayList<>();
                        // Each list holds the filter's single chosen language. A value of 0 or
                        // less makes refresh skip that language condition.
                        languages_speak.add(filter.getSpeakingLanguage());
                        languages_learn.add(filter.getLearningLanguage());
                        refresh(filter.getTv_country(),filter.getTv_city(),filter.getTv_nationality(),filter.getRb_female(),filter.getRb_male(),
                                languages_speak,languages_learn,ORDER_LASTCONNECTION);
                        break;
                }

                break;
        }
        // Row 0 is redrawn so the filter row shows the new spinner state and toggles.
        mAdapter.notifyItemChanged(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the filter unchanged. Successful pickers only update the
        // filter row, and the search waits for VALUE_REFRESH.
        switch(requestCode){
            case FilterViewHolder.VALUE_COUNTRY:
                if(resultCode == Activity.RESULT_OK){
                    String country = data.getStringExtra("countryname");
                    int flag = data.getIntExtra("countryflag",0);
                    filter.setTv_country(country);
                    filter.setIv_flag_country(flag);
                    mAdapter.notifyItemChanged(0);
                }
                break;
            case FilterViewHolder.VALUE_NATIONALITY:
                if(resultCode == Activity.RESULT_OK){
                    String country = data.getStringExtra("countryname");
                    int flag = data.getIntExtra("countryflag",0);
                    filter.setTv_nationality(country);
                    filter.setIv_flag_nationality(flag);
                    mAdapter.notifyItemChanged(0);
                }
                break;
            case CODE_LEARNING: //learning language
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first returned code is kept.
                    final ArrayList<Integer> languages = data.getIntegerArrayListExtra("languagecode");
                    filter.setLearningLanguage(languages.get(0));
                    mAdapter.notifyItemChanged(0);
                }
                break;
            case CODE_SPEAKING: //speaking language
                if (resultCode == Activity.RESULT_OK) {
                    final ArrayList<Integer> languages = data.getIntegerArrayListExtra("languagecode");
                    filter.setSpeakingLanguage(languages.get(0));
                    mAdapter.notifyItemChanged(0);
                }
                break;
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String data);
    }

    /**
     * This counts consecutive failed fetches, and a successful fetch resets it to 0.
     */
    private int tries=0;
}
