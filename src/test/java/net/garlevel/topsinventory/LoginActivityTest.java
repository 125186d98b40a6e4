/*
 * Checks LoginActivity's sign-in and the storage-permission path through OnBoardingActivity, using
 * StandInTest's signIn, USER, PASSWORD and PERMISSIONS. signInWith fills both fields on a resumed
 * screen and clicks sign in; the tests then wait for the activity to finish or for a toast, and
 * read the session that SessionManager keeps in shared preferences.
 */
package net.garlevel.topsinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends StandInTest {

    private LoginActivity signInWith(String user, String password) {
        // The screen is brought to resumed before the fields are filled, so the click acts on a
        // live form.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensHome() {
        LoginActivity login = signInWith(USER, PASSWORD);
        // Sign-in completes asynchronously, so the test waits for the activity to finish before
        // reading the activity it started.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = SessionManager.getInstance(app);
        assertTrue(session.isLoggedIn());
        assertEquals(USER, session.getValueForKey(SessionManager.USER_NAME));
        // The org unit key from the sign-in reply is stored along with the user name.
        assertEquals("77", session.getValueForKey(SessionManager.ORGUNIT_KEY));
        // The password itself is not kept on the device.
        assertFalse(app.getSharedPreferences(SessionManager.PREF_NAME, 0).contains(SessionManager.PASSWORD));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = signInWith(USER, "nope");
        // The toast carries the message from the sign-in reply, and the activity stays open and
        // signed out.
        waitForToast("INVALID USER NAME OR PASSWORD");
        assertFalse(login.isFinishing());
        assertFalse(SessionManager.getInstance(app).isLoggedIn());
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        // With standIn stopped, any request would fail, so this shows that an empty password is
        // rejected before anything is sent.
        standIn.stop();
        LoginActivity login = signInWith(USER, "");
        assertEquals("PLEASE ENTER YOUR USER NAME AND PASSWORD", ShadowToast.getTextOfLatestToast());
        // The sign-in button stays visible because no request began.
        assertTrue(login.findViewById(R.id.btnSignIn).isShown());
    }

    @Test
    public void aStoredSessionGoesStraightHome() throws Exception {
        signIn();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // A stored session makes LoginActivity finish during setup and start HomeActivity
        // directly.
        assertTrue(login.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeWithoutStorageSendsToOnboardingWhichOpensHomeOnceGranted() throws Exception {
        signIn();
        // With the permissions denied, HomeActivity finishes when it gains focus and starts
        // OnBoardingActivity.
        shadowOf(app).denyPermissions(PERMISSIONS);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.onWindowFocusChanged(true);
        assertTrue(home.isFinishing());
        assertEquals(OnBoardingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        OnBoardingActivity onBoarding = Robolectric.setupActivity(OnBoardingActivity.class);
        onBoarding.findViewById(R.id.btnAllowPermissions).performClick();
        assertEquals(LoggingManager.REQUEST_PERMISSIONS, shadowOf(onBoarding).getLastRequestedPermission().requestCode);
        shadowOf(onBoarding).getNextStartedActivity(); // the system's permission dialog
        // Three denials, one for each requested permission, leave onboarding open with a message
        // containing REFUSED.
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        onBoarding.onRequestPermissionsResult(LoggingManager.REQUEST_PERMISSIONS, PERMISSIONS, refused);
        assertFalse(onBoarding.isFinishing());
        assertNull(shadowOf(onBoarding).getNextStartedActivity());
        assertTrue(text((TextView) onBoarding.findViewById(R.id.tvOnBoardingMessage)).contains("REFUSED"));

        shadowOf(app).grantPermissions(PERMISSIONS);
        // new int[3] is all zeros, which equals PERMISSION_GRANTED; the shadow grant above also
        // makes any later permission check pass.
        onBoarding.onRequestPermissionsResult(LoggingManager.REQUEST_PERMISSIONS, PERMISSIONS, new int[3]);
        assertTrue(onBoarding.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(onBoarding).getNextStartedActivity().getComponent().getClassName());
    }
}
