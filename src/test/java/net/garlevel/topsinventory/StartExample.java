package net.garlevel.topsinventory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import net.garlevel.topsinventory.Logging.LoggingManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a phone would, against the stand-in TOPS server on this machine: opens the
 * launcher, signs in, allows the permissions when asked, and prints what Home then shows.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartExample extends StandInTest {

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity login = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((EditText) login.findViewById(R.id.editUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnSignIn).performClick();
        waitFor(login::isFinishing);

        Intent toHome = shadowOf(login).getNextStartedActivity();
        Activity home = open(toHome);
        home.onWindowFocusChanged(true);
        Activity onBoarding = open(shadowOf(home).getNextStartedActivity());
        System.out.println("ASKED FOR PERMISSIONS: " + onBoarding.getClass().getSimpleName());
        onBoarding.findViewById(R.id.btnAllowPermissions).performClick();
        shadowOf(onBoarding).getNextStartedActivity(); // the system's permission dialog, where the user allows all
        shadowOf(app).grantPermissions(PERMISSIONS);
        onBoarding.onRequestPermissionsResult(LoggingManager.REQUEST_PERMISSIONS, PERMISSIONS, new int[PERMISSIONS.length]);

        Activity homeAgain = open(shadowOf(onBoarding).getNextStartedActivity());
        homeAgain.onWindowFocusChanged(true);
        waitFor(() -> homeAgain.findViewById(R.id.btnScanInventory).isShown());
        System.out.println("HOME SHOWS: " + text(homeAgain.findViewById(R.id.txtUsername)) + " | "
                + text(homeAgain.findViewById(R.id.tvHomeVersion)) + " | PENDING UPLOADS: "
                + text(homeAgain.findViewById(R.id.txtScannedCount)) + " | INVENTORY: "
                + text(homeAgain.findViewById(R.id.txtInventoryCount)));
    }
}
