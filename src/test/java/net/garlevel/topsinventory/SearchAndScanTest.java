/*
 * Exercises the search screen and the barcode scanner from the user's side, against the local
 * server the base class starts for each test. Searches set the text field and click the button,
 * then wait for the background lookup to either start the results list or fill the message label;
 * the results list is then built from the started intent and its row tapped to open the vehicle
 * screen. Scanner tests build the activity with camera features declared and feed decoded text
 * straight into its private callback by reflection, so no camera frames are needed. The barcode
 * tests sign in and sync through Home before scanning.
 */
package net.garlevel.topsinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.garlevel.topsinventory.Model.Vehicle;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class SearchAndScanTest extends StandInTest {

    /**
     * Sets the field before clicking, as a user would, since the click handler is what reads the
     * search term.
     */
    private static void search(SearchViewActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.txtSearchField)).setText(text);
        activity.findViewById(R.id.btnSearch).performClick();
    }

    /**
     * The label the search screen uses both for a too-short term and for a search with no matches.
     */
    private static TextView message(SearchViewActivity activity) {
        return activity.findViewById(R.id.lblSearchMessage);
    }

    @Test
    public void aTagPartWithMatchesListsThemAndATapOpensTheVehicle() throws Exception {
        // Searches go to the server with the signed-in session, so every test here signs in first.
        signIn();
        SearchViewActivity activity = Robolectric.setupActivity(SearchViewActivity.class);
        search(activity, "txk4");
        // The lookup finishes off the main thread, so the test pumps the looper until something is
        // started; peek leaves the intent queued so the next line can take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent toList = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListResultsActivity.class.getName(), toList.getComponent().getClassName());

        // Building the list from the exact intent the search started means it shows only what the
        // search passed along.
        ListResultsActivity list = Robolectric.buildActivity(ListResultsActivity.class, toList).setup().get();
        ListView listView = list.findViewById(R.id.lvResults);
        assertEquals(1, listView.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row, so its text can be read
        // without laying out the list.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("2018 Ford F-150", text(row.findViewById(android.R.id.text1)));
        // Goes through the list's item-click listener at position 0, the same path a tap takes.
        listView.performItemClick(row, 0, 0);
        Intent toVehicle = shadowOf(list).getNextStartedActivity();
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, toVehicle).setup().get();
        assertEquals("9001", master.getCurrentVehicle().getCallKey());
        // Opened from a search result the vehicle screen gets an empty barcode, unlike the scanner
        // path below, which passes the scanned code on.
        assertEquals("", master.getPassedBarCode());
    }

    @Test
    public void noMatchAfterASearchWithMatchesSaysNoResultsFound() throws Exception {
        signIn();
        SearchViewActivity activity = Robolectric.setupActivity(SearchViewActivity.class);
        search(activity, "1G1ZD5ST");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The vehicles travel to the results list as a parcelable list under this extra key.
        ArrayList<Vehicle> first = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra("net.garlevel.topsinventory.vehicles");
        assertEquals(1, first.size());

        // A second search from the same screen: a term with no matches must post the message
        // instead of starting anything.
        search(activity, "QQQQQQ");
        waitFor(() -> text(message(activity)).equals("NO RESULTS FOUND"));
        // The first intent was already taken, so null here means the failed search started nothing
        // new.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A numeric term is also matched as a call number and a barcode.
        search(activity, "100004");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ArrayList<Vehicle> third = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra("net.garlevel.topsinventory.vehicles");
        assertEquals(1, third.size());
        assertEquals("9004", third.get(0).getCallKey());
    }

    @Test
    public void fewerThanFourCharactersSendNothing() throws Exception {
        signIn();
        // With the server stopped, any request would fail; getting the short-term message shows
        // the check is made on the device before anything is sent.
        standIn.stop();
        SearchViewActivity activity = Robolectric.setupActivity(SearchViewActivity.class);
        // " TX " is four characters long yet is still refused, so the surrounding spaces are not
        // counted toward the four.
        search(activity, " TX ");
        assertEquals(activity.getString(R.string.searchNotEnoughCharacters), text(message(activity)));
        // The button stays visible and the screen stays open, so the user can correct the term and
        // try again.
        assertTrue(activity.findViewById(R.id.btnSearch).isShown());
        assertFalse(activity.isFinishing());
    }

    /** The scanner, with the camera's part played by handing its callback a real result. */
    private ActivityController<ScanBarcodeActivity> scannerController(int mode) {
        // Declares the camera and the flash on the package manager before the activity is built,
        // because setup runs its create and resume steps at once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Returns the controller rather than the activity so a test can drive later lifecycle
        // steps such as pause.
        return Robolectric.buildActivity(ScanBarcodeActivity.class, ScanBarcodeActivity.newIntent(app, mode, "")).setup();
    }

    /**
     * For tests that never need the lifecycle after setup.
     */
    private ScanBarcodeActivity openScanner(int mode) {
        return scannerController(mode).get();
    }

    /**
     * The inner view that owns the camera; its camera instance is null while scanning is paused,
     * which is how the tests tell paused from running.
     */
    private static BarcodeView camera(ScanBarcodeActivity scanner) {
        return ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView();
    }

    private static void scan(ScanBarcodeActivity scanner, String text) throws Exception {
        // Reads the private field named callback, so renaming that field in the activity breaks
        // every scanning test.
        Field field = ScanBarcodeActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(scanner)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void scanningAKnownInventoryBarcodeVerifiesRecordsAndOpensTheVehicle() throws Exception {
        signIn();
        // Syncs through Home first, so the codes below are checked after a full sync.
        HomeActivityTest.openHomeAndSync();
        ActivityController<ScanBarcodeActivity> controller = scannerController(ScanBarcodeActivity.MODE_SCAN_INVENTORY);
        ScanBarcodeActivity scanner = controller.get();
        View edit = scanner.findViewById(R.id.btnEditVehicle);
        // Inventory codes arrive as JSON whose "value" member carries the barcode.
        scan(scanner, "{\"value\":\"100005\"}");
        assertEquals("VEHICLE VERIFIED", ShadowToast.getTextOfLatestToast());
        // A verified code pauses the camera for five seconds, so it is not read again at once.
        assertNull(camera(scanner).getCameraInstance());
        // A verified scan is recorded as one row in the ScannedVehicles table.
        assertEquals(1, HomeActivityTest.rows("ScannedVehicles"));
        // The edit button appears only after the scan's lookup has finished, so the test waits for
        // it.
        waitFor(edit::isShown);
        edit.performClick();
        // Leaving pauses the screen, which drops the resume still pending from the scan.
        controller.pause();
        // The pending resume is checked on the activity's private handler, as a message with what
        // equal to 1.
        Field resume = ScanBarcodeActivity.class.getDeclaredField("mHandler");
        resume.setAccessible(true);
        assertFalse(((Handler) resume.get(scanner)).hasMessages(1));
        Intent toVehicle = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), toVehicle.getComponent().getClassName());
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, toVehicle).setup().get();
        assertEquals("9005", master.getCurrentVehicle().getCallKey());
        // Unlike opening from a search, the scanned code is handed to the vehicle screen with the
        // call key.
        assertEquals("100005", master.getPassedBarCode());

        // With SOUNDS off no beep is played.
        SessionManager.getInstance(app).setBoolForKey(SessionManager.APP_SOUNDS, false);
        // A fresh scanner, built after the sounds setting is turned off.
        ScanBarcodeActivity again = openScanner(ScanBarcodeActivity.MODE_SCAN_INVENTORY);
        List<MediaPlayer> beeps = new ArrayList<>();
        // The listener records every media player created from here on; an empty list after the
        // scan means no beep player was made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
        scan(again, "{\"value\":\"999999\"}");
        assertEquals("BARCODE NOT FOUND", ShadowToast.getTextOfLatestToast());
        // An unknown code leaves the edit button hidden, so there is no vehicle to open.
        assertFalse(again.findViewById(R.id.btnEditVehicle).isShown());
        assertTrue(beeps.isEmpty());

        // A plain code, JSON without a value and broken JSON are ignored, and scanning goes on.
        BarcodeView camera = camera(again);
        for (String ignored : new String[]{"PLAIN-4242", "{\"id\":\"1\"}", "{not json"}) {
            scan(again, ignored);
            // A non-null camera after each scan shows none of them paused scanning; the ignored
            // text is the failure message, so a failing case names itself.
            assertNotNull(ignored, camera.getCameraInstance());
        }
    }

    @Test
    public void scanningForAVehicleHandsBackAVinOrANewBarcodeButNotOneInUse() throws Exception {
        signIn();
        HomeActivityTest.openHomeAndSync();
        ScanBarcodeActivity forVin = openScanner(ScanBarcodeActivity.MODE_SCAN_CODE_FOR_VEHICLE);
        // A plain code in this mode is returned to the caller at once, and the screen finishes.
        scan(forVin, "1FTFW1E50JFA00099");
        assertTrue(forVin.isFinishing());
        assertEquals("1FTFW1E50JFA00099", shadowOf(forVin).getResultIntent().getStringExtra(ScanBarcodeActivity.RETURN_CODE_IDENTIFIER));

        // A 17-character code with the leading I gives the 16 after it.
        ScanBarcodeActivity iPrefixed = openScanner(ScanBarcodeActivity.MODE_SCAN_CODE_FOR_VEHICLE);
        scan(iPrefixed, "I1FTFW1E50JFA0009");
        assertEquals("1FTFW1E50JFA0009", shadowOf(iPrefixed).getResultIntent().getStringExtra(ScanBarcodeActivity.RETURN_CODE_IDENTIFIER));

        ScanBarcodeActivity forBarcode = openScanner(ScanBarcodeActivity.MODE_SCAN_CODE_FOR_VEHICLE);
        // A JSON code for a barcode not yet used is returned as well.
        scan(forBarcode, "{\"value\":\"777777\"}");
        // The result code tells the caller it received a barcode rather than a VIN.
        assertEquals(ScanBarcodeActivity.REQUEST_CODE_BARCODE, shadowOf(forBarcode).getResultCode());
        assertEquals("777777", shadowOf(forBarcode).getResultIntent().getStringExtra(ScanBarcodeActivity.RETURN_CODE_IDENTIFIER));

        ScanBarcodeActivity inUse = openScanner(ScanBarcodeActivity.MODE_SCAN_CODE_FOR_VEHICLE);
        // A code that the synced data already assigns is refused: the screen stays open and says
        // so.
        scan(inUse, "{\"value\":\"100001\"}");
        assertEquals("BARCODE IN USE", ShadowToast.getTextOfLatestToast());
        assertFalse(inUse.isFinishing());
    }

    @Test
    public void withoutTheCameraPermissionKeysWorkAndACancelledRequestCloses() throws Exception {
        signIn();
        // Denied before the scanner is built, so setup finds no camera permission.
        shadowOf(app).denyPermissions(ScanBarcodeActivity.PERMISSION_CAMERA);
        ScanBarcodeActivity scanner = openScanner(ScanBarcodeActivity.MODE_SCAN_INVENTORY);
        // Without the camera, the volume key is still handled, and the screen stays open.
        scanner.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(scanner.isFinishing());
        // Accepting the dialog starts the permission request; idling lets the posted request run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request code is read back from the shadow, so the result below matches the request
        // that was made.
        int request = shadowOf(scanner).getLastRequestedPermission().requestCode;
        // The system hands back no results when the request is interrupted.
        scanner.onRequestPermissionsResult(request, new String[]{ScanBarcodeActivity.PERMISSION_CAMERA}, new int[0]);
        // An empty result counts as a refusal, so the scanner closes instead of waiting with no
        // camera.
        assertTrue(scanner.isFinishing());
    }
}
