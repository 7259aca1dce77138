// Stand-in for the rate-me dialog library: told what the user did in the rate dialog.
package com.androidsx.rateme;

import android.os.Parcelable;

public interface OnRatingListener extends Parcelable {

    enum RatingAction {
        WENT_TO_STORE, GAVE_FEEDBACK
    }

    void onRating(RatingAction action, float rating);
}
