/*
 * Lets the user toggle four stored preferences, reveal a hidden error-report button with a double
 * tap, log out, and re-download cached vehicle reference lists. The re-sync is a chain of web
 * calls. syncMMCBs requests the makes, and processResults, called for each finished transaction,
 * writes that step's Data to a file and sends the next request: makes, models, colors, body types,
 * then lots. The name given to each JSONTransaction is what tells processResults which step just
 * finished, and the last step stores a date and brings the button back. Up, Back and logout all
 * leave through returnToCallingIntent, which reports whether logout was chosen.
 */
package net.garlevel.topsinventory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import net.garlevel.topsinventory.Logging.ErrorReportingActivity;
import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.SupportingFiles.AppConfig;
import net.garlevel.topsinventory.SupportingFiles.JSONTransaction;
import net.garlevel.topsinventory.SupportingFiles.MMCBManager;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every JSONTransaction it creates by passing itself as the first
 * constructor argument, so GUIOnPreExecute and processResults receive the name that transaction
 * was built with.
 */
public class SettingsActivity extends AppCompatActivity implements JSONTransaction.TransactionResponse {
    // Result code returned to the calling activity.
    public static final int SETTINGS_REQUEST = 2802;
    /**
     * Key of the boolean extra that returnToCallingIntent puts on the result intent; it is true
     * only when the exit came from doLogout.
     */
    public static final String SETTINGS_LOGOUT = "net.garlevel.topsinventory.settings_logout";
    private SessionManager mSessionManager;

    //Sync
    private ProgressBar mProgressBar;
    /**
     * Visible only when no sync is shown as running: GUIOnPreExecute hides it when the makes
     * request starts, which keeps it from being tapped mid-chain, and the error, null-reply and
     * finished-lots paths show it again.
     */
    private Button btnReSynce;

    /**
     * Starts invisible but enabled in onCreate, and only the double-tap gesture on the scroll view
     * makes it visible.
     */
    private Button btnErrorReport;

    /**
     * Set to true only by doLogout, just before the shared exit; leaving by Up or Back reports
     * false.
     */
    private boolean didWantLogout = false;

    /**
     * Uses the runtime class's simple name as the prefix of every log line this activity writes
     * through LoggingManager.
     */
    private String TAG = getClass().getSimpleName();


    /**
     * Explicit intent for this activity from any context; starting it is left to the caller.
     */
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Set up the top bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar background comes from a colour resource, resolved through ContextCompat.
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREY));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        // Get the manager.
        mSessionManager = SessionManager.getInstance(getApplicationContext());

        ScrollView scrollView = findViewById(R.id.activity_settings);
        // Hidden gesture: a double tap anywhere on the scroll view reveals the error-report
        // button. Returning false leaves each event to the view's own touch handling, so the page
        // still scrolls.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            Handler handler = new Handler();
            // These counters are fields of the listener object, so they persist across touch
            // events for as long as the listener exists.
            int numberOfTaps = 0;
            long lastTapTimeMs = 0;
            long touchDownMs = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Press start time; ACTION_UP compares against it to tell a tap from a
                        // long press.
                        touchDownMs = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);

                        // A press held longer than the system tap timeout resets the count, so a
                        // long press between two quick taps breaks the sequence.
                        if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                            //it was not a tap
                            numberOfTaps = 0;
                            lastTapTimeMs = 0;
                            break;
                        }

                        // The count only grows if the previous tap was released within the
                        // double-tap timeout; otherwise this tap starts a new count of 1. With a
                        // 300 ms timeout, releases 200 ms apart give 2, and releases 400 ms apart
                        // give 1 and then 1 again.
                        if (numberOfTaps > 0
                                && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1;
                        } else {
                            numberOfTaps = 1;
                        }

                        // Recorded after counting, so the next tap measures its gap from this
                        // release.
                        lastTapTimeMs = System.currentTimeMillis();

                        // Exactly 2 reveals the button. A third quick tap makes the count 3 and
                        // changes nothing, and the button stays visible because nothing here hides
                        // it again.
                        if (numberOfTaps == 2) {
                            // Handle double tap
                            btnErrorReport.setVisibility(View.VISIBLE);
                            btnErrorReport.setEnabled(true);
                        } else if (numberOfTaps == 2) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, ViewConfiguration.getDoubleTapTimeout());
                        }
                        break;
                }
                // Returning false passes every event on to the scroll view, so it keeps scrolling
                // normally.
                return false;
            }
        });

        // Assign the version
        TextView tvVersionSettings = findViewById(R.id.tvVersionSettings);

        PackageInfo pInfo = null;
        try {
            // Flag 0 requests the basic package record, which carries versionName.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        // For a versionName of "2.1" the label reads "VERSION: 2.1".
        String displayVersion = String.format("VERSION: %s", version);
        tvVersionSettings.setText(displayVersion);

        btnErrorReport = findViewById(R.id.btnErrorReport);
        // INVISIBLE, unlike GONE, keeps the button's space in the layout, so revealing it does not
        // shift the other views.
        btnErrorReport.setVisibility(View.INVISIBLE);
        btnErrorReport.setEnabled(true);

        //sync
        mProgressBar = findViewById(R.id.pbSyncLocal);
        btnReSynce = findViewById(R.id.btnReSynce);

        // Setup the switches.
        Switch swVibrate = findViewById(R.id.swVibrations);
        // Each switch starts from the value stored under its key. doSwitchAction writes back under
        // the same four key strings, so both places must be changed together.
        swVibrate.setChecked(mSessionManager.getBoolForKey("kVibrate"));

        Switch swSound = findViewById(R.id.swSounds);
        swSound.setChecked(mSessionManager.getBoolForKey("kSound"));

        Switch swUploadOnWifi = findViewById(R.id.swUploadPhotosOnWifiOnly);
        swUploadOnWifi.setChecked(mSessionManager.getBoolForKey("kUploadOnWifiOnly"));

        Switch swCameraRoll = findViewById(R.id.swSavePhotosToCameraRoll);
        swCameraRoll.setChecked(mSessionManager.getBoolForKey("kSavePhotosToCameraRoll"));
    }

    /**
     * Public with a single View parameter, the shape Android needs for a handler named in a
     * layout's onClick; the view itself is not used.
     */
    public void showErrorReport(View view) {
        Intent intent = ErrorReportingActivity.newIntent(SettingsActivity.this);
        startActivity(intent);
    }

    /**
     * The view argument is ignored; the whole chain starts from syncMMCBs.
     */
    public void doResync(View view) {
        syncMMCBs();
    }

    /**
     * Casts the sender to Switch and maps its view id to the preference key, storing the new
     * checked state. Ids that are not listed are ignored.
     */
    public void doSwitchAction(View view) {
        Switch swSender = (Switch) view;
        switch (swSender.getId()) {
            case R.id.swVibrations:
                mSessionManager.setBoolForKey("kVibrate", swSender.isChecked());
                break;
            case R.id.swSounds:
                mSessionManager.setBoolForKey("kSound", swSender.isChecked());
                break;
            case R.id.swUploadPhotosOnWifiOnly:
                mSessionManager.setBoolForKey("kUploadOnWifiOnly", swSender.isChecked());
                break;
            case R.id.swSavePhotosToCameraRoll:
                mSessionManager.setBoolForKey("kSavePhotosToCameraRoll", swSender.isChecked());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here, and it goes through the same exit as Back so that a
        // result is set; other items fall through to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                returnToCallingIntent();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the flag first, so the shared exit puts true in the result extra.
     */
    public void doLogout(View view) {
        didWantLogout = true;
        returnToCallingIntent();
    }

    /**
     * Returns the logout flag with SETTINGS_REQUEST as the result code rather than RESULT_OK, so a
     * caller checking the code sees SETTINGS_REQUEST. setResult comes before finish so that the
     * result is delivered with the closing activity.
     */
    private void returnToCallingIntent() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SETTINGS_LOGOUT, didWantLogout);
        setResult(SETTINGS_REQUEST, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnToCallingIntent();
    }

    private void syncMMCBs() {
        // Start the chained sync with the makes; each step requests the next one.
        String webMethod = "GetMakes";

        // Set the request parameters.
        JSONObject webParameters = new JSONObject();
        try {
            // The same string-valued parameter is sent with every step of the chain.
            webParameters.put("IncludeAllInactive", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The second constructor argument is the name that processResults matches on; for this
        // step it equals the server method name.
        JSONTransaction transaction = new JSONTransaction(this, webMethod);
        transaction.execute("Vehicle", webMethod, webParameters.toString());
    }

    @Override
    public void GUIOnPreExecute(String webMethodName) {
        // Only the first step changes the UI. Later steps start while the bar is already showing,
        // so it stays visible across the whole chain.
        if (webMethodName.equalsIgnoreCase("GetMakes")) {
            mProgressBar.setVisibility(View.VISIBLE);
            btnReSynce.setVisibility(View.GONE);
        }
    }

    /**
     * Called once for each finished transaction. A null reply, a reply with Errors and a reply
     * with Data each take a different path; a reply with neither key changes nothing.
     */
    @Override
    public void processResults(JSONObject aJSONObject, String webMethodName) {
        // First, make sure there wasn't an error from the web call.
        if (aJSONObject != null) {
            // Errors is checked before Data, so a reply with both is treated as an error and the
            // chain stops there.
            if (aJSONObject.has("Errors")) {
                // There was an error.  Log the error.
                String errorMessage = "ERROR";
                try {
                    // Reads Errors.Error[0].Message; if any part of that path is missing, the
                    // exception is caught and the message stays "ERROR".
                    errorMessage = "ERROR FROM TOPS: " + aJSONObject.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (AppConfig.LOG_ERROR_MESSAGES) {
                    LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                //GUI change
                if (webMethodName.equalsIgnoreCase("GetMakes") || webMethodName.equalsIgnoreCase("GetModels") || webMethodName.equalsIgnoreCase("GetColors")
                        || webMethodName.equalsIgnoreCase("GetBodys") || webMethodName.equalsIgnoreCase("GetLots")) {
                    mProgressBar.setVisibility(View.GONE);
                    btnReSynce.setVisibility(View.VISIBLE);
                }

            } else if (aJSONObject.has("Data")) {
                // Based on the web method run, do something different with the data.
                if (webMethodName.equalsIgnoreCase("GetMakes")) {
                    // Cache the data to a file.
                    try {
                        // The last argument names the cache for this step; the five steps use
                        // makes, models, colors, bodytypes and lots.
                        MMCBManager.createFileWithData(this, aJSONObject.getJSONObject("Data"), "makes");

                        // Set the request parameters for the models.
                        JSONObject webParameters = new JSONObject();
                        try {
                            webParameters.put("IncludeAllInactive", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The label "GetModels" is what the next callback matches, while the
                        // server method is "GetAllModels". Changing only one of these strings
                        // breaks either the match or the request.
                        JSONTransaction transaction = new JSONTransaction(this, "GetModels");
                        transaction.execute("Vehicle", "GetAllModels", webParameters.toString());
                    } catch (JSONException anException) {
                        String errorMessage = anException.getLocalizedMessage();
                        if (AppConfig.LOG_ERROR_MESSAGES) {
                            LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
                        }
                    }
                }
                if (webMethodName.equalsIgnoreCase("GetModels")) {
                    // Cache the data to a file.
                    try {
                        MMCBManager.createFileWithData(this, aJSONObject.getJSONObject("Data"), "models");

                        // Set the request parameters for the colors.
                        JSONObject webParameters = new JSONObject();
                        try {
                            webParameters.put("IncludeAllInactive", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONTransaction transaction = new JSONTransaction(this, "GetColors");
                        transaction.execute("Vehicle", "GetColors", webParameters.toString());
                    } catch (JSONException anException) {
                        String errorMessage = anException.getLocalizedMessage();
                        if (AppConfig.LOG_ERROR_MESSAGES) {
                            LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
                        }
                    }
                }
                if (webMethodName.equalsIgnoreCase("GetColors")) {
                    // Cache the data to a file.
                    try {
                        MMCBManager.createFileWithData(this, aJSONObject.getJSONObject("Data"), "colors");

                        // Set the request parameters for the body types.
                        JSONObject webParameters = new JSONObject();
                        try {
                            webParameters.put("IncludeAllInactive", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONTransaction transaction = new JSONTransaction(this, "GetBodys");
                        // The label "GetBodys" is matched in the next callback, while the server
                        // method is "GetBodyTypes".
                        transaction.execute("Vehicle", "GetBodyTypes", webParameters.toString());
                    } catch (JSONException anException) {
                        String errorMessage = anException.getLocalizedMessage();
                        if (AppConfig.LOG_ERROR_MESSAGES) {
                            LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
                        }
                    }
                }
                if (webMethodName.equalsIgnoreCase("GetBodys")) {
                    // Cache the data to a file.
                    try {
                        MMCBManager.createFileWithData(this, aJSONObject.getJSONObject("Data"), "bodytypes");

                        // Set the request parameters for the lots.
                        JSONObject webParameters = new JSONObject();
                        try {
                            webParameters.put("IncludeAllInactive", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONTransaction transaction = new JSONTransaction(this, "GetLots");
                        // Lots are requested from the "Lot" service rather than "Vehicle".
                        transaction.execute("Lot", "GetLots", webParameters.toString());
                    } catch (JSONException anException) {
                        String errorMessage = anException.getLocalizedMessage();
                        if (AppConfig.LOG_ERROR_MESSAGES) {
                            LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
                        }
                    }
                }
                if (webMethodName.equalsIgnoreCase("GetLots")) {
                    // Cache the data to a file.
                    try {
                        MMCBManager.createFileWithData(this, aJSONObject.getJSONObject("Data"), "lots");

                        // We've come to an end.  Sync is complete.
                        SessionManager sessionManager = SessionManager.getInstance(this);
                        // The stored value is a date computed by Utilities.getFutureDate from the
                        // configured day count, not the time of this sync.
                        String dateString = Utilities.getFutureDate(AppConfig.kDaysBewteenSystemDBSync);

                        sessionManager.setValueForKey("kLastMMCBUpdate", dateString);

                        // The only successful end of the chain, and the only place where a
                        // completed sync brings the button back.
                        mProgressBar.setVisibility(View.GONE);
                        btnReSynce.setVisibility(View.VISIBLE);

                    } catch (JSONException anException) {
                        String errorMessage = anException.getLocalizedMessage();
                        if (AppConfig.LOG_ERROR_MESSAGES) {
                            LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
                        }
                    }
                }
            }
        } else {
            // The returned data was null.  An unknown error occurred.
            String errorMessage = "TRANSACTION " + webMethodName + " FAILED: RETURNED DATA WAS NULL";
            // A null result ends the chain, so the button comes back for another try.
            if (AppConfig.LOG_ERROR_MESSAGES) {
                // The name of the step whose reply was null goes into both the log line and the
                // toast.
                LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorMessage);
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            mProgressBar.setVisibility(View.GONE);
            btnReSynce.setVisibility(View.VISIBLE);
        }
    }
}
