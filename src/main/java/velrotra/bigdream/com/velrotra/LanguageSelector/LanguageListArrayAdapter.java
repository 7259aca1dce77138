package velrotra.bigdream.com.velrotra.LanguageSelector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import velrotra.bigdream.com.velrotra.LanguageSelector.LanguagecodeActivity.Language;
import velrotra.bigdream.com.velrotra.R;

import java.util.List;

/**
 * Rows with a check box that shows and toggles each language's selected flag.
 */
public class LanguageListArrayAdapter extends ArrayAdapter<Language> {

    public LanguageListArrayAdapter(Context context, List<Language> languages) {
        super(context, R.layout.item_language, languages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_language, parent, false);
        final Language language = getItem(position);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_language_check);
        checkBox.setText(language.getName());
        // A click listener rather than a checked-change one, so rebinding a recycled row does not
        // write into the language it showed before.
        checkBox.setChecked(language.isSelected());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                language.setSelected(((CheckBox) v).isChecked());
            }
        });
        return convertView;
    }
}
