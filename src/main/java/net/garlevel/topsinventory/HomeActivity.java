/*
 * Runs the home screen, which shows the signed-in user, the app version, how many offline changes
 * are waiting and how many inventory barcodes are cached. A Handler loop on the main thread pushes
 * pending rows from the EditedVehicles and ScannedVehicles tables every 25 seconds through
 * BGUploadTask. Each finished task comes back through onFinishedUploadTask, which deletes the row
 * on success or keeps it and records the error in problemObject. Whenever the window gains focus,
 * stored due dates decide whether to refresh the make, model, color, body type and lot lists and
 * the barcode cache. Those requests go out as JSONTransaction calls and return through
 * processResults, keyed by a tag string. The runningUploadTasks counter ties the upload loop to
 * the pending-count label, so the label is only recounted when no upload is in flight.
 */
package net.garlevel.topsinventory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.PhotoManager.AMPhotoManager;
import net.garlevel.topsinventory.PhotoManager.ViewQueueActivity;
import net.garlevel.topsinventory.SupportingFiles.AppConfig;
import net.garlevel.topsinventory.SupportingFiles.DBManager;
import net.garlevel.topsinventory.SupportingFiles.JSONCalls;
import net.garlevel.topsinventory.SupportingFiles.JSONCommunicator;
import net.garlevel.topsinventory.SupportingFiles.JSONTransaction;
import net.garlevel.topsinventory.SupportingFiles.MMCBManager;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements JSONTransaction.TransactionResponse {

    /**
     * Runtime simple class name, used as the log tag and as the prefix of entries sent to
     * LoggingManager.
     */
    private String TAG = this.getClass().getSimpleName();

    private TextView txtUsername;
    /**
     * Shown while the list chain from GetMakes to GetLots runs, and hidden again when GetLots
     * succeeds or any step of that chain reports an error.
     */
    private LinearLayout llMMCBArea;

    private DBManager dbInventory;
    private Handler uploadHandler;
    /**
     * Latest upload result that carried an ErrorMessage, set by showError. The pending-count
     * dialog shows its text, and clearError reads its Mode and RecordID to find the row to delete.
     */
    private JSONObject problemObject;
    private SessionManager mSessionManager;
    /**
     * Stays null if the package lookup in onCreate fails; setupGUI and the GetVersions result both
     * read versionName from it.
     */
    private PackageInfo pInfo = null;

    // Dates
     private SimpleDateFormat dateFormat;

    // Inventory Area Needs
    // INVENTORY LABEL AREA
    private TextView lblTodayCount;
    /**
     * Shows the row count of tblInventoryCache; touching it offers a manual barcode download.
     */
    private TextView lblInvCount;
    /**
     * Status label for the barcode download: PLEASE WAIT, then PROCESSING, then INVENTORY on
     * success or ERROR on failure.
     */
    private TextView lblInvetoryLabel;
    private Button btnScanInventory;
    private Button btnSearchInventory;

    // MESSAGE CENTER AREA
    private LinearLayout llInventoryArea;
    /**
     * Text of the message center, written only through setMessageCenter.
     */
    private TextView textInventoryMessage;

    // BUTTONS
    private ImageButton btnForceSync;
    /**
     * Hidden in setupGUI and again on every updatePendingUploads call; forceSync hides it while it
     * starts a push.
     */
    private ImageButton btnSettings;
    private ImageButton btnPhotoManager;

    // SPINNER AREA
    private ProgressBar pbGetInventory;

    /**
     * Shared photo manager taken from the application context in onCreate; askLogoutUser reads its
     * queue before logging out.
     */
    private AMPhotoManager mAMPhotoManager;
    // Upload tasks started and not finished yet; a push is running while any is.
    private int runningUploadTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Session values such as kUsername, kOrgUnitKey and the due-date keys are all read through
        // this singleton.
        mSessionManager = SessionManager.getInstance(this.getApplicationContext());

        // Setup DateFormat
        dateFormat = new SimpleDateFormat(AppConfig.DEFAULT_DATE_FORMAT , Locale.ENGLISH);
        // Parsing and formatting both use GMT, so stored due dates are compared with new Date() as
        // GMT instants whatever the device zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

        try {
            // Looks up this app's own package. On failure, pInfo keeps its null value.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The instance is not kept; the constructor is called only for its effect with the
        // application context.
        new JSONCalls(getApplicationContext());
        // The database is opened here because the first upload pass, started a few lines below,
        // and the focus handlers read dbInventory.
        initializeDatabases();
        setupGUI();
        // The version check runs only when online. Its answer comes back in processResults under
        // the tag GetVersions.
        if (Utilities.hasInternetConnection(getApplicationContext())) {
            checkVersionNumber();
        }

        // The Handler is created once per activity instance. startRepeatingTask runs the first
        // upload pass right away on this thread, after the views exist, and later passes are
        // posted every 25 seconds.
        if (uploadHandler == null) {
            uploadHandler = new Handler();
            startRepeatingTask();
        }

        if(mAMPhotoManager == null){
            mAMPhotoManager = AMPhotoManager.getInstance(this.getApplicationContext());

            SessionManager sessionManager = SessionManager.getInstance(this);
            // The photo manager is started only when kPausePhotoManager is true. The same key
            // turns the photo button green in setPhotoManagerButtonStatus.
            if(sessionManager.getBoolForKey("kPausePhotoManager")){
                mAMPhotoManager.start();
            }
        }

        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_BLUE));
        }

        // Dumps the stored preferences through SessionManager when the activity is created.
        mSessionManager.debugAllPrefs();
    }



    public void checkDatabase(){
        String[] scansCol = {"scanID", "BarCode", "LotKey", "TimeStamp"};
        ArrayList<HashMap<String, String>> data = dbInventory.select(false, "ScannedVehicles", scansCol, null, null, null, null, null, null);
        Log.i(TAG, "ScannedVehicles " + data.toString());

        // Edit
        String[] editCol = {"EditID", "CallKey", "Year", "BarCode", "MakeName", "ModelName", "ColorName", "BodyTypeName", "Tag",
                "TagStateKey", "VIN", "Odometer", "OtherVehicleInfo", "LotLocation", "Lot"};
        ArrayList<HashMap<String, String>> editData = dbInventory.select(false, "EditedVehicles", editCol, null, null, null, null, null, null);
        Log.i(TAG, "EditedVehicles " + editData.toString());



    }

    /**
     * Binds every view this activity later updates and wires the touch and click handlers. It must
     * run before anything that writes to these fields, such as the first upload pass or
     * updatePendingUploads.
     */
    public void setupGUI(){
        txtUsername = findViewById(R.id.txtUsername);
        txtUsername.setText(mSessionManager.getValueForKey("kUsername"));

        TextView versionTextView = findViewById(R.id.tvHomeVersion);
        // Reads versionName from the PackageInfo fetched in onCreate.
        versionTextView.setText(String.format("VERSION: %s", pInfo.versionName));

        lblTodayCount = findViewById(R.id.txtScannedCount);
        // Touching the pending count opens a Message Center dialog with the latest upload error,
        // or an empty message when problemObject is null. Pressing OK runs clearError, which drops
        // the failed row.
        lblTodayCount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    String errString = "";

                    try {
                        if(problemObject != null){
                            errString = problemObject.getString("ErrorMessage");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("Message Center");
                    builder.setMessage(errString);
                    builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            clearError();
                        }
                    });
                    builder.show();

                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });
        lblInvCount = findViewById(R.id.txtInventoryCount);
        // Touching the inventory count asks before a manual barcode download. Offline, OK only
        // shows a toast.
        lblInvCount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("INVENTORY DOWNLOAD");
                    builder.setMessage("DO YOU WANT TO REFRESH THE INVENTORY NOW?");
                    builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (Utilities.hasInternetConnection(getApplicationContext())) {
                                downloadInventory();
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), "NO INTERNET CONNECTION", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                    builder.show();

                return false;
            }
        });
        lblInvetoryLabel = findViewById(R.id.lblInvetory);

        // Scan and search both go through segueToActivity, so each needs the storage permission
        // before it opens.
        btnScanInventory = findViewById(R.id.btnScanInventory);
        btnScanInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                segueToActivity("SCANINVENTORY");
            }
        });
        btnSearchInventory = findViewById(R.id.btnSearchInventory);
        btnSearchInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                segueToActivity("SEARCHBARCODES");
            }
        });

        pbGetInventory = findViewById(R.id.pbGetInventory);
        llMMCBArea = findViewById(R.id.llLocalMMCBArea);
        // The list-sync area stays hidden until GUIOnPreExecute sees GetMakes.
        llMMCBArea.setVisibility(View.GONE);

        // INVENTORY AREA
        llInventoryArea = findViewById(R.id.llInventoryArea);
        textInventoryMessage = findViewById(R.id.lblInventoryMessage);
        // The message-center spinner and area start hidden; setMessageCenter later shows only the
        // area and its text.
        ProgressBar pbInventory = findViewById(R.id.pbInventory);
        pbInventory.setVisibility(View.GONE);
        llInventoryArea.setVisibility(View.GONE);

        btnForceSync = findViewById(R.id.btnForceSync);
        btnForceSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceSync();
            }
        });
        // The force-sync button starts hidden, and updatePendingUploads hides it again on each
        // call.
        btnForceSync.setVisibility(View.GONE);

        btnPhotoManager = findViewById(R.id.btnPhotoManager);
        btnPhotoManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                segueToActivity("PHOTOMANAGER");
            }
        });

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                segueToActivity("SETTINGS");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the queued status checker, so no upload pass is posted after the activity is
        // gone.
        stopRepeatingTask();

        if(mAMPhotoManager == null && mAMPhotoManager.isTimerRunning()){
            mAMPhotoManager.start();
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            if(Utilities.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                if(Utilities.hasInternetConnection(getApplicationContext())){
                    // Each check reads its own due date: kLastMMCBUpdate for the lists,
                    // kLastInventoryUpdate for the inventory.
                    checkIfTimeToUpdateMMBCDB();
                    // The inventory check runs second. If it is due, it starts the GetBarcodes
                    // request, and that request's pre-execute step hides the scan, search,
                    // settings and photo buttons.
                    checkIfTimeToUpdateInventory();
                }
            } else {
                showOnBoardingActivity();
            }

            // The counts are refreshed on every focus gain, so changes made in other screens show
            // up here.
            setPhotoManagerButtonStatus();
            updateInventoryCount();
            updatePendingUploads();
        }
    }

    /**
     * When shouldDisplay is false the message is ignored, so callers may pass null, as the barcode
     * download does on completion.
     */
    private void setMessageCenter(boolean shouldDisplay, String message){
        if(shouldDisplay){
            textInventoryMessage.setText(message);
            llInventoryArea.setVisibility(View.VISIBLE);
        } else {
            llInventoryArea.setVisibility(View.GONE);
        }

    }

    /**
     * Colors the photo button green when kPausePhotoManager is true and red otherwise, matching
     * the check that starts the manager in onCreate.
     */
    private void setPhotoManagerButtonStatus(){

        SessionManager sessionManager = SessionManager.getInstance(this);

        if(sessionManager.getBoolForKey("kPausePhotoManager")){
            btnPhotoManager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREEN));
        } else {
            btnPhotoManager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_RED));
        }
    }

    private void segueToActivity(String segue){

        // Segue names are matched without regard to case, and an unknown name opens nothing.
        // Without the storage permission, every segue goes to onboarding instead.
        if(Utilities.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            if(segue.equalsIgnoreCase("SETTINGS")){
                Intent intent = SettingsActivity.newIntent(this.getApplicationContext());
                // Settings is opened for a result, so onActivityResult can see its logout request.
                startActivityForResult(intent, SettingsActivity.SETTINGS_REQUEST);
            }

            if(segue.equalsIgnoreCase("PHOTOMANAGER")){
                Intent intent = ViewQueueActivity.newIntent(this.getApplicationContext());
                startActivity(intent);
            }

            if(segue.equalsIgnoreCase("SCANINVENTORY")){
                Intent intent = ScanBarcodeActivity.newIntent(this.getApplicationContext(), ScanBarcodeActivity.MODE_SCAN_INVENTORY, "");
                startActivity(intent);
            }

            if(segue.equalsIgnoreCase("SEARCHBARCODES")){
                Intent intent = new Intent(getApplicationContext(), SearchViewActivity.class);
                startActivity(intent);
            }
        } else {
            showOnBoardingActivity();
        }
    }

    public void showOnBoardingActivity(){
        // Finishing here means the back button does not return to the home screen from onboarding.
        Intent intent = OnBoardingActivity.newIntent(this.getApplicationContext());
        startActivity(intent);
        this.finish();
    }

    /**
     * Offline, this does nothing. Online, INVISIBLE hides the button but keeps its layout space
     * while a push starts.
     */
    private void forceSync(){
        if(Utilities.hasInternetConnection(getApplicationContext())){
            btnForceSync.setVisibility(View.INVISIBLE);
            uploadChangesToServer();
        }
    }

    private void checkVersionNumber() {
        // The third element is null because GetVersions takes no parameters. The tag GetVersions
        // routes the answer in processResults.
        new JSONTransaction(this, "GetVersions").execute(new String[]{"Other", "GetVersions", null});
    }

    /**
     * Turns the username label into a blinking NEW VERSION AVAILABLE banner that opens this
     * package's store listing when clicked.
     */
    private void doVersionOutdated() {
        txtUsername.setText("NEW VERSION AVAILABLE");
        txtUsername.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_WHITE));
        txtUsername.setTypeface(null, Typeface.BOLD);
        txtUsername.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_LIGHT_PURPLE));

        final Animation animation = new AlphaAnimation(0, 1); // Change alpha from invisible to fully visible
        animation.setDuration(1000); // duration - one second
        animation.setStartOffset(0); // start immediately
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
        animation.setRepeatCount(Animation.INFINITE); // animation forever
        txtUsername.startAnimation(animation);

        txtUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // Tries the market: scheme first. If no app can handle it,
                    // ActivityNotFoundException is thrown and the web listing opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

    }


    /**
     * The first run is a direct call on the calling thread. Each later run is posted by the
     * runnable itself to uploadHandler, created in onCreate on the main thread.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // Removes only posts still waiting in the queue.
        uploadHandler.removeCallbacks(mStatusChecker);
    }

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                uploadChangesToServer();
            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                uploadHandler.postDelayed(mStatusChecker, 1000 * 25);
            }
        }
    };

    //region DATABASE STUFF
    public void initializeDatabases(){
            // DB
            dbInventory = new DBManager(this, AppConfig.kInventoryDB);
            // The database is created only when checkDataBase reports it missing. If creation
            // fails, the error is logged and connect is still tried.
            if (dbInventory.checkDataBase() == false) {
                try {
                    dbInventory.createDataBase();
                } catch (IOException e) {
                    Log.i(TAG, "Unable to CreateDatabase: " + e.toString());
                }
            }
            try {
                // Runs whether or not the database existed before; a failure is only logged.
                dbInventory.connect(this, AppConfig.kInventoryDB);
            } catch (IOException e) {
                Log.i(TAG, "Unable to connect to database: " + e.toString());
            }

    }

    /* Trigger to see if there are changes to be uploaded */
    public void uploadChangesToServer(){

        // Offline passes do nothing, so pending rows simply wait for a later tick with a
        // connection.
        if(Utilities.hasInternetConnection(getApplicationContext())){
            // Only one push runs at a time. The count is raised before each upload task starts and
            // lowered in the finished handlers, so a new pass waits for the last task to finish.
            if(runningUploadTasks == 0){
                onPushEdits();
            }
        }
    }

    /**
     * Routes a finished upload by the Mode value that doInBackground stored. That value is the
     * UPLOAD_MODE enum object itself, so the cast gets it back unchanged.
     */
    public void onFinishedUploadTask(final JSONObject upload){

        BGUploadTask.UPLOAD_MODE mode = null;

        try {
            mode = (BGUploadTask.UPLOAD_MODE)upload.get("Mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (mode) {
            case EDITS:
                // Upload Edits
                onPushEditsFinished(upload);
                break;
            case SCANS:
                onPushInventoryScansFinished(upload);
                break;
            default:
                break;
        }

    }

    /**
     * Pushes every EditedVehicles row as a separate UpdateVehicleDetails request. Scans are pushed
     * only on a pass that finds no edit rows, so while any edit row remains, including one whose
     * upload failed, scans wait. For example, 2 edits and 3 scans give two edit uploads now and
     * the three scans on a later pass, after both edits are deleted.
     */
    public void onPushEdits(){
        // Check for connection and display error if offline
        if(!Utilities.hasInternetConnection(getApplicationContext())){
            Log.e(TAG, "onPushEdits - No internet");
            return;
        }

        // Check DB for Edits To Be Uploaded
        ArrayList<HashMap<String, String>> editedVehicles;

        // Loop through all offline edits and upload to server

        String[] editCol = {"EditID", "CallKey", "Year", "BarCode", "MakeName", "ModelName", "ColorName", "BodyTypeName", "Tag",
                "TagStateKey", "VIN", "Odometer", "OtherVehicleInfo", "LotLocation", "Lot"};
        try {
            // A SQLiteException ends this pass without pushing anything; the next tick tries
            // again.
            editedVehicles = dbInventory.select(false, "EditedVehicles", editCol, null, null, null, null, null, null);
        } catch (SQLiteException ex){
            return;
        }

        if(editedVehicles == null) { return; }

        // With no edits, the scans are pushed in the same pass. The size check below is then
        // false, so no edit request is built.
        if(editedVehicles.size() <= 0){
            // Do next process
            onPushInventoryScans();
        }

        if(editedVehicles.size() > 0) {

            for (int i = 0; i < editedVehicles.size(); i++) {
                HashMap<String, String> map = editedVehicles.get(i);

                // A fresh parameter object is built for each row, so fields from one edit never
                // carry over into the next.
                JSONObject params = new JSONObject();
                try {
                    params.put("OrgUnitKey", mSessionManager.getValueForKey("kOrgUnitKey"));
                    params.put("CallKey", map.get("CallKey"));

                    // A null or empty BarCode sends no barcode; the other fields still go.
                    if (map.get("BarCode") != null && map.get("BarCode").length() > 0) {
                        params.put("Barcode", map.get("BarCode"));
                        params.put("BarcodeScanned", "1");
                    }

                    params.put("Year", map.get("Year"));
                    params.put("MakeName", map.get("MakeName"));
                    params.put("ModelName", map.get("ModelName"));
                    params.put("ColorName", map.get("ColorName"));
                    params.put("BodyTypeName", map.get("BodyTypeName"));
                    params.put("Tag", map.get("Tag"));
                    params.put("TagStateKey", map.get("TagStateKey"));
                    params.put("VIN", map.get("VIN"));
                    params.put("Odometer", map.get("Odometer"));
                    params.put("OtherVehicleInfo", map.get("OtherVehicleInfo"));
                    params.put("LotLocation", map.get("LotLocation"));
                    params.put("Lot", map.get("Lot"));

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

                // Noun Call and verb UpdateVehicleDetails name the server operation wrapped around
                // these parameters.
                String jsonString = JSONCalls.buildJSONWithNounVerbDictionary("Call", "UpdateVehicleDetails", params);

                // The counter is raised before execute, so the next tick sees the task in flight.
                // EditID is passed as the second argument and comes back as RecordID, naming the
                // row to delete.
                runningUploadTasks++;
                // Shown for each started edit, and hidden again by the first edit upload that
                // finishes.
                setMessageCenter(true, "UPLOADING EDITS");
                // AsyncTask.execute uses the default serial executor, so the uploads of one pass
                // run one after another on a background thread.
                new BGUploadTask(this, BGUploadTask.UPLOAD_MODE.EDITS).execute(jsonString, map.get("EditID"));
            }

        }
    }

    /**
     * Lowers the counter and hides the message center. A success deletes the edit row named by
     * RecordID; an error keeps the row and marks the pending count red through showError.
     */
    public void onPushEditsFinished(JSONObject object){
        // The count is lowered before the refresh, so that updatePendingUploads recounts once no
        // other task runs.
        runningUploadTasks--;
        setMessageCenter(false, "");
        updatePendingUploads();

        try {
            if(object.has("ErrorMessage")){
                // HTTP Error
                showError(object);
            } else {
                onDeleteEditFromDB(object.getString("RecordID"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * EditID is bound as a query argument. updatePendingUploads then refreshes the count, but only
     * if no other upload is still running.
     */
    public void onDeleteEditFromDB(String editID){

        dbInventory.delete("EditedVehicles", "EditID = ?", new String[] {editID});
        updatePendingUploads();
    }

    /**
     * Pushes every ScannedVehicles row as its own AddVehicleScan request. Unlike the edit query,
     * this query catches no SQLiteException.
     */
    public void onPushInventoryScans(){
        // Check for connection and display error if offline
        if(!Utilities.hasInternetConnection(getApplicationContext())){
            Log.e(TAG, "onPushInventoryScans - No internet");
           return;
        }


        String[] scansCol = {"scanID", "BarCode", "LotKey", "TimeStamp"};
        ArrayList<HashMap<String, String>> data = dbInventory.select(false, "ScannedVehicles", scansCol, null, null, null, null, null, null);

        if(data.size() > 0){

            // One object is reused for all rows. Every key is overwritten for each row before that
            // row's request string is built.
            JSONObject transaction = new JSONObject();

            for( int i = 0; i < data.size(); i++){
                HashMap<String, String> map = data.get(i);

                try {
                    // A missing BarCode or LotKey is sent as an empty string, and a missing
                    // TimeStamp is replaced by the current time formatted in GMT.
                    String barcode = map.get("BarCode") != null ? map.get("BarCode") : "";
                    String lotKey = map.get("LotKey") != null ? map.get("LotKey") : "";
                    String dateTime = map.get("TimeStamp") != null ? map.get("TimeStamp") : dateFormat.format(new Date());

                    transaction.put("OrgUnitKey", mSessionManager.getValueForKey("kOrgUnitKey"));
                    transaction.put("Barcode", barcode);
                    transaction.put("DateTime", dateTime);
                    transaction.put("LotKey", lotKey);
                    transaction.put("BarcodeScanned", "1");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

                // Noun Inventory and verb AddVehicleScan name the server operation for each scan.
                final String jsonString = JSONCalls.buildJSONWithNounVerbDictionary("Inventory", "AddVehicleScan", transaction);

                runningUploadTasks++;
                // The scanID goes along as the second argument and returns as RecordID, so the
                // right row is deleted on success.
                new BGUploadTask(this, BGUploadTask.UPLOAD_MODE.SCANS).execute(jsonString, map.get("scanID"));

            }
        }
    }

    /**
     * Handles a finished scan like a finished edit, except that the message center is not touched:
     * success deletes the scan row, and an error keeps it and shows the error marker.
     */
    public void onPushInventoryScansFinished(JSONObject object){
        runningUploadTasks--;
        updatePendingUploads();

        try {
            if(object.has("ErrorMessage")){
                // HTTP Error
                showError(object);
            } else {
                onDeleteScanFromDB(object.getString("RecordID"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onDeleteScanFromDB(String scanID){
        // Deletes by scanID as a bound argument, then refreshes the pending count.
        dbInventory.delete("ScannedVehicles", "scanID = ?", new String[] {scanID});
        updatePendingUploads();
    }

    /**
     * Recounts only when no upload is running, so the label does not shift while tasks finish one
     * by one. The count is scans plus edits; for example, 3 ScannedVehicles rows and 2
     * EditedVehicles rows show 5.
     */
    public void updatePendingUploads() {
        if(runningUploadTasks == 0){
            String[] scansCol = {"scanID"};
            ArrayList<HashMap<String, String>> data = dbInventory.select(false, "ScannedVehicles", scansCol, null, null, null, null, null, null);
            int count = data.size();

            // Check DB for Edits To Be Uploaded
            String[] editCol = {"EditID"};
            ArrayList<HashMap<String, String>> editedVehicles = dbInventory.select(false, "EditedVehicles", editCol, null, null, null, null, null, null);
            count += editedVehicles.size();
            lblTodayCount.setText(String.valueOf(count));
        }

        // Runs even when the recount is skipped, so each call hides the force-sync button.
        btnForceSync.setVisibility(View.GONE);
    }

    public void updateInventoryCount() {
        // Counts the cached barcodes that addBarcodesToDB writes into tblInventoryCache.
        int inventoryCount = dbInventory.rowCount(null, "SELECT COUNT(*) FROM tblInventoryCache");
        lblInvCount.setText(String.valueOf(inventoryCount));
    }

    /**
     * Starts the barcode download. The tag GetBarcodes drives the wait screen in GUIOnPreExecute
     * and the table rebuild in processResults.
     */
    private void downloadInventory(){

        if(!Utilities.hasInternetConnection(getApplicationContext())){
            Log.e(TAG, "downloadInventory - No internet");
            return;
        }

        JSONObject params = new JSONObject();
        try {
            // The flag is sent as the string false, not a JSON boolean.
            params.put("IncludeAllInactive", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new JSONTransaction(this, "GetBarcodes").execute(new String[]{"Inventory", "GetBarcodes", params.toString()});
    }

    private void showError(JSONObject object) throws JSONException {

        // Only the latest error is kept; a later failed upload replaces the one shown in the
        // Message Center.
        problemObject = object;

        lblTodayCount.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_WHITE));
        lblTodayCount.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_RED));
    }

    /**
     * Called from the Message Center OK button. It deletes the pending row named by the stored
     * error, which drops that vehicle change, and then restores the normal grey colors of the
     * count.
     */
    private void clearError(){

        if(problemObject == null){
            return;
        }

        BGUploadTask.UPLOAD_MODE mode = null;

        try {
            mode = (BGUploadTask.UPLOAD_MODE)problemObject.get("Mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String tableName = null;
        String whereClause = null;

        try {
            // The stored Mode picks the table. SCANS maps to ScannedVehicles, and EDITS to
            // EditedVehicles.
            if(mode.equals(BGUploadTask.UPLOAD_MODE.SCANS)){
                tableName = "ScannedVehicles";
                // RecordID is written straight into the where clause, so the delete below passes
                // no separate arguments.
                whereClause = String.format("scanID = %s", problemObject.get("RecordID"));
            }

            if(mode.equals(BGUploadTask.UPLOAD_MODE.EDITS)){
                tableName = "EditedVehicles";
                whereClause = String.format("EditID = %s", problemObject.get("RecordID"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(tableName != null && whereClause != null){
            int deletedCount = dbInventory.delete(tableName, whereClause, null);

            // The cancel toast appears only when exactly one row was removed.
            if(deletedCount == 1){
                Toast toast = Toast.makeText(getApplication(), "Vehicle Update Canceled", Toast.LENGTH_LONG);
                toast.show();
            }

            lblTodayCount.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREY));
            lblTodayCount.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_LIGHT_GREY));
            updatePendingUploads();
            updateInventoryCount();
        }
    }

    //endregion

    //region USER MANAGEMENT
    private void askLogoutUser(){

        Log.i(TAG, "askLogoutUser");

        // With photos still queued, the user must choose before logging out. CANCEL only closes
        // the dialog and keeps the session.
        if(mAMPhotoManager.getQueueCount() > 0){
            Log.i(TAG, "YOU HAVE PHOTOS IN QUEUE");
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("PHOTOS IN THE QUEUE");
            // An icon resource of 0 means no icon is shown in this dialog.
            builder.setIcon(0);
            builder.setMessage("WHAT DO YOU WANT TO DO WHEN YOU LOG OUT?");
            builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(TAG, "Cancel");
                    dialog.cancel();
                }
            });
            builder.setNeutralButton("SAVE THEM", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Keep in que and log out
                    Log.i(TAG, "---> SAVE THEM");
                    // SAVE THEM stops the manager and resets the photo statuses, keeping the
                    // queued photos for later.
                    mAMPhotoManager.stop();
                    mAMPhotoManager.resetAllPhotosStatus();
                    doLogout();
                }
            });
            builder.setNegativeButton("DELETE THEM", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Delete photos in a Que
                    Log.i(TAG, "---> DELETE THEM");

                    // Handle Deleting them
                    mAMPhotoManager.deleteQueue();
                    doLogout();
                }
            });


            builder.show();

        } else {
            // Logout
            Log.i(TAG, "No PHotos in queue");
            doLogout();
        }
    }

    protected void doLogout(){
        // Logs the user out: it sends a session-kill request on a background thread without
        // reading the reply, clears the stored session, opens the login screen and finishes this
        // activity.
        Log.i(TAG, "doLogout()");
        // The session is ended on the server only when the user does log out. The request is built
        // here, before the stored session keys are cleared.
        final String killSession = JSONCalls.buildJSONWithNounVerbDictionary("Session", "Kill", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because it is a blocking network request.
                new JSONCommunicator().makeHttpRequest(killSession);
            }
        }).start();
        mSessionManager.logUserOut();
        startActivity(LoginActivity.newIntent(getApplicationContext()));
        finish();
    }
    //endregion

    //region INVENTORY MANAGEMENT
    public void addBarcodesToDB(JSONObject barcodeObject){
        // Wipe DB Table
        String dropSQL = "DROP TABLE IF EXISTS 'tblInventoryCache'";
        // Drops the old cache table before a new one is created, so each download replaces the
        // whole barcode cache instead of adding to it.
        Cursor cursor = dbInventory.executeRawQuery(dropSQL, null);

        try {
            cursor.moveToFirst();
            cursor.close();

            // Create New Table
            String createSQL = "CREATE TABLE 'tblInventoryCache' ('cacheID' INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "'CallKey' TEXT, 'LotKey' TEXT, 'BarCode' TEXT)";
            cursor = dbInventory.executeRawQuery(createSQL, null);
            cursor.moveToFirst();

        } finally {
            cursor.close();
        }


        try {

            // The records are read from Data, then the first element of Recordset, then its Record
            // array. An empty Recordset throws a JSONException, which is caught, and the new table
            // stays empty.
            JSONArray recordSet = barcodeObject.getJSONArray("Recordset");
            JSONObject recordObject = recordSet.getJSONObject(0);
            JSONArray records = recordObject.getJSONArray("Record");

            for(int i = 0; i < records.length(); i++){
                recordObject = records.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();

                // Each server record gives three values mapped onto the CallKey, LotKey and
                // BarCode columns.
                map.put("CallKey", recordObject.getString("INVCALlCallKey"));
                map.put("LotKey", recordObject.getString("INVLOTlStorageLotKey"));
                map.put("BarCode", recordObject.getString("INVlBarCode"));

                // One insert per record, each a separate call to DBManager.insert.
                dbInventory.insert("tblInventoryCache", map);
            }

            // This runs in doInBackground, so the count is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the number of records received, not a fresh COUNT(*) of the table.
                    lblInvCount.setText(String.valueOf(records.length()));
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        cursor.close();
    }
    //endregion

    //region LISTENERS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results without an Intent or without extras are ignored.
        if((data == null) || (data.getExtras() == null)){
            return;
        }

        // Only the settings request is handled. Logout starts only when the logout extra is
        // present and true.
        if(requestCode == SettingsActivity.SETTINGS_REQUEST){
            // Check for logout return status
            if (data.hasExtra("net.garlevel.topsinventory.settings_logout") && data.getBooleanExtra("net.garlevel.topsinventory.settings_logout", false)) {
                askLogoutUser();
            }
        }
    }

    //endregion

    //region TIMED UPDATE CHECKS
    private void checkIfTimeToUpdateInventory(){
        // The stored value is a due date. The value BAD is replaced with one day in the past, so a
        // missing date makes the download due at once.
        SessionManager sessionManager = SessionManager.getInstance(this);
        String lastInventorySyncDate = sessionManager.getValueForKey(SessionManager.APP_LAST_INVENTORY_UPDATE);

        if(lastInventorySyncDate.equalsIgnoreCase("BAD")){
            lastInventorySyncDate = Utilities.getPastDate(1);
        }

        Date pDate = null;

        try {
            // Parses the stored due date with the GMT format set in onCreate.
            pDate = dateFormat.parse(lastInventorySyncDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // kLastInventoryUpdate holds the next due date, not the last download. A parsed date
        // earlier than now means a download is due. The key is moved forward by
        // kDaysBewteenINVENTORYSync right away, before the download finishes.
        if(pDate.compareTo(new Date()) < 0){
            // For example, a due date of yesterday is before now, so the download starts and the
            // key is set to kDaysBewteenINVENTORYSync days ahead.
            downloadInventory();
            sessionManager.setValueForKey(SessionManager.APP_LAST_INVENTORY_UPDATE, Utilities.getFutureDate(AppConfig.kDaysBewteenINVENTORYSync));
        }
    }

    /**
     * Checks the due date for the list sync. Unlike the inventory check, the key is moved forward
     * only when GetLots succeeds, so a failed chain is still due on the next focus gain.
     */
    private void checkIfTimeToUpdateMMBCDB(){
        SessionManager sessionManager = SessionManager.getInstance(this);
        String lastMMCBSyncDate = sessionManager.getValueForKey("kLastMMCBUpdate");

        // A BAD value is treated as one day in the past, so the lists sync right away.
        if(lastMMCBSyncDate.equalsIgnoreCase("BAD")){
            lastMMCBSyncDate = Utilities.getPastDate(1);
        }

        Date pDate = null;

        try {
            pDate = dateFormat.parse(lastMMCBSyncDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Starts the chain only when the due date is before now; the chain itself sets the next
        // due date.
        if(pDate.compareTo(new Date()) < 0){
            syncMMCBs();
        }
    }

    private void syncMMCBs(){
        JSONObject params = new JSONObject();
        try {
            // Every step of the list chain sends this same IncludeAllInactive flag.
            params.put("IncludeAllInactive", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Models, colors, body types and lots are requested in turn as each response arrives
        new JSONTransaction(this, "GetMakes").execute(new String[]{"Vehicle", "GetMakes", params.toString()});
    }
    //endregion

    //region JSON TRANSACTION DELEGATE RESPONSES
    @Override
    public void GUIOnPreExecute(String mWhatIDo) {
        if(mWhatIDo.equalsIgnoreCase("GetMakes")){
            llMMCBArea.setVisibility(View.VISIBLE);
        }

        if(mWhatIDo.equalsIgnoreCase("GetBarcodes")){

            pbGetInventory.setVisibility(View.VISIBLE);
            lblInvCount.setVisibility(View.GONE);
            lblInvetoryLabel.setText("PLEASE WAIT");
            lblInvetoryLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREEN));
            btnSearchInventory.setVisibility(View.GONE);
            btnScanInventory.setVisibility(View.GONE);
            btnSettings.setVisibility(View.GONE);
            btnPhotoManager.setVisibility(View.GONE);

            setMessageCenter(true, "THIS MAY TAKE A FEW MOMENTS WITH LARGER INVENTORIES.\n\nTHIS HAPPENS DAILY OR YOU CAN REFRESH EARLY BY TOUCHING THE INVENTORY COUNT AREA");
        }
    }

    @Override
    public void processResults(final JSONObject data, String mWhatIDo) {

        if(data != null) {
            if (data.has("Errors")) {
                // ERRORS

                // Print to log report
                try {
                    // Post Error and Continue
                    LoggingManager.getInstance(this).addLogToReport(TAG + " " + data.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An error at any step of the list chain hides its area. No next request is sent,
                // so the chain stops there.
                if(mWhatIDo.equalsIgnoreCase("GetMakes") || mWhatIDo.equalsIgnoreCase("GetModels") || mWhatIDo.equalsIgnoreCase("GetColors") ||
                        mWhatIDo.equalsIgnoreCase("GetBodys") || mWhatIDo.equalsIgnoreCase("GetLots")){

                    llMMCBArea.setVisibility(View.GONE);
                }

                // After a download error, settings and photo buttons come back, but scan and
                // search stay INVISIBLE.
                if(mWhatIDo.equalsIgnoreCase("GetBarcodes")){
                    pbGetInventory.setVisibility(View.GONE);
                    lblInvCount.setVisibility(View.VISIBLE);
                    lblInvetoryLabel.setText("ERROR");
                    lblInvetoryLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_RED));
                    btnSearchInventory.setVisibility(View.INVISIBLE);
                    btnScanInventory.setVisibility(View.INVISIBLE);
                    btnSettings.setVisibility(View.VISIBLE);
                    btnPhotoManager.setVisibility(View.VISIBLE);

                    setMessageCenter(true, "THERE WAS AN ERROR GETTING INVENTORY");
                }

            } else if (data.has("Data")) {
                // DATA
                if(mWhatIDo.equalsIgnoreCase("GetVersions")) {
                    String androidVersion;

                    if (data.has("Data")) {
                        try {
                            androidVersion = data.getJSONObject("Data").getString("android");

                            // The notice is shown only when versionCompare returns -1. Any other
                            // result leaves the username as it is.
                            if (Utilities.versionCompare(pInfo.versionName, androidVersion) == -1) {
                                // Show Out of Date
                                doVersionOutdated();
                            }

                        } catch (JSONException e) {
                            // On a JSON error this only reads the message, so the version check
                            // ends silently.
                            e.getLocalizedMessage();
                        }
                    }
                }

                // The barcode answer is written to the database inside an AsyncTask, because the
                // drop, create and one insert per record run off the main thread.
                if(mWhatIDo.equalsIgnoreCase("GetBarcodes")){
                    lblInvetoryLabel.setText("PROCESSING");
                    lblInvetoryLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_ORANGE));

                    new AsyncTask<Void,Void,Boolean>()
                    {
                        @Override
                        protected void onPreExecute()
                        {
                            lblInvetoryLabel.setText("PROCESSING");
                            lblInvetoryLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_ORANGE));
                        }

                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            try {
                                addBarcodesToDB(data.getJSONObject("Data"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The Boolean result is null and onPostExecute does not read it.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Boolean success)
                        {
                            // Restores the normal screen: spinner off, count and all buttons
                            // visible, label back to INVENTORY.
                            pbGetInventory.setVisibility(View.GONE);
                            lblInvCount.setVisibility(View.VISIBLE);
                            lblInvetoryLabel.setText("INVENTORY");
                            lblInvetoryLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREY));
                            btnSearchInventory.setVisibility(View.VISIBLE);
                            btnScanInventory.setVisibility(View.VISIBLE);
                            btnSettings.setVisibility(View.VISIBLE);
                            btnPhotoManager.setVisibility(View.VISIBLE);

                            setMessageCenter(false, null);
                        }
                    }.execute();
                }

                // MMCBS
                if(mWhatIDo.equalsIgnoreCase("GetMakes")){
                    // Write Data here
                    try {
                        // Saves the makes under the name makes, then asks for GetAllModels. Its
                        // tag is GetModels, which is what the next block matches.
                        MMCBManager.createFileWithData(this, data.getJSONObject("Data"), "makes");

                        // SYNC ALL MODELS FOR OFFLINE
                        JSONObject params = new JSONObject();
                        try {
                            params.put("IncludeAllInactive", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        new JSONTransaction(this, "GetModels").execute(new String[]{"Vehicle", "GetAllModels", params.toString()});

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(mWhatIDo.equalsIgnoreCase("GetModels")){
                    // Write Data here
                    try {

                        // Saves the models, then requests the colors.
                        MMCBManager.createFileWithData(this, data.getJSONObject("Data"), "models");

                        JSONObject params = new JSONObject();
                        try {
                            params.put("IncludeAllInactive", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        new JSONTransaction(this, "GetColors").execute(new String[]{"Vehicle", "GetColors", params.toString()});

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(mWhatIDo.equalsIgnoreCase("GetColors")){

                    try {

                        // Write Data here
                        MMCBManager.createFileWithData(this, data.getJSONObject("Data"), "colors");

                        JSONObject params = new JSONObject();
                        try {
                            params.put("IncludeAllInactive", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        new JSONTransaction(this, "GetBodys").execute(new String[]{"Vehicle", "GetBodyTypes", params.toString()});

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(mWhatIDo.equalsIgnoreCase("GetBodys")){

                    try {
                        // Write Data here
                        MMCBManager.createFileWithData(this, data.getJSONObject("Data"), "bodytypes");

                        JSONObject params = new JSONObject();
                        try {
                            params.put("IncludeAllInactive", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        new JSONTransaction(this, "GetLots").execute(new String[]{"Lot", "GetLots", params.toString()});


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(mWhatIDo.equalsIgnoreCase("GetLots")){

                    try {
                        // Write Data here
                        MMCBManager.createFileWithData(this, data.getJSONObject("Data"), "lots");

                        SessionManager sessionManager = SessionManager.getInstance(this);
                        // The next list-sync due date is set only here, kDaysBewteenSystemDBSync
                        // days ahead, after all five lists are written.
                        sessionManager.setValueForKey("kLastMMCBUpdate", Utilities.getFutureDate(AppConfig.kDaysBewteenSystemDBSync));
                        llMMCBArea.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.d(TAG, "TRANSACTION " + mWhatIDo  +" FAILED: RETURNED DATA WAS NULL");
            // No answer ends a sync as an error answer does, so the user can try again.
            try {
                processResults(new JSONObject("{'Errors':{'Error':[{'Message':'NO ANSWER FROM TOPS'}]}}"), mWhatIDo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region ASYNC TASKS & OBJECTS
    public static class BGUploadTask extends AsyncTask<String, Void, JSONObject> {

        //region MODES ENUM
        public enum UPLOAD_MODE {
            /**
             * EDITS and SCANS are the only modes; onFinishedUploadTask and clearError each test
             * both.
             */
            EDITS, SCANS
        }
        //endregion

        private WeakReference<HomeActivity> activityReference;

        /**
         * Put into every result as Mode, so the activity knows which finish handler and which
         * table apply.
         */
        private UPLOAD_MODE uploadMode;

        // only retain a weak reference to the activity
        BGUploadTask(HomeActivity context, UPLOAD_MODE uploadMode) {
            // The task holds the activity only weakly, so a running upload does not keep a closed
            // activity alive.
            activityReference = new WeakReference<>(context);
            this.uploadMode = uploadMode;
        }

        /**
         * object[0] is the request JSON and object[1] is the row ID. The result always holds
         * RecordID and Mode, and it holds ErrorMessage only when the push failed.
         */
        protected JSONObject doInBackground(String... object) {
            JSONObject response = new JSONObject();
            JSONObject towXResponse;

            try {
                response.put("RecordID", object[1]);
                response.put("Mode", this.uploadMode);

                JSONCommunicator jsonCommunicator = new JSONCommunicator();
                // The request runs synchronously inside this background method.
                towXResponse = jsonCommunicator.makeHttpRequest(object[0]);
                // No answer, or one without towXResponse, is a failed push, so its row is kept.
                towXResponse = towXResponse == null ? null : towXResponse.optJSONObject("towXResponse");

                if(towXResponse == null){
                    response.put("ErrorMessage", "NO ANSWER FROM TOPS");
                } else if(towXResponse.has("Errors")){
                    // Only the first error message from the server answer is kept.
                    response.put("ErrorMessage", towXResponse.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return response;
        }

        protected void onPostExecute(final JSONObject object) {
            // get a reference to the activity if it is still there
            HomeActivity activity = activityReference.get();
            // If the activity is gone or finishing, the result is dropped, and neither the row nor
            // that activity's counter is touched.
            if (activity == null || activity.isFinishing()) return;

            // modify the activity's UI
            activity.onFinishedUploadTask(object);
        }
    }

    //endregion

}
