/*
 * Shows a scrollable list of countries, each with a name, a short code and a flag drawable, and
 * hands the one the user taps back to the activity that started this screen. onCreate builds the
 * list with populateCountryList, which sorts it by name, binds it through CountryListArrayAdapter
 * and wires up the tap handler. A tap sets clicked, puts the code, flag and name into the result
 * intent under the three RESULT_ keys with RESULT_OK, and finishes. If the screen is destroyed
 * without a tap, onDestroy sets RESULT_CANCELED instead.
 */
package velrotra.bigdream.com.velrotra.CountrySelector;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import velrotra.bigdream.com.velrotra.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CountrycodeActivity extends AppCompatActivity {
    public String[] countrynames;
    private TypedArray imgs;
    private ListView list;
    /**
     * Holds the sorted countries. The adapter and the click handler both index into this same
     * list, so a tapped position maps straight to its Country only while the two keep the same
     * order.
     */
    private List<Country> countryList;
    public String[] countrycodes;
    /**
     * These are the extra keys for the result intent. The caller must read the chosen code, the
     * flag resource id and the name back under these exact strings.
     */
    public static final String RESULT_COUNTRYCODE = "countrycode";
    public static final String RESULT_COUNTRYFLAG = "countryflag";
    public static final String RESULT_COUNTRYNAME = "countryname";

    /**
     * Becomes true only when a row is tapped. onDestroy reads it to decide whether to set a cancel
     * result.
     */
    private boolean clicked = false;

    /**
     * setContentView must run before any findViewById call, or the list and toolbar lookups find
     * no views. The adapter receives countryList after it has been sorted, so the rows appear in
     * alphabetical order.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countrychoose);
        list = (ListView) findViewById(R.id.correct_list);
        countryList = populateCountryList();
        ArrayAdapter<Country> adapter = new CountryListArrayAdapter(this, countryList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Set before finish() so that the later onDestroy sees the tap and does not
                // replace the RESULT_OK intent with a cancel.
                clicked = true;
                // position is the row index in the adapter, which was built on this same list. For
                // example, tapping the first row returns the alphabetically first country.
                Country c = countryList.get(position);
                Intent returnIntent = new Intent();
                // The code and name go out as Strings and the flag as an int resource id, so the
                // caller has to use the matching typed getters under the same keys.
                returnIntent.putExtra(RESULT_COUNTRYCODE, c.getCode());
                returnIntent.putExtra(RESULT_COUNTRYFLAG, c.getFlag());
                returnIntent.putExtra(RESULT_COUNTRYNAME, c.getName());
                // setResult comes before finish() so the intent is attached while the activity is
                // still finishing normally.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        // Runs last in onCreate because it looks up the toolbar from the layout that
        // setContentView installed.
        setUpActionBar();
    }

    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.country_toolbar);
        // The title colour is resolved through ContextCompat, so the colour resource is read the
        // same way across platform versions.
        toolbar.setNavigationIcon(R.mipmap.ic_earth);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        // Without a tap, this sets RESULT_CANCELED with an empty intent, so no chosen code, flag
        // or name is returned.
        if(!clicked) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
        super.onDestroy();
    }

    /**
     * Builds every Country by hand from a display name, a code and the matching flag drawable id,
     * in no particular order. The sort at the end fixes the order the user sees, so a new entry
     * can be added anywhere in the block.
     */
    private List<Country> populateCountryList() {
        List<Country> countryList = new ArrayList<>();
        countryList.add(new Country("Zambia", "zm", R.drawable.zm));
        countryList.add(new Country("Zimbabwe", "zw", R.drawable.zw));
        countryList.add(new Country("Yemen", "ye", R.drawable.ye));
        countryList.add(new Country("Viet Nam", "vn", R.drawable.vn));
        countryList.add(new Country("Uzbekistan", "uz", R.drawable.uz));
        countryList.add(new Country("Venezuela", "ve", R.drawable.ve));
        countryList.add(new Country("Uruguay", "uy", R.drawable.uy));
        countryList.add(new Country("Uganda", "ug", R.drawable.ug));
        countryList.add(new Country("Tanzania", "tz", R.drawable.tz));
        countryList.add(new Country("Trinidad and Tobago", "tt", R.drawable.tt));
        countryList.add(new Country("Tunisia", "tn", R.drawable.tn));
        countryList.add(new Country("Turkmenistan", "tm", R.drawable.tm));
        countryList.add(new Country("Togo", "tg", R.drawable.tg));
        countryList.add(new Country("Tajikistan", "tj", R.drawable.tj));
        countryList.add(new Country("El Salvador", "sv", R.drawable.sv));
        countryList.add(new Country("Somalia", "so", R.drawable.so));
        countryList.add(new Country("Senegal", "sn", R.drawable.sn));
        countryList.add(new Country("San Marino", "sm", R.drawable.sm));
        countryList.add(new Country("Sierra Leone", "sl", R.drawable.sl));
        countryList.add(new Country("Sudan", "sd", R.drawable.sd));
        countryList.add(new Country("Rwanda", "rw", R.drawable.rw));
        countryList.add(new Country("Paraguay", "py", R.drawable.py));
        countryList.add(new Country("Palestina", "ps", R.drawable.ps));
        countryList.add(new Country("Puerto Rico", "pr", R.drawable.pr));
        countryList.add(new Country("Pakistan", "pk", R.drawable.pk));
        countryList.add(new Country("Papua New Guinea", "pg", R.drawable.pg));
        countryList.add(new Country("Philippines", "ph", R.drawable.ph));
        countryList.add(new Country("Peru", "pe", R.drawable.pe));
        countryList.add(new Country("Panama", "pa", R.drawable.pa));
        countryList.add(new Country("Nepal", "np", R.drawable.np));
        countryList.add(new Country("Nicaragua", "ni", R.drawable.ni));
        countryList.add(new Country("Nigeria", "ng", R.drawable.ng));
        countryList.add(new Country("Niger", "ne", R.drawable.ne));
        countryList.add(new Country("New Caledonia", "nc", R.drawable.nc));
        countryList.add(new Country("Mozambique", "mz", R.drawable.mz));
        countryList.add(new Country("Mexico", "mx", R.drawable.mx));
        countryList.add(new Country("Mongolia", "mn", R.drawable.mn));
        countryList.add(new Country("Mali", "ml", R.drawable.ml));
        countryList.add(new Country("Macedonia", "mk", R.drawable.mk));
        countryList.add(new Country("Marshall Islands", "mh", R.drawable.mh));
        countryList.add(new Country("Madagascar", "mg", R.drawable.mg));
        countryList.add(new Country("Montenegro", "me", R.drawable.me));
        countryList.add(new Country("Monaco", "mc", R.drawable.mc));
        countryList.add(new Country("Liberia", "lr", R.drawable.lr));
        countryList.add(new Country("Lebanon", "lb", R.drawable.lb));
        countryList.add(new Country("Kazakhstan", "kz", R.drawable.kz));
        countryList.add(new Country("Cayman Islands", "ky", R.drawable.ky));
        countryList.add(new Country("Cambodia", "kh", R.drawable.kh));
        countryList.add(new Country("Kyrgyzstan", "kg", R.drawable.kg));
        countryList.add(new Country("Kenya", "ke", R.drawable.ke));
        countryList.add(new Country("Iraq", "iq", R.drawable.iq));
        countryList.add(new Country("Indonesia", "id", R.drawable.id));
        countryList.add(new Country("Haiti", "ht", R.drawable.ht));
        countryList.add(new Country("Honduras", "hn", R.drawable.hn));
        countryList.add(new Country("Guatemala", "gt", R.drawable.gt));
        countryList.add(new Country("Guinea", "gn", R.drawable.gn));
        countryList.add(new Country("Ghana", "gh", R.drawable.gh));
        countryList.add(new Country("Georgia", "ge", R.drawable.ge));
        countryList.add(new Country("Fiji", "fj", R.drawable.fj));
        countryList.add(new Country("Ethiophia", "et", R.drawable.et));
        countryList.add(new Country("Ecuador", "ec", R.drawable.ec));
        // Codes are not all two letters: this entry uses "dominicana" as both its code and its
        // drawable name, so callers should not assume a fixed code length.
        countryList.add(new Country("Dominican Republic", "dominicana", R.drawable.dominicana));
        countryList.add(new Country("Cabo verde", "cv", R.drawable.cv));
        countryList.add(new Country("Cuba", "cu", R.drawable.cu));
        countryList.add(new Country("Costa Rica", "cr", R.drawable.cr));
        countryList.add(new Country("Colombia", "co", R.drawable.co));
        countryList.add(new Country("Cameroon", "cm", R.drawable.cm));
        countryList.add(new Country("Chile", "cl", R.drawable.cl));
        countryList.add(new Country("Central African Republic", "cf", R.drawable.cf));
        countryList.add(new Country("Congo", "cd", R.drawable.cd));
        countryList.add(new Country("Belize", "bz", R.drawable.bz));
        countryList.add(new Country("Barbados", "bb", R.drawable.bb));
        countryList.add(new Country("Bangladesh", "bd", R.drawable.bd));
        countryList.add(new Country("Burkina Faso", "bf", R.drawable.bf));
        countryList.add(new Country("Afganistan", "af", R.drawable.af));
        countryList.add(new Country("Bahain", "bh", R.drawable.bh));
        countryList.add(new Country("Burundi", "bi", R.drawable.bi));
        countryList.add(new Country("Benin", "bj", R.drawable.bj));
        countryList.add(new Country("Bermuda", "bm", R.drawable.bm));
        countryList.add(new Country("Bolivia", "bo", R.drawable.bo));
        countryList.add(new Country("Bahamas", "bs", R.drawable.bs));
        countryList.add(new Country("Bhutan", "bt", R.drawable.bt));
        countryList.add(new Country("Botswana", "bw", R.drawable.bw));
        countryList.add(new Country("Antigua and Barbuda", "ag", R.drawable.ag));
        countryList.add(new Country("Anguilla", "ai", R.drawable.ai));
        countryList.add(new Country("Albania", "al", R.drawable.al));
        countryList.add(new Country("Armenia", "am", R.drawable.am));
        countryList.add(new Country("Angola", "ao", R.drawable.ao));
        countryList.add(new Country("Antartica", "aq", R.drawable.aq));
        countryList.add(new Country("American Samoa", "as", R.drawable.as));
        countryList.add(new Country("Aruba", "aw", R.drawable.aw));
        countryList.add(new Country("Australia", "au", R.drawable.au));
        countryList.add(new Country("Italy", "it", R.drawable.it));
        countryList.add(new Country("France", "fr", R.drawable.fr));
        countryList.add(new Country("Spain", "es", R.drawable.es));
        countryList.add(new Country("United States", "us", R.drawable.us));
        countryList.add(new Country("United Kingdom", "uk", R.drawable.uk));
        countryList.add(new Country("Belgium", "be", R.drawable.be));
        countryList.add(new Country("Switzerland", "ch", R.drawable.ch));
        countryList.add(new Country("Austria", "at", R.drawable.at));
        countryList.add(new Country("Germany", "de", R.drawable.de));
        countryList.add(new Country("Brazil", "br", R.drawable.br));
        countryList.add(new Country("Portugal", "pt", R.drawable.pt));
        countryList.add(new Country("Poland", "pl", R.drawable.pl));
        countryList.add(new Country("Sweden", "se", R.drawable.se));
        countryList.add(new Country("Finland", "fi", R.drawable.fi));
        countryList.add(new Country("Norway", "no", R.drawable.no));
        countryList.add(new Country("Denmark", "dk", R.drawable.dk));
        countryList.add(new Country("United Arab Emirates", "ae", R.drawable.ae));
        countryList.add(new Country("Iran", "ir", R.drawable.ir));
        countryList.add(new Country("Saudi Arabia", "sa", R.drawable.sa));
        countryList.add(new Country("Turkey", "tr", R.drawable.tr));
        countryList.add(new Country("Canada", "ca", R.drawable.ca));
        countryList.add(new Country("Czech Republic", "cz", R.drawable.cz));
        countryList.add(new Country("Argentina", "ar", R.drawable.ar));
        countryList.add(new Country("Ukraine", "ua", R.drawable.ua));
        countryList.add(new Country("Russia", "ru", R.drawable.ru));
        countryList.add(new Country("Bulgaria", "bg", R.drawable.bg));
        countryList.add(new Country("Romania", "ro", R.drawable.ro));
        countryList.add(new Country("Hungary", "hu", R.drawable.hu));
        countryList.add(new Country("Qatar", "qa", R.drawable.qa));
        countryList.add(new Country("Japan", "jp", R.drawable.jp));
        countryList.add(new Country("South Korea", "kr", R.drawable.kr));
        countryList.add(new Country("India", "in", R.drawable.in));
        countryList.add(new Country("Oman", "om", R.drawable.om));
        countryList.add(new Country("Morocco", "ma", R.drawable.ma));
        countryList.add(new Country("New Zealand", "nz", R.drawable.nz));
        countryList.add(new Country("South Africa", "za", R.drawable.za));
        countryList.add(new Country("Lithuania", "lt", R.drawable.lt));
        countryList.add(new Country("Greece", "gr", R.drawable.gr));
        countryList.add(new Country("China", "cn", R.drawable.cn));
        countryList.add(new Country("Netherlands", "nl", R.drawable.nl));
        countryList.add(new Country("Luxembourg", "lu", R.drawable.lu));
        countryList.add(new Country("Iceland", "is", R.drawable.is));
        countryList.add(new Country("Algeria", "dz", R.drawable.dz));
        countryList.add(new Country("Andorra", "ad", R.drawable.ad));
        countryList.add(new Country("Azerbaijan", "az", R.drawable.az));
        countryList.add(new Country("Belarus", "by", R.drawable.by));
        countryList.add(new Country("Estonia", "ee", R.drawable.ee));
        countryList.add(new Country("Hong Kong", "hk", R.drawable.hk));
        countryList.add(new Country("Croatia", "hr", R.drawable.hr));
        countryList.add(new Country("Ireland", "ie", R.drawable.ie));
        countryList.add(new Country("Israel", "il", R.drawable.il));
        countryList.add(new Country("Jordan", "jo", R.drawable.jo));
        countryList.add(new Country("Kuwait", "kw", R.drawable.kw));
        countryList.add(new Country("Latvia", "lv", R.drawable.lv));
        countryList.add(new Country("Liechtenstein", "li", R.drawable.li));
        countryList.add(new Country("Malaysia", "my", R.drawable.my));
        countryList.add(new Country("Serbia", "rs", R.drawable.rs));
        countryList.add(new Country("Slovakia", "sk", R.drawable.sk));
        countryList.add(new Country("Taiwan", "tw", R.drawable.tw));
        countryList.add(new Country("Thailand", "th", R.drawable.th));
        countryList.add(new Country("Bosnia and Herzegovina", "ba", R.drawable.ba));
        countryList.add(new Country("Slovenia", "si", R.drawable.si));
        countryList.add(new Country("Cyprus", "cy", R.drawable.cy));
        countryList.add(new Country("Egypt", "eg", R.drawable.eg));
        countryList.add(new Country("Malta", "mt", R.drawable.mt));
        countryList.add(new Country("Singapore", "sg", R.drawable.sg));


        // Sorting is case-insensitive on the display name. For example, "Cabo verde" and
        // "Cambodia" are compared as "cab" against "cam", and Cabo verde comes first. Entries are
        // never compared by code.
        Collections.sort(countryList, new Comparator<Country>() {
            @Override
            public int compare(Country left, Country Right) {
                // When one name is a prefix of the other, the shorter one sorts first, so "Niger"
                // comes before "Nigeria".
                return left.getName().compareToIgnoreCase(Right.getName());
            }
        });
        return countryList;
    }

    /**
     * Plain holder for one row: the name shown in the list, the code returned to the caller and
     * the flag drawable resource id. As a non-static inner class, each instance keeps a reference
     * to the activity that created it.
     */
    public class Country {
        private String name, code;
        private int flag, flag_resource;

        public Country(String name, String code, int flag) {
            this.name = name;
            this.code = code;
            this.flag = flag;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Returns the drawable resource id passed to the constructor, not an image, so it can go
         * straight into an intent extra as an int.
         */
        public int getFlag() {
            return this.flag;
        }

        public String getCode() {
            return this.code;
        }
    }
    /**
     * Defers to the default handling, which finishes the activity with clicked still false, so
     * onDestroy takes the cancel branch.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
