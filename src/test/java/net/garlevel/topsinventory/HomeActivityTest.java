/*
 * Drives HomeActivity under Robolectric against the app's own SQLite database and the standIn
 * object that StandInTest sets up, covering the inventory download, the push of saved edits and
 * scans, and their failure paths. Each test calls signIn first, often seeds EditedVehicles or
 * ScannedVehicles through database() before the activity opens so that the first pass finds them,
 * and then polls visible text, colours or row counts with waitFor. PhotosTest reuses openHome, so
 * a change to how it opens or focuses the screen affects both classes.
 */
package net.garlevel.topsinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import net.garlevel.topsinventory.SupportingFiles.AppConfig;
import net.garlevel.topsinventory.SupportingFiles.DBManager;
import net.garlevel.topsinventory.SupportingFiles.MMCBManager;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends StandInTest {

    static HomeActivity openHome() {
        // setupActivity runs create, start and resume; window focus is then given by hand, because
        // the home screen does work when it gains focus, as the recount in the first test shows.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.onWindowFocusChanged(true);
        return home;
    }

    /** Home after its first inventory download has finished and its buttons are back. */
    static HomeActivity openHomeAndSync() {
        HomeActivity home = openHome();
        // Both conditions are needed: the scan button coming back alone would not prove that the
        // lots file exists, and later checks read the list files that the sync writes.
        waitFor(() -> home.findViewById(R.id.btnScanInventory).isShown()
                && new File(home.getFilesDir(), MMCBManager.SET_LOTS + ".json").exists());
        return home;
    }

    static void tap(TextView view) {
        // A single ACTION_DOWN at (1, 1) with no meta state and no matching up event is all the
        // tap sends, so only a touch listener that acts on the down event will respond.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The app's database, copied from the asset by the app's DBManager when it is not there yet. */
    static SQLiteDatabase database() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // createDataBase runs on every call, so a test that seeds rows before HomeActivity
            // opens still finds the tables; an IOException becomes an AssertionError so the test
            // fails at once with its cause.
            new DBManager(app, AppConfig.kInventoryDB).createDataBase();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Each call opens a new read-write handle, and the caller owns it: rows() and the tests
        // close it with try-with-resources.
        return SQLiteDatabase.openDatabase(app.getDatabasePath(AppConfig.kInventoryDB).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Rows in the table, or -1 while a download has dropped it to build it anew. */
    static long rows(String table) {
        try (SQLiteDatabase db = database()) {
            return android.database.DatabaseUtils.queryNumEntries(db, table);
        } catch (android.database.sqlite.SQLiteException e) {
            return -1;
        }
    }

    @Test
    public void homeOpensOnTheCopiedDatabaseAndShowsItsCounts() throws Exception {
        signIn();
        HomeActivity home = openHomeAndSync();
        // No scans were seeded, so the scanned count is 0, while the inventory label and the cache
        // table must agree on 10 rows.
        assertEquals("10", text(home.findViewById(R.id.txtInventoryCount)));
        assertEquals(USER, text(home.findViewById(R.id.txtUsername)));
        assertEquals("VERSION: 1.0", text(home.findViewById(R.id.tvHomeVersion)));
        assertEquals("0", text(home.findViewById(R.id.txtScannedCount)));
        assertEquals(10, rows("tblInventoryCache"));
        // Regaining focus counts the cached rows again.
        home.onWindowFocusChanged(true);
        assertEquals("10", text(home.findViewById(R.id.txtInventoryCount)));
        // The list sync wrote the files VechicleFragment reads.
        assertEquals(6, MMCBManager.getMakes(app).getJSONArray("AllMakes").length());
        assertEquals(8, MMCBManager.getColors(app).length());
    }

    @Test
    public void withTheListsJustSyncedTheInventoryIsDueAgainTheNextDay() throws Exception {
        signIn();
        openHomeAndSync();
        // The stamps are parsed in GMT with the app's own format, so the results are epoch
        // milliseconds that can be compared with System.currentTimeMillis.
        SimpleDateFormat format = new SimpleDateFormat(AppConfig.DEFAULT_DATE_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("gmt"));
        SessionManager session = SessionManager.getInstance(app);
        long inventoryDue = format.parse(session.getValueForKey(SessionManager.APP_LAST_INVENTORY_UPDATE)).getTime();
        long listsDue = format.parse(session.getValueForKey(SessionManager.APP_LAST_MMCB_UPDATE)).getTime();
        long day = Duration.ofDays(1).toMillis();
        // The inventory stamp may lie at most one day ahead, while the list stamp must lie more
        // than 30 days ahead, so a new list sync is not due soon.
        assertTrue(inventoryDue <= System.currentTimeMillis() + day);
        assertTrue(listsDue > System.currentTimeMillis() + 30 * day);
    }

    @Test
    public void tappingTheInventoryCountAndConfirmingDownloadsItAgain() throws Exception {
        signIn();
        HomeActivity home = openHomeAndSync();
        try (SQLiteDatabase db = database()) {
            // Emptying the cache here means the count of 10 awaited below can only come from the
            // second download.
            db.delete("tblInventoryCache", null, null);
        }
        TextView count = home.findViewById(R.id.txtInventoryCount);
        tap(count);
        // Tapping the count opens a confirmation dialog, and its positive button starts the
        // download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The table and the label are awaited together, because the rows can land before the label
        // is refreshed.
        waitFor(() -> rows("tblInventoryCache") == 10 && text(count).equals("10"));
    }

    @Test
    public void newerAndroidVersionShowsTheNotice() throws Exception {
        // The version label reads 1.0, so setting a higher Android version on standIn makes the
        // version check report an update.
        standIn.androidVersion = "1.0.1";
        signIn();
        HomeActivity home = openHome();
        TextView user = home.findViewById(R.id.txtUsername);
        // The notice takes the place of the user name in that field.
        waitFor(() -> text(user).equals("NEW VERSION AVAILABLE"));
    }

    @Test
    public void savedEditsAndScansArePushedAndLeaveTheirTables() throws Exception {
        signIn();
        try (SQLiteDatabase db = database()) {
            // The edit carries non-ASCII text in OtherVehicleInfo, which is checked below to
            // arrive unchanged.
            db.execSQL("INSERT INTO EditedVehicles (CallKey, Year, BarCode, MakeName, ModelName, ColorName, BodyTypeName, Tag, TagStateKey, VIN, Odometer, OtherVehicleInfo, LotLocation, Lot) "
                    + "VALUES ('9002', '2014', NULL, 'Ford', 'Focus', 'Red', 'Sedan', 'ABC1234', 'OK', '1FADP3F2XEL000002', '123', 'Señal rota', 'Row Z', '102')");
            db.execSQL("INSERT INTO ScannedVehicles (BarCode, LotKey, TimeStamp) VALUES ('100003', '', '2026-12-01 10:00:00')");
        }
        HomeActivity home = openHome();
        waitFor(() -> rows("EditedVehicles") == 0);
        // The OtherVehicleInfo column reaches standIn under the key ExtraVehicleInfo.
        assertEquals("Señal rota", standIn.vehicle("9002").get("ExtraVehicleInfo"));
        assertEquals("North Yard", standIn.vehicle("9002").get("LotName"));
        // Scans go once no edit is left, on the next 25 s pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        waitFor(() -> rows("ScannedVehicles") == 0);
        // The scan's BarCode column is sent under the key Barcode.
        assertEquals("100003", standIn.scans.get(0).get("Barcode"));
        // The pending label is refreshed after the push, so it gets its own wait.
        waitFor(() -> text(home.findViewById(R.id.txtScannedCount)).equals("0"));
    }

    @Test
    public void aPushStillRunningIsNotSentAgainByTheNextPass() throws Exception {
        signIn();
        try (SQLiteDatabase db = database()) {
            db.execSQL("INSERT INTO ScannedVehicles (BarCode, LotKey, TimeStamp) VALUES ('100003', '', '2026-12-01 10:00:00')");
            db.execSQL("INSERT INTO ScannedVehicles (BarCode, LotKey, TimeStamp) VALUES ('100004', '', '2026-12-01 10:01:00')");
        }
        PausedExecutorService tasks = new PausedExecutorService();
        // From here on, AsyncTasks queue on a paused executor, so the test chooses when each
        // background step runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Robolectric.setupActivity(HomeActivity.class);
        // The version check and the first scan's push end; the second push still waits its turn.
        tasks.runNext();
        tasks.runNext();
        // Idling the main looper delivers the finished tasks' results, and the successful push
        // deletes the first row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows("ScannedVehicles"));
        // The 25 s pass fires while the second push is still queued; had it queued the same scan
        // again, runAll would leave standIn with more than 2 scans.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows("ScannedVehicles"));
        assertEquals(2, standIn.scans.size());
    }

    @Test
    public void withNoAnswerFromTopsAPushKeepsItsRowAndTheDownloadGivesTheButtonsBack() throws Exception {
        signIn();
        try (SQLiteDatabase db = database()) {
            db.execSQL("INSERT INTO ScannedVehicles (BarCode, LotKey, TimeStamp) VALUES ('100003', '', '2026-12-01 10:00:00')");
        }
        // Once standIn is stopped, no request from the app gets an answer.
        standIn.stop();
        HomeActivity home = openHome();
        TextView pending = home.findViewById(R.id.txtScannedCount);
        int red = ContextCompat.getColor(app, R.color.COLOR_TXI_RED);
        // The background is checked for being a ColorDrawable before its colour is read, since a
        // failed push is shown by a red background on the count.
        waitFor(() -> pending.getBackground() instanceof ColorDrawable && ((ColorDrawable) pending.getBackground()).getColor() == red);
        // The unsent scan stays in its table for a later pass.
        assertEquals(1, rows("ScannedVehicles"));
        waitFor(() -> home.findViewById(R.id.btnSettings).isShown());
        // The inventory download fails as well, yet the buttons return, the label reads ERROR and
        // the progress bar is gone.
        assertEquals("ERROR", text(home.findViewById(R.id.lblInvetory)));
        assertEquals(View.GONE, home.findViewById(R.id.pbGetInventory).getVisibility());
    }

    @Test
    public void aRefusedPushTurnsTheCountRedAndOkCancelsIt() throws Exception {
        signIn();
        try (SQLiteDatabase db = database()) {
            // This barcode is answered with a refusal, whose text the dialog below shows.
            db.execSQL("INSERT INTO ScannedVehicles (BarCode, LotKey, TimeStamp) VALUES ('424242', '', '2026-12-01 10:00:00')");
        }
        HomeActivity home = openHome();
        TextView pending = home.findViewById(R.id.txtScannedCount);
        int red = ContextCompat.getColor(app, R.color.COLOR_TXI_RED);
        waitFor(() -> pending.getBackground() instanceof ColorDrawable && ((ColorDrawable) pending.getBackground()).getColor() == red);
        assertEquals(1, rows("ScannedVehicles"));

        // Tapping the red count shows the refusal reason; OK cancels that update, which deletes
        // the row, shows a toast and resets the count to 0.
        tap(pending);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BARCODE 424242 IS NOT IN THE INVENTORY", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows("ScannedVehicles"));
        assertEquals("Vehicle Update Canceled", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(pending));
    }
}
