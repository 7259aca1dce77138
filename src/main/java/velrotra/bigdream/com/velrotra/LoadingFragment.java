package velrotra.bigdream.com.velrotra;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A progress wheel with a text, shown over the screen while a request runs. Callers keep the
 * fragment loadAndShow returns and dismiss() it when the request ends.
 */
public class LoadingFragment extends DialogFragment {

    private static final String ARG_TEXT = "text";

    public static LoadingFragment loadAndShow(String text, FragmentManager fm) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        fragment.show(fm, "loading");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loading, container, false);
        TextView text = (TextView) v.findViewById(R.id.loading_text);
        String s = getArguments().getString(ARG_TEXT);
        text.setText(s);
        text.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
        return v;
    }

    /**
     * The answer a caller waits for can arrive after the state is saved or before the show went
     * through, so the dialog is dismissed without a state check. After its activity is gone, the
     * dialog went with it and there is nothing left to dismiss.
     */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) dismissAllowingStateLoss();
    }
}
