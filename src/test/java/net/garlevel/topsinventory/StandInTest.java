/*
 * A base for the app's screen tests: before each test it starts the local server, points the app
 * at it once through a system property, and nulls the app's static singletons so each test's new
 * Application builds them anew; after each test it stops the photo manager, if one was made, and
 * the server. signIn authenticates through the app's own request and session store, and grants
 * permissions. waitFor pumps the main looper while background work ends, because results posted
 * from background threads run only when the looper is idled.
 */
package net.garlevel.topsinventory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.PhotoManager.AMPhotoManager;
import net.garlevel.topsinventory.SupportingFiles.JSONCalls;
import net.garlevel.topsinventory.SupportingFiles.JSONCommunicator;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.TopsStandIn;

/**
 * Runs each test against a fresh stand-in TOPS server on this machine, which the
 * topsinventory.server setting points the app at, with the app's singletons made anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * Sent by signIn; they must be credentials the server accepts.
     */
    static final String USER = "jdoe";
    static final String PASSWORD = "tow2026";
    /**
     * Granted by signIn, so screens that need storage, camera or location do not stop to ask.
     */
    static final String[] PERMISSIONS = {LoggingManager.PERMISSION_WRITE_EXTERNAL_STORAGE,
            LoggingManager.PERMISSION_CAMERA, LoggingManager.PERMISSION_LOCATION};

    /**
     * Class name and static field pairs. Index 1, the photo manager, is read again after each
     * test.
     */
    private static final String[][] SINGLETONS = {
            {SessionManager.class.getName(), "sharedManager"}, {AMPhotoManager.class.getName(), "sPhotoManager"},
            {LoggingManager.class.getName(), "sharedManager"}, {JSONCalls.class.getName(), "sessionManager"}};

    /**
     * Static so it outlives each test: the first start picks any free port, and later starts reuse
     * it, since the system property naming the server is set only once.
     */
    private static int port;
    protected TopsStandIn standIn;
    protected Application app;

    @Before
    public void startStandIn() throws Exception {
        if (port == 0) {
            standIn = TopsStandIn.start(0, Paths.get("stubs/data"));
            port = standIn.port();
            System.setProperty("topsinventory.server", "http://127.0.0.1:" + port);
        } else {
            standIn = TopsStandIn.start(port, Paths.get("stubs/data"));
        }
        app = RuntimeEnvironment.getApplication();
        // The app keeps these for the life of the process; each test gets a new application.
        for (String[] singleton : SINGLETONS) {
            // Setting a static field ignores the target, so null is passed for both.
            field(singleton).set(null, null);
        }
    }

    @After
    public void stopStandIn() throws Exception {
        // Stops the photo manager only if the test made one; calling getInstance alone would
        // create one just to stop it.
        if (field(SINGLETONS[1]).get(null) != null) AMPhotoManager.getInstance(app).stop();
        standIn.stop();
    }

    private static Field field(String[] classAndName) throws ReflectiveOperationException {
        Field field = Class.forName(classAndName[0]).getDeclaredField(classAndName[1]);
        field.setAccessible(true);
        return field;
    }

    /** Signs in through the app's own request and session store, and grants the permissions. */
    void signIn() throws Exception {
        // The session data is read from the answer's towXResponse.Data object.
        JSONObject data = new JSONCommunicator().makeHttpRequest(JSONCalls.buildJSONforAuthentication(USER, PASSWORD))
                .getJSONObject("towXResponse").getJSONObject("Data");
        SessionManager.getInstance(app).setLogin(data);
        SessionManager.getInstance(app).setUsernameAndPassword(USER, PASSWORD);
        // Built only for what its constructor does; the new instance is dropped.
        new JSONCalls(app);
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Lets the main looper run what the background tasks post until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Allows fifteen seconds, checking after each idle and sleeping 20 ms between tries; a
        // condition that already holds returns after one idle, with no sleep.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait quietly.
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        // Compares only against the latest toast, so an earlier matching toast does not count.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
