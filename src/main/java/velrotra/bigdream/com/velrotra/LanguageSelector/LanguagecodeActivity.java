/*
 * Shows a list of languages, taken from a string-array resource and sorted by name, and returns
 * the user's ticked choices to the caller. The launching intent's extras give the list type
 * (speaking, learning or search) and the largest number of choices allowed. For speaking and
 * learning lists, entries already in the logged-in user's profile start ticked. languageList is
 * built in onCreate before the adapter is made from it, and exit later reads the ticks from that
 * same list. exit sends the codes and names back as two lists in the same order and closes the
 * screen.
 */
package velrotra.bigdream.com.velrotra.LanguageSelector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanguagecodeActivity extends AppCompatActivity {

    /**
     * Values for BUNDLE_TYPE; any other value, including the default 0, leaves every entry
     * unticked.
     */
    public final static int TYPE_SPEAKING=1;
    public final static int TYPE_LEARNING=2;
    public final static int TYPE_SEARCH=3;

    public final static String BUNDLE_TYPE="type";
    public final static String BUNDLE_MAXI="maxi";

    public final static String RESULT_LANGUAGECODE="languagecode";
    public final static String RESULT_LANGUAGENAME="languagename";

    private List<Language> languageList;
    private ListView list;
    private int type;
    private int mMaxi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languagechoose);

        list = (ListView) findViewById(R.id.correct_list);

        // getExtras() is dereferenced directly, so the launching intent must carry at least one
        // extra.
        this.type = getIntent().getExtras().getInt(BUNDLE_TYPE,0);
        // Without a BUNDLE_MAXI extra, at most 3 languages may be returned.
        mMaxi = getIntent().getExtras().getInt(BUNDLE_MAXI,3);


        // Must run before the adapter is built, because the adapter is given languageList.
        populateLanguageList();
        ArrayAdapter<Language> adapter = new LanguageListArrayAdapter(this, languageList);
        list.setAdapter(adapter);


        setUpActionBar();
    }

    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.country_toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_earth);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSupportActionBar(toolbar);
    }


    private void populateLanguageList() {
        String[] lang = getResources().getStringArray(R.array.languages);
        // Starts empty, so contains() is false for every entry when nothing is loaded.
        List<Integer> language = new ArrayList<>();
        try {
            // Only speaking and learning lists are pre-ticked, and only when a user is logged in.
            // Search always starts with nothing ticked. A failed lookup lists all, none ticked.
            if(type!=TYPE_SEARCH && BaasUser.current()!=null){
                VisibleByAnonymousUsers vba=Utils.anonymousUsers(BaasUser.current());
                if(type==TYPE_LEARNING) {
                    language=vba.getLanguages_learning();
                } else if(type==TYPE_SPEAKING) {
                    language=vba.getLanguages_spoken();
                }
            }
        } catch (BaasException e) {
            e.printStackTrace();
        }
        languageList = new ArrayList<>();
        for(int i=0;i<lang.length;i++){
            // Codes are 1-based resource positions: the third array entry gets code 3, the number
            // the profile lists are checked against.
            languageList.add(new Language(lang[i], i+1,language.contains(i+1)));
        }

        // Sorting runs after the codes are assigned, so each code stays tied to the resource order
        // and not the display order; an array of Spanish then English gives English code 2, shown
        // first.
        Collections.sort(languageList, new Comparator<Language>() {
            @Override
            public int compare(Language left, Language Right) {
                return left.getName().compareToIgnoreCase(Right.getName());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // No result is set, so the caller receives RESULT_CANCELED with no data.
        super.onBackPressed();
    }

    /**
     * One row of the list; setSelected is the only way to change the tick, and exit reads it back.
     */
    public class Language {

        private String name;
        private int code;
        private boolean selected;

        public Language(String name, int code, boolean selected) {
            this.name = name;
            this.code = code;
            this.selected = selected;

        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Ticked entries are gathered in display order, so codes.get(i) and names.get(i) describe the
     * same language.
     */
    public void exit(View view){
        // Prepare data intent
        ArrayList<Integer> languageSelected=new ArrayList<>();
        ArrayList<String> languageNamesSelected=new ArrayList<>();

        for(Language lan : languageList){
            if(lan.isSelected()) {
                languageSelected.add(lan.getCode());
                languageNamesSelected.add(lan.getName());
            }

        }
        // The check is strictly greater, so exactly mMaxi ticks pass and zero ticks returns two
        // empty lists; with mMaxi 3 and four ticked, a toast ending in 3 appears and the screen
        // stays open.
        if(languageSelected.size()>mMaxi){
            Toast.makeText(this, getString(R.string.maximun)+" "+Integer.toString(mMaxi), Toast.LENGTH_LONG).show();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putIntegerArrayListExtra(RESULT_LANGUAGECODE, languageSelected);
            returnIntent.putStringArrayListExtra(RESULT_LANGUAGENAME, languageNamesSelected);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
