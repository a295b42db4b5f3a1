/*
 * Gives the Robolectric tests one way to run the app against the local WordServer and step through
 * it. Tests call startServer (or pointAt) and resetSingletons first, then storeAdultConsent and
 * launchToMenu. After that, tap and follow walk from screen to screen. idleUntil and drawUntil
 * poll a condition while moving the paused main looper forward in 50 ms steps, and texts and
 * screenshot read back what a screen shows.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import consent.manager.ConsentManager;
import server.WordServer;

/**
 * What the tests share: the stub server with the app's two address settings pointed at it,
 * a stored adult consent, the launch up to the menu, idling the main looper while Volley and
 * AsyncTask work on their own threads, following the activity a screen starts, and reading a
 * screen's texts.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stub server on a free port and points taboom.site and taboom.geo at it. */
    public static WordServer startServer(String geoAddress) throws IOException {
        // Port 0 followed by getPort gives the port actually bound, and pointAt writes that port
        // into both properties.
        WordServer server = WordServer.start(0);
        pointAt(server.getPort(), geoAddress);
        return server;
    }

    /** geoAddress picks the location table row ("192.0.2.10" EU, ".20" California, ...), or null for the caller's. */
    public static void pointAt(int port, String geoAddress) {
        System.setProperty("taboom.site", "http://127.0.0.1:" + port);
        System.setProperty("taboom.geo", "http://127.0.0.1:" + port + "/geo/" + (geoAddress == null ? "" : geoAddress + "/") + "json/");
    }

    /** The process-wide singletons outlive a Robolectric test; each test starts without them. */
    public static void resetSingletons() throws Exception {
        // Each listed class must declare a static field named instance, or forName or
        // getDeclaredField throws and the test fails in setUp; set with a null target only works
        // on a static field.
        for (String name : new String[]{"fou.by.com.taboom.game.GameState", "fou.by.com.taboom.game.Tokens",
                "fou.by.com.taboom.game.SoundPlayer", "app.db.WordDatabase"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            // setAccessible lets set reach the field whatever its access modifier.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** An adult outside the regulated regions, stored as the consent screen and the location answer store it. */
    public static void storeAdultConsent() {
        // The age is set on the object loadConsent returns before saveAge writes it, and only then
        // does the listener run.
        ConsentManager consent = AppController.getInstance().getConsentManager();
        consent.loadConsent().setAge(1990);
        consent.saveAge();
        consent.listener.onConsentChanged(true, 0);
    }

    /** The intent the launcher starts the app with. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the package declares no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static boolean menuShown(Activity activity) {
        // Throws NullPointerException, not false, if the current layout has no buttons_layout
        // view.
        return activity.findViewById(R.id.buttons_layout).getVisibility() == View.VISIBLE;
    }

    /** Launches MainActivity2 from the launcher intent and idles until its menu shows. */
    public static ActivityController<MainActivity2> launchToMenu() {
        // setup runs create, start, postCreate, resume and visible, so the menu check can read
        // views at once.
        ActivityController<MainActivity2> launch = Robolectric.buildActivity(MainActivity2.class, launcherIntent()).setup();
        idleUntil(() -> menuShown(launch.get()));
        return launch;
    }

    public static void idle() {
        // 600 ms of looper time; tap relies on this span to outlast the click debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Idles the main looper (advancing its clock) until the condition holds, for up to 20 s of real time. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because Volley and AsyncTask work runs
        // on real threads. Each pass moves the looper 50 ms and sleeps 5 ms so those threads can
        // post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of leaving the loop spinning.
                throw new AssertionError(e);
            }
        }
    }

    /** Like idleUntil, drawing the window each step so that scrollers (such as NumberPicker's) move. */
    public static void drawUntil(Activity activity, BooleanSupplier condition) {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, since createBitmap throws for a zero width or
        // height before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        idleUntil(() -> {
            // Drawing makes each view call computeScroll, which is what moves a scroller; idling
            // alone would leave it where it was.
            root.draw(new Canvas(bitmap));
            return condition.getAsBoolean();
        });
    }

    /** Builds and shows the activity that `from` started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off Robolectric's recorded list, so each start
        // can be followed once; it gives null when nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        // Only the class name is compared, so a start of the wrong screen fails here rather than
        // inside buildActivity.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        // Runs the new screen's posted work before the caller reads its views.
        idle();
        return controller;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        // idle runs only tasks that are already due and leaves the clock where it is, so delayed
        // work stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the click debounce pass, then clicks the view. */
    public static void tap(Activity activity, int id) {
        // Without this idle, a click soon after the previous one could fall inside the debounce
        // span and be dropped.
        idle();
        click(activity, id);
    }

    /** The texts of the shown TextViews (buttons included), one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, even where its children
        // are VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and a Button counts because it is a TextView. The walk is
        // depth-first in child order, so a title above OK and Cancel buttons gives
        // "Title\nOK\nCancel\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even if compress throws; PNG is lossless, so
        // quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
