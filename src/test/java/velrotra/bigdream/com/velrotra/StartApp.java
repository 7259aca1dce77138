/*
 * Boots the app as a launcher tap would, in Robolectric with native graphics on a 360x640 dp xhdpi
 * screen. It resolves the manifest's launcher activity, follows the one activity that activity
 * starts, if any, and lets the main looper run for about five seconds. It then prints the visible
 * texts and draws the final screen into a PNG. launch mirrors a device by not starting an activity
 * that finishes in onCreate, and printTexts walks the view tree.
 */
package velrotra.bigdream.com.velrotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the launcher activity the manifest names, follows it to the screen it opens,
 * prints that screen's texts and saves it to target/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // With no launcher activity in the manifest, resolveActivity gives null and the next line
        // throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        Activity screen = launch(activityClass(info.activityInfo.name), launch);
        // Only one hop is followed; an activity started by the second screen is not opened.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = launch(activityClass(next.getComponent().getClassName()), next);
        }
        // Up to about 50 rounds, each moving the looper's clock 100 ms and sleeping 100 ms of real
        // time, so background callbacks can post to the main thread.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(decor);

        // At xhdpi (density 2) the 360 dp width becomes 720 pixels. Measuring and laying out the
        // decor at these sizes gives draw real bounds.
        int w = screen.getResources().getDisplayMetrics().widthPixels;
        int h = screen.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // The path is relative to the working directory; if target does not exist, the stream
        // throws and the test fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // As on a phone, an activity that finishes in onCreate is not started.
        return controller.get().isFinishing() ? controller.get()
                : controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * asSubclass throws ClassCastException if the named class is not an Activity.
     */
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        return Class.forName(name).asSubclass(Activity.class);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
