/*
 * Drives CategoryDescriptionActivity under Robolectric by opening it with a business's extras and
 * checking the fields it shows, its call, share and up actions, and its like and wishlist flow
 * against the form-POST server from stubs/LikeWishlistServer.java. setUp sends every AsyncTask to
 * a paused executor, so nothing runs in the background until runTasks drains that executor and
 * then the main looper. seed writes a record to the server directly, and signInAndOpen stores a
 * user_id and runs the screen's opening fetch. The server keeps its records for the whole run, so
 * each test uses its own user name.
 */
package tordavia.amazingbazar.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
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
import tordavia.amazingbazar.common.Utilz;
import tordavia.amazingbazar.webservices.WebServices;

@RunWith(RobolectricTestRunner.class)
public class CategoryDescriptionActivityTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh queue, and setUp has
     * to install it again every time.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    /** Holds the screen's tasks until runTasks, and starts the stand-in from stubs/ once per run. */
    @Before
    public void setUp() throws Exception {
        // This must happen before any screen is built, so that the screen's tasks are queued here
        // instead of running on their own.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The property is null only on the first setUp of a run in which it wasn't passed on the
        // command line. Later tests reuse that one server and see the records earlier tests left
        // behind. When the property is passed in, no server is started and the given URL is used.
        if (System.getProperty("webservices.base") == null) {
            int port;
            // Binding port 0 lets the system pick a free port. The socket closes at once so that
            // the child process can bind the same port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // This uses the same JDK's launcher in single-file source mode. The relative path
            // resolves against the working directory, so the tests have to run from the project
            // root.
            Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/LikeWishlistServer.java", String.valueOf(port)).redirectErrorStream(true).start();
            // The server prints its first line only after server.start(), so blocking here keeps
            // the first POST from arriving before it listens. Because stderr is merged into this
            // stream, a startup error also ends the wait.
            new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            // The hook stops the child process when the test JVM exits, since it would otherwise
            // keep the port.
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            // This must be set before WebServices is first loaded, because BASE_URL is read only
            // once.
            System.setProperty("webservices.base", "http://localhost:" + port + "/");
        }
    }

    /**
     * All extras are strings, including the rating ("3.5"), which the first test expects back as
     * 3.5f on the RatingBar. The vender_id of "9" is the one seed writes its records under.
     * setup() takes the screen through creation to resumed, so any opening task is queued by the
     * time this returns.
     */
    private static CategoryDescriptionActivity open(String contactNumber, String image) {
        Intent intent = new Intent().putExtra("businessName", "Spice House").putExtra("totalview", "42")
                .putExtra("contactNumber", contactNumber).putExtra("address", "1 Market Road")
                .putExtra("contactprsonName", "Asha").putExtra("emailId", "asha@example.com")
                .putExtra("url", "www.example.com").putExtra("description", "Spices and tea")
                .putExtra("rating", "3.5").putExtra("image", image).putExtra("vender_id", "9");
        return Robolectric.buildActivity(CategoryDescriptionActivity.class, intent).setup().get();
    }

    private static String text(CategoryDescriptionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the queued tasks one after another: a tap is an update, then a fetch. */
    private void runTasks(int count) {
        // Each pass runs what is queued and then idles the main looper, so completion callbacks
        // update the views. A task that a callback starts is queued only after runAll has
        // returned, so it needs its own pass; that is why count counts chained tasks, not taps.
        for (int i = 0; i < count; i++) {
            executor.runAll();
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The POST uses like_wishlist=like, which makes the server create or overwrite the record for
     * this user and vendor 9 with exactly these two flags. The reply is ignored.
     */
    private static void seed(String user, String liked, String wishlist) throws Exception {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("user_id", user));
        pairs.add(new BasicNameValuePair("vender_id", "9"));
        pairs.add(new BasicNameValuePair("liked", liked));
        pairs.add(new BasicNameValuePair("wishlist", wishlist));
        pairs.add(new BasicNameValuePair("like_wishlist", "like"));
        Utilz.executeHttpPost(WebServices.LIKEWISHLIST, pairs);
    }

    /**
     * user_id is stored before the screen is built because the opening fetch sends it. The single
     * runTasks pass completes that fetch, so labels and cached flags reflect the seeded record on
     * return.
     */
    private CategoryDescriptionActivity signInAndOpen(String user) {
        ClsGeneral.setPreferences(RuntimeEnvironment.getApplication(), "user_id", user);
        CategoryDescriptionActivity activity = open("5550100", "");
        runTasks(1);
        return activity;
    }

    private void tap(CategoryDescriptionActivity activity, int id) {
        activity.findViewById(id).performClick();
        // There are two passes because, as runTasks notes, a tap queues an update that then starts
        // a fetch.
        runTasks(2);
    }

    @Test
    public void showsTheBusinessFromItsExtras() throws Exception {
        // A local file URI lets the image load without a network. The loop polls at most 40 times,
        // each time sleeping 50 ms of real time so the off-thread load can progress and then
        // advancing the paused looper by 100 ms. It stops as soon as a drawable appears.
        CategoryDescriptionActivity activity = open("5550100", new File("src/main/res/mipmap/like.png").toURI().toString());
        ImageView image = activity.findViewById(R.id.image);
        for (int i = 0; i < 40 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // ids and shown are parallel arrays. The toolbar title repeats the business name, and
        // totalview gets the "Total Views : " prefix around the extra "42".
        int[] ids = {R.id.toolbartext, R.id.businessName, R.id.totalview, R.id.contactNumber, R.id.address,
                R.id.contactprsonName, R.id.emailId, R.id.url, R.id.description};
        String[] shown = {"Spice House", "Spice House", "Total Views : 42", "5550100", "1 Market Road",
                "Asha", "asha@example.com", "www.example.com", "Spices and tea"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(activity, ids[i]));
        }
        assertEquals(3.5f, ((RatingBar) activity.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertNotNull(image.getDrawable());
        // An empty contact number removes its view from the layout (GONE) instead of showing a
        // blank line.
        assertEquals(View.GONE, open("", "").findViewById(R.id.contactNumber).getVisibility());
    }

    @Test
    public void callDialsTheNumberOrSaysThereIsNoPhone() {
        CategoryDescriptionActivity activity = open("5550100", "");
        activity.findViewById(R.id.callLayout).performClick();
        // getNextStartedActivity removes the intent it returns, so the second click below starts
        // from an empty record.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // With this check on, starting an intent that no activity resolves throws, and nothing
        // here handles ACTION_DIAL. The same click then ends in the screen's no-phone toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.callLayout).performClick();
        assertEquals("Phone facility not available on your device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharefbOpensTheShopsPage() {
        CategoryDescriptionActivity activity = open("5550100", "");
        activity.findViewById(R.id.sharefb).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the scheme is checked, so any https page passes.
        assertEquals("https", page.getData().getScheme());
    }

    @Test
    public void upArrowClosesTheScreen() {
        CategoryDescriptionActivity activity = open("5550100", "");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up arrow is an ImageButton child without a resource id, so it is found by type, and
        // every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingShowsTheUsersLikeAndWishlist() throws Exception {
        seed("opener", "yes", "yes");
        CategoryDescriptionActivity activity = signInAndOpen("opener");
        assertEquals("Liked", text(activity, R.id.like));
        assertEquals("Remove from wishlist", text(activity, R.id.wishlist));
        // The screen stores the fetched flags in preferences as well as showing them as labels.
        assertEquals("yes", ClsGeneral.getPreferences(activity, "liked"));
        assertEquals("yes", ClsGeneral.getPreferences(activity, "wishlist"));

        // Copying the intent keeps every extra but switches to vendor 8, which has no record for
        // this user, so the server returns an empty last_record. The preferences still held "yes"
        // from the first screen, so reading "no" proves they were overwritten rather than left
        // stale.
        CategoryDescriptionActivity unrated = Robolectric.buildActivity(CategoryDescriptionActivity.class,
                new Intent(activity.getIntent()).putExtra("vender_id", "8")).setup().get();
        runTasks(1);
        assertEquals("Like", text(unrated, R.id.like));
        assertEquals("no", ClsGeneral.getPreferences(unrated, "liked"));
        assertEquals("no", ClsGeneral.getPreferences(unrated, "wishlist"));
    }

    @Test
    public void likeLayoutFlipsLikeAndKeepsTheWishlist() throws Exception {
        // The server replaces both flags on every update, so wishlist survives the two like taps
        // only if each update also sends the current wishlist value. Here that is "yes", which the
        // final check expects to still show as "Remove from wishlist".
        seed("liker", "no", "yes");
        CategoryDescriptionActivity activity = signInAndOpen("liker");
        tap(activity, R.id.likeLayout);
        assertEquals("Liked", text(activity, R.id.like));
        assertEquals("yes", ClsGeneral.getPreferences(activity, "liked"));
        tap(activity, R.id.likeLayout);
        assertEquals("Like", text(activity, R.id.like));
        assertEquals("Remove from wishlist", text(activity, R.id.wishlist));
    }

    @Test
    public void wishlistlayoutFlipsTheWishlistAndKeepsTheLike() throws Exception {
        // This mirrors the like test: the like flag seeded as "yes" must still read "Liked" after
        // two wishlist updates.
        seed("wisher", "yes", "no");
        CategoryDescriptionActivity activity = signInAndOpen("wisher");
        tap(activity, R.id.wishlistlayout);
        assertEquals("Remove from wishlist", text(activity, R.id.wishlist));
        assertEquals("yes", ClsGeneral.getPreferences(activity, "wishlist"));
        tap(activity, R.id.wishlistlayout);
        assertEquals("Add to wishlist", text(activity, R.id.wishlist));
        assertEquals("Liked", text(activity, R.id.like));
    }

    @Test
    public void aFailedReplyShowsItsMessageAndChangesNothing() {
        // No user_id is stored in this test, so the opening fetch sends an empty one. The server
        // answers success "false" with this message, which the screen shows as a toast. "liked"
        // stays "", the reader's default, which shows that nothing was written.
        CategoryDescriptionActivity activity = open("5550100", "");
        runTasks(1);
        assertEquals("user_id is missing: please sign in", ShadowToast.getTextOfLatestToast());
        assertEquals("Like", text(activity, R.id.like));
        assertEquals("", ClsGeneral.getPreferences(activity, "liked"));
    }
}
