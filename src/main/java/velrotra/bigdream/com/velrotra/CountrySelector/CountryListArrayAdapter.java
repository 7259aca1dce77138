/*
 * Turns a list of Country entries into list rows. Each row shows the flag drawable and the name of
 * the entry at its position, and a recycled row is reused when the list offers one.
 */
package velrotra.bigdream.com.velrotra.CountrySelector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velrotra.bigdream.com.velrotra.CountrySelector.CountrycodeActivity.Country;
import velrotra.bigdream.com.velrotra.R;

import java.util.List;

/**
 * Rows with a country's flag and name.
 */
public class CountryListArrayAdapter extends ArrayAdapter<Country> {

    public CountryListArrayAdapter(Context context, List<Country> countries) {
        super(context, R.layout.item_country, countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated. A recycled one is rebound in place, so both fields are set
        // on every call.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_country, parent, false);
        Country country = getItem(position);
        ((ImageView) convertView.findViewById(R.id.item_country_flag)).setImageResource(country.getFlag());
        ((TextView) convertView.findViewById(R.id.item_country_name)).setText(country.getName());
        return convertView;
    }
}
