package net.garlevel.topsinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.garlevel.topsinventory.Model.Vehicle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VehicleEditTest extends StandInTest {

    /** Signed in, with the lists and the inventory synced by Home. */
    void syncedSignIn() throws Exception {
        signIn();
        HomeActivityTest.openHomeAndSync();
    }

    MasterActivity openVehicle(String callKey) throws Exception {
        Vehicle vehicle = new Vehicle(new JSONObject(standIn.vehicle(callKey)).toString());
        return Robolectric.buildActivity(MasterActivity.class, MasterActivity.newIntent(app, vehicle, "")).setup().get();
    }

    static void type(MasterActivity master, int field, String text) {
        ((EditText) master.findViewById(field)).setText(text);
    }

    static String lastDialogMessage() {
        return "" + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    static String savedColumn(String column) {
        try (SQLiteDatabase db = HomeActivityTest.database();
             Cursor cursor = db.rawQuery("SELECT " + column + " FROM EditedVehicles", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void aValidSaveWritesTheEditAndTheBarcodeScan() throws Exception {
        syncedSignIn();
        MasterActivity master = openVehicle("9002");
        assertEquals("100002", text(master.findViewById(R.id.tvBarcode)));
        type(master, R.id.editColor, "dark blue");
        type(master, R.id.editLot, "impound annex");
        master.findViewById(R.id.btnSaveVehicle).performClick();
        assertEquals("VEHICLE CHANGES SAVED", ShadowToast.getTextOfLatestToast());
        assertEquals("Dark Blue", savedColumn("ColorName"));
        // The typed lot name saves that lot's key.
        assertEquals("103", savedColumn("Lot"));
        assertEquals("9002", savedColumn("CallKey"));
        assertEquals(1, HomeActivityTest.rows("ScannedVehicles"));
        // Nothing is left unsaved, so Back leaves at once.
        master.onBackPressed();
        assertTrue(master.isFinishing());
    }

    @Test
    public void eachCheckRefusesAnUnknownValueWithItsAlert() throws Exception {
        syncedSignIn();
        Object[][] cases = {{R.id.editState, "ZZ", "STATE"}, {R.id.editColor, "Plaid", "COLOR"}, {R.id.editMake, "Yugo", "MAKE"},
                {R.id.editModel, "Model T", "MODEL"}, {R.id.editBody, "Tank", "BODY"}, {R.id.editLot, "Moon Base", "LOT"}};
        for (Object[] c : cases) {
            MasterActivity master = openVehicle("9003");
            type(master, (int) c[0], (String) c[1]);
            master.findViewById(R.id.btnSaveVehicle).performClick();
            assertEquals("Entered " + c[2] + " is not valid.", lastDialogMessage());
        }
        assertEquals(0, HomeActivityTest.rows("EditedVehicles"));
    }

    private static AlertDialog askOnBack(MasterActivity master) {
        master.onBackPressed();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingWithChangesAsksToSave() throws Exception {
        syncedSignIn();
        MasterActivity master = openVehicle("9004");
        type(master, R.id.editColor, "Plaid");
        press(askOnBack(master), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(master.isFinishing());
        // SAVE with a refused check keeps the screen open on its alert.
        press(askOnBack(master), DialogInterface.BUTTON_POSITIVE);
        assertFalse(master.isFinishing());
        assertEquals("Entered COLOR is not valid.", lastDialogMessage());
        type(master, R.id.editColor, "Green");
        press(askOnBack(master), DialogInterface.BUTTON_POSITIVE);
        assertTrue(master.isFinishing());
        assertEquals("Green", savedColumn("ColorName"));

        MasterActivity other = openVehicle("9005");
        type(other, R.id.editColor, "Blue");
        press(askOnBack(other), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
        assertEquals(1, HomeActivityTest.rows("EditedVehicles"));
    }

    /** The vehicle screen's scan button, and the scanner's answer handed back to it. */
    static void scanBack(MasterActivity master, int button, String code) {
        shadowOf(master.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        master.findViewById(button).performClick();
        Intent toScanner = shadowOf(master).getNextStartedActivityForResult().intent;
        assertEquals(ScanBarcodeActivity.class.getName(), toScanner.getComponent().getClassName());
        shadowOf(master).receiveResult(toScanner, ScanBarcodeActivity.REQUEST_CODE_BARCODE,
                new Intent().putExtra(ScanBarcodeActivity.RETURN_CODE_IDENTIFIER, code));
    }

    @Test
    public void aScannedVinIsDecodedIntoYearMakeModelAndBody() throws Exception {
        syncedSignIn();
        MasterActivity master = openVehicle("9011");
        scanBack(master, R.id.btnScanVIN, "JTDKN3DU5A0123456");
        waitFor(() -> text(master.findViewById(R.id.editModel)).equals("Prius"));
        assertEquals("2010", text(master.findViewById(R.id.editYear)));
        assertEquals("Toyota", text(master.findViewById(R.id.editMake)));
        assertEquals("Hatchback", text(master.findViewById(R.id.editBody)));
        assertEquals("JTDKN3DU5A0123456", text(master.findViewById(R.id.editVIN)));
    }

    @Test
    public void anUnknownVinShowsTheServersError() throws Exception {
        syncedSignIn();
        MasterActivity master = openVehicle("9011");
        scanBack(master, R.id.btnScanVIN, "9ZZZZZZZZA0000000");
        waitForToast("ERROR FROM TOPS: VIN 9ZZZZZZZZA0000000 COULD NOT BE DECODED");
        assertEquals("Durango", text(master.findViewById(R.id.editModel)));

        // With no answer at all the scan button comes back too.
        standIn.stop();
        scanBack(master, R.id.btnScanVIN, "JTDKN3DU5A0123456");
        waitForToast("TRANSACTION DecodeVIN FAILED: RETURNED DATA WAS NULL");
        assertTrue(master.findViewById(R.id.btnScanVIN).isShown());
        assertFalse(master.findViewById(R.id.pbCheckVIN).isShown());
    }

    @Test
    public void aScannedNewBarcodeIsSetAndOneInUseIsRefused() throws Exception {
        syncedSignIn();
        // Vehicle 9012 has no barcode yet.
        MasterActivity master = openVehicle("9012");
        scanBack(master, R.id.btnScanBarcode, "100001");
        assertEquals("BARCODE IN USE", ShadowToast.getTextOfLatestToast());
        scanBack(master, R.id.btnScanBarcode, "777777");
        assertEquals("777777", text(master.findViewById(R.id.tvBarcode)));
        master.findViewById(R.id.btnSaveVehicle).performClick();
        assertEquals("777777", savedColumn("BarCode"));
    }
}
