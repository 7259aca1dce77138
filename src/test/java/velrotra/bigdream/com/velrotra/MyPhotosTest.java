/*
 * Tests the photos section. add() taps the FAB, checks that it starts a GET_CONTENT picker and
 * answers it with a generated PNG. After each upload, the grid count and the server's photo list
 * are compared. The session is then ended on the server, so that a third upload fails.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baasbox.android.BaasUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** My photos (drawer section 6): add photos through the FAB, expand one, and a failed upload. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {

    @Test
    public void addedPhotosShowFirstAndExpand() throws Exception {
        String name = AppTest.register(AppTest.uniqueEmail("album"), "Alba", true).getName();
        MainActivity main = MyProfileTest.openSection(R.id.nav_photos);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.my_photos_rv);
        assertEquals(0, grid.getAdapter().getItemCount());

        add(main, "first");
        AppTest.idleUntil(() -> grid.getAdapter().getItemCount() == 1);
        String first = MyProfileTest.anon(AppTest.fetch(name)).getPhotos().get(0);
        add(main, "second");
        AppTest.idleUntil(() -> grid.getAdapter().getItemCount() == 2);
        // The server lists photos newest first: the first upload's id moves from index 0 to index
        // 1 after the second upload.
        List<String> photos = MyProfileTest.anon(AppTest.fetch(name)).getPhotos();
        assertEquals(2, photos.size());
        assertEquals(first, photos.get(1));

        View expanded = main.findViewById(R.id.expanded_image);
        // Waits until both cells are laid out, so the first child exists; tapping its image shows
        // the expanded view, and Back hides it again.
        AppTest.idleUntil(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).findViewById(R.id.my_photo_image).performClick();
        assertEquals(View.VISIBLE, expanded.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, expanded.getVisibility());

        // The session ends on the server: the upload fails and says so.
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:8443/logout").openConnection();
        // A direct POST to the local server's logout endpoint, carrying the app code and the
        // current session token, ends the session, so the next upload is refused.
        c.setRequestMethod("POST");
        c.setRequestProperty("X-BAASBOX-APPCODE", main.getString(R.string.app_code));
        c.setRequestProperty("X-BB-SESSION", BaasUser.current().getToken());
        assertEquals(200, c.getResponseCode());
        add(main, "third");
        AppTest.idleUntil(() -> main.getString(R.string.error_photo).equals(ShadowToast.getTextOfLatestToast()));
        // The failed upload shows the error_photo toast and adds no cell, leaving the count at 2.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    /** The FAB picks an image; the picker answers with a PNG. */
    private static void add(MainActivity main, String file) throws Exception {
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(MyProfileTest.pngUri(file)));
    }
}
