/*
 * Covers the settings screen against the local server: the re-sync chain and how it ends on an
 * error answer or on no answer, scrolling on a short screen, storing of each switch, the logout
 * question about queued photos with each of its three answers, and the hidden error report with
 * its send and clear actions. Logout runs from Home, because Home starts Settings for a result and
 * asks the photo question once that result comes back. The error report checks hold the server's
 * monitor to keep its HTTP checks from ending, which shows the screen opens before they are done.
 */
package net.garlevel.topsinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.garlevel.topsinventory.Logging.ErrorReportingActivity;
import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.PhotoManager.AMPhotoManager;
import net.garlevel.topsinventory.SupportingFiles.JSONCalls;
import net.garlevel.topsinventory.SupportingFiles.JSONCommunicator;
import net.garlevel.topsinventory.SupportingFiles.MMCBManager;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends StandInTest {

    /**
     * The five list names; each is saved in the app's files directory as name + "." + FILE_EXT.
     */
    static final String[] LIST_FILES = {MMCBManager.SET_MAKES, MMCBManager.SET_MODELS, MMCBManager.SET_COLORS,
            MMCBManager.SET_BODYS, MMCBManager.SET_LOTS};

    /** Settings' re-sync button, as the user taps it; returns once the chain has ended. */
    static SettingsActivity resync() {
        // Other tests call this too, to reach a synced state.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.btnReSynce).performClick();
        // The wait passes as soon as the button is visible, so it relies on the button being
        // hidden while the chain runs.
        waitFor(() -> settings.findViewById(R.id.btnReSynce).getVisibility() == View.VISIBLE);
        return settings;
    }

    @Test
    public void resyncWritesTheFiveListFiles() throws Exception {
        signIn();
        // Before any sync the lists read as empty.
        assertEquals(0, MMCBManager.getColors(app).length());
        // All three reads give length 0 before any list has been fetched.
        assertEquals(0, MMCBManager.getBodys(app).length());
        assertEquals(0, MMCBManager.getSpecialAccessApps(app).length());
        resync();
        for (String list : LIST_FILES) {
            // The list name is the failure message, so a missing file names itself.
            assertTrue(list, new File(app.getFilesDir(), list + "." + MMCBManager.FILE_EXT).exists());
        }
        // The lots file holds an AllLots array; its first entry comes from the server's data.
        assertEquals("Main Lot", MMCBManager.getLots(app).getJSONArray("AllLots").getJSONObject(0).getString("NAME"));
    }

    @Test
    public void anErrorsAnswerStopsTheChainAndIsLogged() throws Exception {
        signIn();
        // Replacing the stored session id makes the server answer the first call with an error.
        SessionManager.getInstance(app).setValueForKey(SessionManager.SESSION_ID, "expired");
        resync();
        assertEquals("ERROR FROM TOPS: INVALID OR EXPIRED SESSION", ShadowToast.getTextOfLatestToast());
        // The chain stopped at its first call, so not even the makes file was written.
        assertFalse(new File(app.getFilesDir(), MMCBManager.SET_MAKES + "." + MMCBManager.FILE_EXT).exists());
        // The same error is also appended to the app's log report.
        assertTrue(LoggingManager.getInstance(app).getLogReport().contains("INVALID OR EXPIRED SESSION"));
    }

    @Test
    public void noAnswerEndsTheResyncAndBringsTheButtonBack() throws Exception {
        signIn();
        // With no server, the first call in the chain, GetMakes, gets no data, and the toast names
        // it.
        standIn.stop();
        resync();
        assertEquals("TRANSACTION GetMakes FAILED: RETURNED DATA WAS NULL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void thePageScrollsOnASmallScreen() throws Exception {
        signIn();
        ScrollView page = Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.activity_settings);
        // Idles so the layout has run before the touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Worked through: the touch goes down at y 150 and moves to 100 and 50, then lifts at
            // 0, ten milliseconds apart, dragging the finger up 150 pixels and scrolling the page
            // down.
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, actions[i], 5, 150 - 50 * i, 0));
        }
        assertTrue(page.getScrollY() > 0);
    }

    @Test
    public void eachSwitchIsStoredAndShownAgain() throws Exception {
        signIn();
        int[] switches = {R.id.swVibrations, R.id.swSounds, R.id.swUploadPhotosOnWifiOnly, R.id.swSavePhotosToCameraRoll};
        // Paired by index with the switches above.
        String[] keys = {SessionManager.APP_VIBRATE, SessionManager.APP_SOUNDS, SessionManager.APP_UPLOAD_WIFI_ONLY,
                SessionManager.APP_SAVE_PHOTOS_TO_CAMERA_ROLL};
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        for (int i = 0; i < switches.length; i++) {
            boolean before = SessionManager.getInstance(app).getBoolForKey(keys[i]);
            // A click toggles the switch and fires its listener; the stored value must flip from
            // whatever it was.
            settings.findViewById(switches[i]).performClick();
            assertEquals(keys[i], !before, SessionManager.getInstance(app).getBoolForKey(keys[i]));
        }
        // A new screen must show each switch in the state that was stored.
        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        for (int i = 0; i < switches.length; i++) {
            assertEquals(keys[i], SessionManager.getInstance(app).getBoolForKey(keys[i]), ((Switch) again.findViewById(switches[i])).isChecked());
        }
    }

    /** Home, Settings' LOG OUT, and the answer to the photo question; returns Home. */
    private HomeActivity answerLogoutQuestion(int button) {
        SessionManager.getInstance(app).setBoolForKey(SessionManager.APP_START_PHOTOMANAGER, false);
        // One queued photo gives the logout question something to keep or delete.
        AMPhotoManager.getInstance(app).addImageToQueue("PHOTO1", "/nowhere.jpg", "{}", () -> { });
        HomeActivity home = HomeActivityTest.openHome();
        home.findViewById(R.id.btnSettings).performClick();
        // Home starts Settings for a result; the same intent is used below to hand the result
        // back.
        Intent toSettings = shadowOf(home).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // Logging out finishes Settings with a result for Home.
        settings.doLogout(null);
        assertTrue(settings.isFinishing());
        // Delivers Settings' result to Home, which then shows the photo question.
        shadowOf(home).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the chosen answer posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * For the two answers that log out: the session is ended locally and Login is started.
     */
    private void logOutWithQueuedPhotos(int button) {
        HomeActivity home = answerLogoutQuestion(button);
        assertFalse(SessionManager.getInstance(app).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutSaveThemKeepsTheQueueAndEndsTheSession() throws Exception {
        signIn();
        // A request that carries the session as it stands before logout, so it can be replayed
        // after it.
        String oldSession = JSONCalls.buildJSONWithNounVerbDictionary("Other", "GetVersions", null);
        // Neutral is the save answer: the queued photo stays.
        logOutWithQueuedPhotos(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, AMPhotoManager.getInstance(app).getQueueCount());
        // The session is ended on the server in the background, so the test polls until replaying
        // the old request is refused.
        waitFor(() -> new JSONCommunicator().makeHttpRequest(oldSession).toString().contains("INVALID OR EXPIRED SESSION"));
    }

    @Test
    public void logoutCancelKeepsTheSessionOnBothSides() throws Exception {
        signIn();
        String session = JSONCalls.buildJSONWithNounVerbDictionary("Other", "GetVersions", null);
        // Positive is the cancel answer: no logout happens.
        answerLogoutQuestion(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SessionManager.getInstance(app).isLoggedIn());
        // Whatever the app's background tasks had queued has run once this has.
        CountDownLatch tasksRan = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksRan::countDown);
        assertTrue(tasksRan.await(15, TimeUnit.SECONDS));
        // Replaying the request still works, so the server still accepts the session.
        assertFalse(new JSONCommunicator().makeHttpRequest(session).toString().contains("INVALID OR EXPIRED SESSION"));
    }

    @Test
    public void logoutDeleteThemEmptiesTheQueue() throws Exception {
        signIn();
        // Negative is the delete answer: the queue is emptied.
        logOutWithQueuedPhotos(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, AMPhotoManager.getInstance(app).getQueueCount());
    }

    /**
     * A down and an up at the same point and time, delivered through dispatch the way a finger's
     * tap is.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void errorReportShowsTheReportAndLogClearsAndMailsIt() throws Exception {
        signIn();
        LoggingManager.getInstance(app).addLogToReport("SCANNER JAMMED");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        View button = settings.findViewById(R.id.btnErrorReport);
        // The error report button starts hidden.
        assertFalse(button.isShown());
        tap(settings.findViewById(R.id.activity_settings));
        // Two taps on the page reveal the button.
        tap(settings.findViewById(R.id.activity_settings));
        assertTrue(button.isShown());
        button.performClick();
        Intent toReport = shadowOf(settings).getNextStartedActivity();
        assertEquals(ErrorReportingActivity.class.getName(), toReport.getComponent().getClassName());

        // The report's HTTP checks run off the UI thread: while the stand-in is held none of them
        // can end, yet the screen opens at once.
        ErrorReportingActivity report;
        synchronized (standIn) {
            report = Robolectric.buildActivity(ErrorReportingActivity.class, toReport).setup().get();
            // The log view is still empty, so it is filled only once the checks have ended.
            assertEquals("", text(report.findViewById(R.id.tvErrorLog)));
        }
        TextView log = report.findViewById(R.id.tvErrorLog);
        waitFor(() -> text(log).contains("SCANNER JAMMED"));
        assertTrue(text(log).contains("ANDROID DEVICE REPORT"));
        // The finished report holds the log, a device report and the result of each HTTP check.
        assertTrue(text(log).contains("HTTP RESULT 200 FOR API URL"));

        synchronized (standIn) {
            report.findViewById(R.id.btnSendReport).performClick();
            // Sending also waits on the server, so nothing has been started while it is held.
            assertNull(shadowOf(report).peekNextStartedActivity());
        }
        waitFor(() -> shadowOf(report).peekNextStartedActivity() != null);
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("START OF LOGGED ERRORS"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("SCANNER JAMMED"));

        report.findViewById(R.id.btnClearLog).performClick();
        // Clearing asks first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(log).endsWith("NO LOGGED MESSAGES"));
        // The view then says there are no messages, and the stored report is empty.
        assertEquals("", LoggingManager.getInstance(app).getLogReport());
    }
}
