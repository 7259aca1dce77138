// Stand-in for the rate-me dialog library: the app's name, a rating bar and rate, share and feedback buttons, built in code.
package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Builds a rate dialog in code from the bundle the nested Builder fills: a header with the app
 * name and optional icon, a prompt, a five-star bar and a Rate button, plus a Share button only
 * when share is set and a Send feedback button only when an email is given. Rate opens the store
 * page for the package name and Send feedback opens a mail to that address. Both of these report
 * the current rating to the listener when one is set, while Share reports nothing. Every button
 * dismisses the dialog after starting its intent.
 */
public class RateMeDialog extends DialogFragment {

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Context context = getActivity();
        final String appName = args.getString("appName");
        final String storeLink = STORE_LINK + args.getString("packageName");
        final OnRatingListener listener = args.getParcelable("listener");
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(args.getInt("bodyBackground"));

        TextView header = new TextView(context);
        header.setText(appName);
        header.setTextSize(20);
        header.setPadding(pad, pad, pad, pad);
        header.setCompoundDrawablePadding(pad);
        header.setBackgroundColor(args.getInt("headerBackground"));
        header.setTextColor(args.getInt("headerText"));
        if (args.getInt("icon") != 0)
            header.setCompoundDrawablesWithIntrinsicBounds(args.getInt("icon"), 0, 0, 0);
        root.addView(header);

        TextView body = new TextView(context);
        body.setText("If you enjoy " + appName + ", please rate it.");
        body.setTextColor(args.getInt("bodyText"));
        body.setPadding(pad, pad, pad, 0);
        root.addView(body);

        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrap.setMargins(pad, pad, pad, pad);
        root.addView(ratingBar, wrap);

        Button rate = new Button(context);
        rate.setText("Rate");
        rate.setTextColor(args.getInt("rateText"));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(args.getInt("ratePressed")));
        background.addState(new int[0], new ColorDrawable(args.getInt("rateBackground")));
        rate.setBackground(background);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
                if (listener != null)
                    listener.onRating(OnRatingListener.RatingAction.WENT_TO_STORE, ratingBar.getRating());
                dismiss();
            }
        });
        root.addView(rate);

        if (args.getBoolean("share")) {
            Button share = new Button(context);
            share.setText("Share");
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, appName).putExtra(Intent.EXTRA_TEXT, storeLink);
                    startActivity(Intent.createChooser(send, "Share"));
                    dismiss();
                }
            });
            root.addView(share);
        }

        final String email = args.getString("email");
        if (email != null) {
            Button feedback = new Button(context);
            feedback.setText("Send feedback");
            feedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
                            .putExtra(Intent.EXTRA_SUBJECT, appName));
                    if (listener != null)
                        listener.onRating(OnRatingListener.RatingAction.GAVE_FEEDBACK, ratingBar.getRating());
                    dismiss();
                }
            });
            root.addView(feedback);
        }

        return new AlertDialog.Builder(context).setView(root).create();
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(String packageName, String appName) {
            args.putString("packageName", packageName);
            args.putString("appName", appName);
        }

        public Builder setHeaderBackgroundColor(int color) {
            args.putInt("headerBackground", color);
            return this;
        }

        public Builder setHeaderTextColor(int color) {
            args.putInt("headerText", color);
            return this;
        }

        public Builder setBodyBackgroundColor(int color) {
            args.putInt("bodyBackground", color);
            return this;
        }

        public Builder setBodyTextColor(int color) {
            args.putInt("bodyText", color);
            return this;
        }

        public Builder enableFeedbackByEmail(String email) {
            args.putString("email", email);
            return this;
        }

        public Builder showAppIcon(int icon) {
            args.putInt("icon", icon);
            return this;
        }

        public Builder setRateButtonBackgroundColor(int color) {
            args.putInt("rateBackground", color);
            return this;
        }

        public Builder setRateButtonPressedBackgroundColor(int color) {
            args.putInt("ratePressed", color);
            return this;
        }

        public Builder setRateButtonTextColor(int color) {
            args.putInt("rateText", color);
            return this;
        }

        public Builder setShowShareButton(boolean show) {
            args.putBoolean("share", show);
            return this;
        }

        public Builder setOnRatingListener(OnRatingListener listener) {
            args.putParcelable("listener", listener);
            return this;
        }

        public RateMeDialog build() {
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
