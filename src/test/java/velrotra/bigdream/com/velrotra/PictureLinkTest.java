/*
 * Uploads a profile picture and checks the download URL that createURL builds for the returned
 * file id, and that getPicture loads a bitmap from it. It then reuses UploadPhotoHelper's static
 * Picasso instance against the same URL under another host name, and expects the load to fail with
 * SSLPeerUnverifiedException. Both callbacks store into AtomicReferences, which idleUntil polls.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.baasbox.android.BaasUser;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rule: a BaaS file link points at the app_ip/app_port settings with the session, and only that host is trusted. */
@RunWith(RobolectricTestRunner.class)
public class PictureLinkTest {

    @Test
    public void fileLinkLoadsFromSettingsHostOnly() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        BaasUser me = AppTest.register(AppTest.uniqueEmail("link"), "Lin", false);
        AtomicReference<String> id = new AtomicReference<>();
        // The upload callback's second argument is the new file id; the wait below ends once it
        // arrives.
        new UploadPhotoHelper(c).upload(MyProfileTest.pngUri("link"), UploadPhotoHelper.TYPE_PROFILE, (ok, f) -> id.set(f));
        AppTest.idleUntil(() -> id.get() != null);

        String link = UploadPhotoHelper.createURL(c, id.get());
        String host = "https://" + c.getString(R.string.app_ip) + ":" + c.getString(R.string.app_port);
        // Expected link: the settings host, /file/ and the id, then the download flag, the
        // registered user's session token and the app code as query parameters.
        assertEquals(host + "/file/" + id.get() + "?download=true&X-BB-SESSION=" + me.getToken()
                + "&X-BAASBOX-APPCODE=" + c.getString(R.string.app_code), link);

        AtomicReference<Bitmap> got = new AtomicReference<>();
        new UploadPhotoHelper(c).getPicture(id.get(), got::set);
        AppTest.idleUntil(() -> got.get() != null);

        // The same client, the same server and certificate, but another host name: refused.
        Field f = UploadPhotoHelper.class.getDeclaredField("sPicasso");
        // setAccessible lets the test read the static field whatever its declared access, giving
        // the exact client getPicture used.
        f.setAccessible(true);
        Picasso picasso = (Picasso) f.get(null);
        // Picasso's synchronous get() must not run on the main thread, so the load runs on a
        // separate single-thread executor.
        Future<Bitmap> other = Executors.newSingleThreadExecutor()
                .submit(() -> picasso.load(link.replace(host, "https://localhost:8443")).get());
        try {
            // A failure inside the load arrives wrapped in ExecutionException; a successful load
            // falls through to the AssertionError.
            other.get();
            throw new AssertionError("another host was trusted");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof SSLPeerUnverifiedException);
        }
        assertNotNull(got.get());
    }
}
