/*
 * Prints a plain-text transcript of CategoryDescriptionActivity as it opens and after each
 * scripted tap. Background tasks queue on a paused executor and run only inside show, which also
 * drives the main looper and then dumps the labels, rating, picture state, the latest toast, the
 * next started intent and whether the screen is finishing. Taps are looked up by resource name at
 * run time, so a name with no matching id finds no view and the run stops with an exception at the
 * click.
 */
package tordavia.amazingbazar.activity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tordavia.amazingbazar.R;
import tordavia.amazingbazar.common.ClsGeneral;

/**
 * The screen's start, with Robolectric as the host; the README's start command runs it, the test
 * run leaves it out. It stores -Duser_id as the app's sign-in would, opens the screen with the
 * business in -Dbusiness (a properties file) as its extras, performs the taps in -Dtaps (view id
 * names, or "up" for the toolbar's up arrow) and prints what the screen shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {
    private final PausedExecutorService executor = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        // The executor is installed before the screen is built so that its opening fetch waits for
        // the first show call.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Properties business = new Properties();
        // A Reader with UTF-8 is used because Properties.load on a raw stream decodes ISO-8859-1.
        // The default path is relative to the working directory.
        try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("business", "stubs/business.properties")), StandardCharsets.UTF_8)) {
            business.load(in);
        }
        // The user_id is stored before the screen is built because its opening fetch sends it. It
        // defaults to "1".
        ClsGeneral.setPreferences(RuntimeEnvironment.getApplication(), "user_id", System.getProperty("user_id", "1"));
        Intent intent = new Intent();
        // Every property becomes a string extra under its own name, so the file's keys must match
        // the extra names the screen reads, spelling included.
        for (String name : business.stringPropertyNames()) {
            intent.putExtra(name, business.getProperty(name));
        }
        CategoryDescriptionActivity activity = Robolectric.buildActivity(CategoryDescriptionActivity.class, intent).setup().get();
        show(activity, "start");
        // The split is on commas without trimming, so " like" does not resolve. An unset property
        // yields one empty entry, which is skipped, as is any empty entry between doubled commas.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            if (tap.equals("up")) {
                Toolbar toolbar = activity.findViewById(R.id.toolbar);
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    if (toolbar.getChildAt(i) instanceof ImageButton) {
                        toolbar.getChildAt(i).performClick();
                    }
                }
            } else {
                // getIdentifier returns 0 for an unknown name, and no view carries that id.
                activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            }
            show(activity, "tap on " + tap);
        }
    }

    /** Lets the screen's tasks and Picasso run, then prints what the screen shows. */
    private void show(CategoryDescriptionActivity activity, String step) throws InterruptedException {
        // The 20 rounds give roughly 400 ms of real time for off-thread image loading and 2 s of
        // looper time, and they settle chains of up to 20 tasks that each start the next.
        for (int i = 0; i < 20; i++) {
            executor.runAll();
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("== after " + step);
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.toolbartext)).getText());
        for (String name : new String[] {"businessName", "totalview", "contactNumber", "address", "contactprsonName",
                "emailId", "url", "description", "like", "wishlist"}) {
            TextView view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            // INVISIBLE and GONE both print as "(hidden)", so the transcript doesn't tell them
            // apart.
            System.out.println(name + ": " + (view.getVisibility() == View.VISIBLE ? view.getText() : "(hidden)"));
        }
        System.out.println("rating: " + ((RatingBar) activity.findViewById(R.id.ratingBar)).getRating());
        System.out.println("picture: " + (((ImageView) activity.findViewById(R.id.image)).getDrawable() != null ? "loaded" : "none"));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // The reset keeps the same toast from being printed again after the next step.
            ShadowToast.reset();
        }
        // This takes only the next started intent, so if one step starts two, the second is
        // printed after a later step.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getDataString());
        }
        System.out.println("screen closed: " + activity.isFinishing());
    }
}
