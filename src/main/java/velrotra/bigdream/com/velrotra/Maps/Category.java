package velrotra.bigdream.com.velrotra.Maps;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;

import velrotra.bigdream.com.velrotra.R;

/**
 * Category: our implementation of a new floating button.
 *
 * Usage
 * In our implementation: Add as many "Category" views as you want to a list,
 * then add each one of them to the menu using addMenuButton.
 *
 */

public class Category extends FloatingActionButton {

    /**
     * Stays 0 for buttons built with the type constructor. MapsFragment treats 0 as "no category
     * picked", so top-level numbers must be non-zero.
     */
    int number = 0;
    String type;

    /**
     * Top-level menu entry: number selects which sub-list to show, and type stays null.
     */
    public Category(Context context, String label, int resource, int number) {
        super(context);

        setLabelText(label);
        setImageDrawable(ContextCompat.getDrawable(context, resource));
        setButtonSize(FloatingActionButton.SIZE_MINI); // normal or mini
        setShowShadow(false);

        setColorNormal(ContextCompat.getColor(context, R.color.colorWhite));
        this.number = number;
    }

    /**
     * Sub-list entry: type is the place type sent in the nearby search, and number keeps its
     * default of 0.
     */
    public Category(Context context, String label, int resource, String type) {
        super(context);

        setLabelText(label);
        setImageDrawable(ContextCompat.getDrawable(context, resource));
        setButtonSize(FloatingActionButton.SIZE_MINI); // normal or mini
        setShowShadow(false);

        setColorNormal(ContextCompat.getColor(context, R.color.colorWhite));
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }
}
