/*
 * Shows one conversation on its own screen. The user passed as a parcelable extra under ARG_USER
 * is handed to a ConversationFragment placed in single_message_container, and that user's nick
 * becomes the title. When the extras carry the message-notification login flag, the activity also
 * records a last-connection time through getTimeOnline. Back and the up arrow both leave the
 * screen, but Back first closes an expanded image.
 */
package velrotra.bigdream.com.velrotra.SingleMessage;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.Messages.ConversationFragment;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.Utils;
import velrotra.bigdream.com.velrotra.getTimeOnline;

public class SingleMessageActivity extends AppCompatActivity {

    public static final String ARG_USER = "user";
    BUser buser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_message);

        Bundle b = getIntent().getExtras();
        if (b != null && b.getParcelable(ARG_USER) != null) {
            // The fragment and the title below are set up only when this extra is present;
            // otherwise buser stays null and the container stays empty.
            buser = b.getParcelable(ARG_USER);

            ConversationFragment singleMessage = ConversationFragment.newInstance(buser, 3);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.single_message_container, singleMessage, "singlemessage");
            transaction.commit();

        }
        // A "login" value of TYPE_MESSAGE is what notification intents built in StorageHelper carry.
        if (b != null && b.getInt("login", 0) ==MainActivity.TYPE_MESSAGE) {
            getTimeOnline onl = new getTimeOnline();
            onl.updateMillis(getApplicationContext(), getTimeOnline.TYPE_LASTCONNECTION);
        }
        // Shows the up arrow; its taps reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without a user extra the activity keeps its default title.
        if (buser != null) setTitle(buser.getNick());
    }

    @Override
    public void onBackPressed() {

        // Back first collapses an expanded image by simulating a tap on it; the activity is left
        // only when the image is not visible (or absent, when no conversation was added).
        ImageView expandedImage = (ImageView) findViewById(R.id.expanded_image);

        if (expandedImage != null && expandedImage.getVisibility() == View.VISIBLE) {
            expandedImage.performClick();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes the activity, so the user returns to whatever screen launched
                // it rather than to a declared parent.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a Utils on this activity and passes the activity again as the argument to its
     * relogin.
     */
    public void relogin() {
        new Utils(this).relogin(this);
    }

}
