/*
 * Keeps one shared logger, created with the first Context passed to getInstance, that appends
 * dated lines to a private file in the app's internal files directory, reads the file back, and
 * truncates it. Every file operation first checks that the WRITE_EXTERNAL_STORAGE permission is
 * granted, and does nothing or returns a notice when it is not. getSubReport builds a plain-text
 * diagnostic snapshot of the device, permissions, app version, network, live HTTP status of three
 * API URLs and photo-manager queue state. getFullReportToEmail joins a timestamp, that snapshot,
 * all stored preference values and the log file into one email body.
 */
package net.garlevel.topsinventory.Logging;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import net.garlevel.topsinventory.PhotoManager.AMPhotoManager;
import net.garlevel.topsinventory.SupportingFiles.AppConfig;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

public class LoggingManager {

  public static final int REQUEST_PERMISSIONS = 5;

  private String TAG = getClass().getSimpleName();
  private static LoggingManager sharedManager;
  private Context mContext;
  /**
   * Name of the log file; it is resolved against the app's internal files directory by
   * getFilesDir, openFileInput and openFileOutput.
   */
  private String LOG_FILE_NAME = "log_report.txt";

  public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  public static final String PERMISSION_CAMERA = "android.permission.CAMERA";
  public static final String PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

  private LoggingManager(Context appContext) {
    Log.i(TAG, "private LoggingManager() called");
    this.mContext = appContext;
    // The empty file is created only if permission is held at construction time; otherwise the
    // first append in MODE_APPEND creates it later.
    if(checkWriteExternalPermission()) {
      setupFileAccess();
    }
  }

  private boolean checkWriteExternalPermission() {
    // checkCallingOrSelfPermission checks this process itself when there is no incoming IPC call,
    // so it reports the app's own grant.
    int res = mContext.checkCallingOrSelfPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);
    return (res == PackageManager.PERMISSION_GRANTED);
  }

  private boolean checkCameraPermission() {
    int res = mContext.checkCallingOrSelfPermission(PERMISSION_CAMERA);
    return (res == PackageManager.PERMISSION_GRANTED);
  }

  private boolean checkLocationPermission() {
    int res = mContext.checkCallingOrSelfPermission(PERMISSION_LOCATION);
    return (res == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Lazily created on the first call. Any Context passed on later calls is ignored, because the
   * first one is kept in mContext for the rest of the process.
   */
  public static LoggingManager getInstance(Context context) {
    if (sharedManager == null) {
      sharedManager = new LoggingManager(context);
    }
    return sharedManager;
  }

  /**
   * Makes sure the log file exists, creating it empty if it does not. A failed creation is
   * dropped, and later reads then fall back to their own error handling.
   */
  public void setupFileAccess() {
    try {
      File file = new File(mContext.getFilesDir(), LOG_FILE_NAME);
      if (!file.exists()) {
        file.createNewFile();
      }
    } catch (IOException e) {
    }
  }

  /**
   * Each entry is one line: the current date, a space, the text, then the platform line separator.
   * MODE_APPEND keeps earlier entries, and write failures are dropped without notice; the file is
   * closed either way.
   */
  public void addLogToReport(String logText) {
    // With no permission the entry is discarded. An entry written with text "upload failed"
    // becomes the current date, a space, "upload failed", and a line separator.
    if(checkWriteExternalPermission()) {

      String outStrings = Utilities.getCurrentDate() + " " + logText;
      try {
        FileOutputStream fileout = mContext.openFileOutput(LOG_FILE_NAME, Context.MODE_APPEND);
        try (OutputStreamWriter outputWriter = new OutputStreamWriter(fileout)) {
          outputWriter.append(outStrings);
          outputWriter.append(System.getProperty("line.separator"));
        }

      } catch (IOException e) {

      }
    }
  }

  /**
   * Reads the whole log, re-ending each line with the platform separator. It returns "" when the
   * file cannot be opened or read, and a fixed notice when permission is missing. Read errors are
   * caught here, so in practice the declared IOException does not come out of this method.
   */
  public String getLogReport() throws IOException {
    String ret = "";

    if(checkWriteExternalPermission()) {

      InputStream inputStream = null;
      try {
        inputStream = mContext.openFileInput(LOG_FILE_NAME);
        if (inputStream != null) {
          InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
          BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
          String receiveString = "";
          StringBuilder stringBuilder = new StringBuilder();

          while ((receiveString = bufferedReader.readLine()) != null ) {
            stringBuilder.append(receiveString + System.getProperty("line.separator"));
          }

          // Closed only after a full read; on an exception the stream is left to be reclaimed.
          inputStream.close();
          ret = stringBuilder.toString();
        }
      } catch (NullPointerException e) {

      }  catch (IOException e) {
      }

    } else {
      ret = "WRITE PERMISSION DOES NOT EXIST. PLEASE ENABLE IN SETTINGS.";
    }
    return ret;
  }

  /**
   * Builds the device, permissions, app version, network, HTTP and photo-manager sections in that
   * order. It makes live HTTP requests, so it can take as long as those requests do; callers run
   * it off the UI thread.
   */
  public String getSubReport() {

    // The carrier name is read up front and printed later in the network section.
    TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE));
    String operatorName = telephonyManager.getNetworkOperatorName();
    ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    actManager.getMemoryInfo(memInfo);
    // totalMem is the device's total RAM in bytes; Utilities.formatSize turns it into the readable
    // RAM line.
    long totalMemory = memInfo.totalMem;

    String systemLoggingText = "";
    // TOPS INVENTORY
    systemLoggingText = " -------- TOPS INVENTORY ---------- " + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + " -------- ANDROID DEVICE REPORT ---------- " + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "RAM :" + Utilities.formatSize(totalMemory) + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "INTERNAL MEMORY :" + Utilities.getAvailableInternalMemorySize() + " / " + Utilities.getTotalInternalMemorySize() + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "EXTERNAL MEMORY :" + Utilities.getAvailableExternalMemorySize() + " / " + Utilities.getTotalExternalMemorySize()  + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "MANUFACTURE :" + Build.MANUFACTURER + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "DISPLAY : " + Build.DISPLAY + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "SERIAL: " + Build.SERIAL + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "MODEL: " + Build.MODEL + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "ID: " + Build.ID + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "BRAND: " + Build.BRAND + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "BASE: " + "1" + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "INCREMENTAL " + Build.VERSION.INCREMENTAL + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "SDK INT " + Build.VERSION.SDK_INT + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "BOARD: " + Build.BOARD + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "HOST " + Build.HOST + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "FINGERPRINT: " + Build.FINGERPRINT + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "VERSION RELEASE: " + Build.VERSION.RELEASE + System.getProperty("line.separator");

    systemLoggingText = systemLoggingText + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + " -------- PERMISSIONS REPORT ---------- " + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "WRITE: " + (checkWriteExternalPermission() ? "GRANTED" : "DENIED") + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "CAMERA: " + (checkCameraPermission() ? "GRANTED" : "DENIED") + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "LOCATION: " + (checkLocationPermission() ? "GRANTED" : "DENIED") + System.getProperty("line.separator");

    PackageInfo pInfo = null;
    try {
      // Flags 0 request only the basic package info; only versionName is used below.
      pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
    }

    systemLoggingText = systemLoggingText + "TXI MOBILE APP VERSION: " + pInfo.versionName + System.getProperty("line.separator");

    systemLoggingText = systemLoggingText + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + " ---------- NETWORK REPORT ------- " + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "IS CONNECTED TO WIFI: " + (Utilities.isWifiConnected(mContext) ? "YES" : "NO") + System.getProperty("line.separator");
    try {
      // No separator is appended here because ipAddresses already ends each address with one. On
      // SocketException the IP line is left out entirely, and the report goes on with the cellular
      // line.
      systemLoggingText = systemLoggingText + " IP ADDRESS: " + this.ipAddresses().toString();
    } catch (SocketException e) {
    }
    systemLoggingText = systemLoggingText + "IS CONNECTED TO CELLULAR: " + (Utilities.is3GConnection(mContext) ? "YES" : "NO") + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "CARRIER: " + operatorName + System.getProperty("line.separator");

    systemLoggingText = systemLoggingText + System.getProperty("line.separator");
    // StrictMode exists only from API level 9. permitAll is in effect for these three requests
    // only: the calling thread's own policy is put back after them.
    if (android.os.Build.VERSION.SDK_INT > 8) {
      // The HTTP status checks below run on the calling thread, which callers keep off the UI
      // thread.
      StrictMode.ThreadPolicy callerPolicy = StrictMode.getThreadPolicy();
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
      // Each line reads HTTP RESULT, then whatever Utilities.getHTTPStatusCode returns for the
      // URL, then the URL itself, so one unreachable endpoint does not hide the other two.
      systemLoggingText = systemLoggingText + "HTTP RESULT " + Utilities.getHTTPStatusCode(AppConfig.kAPIMainURL) + " FOR API URL: " + AppConfig.kAPIMainURL + System.getProperty("line.separator");
      systemLoggingText = systemLoggingText + "HTTP RESULT " + Utilities.getHTTPStatusCode(AppConfig.kAPICallImages) + " FOR GET IMAGES URL: " + AppConfig.kAPICallImages + System.getProperty("line.separator");
      systemLoggingText = systemLoggingText + "HTTP RESULT " + Utilities.getHTTPStatusCode(AppConfig.kAPIUploadImages) + " FOR UPLOAD IMAGES URL: " + AppConfig.kAPIUploadImages + System.getProperty("line.separator");
      StrictMode.setThreadPolicy(callerPolicy);
    }

    systemLoggingText = systemLoggingText + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + " ---------- PHOTO MANAGER REPORT ----------- " + System.getProperty("line.separator");
    // A stored true under kPausePhotoManager prints WANTS RUNNING; false or absent, whatever
    // getBoolForKey returns, prints WANTS PAUSED.
    systemLoggingText = systemLoggingText + "USER PREF RUNNING: " + (SessionManager.getInstance(mContext).getBoolForKey("kPausePhotoManager")  ? "WANTS RUNNING" : "WANTS PAUSED") + System.getProperty("line.separator");
    // This is the photo manager's actual timer state, shown next to the stored preference so the
    // two can be compared.
    systemLoggingText = systemLoggingText + "PHOTO MANAGER TIMER STATUS: " + (AMPhotoManager.getInstance(mContext).isTimerRunning() ? "IS RUNNING" : "IS PAUSED") + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "PHOTOS IN QUEUE: " + AMPhotoManager.getInstance(mContext).getQueueCount() + System.getProperty("line.separator");
    systemLoggingText = systemLoggingText + "PHOTOS QUEUE DEBUGGED: " + AMPhotoManager.getInstance(mContext).debugQueue() + System.getProperty("line.separator");

    systemLoggingText = systemLoggingText + System.getProperty("line.separator");


    return systemLoggingText;
  }

  /**
   * Without permission only the fixed failure text is returned, and no HTTP checks are made.
   * Otherwise the sections come in this order: timestamp, getSubReport, KEY VALUES with all stored
   * preferences, then the log between start and end markers. Because it calls getSubReport, it
   * must also run off the UI thread.
   */
  public String getFullReportToEmail() {
    String report = "getFullReportToEmail Failed. Permission does not exist";
      if(checkWriteExternalPermission()) {
        report = "This report generated at: " + Utilities.getCurrentDate() + System.getProperty("line.separator");
        report = report + getSubReport();
        report = report + " ---------- KEY VALUES ----------- " + System.getProperty("line.separator");
        report = report + SessionManager.getInstance(mContext).getAllPrefs() + System.getProperty("line.separator");

        try {
          // Opened directly, not through getLogReport, so that a missing or unreadable file can be
          // reported in the email with the exception text.
          InputStream inputStream = mContext.openFileInput(LOG_FILE_NAME);

          if (inputStream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
              stringBuilder.append(receiveString);
              stringBuilder.append(System.getProperty("line.separator"));
            }

            inputStream.close();
            String ret = stringBuilder.toString();
            report = report + System.getProperty("line.separator");
            report = report + " ------------- START OF LOGGED ERRORS ----------- " + System.getProperty("line.separator");
            report = report + ret;
            report = report + System.getProperty("line.separator");
            report = report + " ----------- END OF COMPLETE ERROR REPORT ---------- " + System.getProperty("line.separator");
          }
        }
        catch (FileNotFoundException e) {
            // When the file was never created, for example because permission was granted after
            // construction and nothing has been logged yet, the body ends with this short note
            // instead of the log markers.
            report = report + " ------------- REPRORT ----------- ";
            report = report + "File not found: " + e.toString();
            report = report + " ----------- END REPORT ---------- ";
        } catch (IOException e) {
            report = report + " ------------- REPRORT ----------- ";
            report = report + "Can not read file: " + e.toString();
            report = report + " ----------- END REPORT ---------- ";
        }

      }
    return report;
  }

  public void clearReport() {
    if(checkWriteExternalPermission()) {
      try {
        // MODE_PRIVATE opens without append, so the existing content is truncated; writing an
        // empty string leaves a zero-length file that the next append starts from.
        FileOutputStream fileout = mContext.openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE);
        OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
        outputWriter.write("");
        outputWriter.close();
      } catch (IOException e) {

      }
    }
  }

  public StringBuilder ipAddresses() throws SocketException {
    StringBuilder sb = new StringBuilder();
    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
      NetworkInterface intf = en.nextElement();
      if (intf.isLoopback() || !intf.isUp()) {
        continue;
      }
      for (InterfaceAddress iaddr : intf.getInterfaceAddresses()) {
        InetAddress inetAddr = iaddr.getAddress();
        // Is an ipv4 address?
        if (inetAddr.getAddress().length == 4) {
          // The line uses InetAddress.toString, which puts a host-name part and a slash before the
          // numeric address, so each line usually starts with "/".
          sb.append(iaddr.getAddress() + System.getProperty("line.separator"));
        }
      }
    }
    return sb;
  }
}
