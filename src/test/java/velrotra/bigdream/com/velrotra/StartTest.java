package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;
import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginFragment;

/** Without a session MainActivity opens the login screen: logo, login form and city grid. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSessionMainOpensLoginScreen() {
        // It finishes in onCreate, so, as on a phone, it is not started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.text).getVisibility());
        Fragment form = login.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(form instanceof LoginFragment);
        assertNotNull(form.getView().findViewById(R.id.login_email));
        assertNotNull(form.getView().findViewById(R.id.login_password));

        RecyclerView grid = (RecyclerView) login.findViewById(R.id.login_rv);
        AppTest.idleUntil(() -> grid.getChildCount() > 0);
        assertTrue(grid.getAdapter().getItemCount() > 0);
        // Each tile gets a photo from the photo search.
        ImageView tile = (ImageView) grid.getChildAt(0).findViewById(R.id.list_image);
        AppTest.idleUntil(() -> tile.getDrawable() != null);

        // A tile reused for a place whose photo is already found shows that photo, not its last one.
        ImageView second = (ImageView) grid.getChildAt(1).findViewById(R.id.list_image);
        AppTest.idleUntil(() -> second.getDrawable() != null);
        Drawable before = tile.getDrawable();
        grid.getAdapter().bindViewHolder(grid.getChildViewHolder(grid.getChildAt(0)), 1);
        AppTest.idleUntil(() -> tile.getDrawable() != null && tile.getDrawable() != before);
    }
}
