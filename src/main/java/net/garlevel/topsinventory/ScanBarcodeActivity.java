/*
 * Runs a camera barcode scanner in one of two modes chosen by the launching intent, and acts on
 * each decoded code. The ZXing view decodes continuously, and its callback pauses the view so that
 * processBarcode handles one code at a time. Each path then either resumes the view or finishes
 * the screen. In the vehicle-code mode, a new code is checked against the local inventory cache,
 * recorded with the passed lot key and handed back to the caller as the activity result. In the
 * inventory mode, every tokenized code is recorded; a cached one is also looked up on the server
 * through a FindVehicles transaction whose reply arrives in processResults, and a vehicle in that
 * reply unlocks the edit button that opens it.
 */
package net.garlevel.topsinventory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.Model.Vehicle;
import net.garlevel.topsinventory.SupportingFiles.AppConfig;
import net.garlevel.topsinventory.SupportingFiles.DBManager;
import net.garlevel.topsinventory.SupportingFiles.JSONTransaction;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IMPORTANT: TOKENIZED STRING PASSES OBJECT
 * {"value" : "16" }
 */

public class ScanBarcodeActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener, JSONTransaction.TransactionResponse {

    /**
     * Local inventory database; isScanInDB reads tblInventoryCache and addScanToDB writes
     * ScannedVehicles through it.
     */
    private DBManager dbInventory;

    // MENU Items..
    private Button btnFlashLight;
    /**
     * Hidden in both modes at start; only processVehicle shows it, after the server returns a
     * vehicle, and processScanForInventory hides it again for each new scan.
     */
    private Button btnEditVehicle;
    /**
     * Torch state flipped by flipFlashLight; it starts off, and the button label always names the
     * next action.
     */
    private boolean isFlashOn = false;

    // VAR FOR DATA TASKS
    public static final int MODE_SCAN_INVENTORY        = 44;
    /**
     * Values passed as the mode extra by newIntent; a missing extra reads as 0, which matches
     * neither mode.
     */
    public static final int MODE_SCAN_CODE_FOR_VEHICLE = 55;

    // TAGS
    private String TAG = getClass().getSimpleName();
    /**
     * Sent back as the result code instead of RESULT_OK, so a caller must compare the result code
     * with this value before reading the string stored under RETURN_CODE_IDENTIFIER.
     */
    public static final int REQUEST_CODE_BARCODE = 2222;
    public static final String RETURN_CODE_IDENTIFIER = "net.garlevel.topsinventory.return_code";
    /**
     * Extra keys used only between newIntent and onCreate.
     */
    private static final String REQUEST_SCANNER_MODE = "net.garlevel.topsinventory.scannermode";
    private static final String REQUEST_LOT_KEY = "net.garlevel.topsinventory.LOTKEY";

    // CONSTANTS
    public static final String PERMISSION_CAMERA = "android.permission.CAMERA";
    /**
     * Matched in onRequestPermissionsResult to tell the camera request apart from any other.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 99;

    // VAR
    private int WORK_MODE;

    // Vehicle when found in inventory table
    private Vehicle mVehicle;

    // scanned barcode value
    private String scannedValue;

    // SET LOT KEY (IF DOING RECEIVING DETAIL)
    private String passedLotKey;

    // ALLOWS US TO PLAY SOUNDS
    private MediaPlayer mMediaPlayer;

    // CAMERA
    private CompoundBarcodeView mBarcodeView;

    // FACTORY CONSTRUCTOR
    public static Intent newIntent(Context packageContext, int mode, String lotKey) {
        // The lot key may be null; vehicle-code mode stores it with each accepted scan, while
        // inventory mode stores an empty lot key instead.
        Intent i = new Intent(packageContext, ScanBarcodeActivity.class);
        i.putExtra(REQUEST_SCANNER_MODE, mode);
        i.putExtra(REQUEST_LOT_KEY, lotKey);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CUSTOM LAYOUT
        setContentView(R.layout.activity_scan_barcode);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // BACK BUTTON ON HEADER BAR
            actionBar.setDisplayHomeAsUpEnabled(true);
            // TITLE
            actionBar.setTitle("SCAN CODE");
            // HEADER BAR COLOR
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREY)));
        }

        // GET DATA FROM INTENT (ALLOWS CONTEXTUAL DISPLAY OF INFORMATION)
        Intent passedIntent = getIntent();
        // Read before the button setup below and before any scan, since both branch on the mode.
        WORK_MODE = passedIntent.getIntExtra(REQUEST_SCANNER_MODE, 0);
        passedLotKey = passedIntent.getStringExtra(REQUEST_LOT_KEY);

        // The database is opened before scanning can start, because a decoded code is checked
        // against it at once.
        initializeDatabases();

        // button in title bar
        btnFlashLight = findViewById(R.id.btnFlashlight);
        btnEditVehicle = findViewById(R.id.btnEditVehicle);

        // Only inventory mode wires the edit button's click; both branches keep it hidden until
        // processVehicle reveals it.
        if (WORK_MODE == MODE_SCAN_INVENTORY) {
            btnEditVehicle.setVisibility(View.GONE);
            btnEditVehicle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editVehicleHandler(v);
                }
            });
        } else {
            // TOP RIGHT BUTTON
            btnEditVehicle.setVisibility(View.GONE);
        }

        // CHECK IF DEVICE HAS A FLASH
        if (!Utilities.hasSystemFeature(getApplicationContext(), PackageManager.FEATURE_CAMERA_FLASH)) {
            // A missing flash only hides the torch button; scanning still goes ahead.
            btnFlashLight.setVisibility(View.GONE);
            if (AppConfig.LOG_ERROR_MESSAGES) {
                LoggingManager.getInstance(this).addLogToReport(TAG + " YOUR DEVICE DOES NOT HAVE A FLASH");
            }
            Toast.makeText(this, "YOUR DEVICE DOES NOT HAVE A FLASH", Toast.LENGTH_LONG).show();
        }

        // CHECK FOR CAMERA AND CAMERA PERMISSION
        if (Utilities.hasSystemFeature(getApplicationContext(), PackageManager.FEATURE_CAMERA)) {
            // Without permission the dialog asks first, and decoding starts later from
            // onRequestPermissionsResult once access is granted.
            if (!Utilities.isPermissionGranted(getApplicationContext(), PERMISSION_CAMERA)) {
                showPermissionDialogue(new String[] {PERMISSION_CAMERA}, "TOPS NEEDS CAMERA ACCESS", REQUEST_CODE_PERMISSION_CAMERA);
            } else {
                startDecoding();
            }
        } else {
            if (AppConfig.LOG_ERROR_MESSAGES) {
                LoggingManager.getInstance(this).addLogToReport(TAG + " YOUR DEVICE DOES NOT HAVE A CAMERA");
            }
            Toast.makeText(this, "YOUR DEVICE DOES NOT HAVE A CAMERA", Toast.LENGTH_LONG).show();
            // With no camera the screen closes straight away; mBarcodeView is still null here, so
            // dismissView skips the pause.
            dismissView();
        }
    }

    @Override
    protected void onDestroy() {
        // Turning the torch off keeps the flash from staying lit after the screen is gone; the
        // view exists only once startDecoding has run.
        if (mBarcodeView != null) {
            mBarcodeView.setTorchOff();
        }
        // The beep player holds native resources until it is released.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    // DELEGATE METHOD
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Automatic handling of home/up actions
        if (item.getItemId() == android.R.id.home){
            // The up arrow in the header acts like the back key, so both routes end in
            // dismissView.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // DELEGATE METHOD
    @Override
    public void onBackPressed() {
        dismissView();
    }

    private void dismissView() {
        // The camera is paused before finishing; the null check covers screens closed before
        // decoding began.
        if (mBarcodeView != null) {
            mBarcodeView.pause();
        }
        finish();
    }


    public void initializeDatabases() {
        // INITIALIZE DATA BASES
        dbInventory = new DBManager(this, AppConfig.kInventoryDB);
        try {
            // createDataBase prepares the database and connect then opens it; an IOException is
            // only printed and onCreate carries on.
            dbInventory.createDataBase();
            dbInventory.connect(this, AppConfig.kInventoryDB);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showPermissionDialogue(final String [] permissions, String message, final int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("PERMISSION NECESSARY");
        builder.setMessage(message);
        // Only the positive button asks the system for access; the dialog is cancelable, and
        // cancelling it sends no request.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(ScanBarcodeActivity.this, permissions, requestCode);
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request code is handled here; any other code goes to super only. An empty
        // result, from a request that was cancelled, counts as a denial.
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Scan again
            startDecoding();
        } else if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            if (AppConfig.LOG_ERROR_MESSAGES) {
                LoggingManager.getInstance(this).addLogToReport(TAG + " CAMERA PERMISSION DENIED");
            }
            Toast.makeText(this, "CAMERA PERMISSION DENIED", Toast.LENGTH_LONG).show();
            dismissView();
        }
    }

    /**
     * Creates the player that the beep methods reuse and starts the view; the beep methods and
     * resumeScanning rely on this having run.
     */
    private void startDecoding() {
        // initialize media player for playing sounds
        mMediaPlayer = new MediaPlayer();
        // KICKOFF BARCODE ZXING READER
        mBarcodeView = findViewById(R.id.barcode_scanner);
        // Continuous decoding hands every decoded code to callback until the view is paused.
        mBarcodeView.decodeContinuous(callback);
        // Hides the library's built-in status text over the preview.
        mBarcodeView.getStatusView().setVisibility(View.INVISIBLE);
    }

    /**
     * Pausing the view before handling a result keeps the same code from being delivered again
     * while it is processed; processBarcode decides whether to resume.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getText() != null) {
                mBarcodeView.pause();
                processBarcode(result.getText());
            }
        }
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void processBarcode(String code) {
        // process barcode if it contains a barcode
        if (code.contains("{")) {
            try {
                JSONObject scannedObject = new JSONObject(code);

                // SCANNED UNIQUE IDENTIFIER / ALL TOPS CODES SHOULD HAVE THIS
                // {"value" : "..." }
                if (scannedObject.has("value")) {

                    // A tokenized code is accepted for a vehicle only if it is not cached yet; an
                    // accepted one sets the activity result first and is then stored with the
                    // passed lot key, since finish only schedules the teardown and the insert
                    // still runs.
                    if (WORK_MODE == MODE_SCAN_CODE_FOR_VEHICLE) {
                        // Scan for new barcodes (must not already be in db)
                        if ( isScanInDB(scannedObject.getString("value")) ) {
                            Toast.makeText(this, "BARCODE IN USE", Toast.LENGTH_LONG).show();
                            playIncorrectBeep();
                            resumeScanning();
                        } else {
                            processSingleUseCode(code);
                            addScanToDB(scannedObject.getString("value"), passedLotKey);
                        }
                    }

                    // A cached code confirms the vehicle and starts the server lookup; an unknown
                    // one is rejected and scanning resumes at once.
                    if (WORK_MODE == MODE_SCAN_INVENTORY) {
                        // Scanned barcode needs to be in db (with other attributes attached to it)
                        if ( isScanInDB(scannedObject.getString("value")) ) {
                            Toast.makeText(this, "VEHICLE VERIFIED", Toast.LENGTH_LONG).show();
                            playSuccessBeep();
                            processScanForInventory(scannedObject.getString("value"));
                        } else {
                            Toast.makeText(this, "BARCODE NOT FOUND", Toast.LENGTH_LONG).show();
                            playIncorrectBeep();
                            resumeScanning();
                        }
                        // This function solely records that the code has been scanned. A verified
                        // code resumes scanning after processScanForInventory's delay.
                        addScanToDB(scannedObject.getString("value"), "");
                    }

                } else {
                    // JSON without a value key is ignored and scanning goes on.
                    resumeScanning();
                }

            } catch (JSONException err) {
                Log.e(TAG, "processBarcode: " + err.toString());
                resumeScanning();
            }
        } else {
            // IF BARCODE DOESNT CONTAIN A VALID TOKENIZED STRING PROCESS AS IS
            if (WORK_MODE == MODE_SCAN_CODE_FOR_VEHICLE) {
                // A raw code is returned after processSingleUseCode trims or blanks it, without
                // the cache check or insert that tokenized codes get.
                processSingleUseCode(code);
            } else {
                // Raw codes are ignored in inventory mode; scanning goes on.
                resumeScanning();
            }
        }
    }

    private boolean isScanInDB(String scannedValue) {
        ArrayList<HashMap<String, String>> resultSet = null;
        // The lookup only tests whether at least one row has a matching BarCode; the columns read
        // do not change the answer.
        String columns[] = {"BarCode,LotKey,CallKey"};
        String selectionCondition = "BarCode = ?";
        String[] selectionArguments = {scannedValue};

        resultSet = dbInventory.select(false, "tblInventoryCache", columns, selectionCondition, selectionArguments, null, null,null,null);
        return (resultSet.size() > 0);
    }

    public void addScanToDB(String scannedValue, String lotKey) {

        // FORMATTED DATE
        Date currentDate = new Date();
        // Formatting in GMT with an English locale gives every stored timestamp the same zone and
        // digits whatever the device settings.
        SimpleDateFormat formatter = new SimpleDateFormat(AppConfig.DEFAULT_DATE_FORMAT, Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));

        HashMap<String, String> dataForSpecificVehicle = new HashMap<String, String>();
        dataForSpecificVehicle.put("BarCode", scannedValue);
        dataForSpecificVehicle.put("LotKey", lotKey);
        dataForSpecificVehicle.put("TimeStamp", formatter.format(currentDate));

        // A row id above zero counts as a stored scan; zero or below shows the error toast and
        // skips the vibration.
        long resultantRowId =  dbInventory.insert("ScannedVehicles", dataForSpecificVehicle);

        if (resultantRowId > 0) {
            // IF USER HAS VIBRATE ENABLED
            SessionManager session = SessionManager.getInstance(getApplicationContext());
            // Vibration happens only after a successful insert and only if the kVibrate setting is
            // on.
            if(session.getBoolForKey("kVibrate")) {
                Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrate for 500 milliseconds
                if (v != null) v.vibrate(500);
            }
        } else {
            Toast.makeText(this, "ERROR BARCODE ADDING BARCODE TO DB", Toast.LENGTH_SHORT).show();
        }
    }

    private void processScanForInventory(String scannedCode) {
        // Kept for editVehicleHandler, which passes it to the detail screen together with
        // mVehicle.
        scannedValue = scannedCode;
        btnEditVehicle.setVisibility(View.GONE);
        // Clearing the previous vehicle and hiding the edit button keeps a new scan from opening
        // an older scan's vehicle while the lookup runs.
        mVehicle = null;
        mBarcodeView.pause();
        mBarcodeView.setStatusText(scannedCode);

        if (Utilities.hasInternetConnection(getApplicationContext())){

            JSONObject vehiclesObject = new JSONObject();
            try {
                // The request body is {"Barcode": value}; the reply reaches processResults under
                // the FindVehicles name given below, which processResults matches on.
                vehiclesObject.put("Barcode", scannedValue );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // FIRE INV REQUEST
            String[] dataArr = {"Inventory", "FindVehicles", vehiclesObject.toString()};
            JSONTransaction jsonTransaction = new JSONTransaction(this, "FindVehicles");
            jsonTransaction.execute(dataArr);

        } else {
            // Without a network there is no lookup, but the delayed resume below is still queued.
            Toast.makeText(getApplicationContext(), "Network isn't available.", Toast.LENGTH_LONG).show();
        }

        // Set Resume
        // 1 == message type
        mHandler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Any message it receives resumes the view; message type 1 is what processScanForInventory
     * queues and onPause removes, so a verified scan waits 5000 ms before the camera picks up
     * again.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                resumeScanning();
        }
    };

    public void editVehicleHandler(View view) {

        if (mBarcodeView != null)
            mBarcodeView.pause();

        // The button that calls this is visible only after processVehicle has set mVehicle.
        Intent detailIntent = MasterActivity.newIntent(getApplicationContext(), mVehicle, scannedValue);
        startActivity(detailIntent);

        // Finishing removes this screen from the back stack, so leaving the detail screen does not
        // come back here.
        finish();

    }

    public void processVehicle(JSONArray Vehicles) {
        btnEditVehicle.setVisibility(View.GONE);
        if (Vehicles != null) {
            try {
                // Only the first vehicle in the array is used; the edit button turns visible only
                // when it parses.
                mVehicle = new Vehicle( Vehicles.getJSONObject(0).toString() );
                btnEditVehicle.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // SINGLE USE CODE
    private void processSingleUseCode(String code) {
        // Every path ends in returnValueToCallingIntent, so the caller always gets a string,
        // possibly empty, and the screen always finishes.
        Log.i(TAG, "ProcessSingleUseCode: " + code);
        // SHOULD BE PASSED A JSON STRING...
        if (code.contains("{")) {
            try {
                JSONObject scannedObject = new JSONObject(code);

                // ..AND WE TRY TO FIND "value", with this guy...
                if (scannedObject.has("value")) {

                    // SET CODE
                    code = scannedObject.getString("value");
                } else {
                    // A tokenized code without a value, or one that fails to parse, returns an
                    // empty string rather than the raw text.
                    code = "";
                }

            } catch (JSONException err) {
                err.printStackTrace();
                code = "";
            }
        } else {

            // Raw codes shorter than 17 characters return an empty string; longer ones not
            // starting with "I" come back unchanged, so a 20-character code is returned whole.
            if (code.length() >= 17) {
                if (code.substring(0, 1).equals("I")) {
                    // Drops the leading "I" and keeps up to the next 17 characters; an 18-character
                    // scan "I" + 17 characters returns those 17, a 17-character one the other 16.
                    code = code.substring(1, Math.min(code.length(), 18));
                }
            } else {
                code = "";
            }

        }

        // regardless send str value back to caller
        returnValueToCallingIntent(code);
    }

    private void returnValueToCallingIntent(String code) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RETURN_CODE_IDENTIFIER, code);
        setResult(REQUEST_CODE_BARCODE, resultIntent);
        // Finishing right after setResult delivers the code to the caller's onActivityResult.
        finish();
    }

    // CURRENTLY NOT USED
    @Override
    public void onTorchOn() {

    }

    @Override
    public void onTorchOff() {

    }

    /**
     *  START CAMERA / END CAMERA ou barcode view
     */

    @Override
    protected void onResume() {
        super.onResume();
        if (mBarcodeView != null) {
            // Restarts the camera when the screen returns; before startDecoding the view is null
            // and nothing happens.
            mBarcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBarcodeView != null) {
            mBarcodeView.pause();
        }
        // A resume still pending from a verified scan would restart the camera of a screen that
        // has been left; onResume resumes the view when the screen comes back.
        mHandler.removeMessages(1);
    }
    public void pause(View view) {
        mBarcodeView.pause();
    }
    public void resume(View view) {
        mBarcodeView.resume();
    }
    public void triggerScan(View view) {
        // Decodes one code only, through the same callback, which pauses the view after it.
        mBarcodeView.decodeSingle(callback);
    }
    /**
     * Called after rejected or ignored scans in processBarcode and by the delayed handler message;
     * it needs startDecoding to have set mBarcodeView.
     */
    public void resumeScanning() {
        mBarcodeView.resume();
    }

    /**
     *  ALLOW VOLUME BUTTONS TO WORK WITH BARCODE VIEW
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view, once started, gets first chance at key presses; only keys it does not
        // consume reach the default handling.
        return (mBarcodeView != null && mBarcodeView.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }


    /**
     *
     *  BEEP METHODS
     */

    // PLAYS IMPROPER CODE SOUND
    public void playIncorrectBeep() {
        // Sounds play only when the kSound setting is on; otherwise the player is left untouched.
        if (!SessionManager.getInstance(getApplicationContext()).getBoolForKey("kSound")) {
            return;
        }
        try {

            // The current player is stopped if busy, then released and replaced, so each beep
            // starts from a fresh idle player loaded with one sound.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = new MediaPlayer();
            }

            try {
                // A failed asset open is only printed, and the method still reaches prepare, whose
                // own exception the outer catch takes.
                AssetFileDescriptor afd = getAssets().openFd(AppConfig.APP_SOUND_BAD);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } catch(IOException e) {
                e.printStackTrace();
            }

            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    player.setVolume(1.0f, 1.0f);
                    player.setLooping(false);
                    player.start();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // PLAYS PROPER CODE
    public void playSuccessBeep() {
        if (!SessionManager.getInstance(getApplicationContext()).getBoolForKey("kSound")) {
            return;
        }
        try {

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = new MediaPlayer();
            }

            // Unlike the incorrect beep, an asset failure here goes straight to the outer catch,
            // so no prepare is attempted.
            AssetFileDescriptor afd = getAssets().openFd(AppConfig.APP_SOUND_GOOD);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    player.setVolume(1.0f, 1.0f);
                    player.setLooping(false);
                    player.start();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     *  FLASHLIGHT
     */

    public void flipFlashLight(View view) {
        // The flag flips first, so the branch below applies the new state: on turns the button red
        // with an off label, off turns it green with an on label.
        isFlashOn = !isFlashOn;

        if (isFlashOn == true) {
            mBarcodeView.setTorchOn();
            btnFlashLight.setText("TURN FLASHLIGHT OFF");
            btnFlashLight.setBackgroundColor(ContextCompat.getColor(this, R.color.COLOR_TXI_RED));
        } else {
            mBarcodeView.setTorchOff();
            btnFlashLight.setText("TURN FLASHLIGHT ON");
            btnFlashLight.setBackgroundColor(ContextCompat.getColor(this, R.color.COLOR_TXI_GREEN));
        }
    }

    /**
     *
     *  TRANSACTION HANDLERS
     */
    @Override
    public void GUIOnPreExecute(String tasks) {

    }

    @Override
    public void processResults(JSONObject data, String transaction) {
        if (data != null) {
            // An Errors object wins over Data; the message shown is the first entry of
            // Errors.Error, or the JSON parse message if that path is missing.
            if (data.has("Errors")) {
                String errorMessage = "";
                try {
                    JSONObject objErrors = data.getJSONObject("Errors");
                    JSONArray arrErrors = objErrors.getJSONArray("Error");
                    errorMessage = arrErrors.getJSONObject(0).getString("Message");
                } catch (JSONException err) {
                    errorMessage = err.getLocalizedMessage();
                    LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
                }
                LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
                Toast.makeText(this, "TOPS: " + errorMessage, Toast.LENGTH_LONG).show();
            } else if (data.has("Data")){
                // iterate through all transactions type (FindVehicles)
                if (transaction.equalsIgnoreCase("FindVehicles")) {
                    try {
                        if (data.getJSONObject("Data").has("Vehicles"))
                            processVehicle(data.getJSONObject("Data").getJSONObject("Vehicles").getJSONArray("Vehicle"));
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }
            }
        } else {
            // A null reply is reported in the log and on screen with the transaction name.
            String errorMessage = "TRANSACTION " + transaction + " FAILED: RETURNED DATA WAS NULL";
            LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

}
