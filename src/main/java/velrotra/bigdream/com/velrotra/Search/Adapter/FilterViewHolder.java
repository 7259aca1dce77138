/*
 * Binds the shared Filter to the filter row and forwards every user action to the delegate as a
 * pair: the spinner's selected index and an action id. The constructor finds the views and sets up
 * the spinner. After that, setItem must run on each bind to attach the click listeners, copy the
 * Filter's values into the views and install a TextWatcher that writes the city back into the
 * Filter. Spinner selections arrive with id 0 and clicks with one of the VALUE_ constants, so the
 * receiver can tell them apart by the id alone.
 */
package velrotra.bigdream.com.velrotra.Search.Adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.Utils;

import java.util.ArrayList;

public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    /**
     * Receives every event from this row; the spinner listener and onClick call it without a null
     * check, so it must be set before the user can interact.
     */
    public onClickDelegate delegate = null;
    private Context c;
    private TextView tv_learning_title,tv_speaking_title;
    private TextView tv_learning, tv_speaking, tv_country, tv_nationality, tv_city;
    private LinearLayout ll_nationality, ll_country, ll_all, ll_city;
    private ImageView iv_flag_country, iv_flag_nationality;
    private Spinner spinner;
    private RadioButton rb_male, rb_female;
    private Button bt_refresh;
    private Filter filter;
    private TextWatcher cityWatcher;

    //id for callback methods
    public static final int VALUE_COUNTRY = 1;
    public static final int VALUE_NATIONALITY = 2;
    public static final int VALUE_MALE = 3;
    public static final int VALUE_FEMALE = 4;
    /**
     * None of these ids is 0, which is the id the spinner listener sends, so every click can be
     * told apart from a selection.
     */
    public static final int VALUE_REFRESH = 10;
    public static final int VALUE_SPINNER_LEARNING = 6;
    public static final int VALUE_SPINNER_SPEAKING = 7;



    /**
     * position is the spinner's selected index; id is 0 for a spinner selection or a VALUE_
     * constant for a click.
     */
    public interface onClickDelegate{
        void onItemClick(int position, int id);
    }

    /**
     * setUpSpinner runs last because it needs both c and spinner to be assigned first.
     */
    FilterViewHolder(View itemView, Context c, onClickDelegate d, Filter filter) {
        super(itemView);
        this.c = c;
        delegate = d;
        this.filter = filter;
        spinner = (Spinner)itemView.findViewById(R.id.item_filter_spinner);
        ll_nationality = (LinearLayout) itemView.findViewById(R.id.filter_natinalty_ll);
        ll_country = (LinearLayout) itemView.findViewById(R.id.filter_country_ll);
        ll_city = (LinearLayout) itemView.findViewById(R.id.filter_city_ll);
        ll_all = (LinearLayout) itemView.findViewById(R.id.filter_ll_all);
        iv_flag_country = (ImageView)itemView.findViewById(R.id.filter_country_flag);
        iv_flag_nationality =(ImageView)itemView.findViewById(R.id.filter_natinalty_flag);
        tv_country = (TextView)itemView.findViewById(R.id.filter_country);
        tv_nationality = (TextView)itemView.findViewById(R.id.filter_natinalty);
        tv_city  = (TextView)itemView.findViewById(R.id.filter_city_text);
        rb_male = (RadioButton) itemView.findViewById(R.id.filter_radio_male);
        rb_female = (RadioButton) itemView.findViewById(R.id.filter_radio_female);
        bt_refresh = (Button)itemView.findViewById(R.id.filter_button_refresh);
        tv_learning = (TextView)itemView.findViewById(R.id.filter_tv_learning);
        tv_speaking = (TextView)itemView.findViewById(R.id.filter_tv_speaking);
        tv_learning_title = (TextView)itemView.findViewById(R.id.filter_learning_title);
        tv_speaking_title = (TextView)itemView.findViewById(R.id.filter_speaking_title);

        setUpSpinner();
    }

    public void setItem(Filter f){
        rb_female.setOnClickListener(this);
        rb_male.setOnClickListener(this);
        ll_country.setOnClickListener(this);
        ll_nationality.setOnClickListener(this);
        bt_refresh.setOnClickListener(this);
        tv_learning.setOnClickListener(this);
        tv_speaking.setOnClickListener(this);


        // Compares against the stored filter but selects f's index; SearchAdapter passes its own
        // filter as both, so they are the same object there. For example, a stored state of 2 with
        // the spinner at 0 selects index 2.
        if(filter.getSpinner_state()!=spinner.getSelectedItemPosition())
            spinner.setSelection(f.getSpinner_state());

        ll_nationality.setVisibility(f.isLl_nationality() ? View.VISIBLE : View.GONE);

        ll_all.setVisibility(f.isLl_all() ? View.VISIBLE : View.GONE);

        ll_country.setVisibility(f.isLl_country() ? View.VISIBLE : View.GONE);

        // A flag id of 0 means nothing is chosen, so the flag image and text keep what the layout
        // or the previous bind left in them; otherwise the id goes to ContextCompat.getDrawable as
        // a drawable resource.
        if(f.getIv_flag_country()!=0) {
            iv_flag_country.setImageDrawable(ContextCompat.getDrawable(c,f.getIv_flag_country()));
            tv_country.setText(f.getTv_country());
        }
        if(f.getIv_flag_nationality()!=0){
            iv_flag_nationality.setImageDrawable(ContextCompat.getDrawable(c,f.getIv_flag_nationality()));
            tv_nationality.setText(f.getTv_nationality());
        }
        // An empty city leaves the field's current text in place.
        if(!f.getTv_city().isEmpty())
            tv_city.setText(f.getTv_city());

        rb_male.setChecked(f.getRb_male());
        rb_female.setChecked(f.getRb_female());

        // Language ids of -1 or 0 leave the text as it is; a set id is wrapped in a one-element
        // list because Utils.getLanguages takes a list.
        if(filter.getSpeakingLanguage() > 0) {
            ArrayList<Integer> list = new ArrayList<>();
            list.add(filter.getSpeakingLanguage());
            tv_speaking.setText(Utils.getLanguages(list, c) );
        }

        if(filter.getLearningLanguage() > 0) {
            ArrayList<Integer> list = new ArrayList<>();
            list.add(filter.getLearningLanguage());
            tv_learning.setText(Utils.getLanguages(list,c));
        }

        // Copies every edit of the city field back into f, so the typed city survives rebinding of
        // this row. The watcher of the previous bind is removed first.
        tv_city.removeTextChangedListener(cityWatcher);
        tv_city.addTextChangedListener(cityWatcher = new TextWatcher() {



            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                    // The whole current text is stored on every change, so clearing the field
                    // stores an empty string and the next bind skips setting the city.
                    f.setTv_city(editable.toString());
            }
        });

    }


    /**
     * Fills the spinner from R.array.filter_array and reports each selected index to the delegate
     * with id 0.
     */
    private void setUpSpinner(){
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(c, R.array.filter_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                delegate.onItemClick(i,0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Maps the clicked view's id to its VALUE_ constant and sends it with the spinner's current
     * index; tapping the male button while index 1 is selected calls onItemClick(1, 3).
     */
    @Override
    public void onClick(View view) {
        int position = spinner.getSelectedItemPosition();
        int value = 0;
        switch (view.getId()){
            case R.id.filter_radio_female:
                value = VALUE_FEMALE;
                break;
            case R.id.filter_radio_male:
                value = VALUE_MALE;
                break;
            case R.id.filter_button_refresh:
                value = VALUE_REFRESH;
                break;
            case R.id.filter_tv_learning:
                value = VALUE_SPINNER_LEARNING;
                break;
            case R.id.filter_tv_speaking:
                value = VALUE_SPINNER_SPEAKING;
                break;
            case R.id.filter_country_ll:
                value = VALUE_COUNTRY;
                break;
            case R.id.filter_natinalty_ll:
                value = VALUE_NATIONALITY;
                break;

        }
        delegate.onItemClick(position, value);
    }


}
