/*
 * Static helpers with no shared state: date strings in the app's date format, random codes, string
 * and version checks, network and permission tests, a thumbnail decoder, an HTTP status probe, and
 * storage sizes. Each method stands alone, so they can be called in any order.
 */
package net.garlevel.topsinventory.SupportingFiles;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: dates in the app format, connection and permission
 * checks, device facts for the error report, and small string helpers.
 */
public class Utilities {

    /**
     * The 36 characters getRandomCharacterString picks from: upper-case letters and digits.
     */
    private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    // Dates are written in GMT with the app format, as HomeActivity parses them.
    private static String formatDate(Date date) {
        // A new formatter per call, so no formatter is shared between threads; Locale.ENGLISH
        // keeps the output the same whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfig.DEFAULT_DATE_FORMAT, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return dateFormat.format(date);
    }

    private static String dateFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls over month and year ends, so adding 3 days near the end of a year lands
        // in the next one; the time of day is kept.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return formatDate(calendar.getTime());
    }

    public static String getCurrentDate() {
        return formatDate(new Date());
    }

    public static String getFutureDate(int days) {
        return dateFromToday(days);
    }

    public static String getPastDate(int days) {
        // Negated, so getPastDate(7) is seven days before now and getPastDate(-7) seven days
        // ahead.
        return dateFromToday(-days);
    }

    // Used in photo file names, so it holds no spaces or colons.
    public static String getDateTimeStamp() {
        // Unlike formatDate, this uses the device's time zone; the pattern gives 15 characters:
        // eight digits, an underscore and six digits.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
    }

    public static String getRandomCharacterString(int length) {
        // Each character is drawn on its own from RANDOM_CHARACTERS; a length of zero or less
        // gives an empty string.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    // Keeps letters and digits only, so "ab-12 3c" searches as "ab123c".
    public static String cleanString(String text) {
        // A null text throws NullPointerException.
        return text.replaceAll("[^A-Za-z0-9]", "");
    }

    public static boolean isNumeric(String text) {
        // Only ASCII digits count, so "0042" is numeric while "-5", "4.2" and "" are not.
        return text.length() > 0 && text.matches("[0-9]+");
    }

    /**
     * Compares dotted version numbers part by part: -1 when the first is older, 0 when equal, 1
     * when newer. A missing part counts as 0, so "1.2" equals "1.2.0".
     */
    public static int versionCompare(String first, String second) {
        // Worked case: "2.10" against "2.9" ties on 2, then 10 beats 9, giving 1, where a plain
        // string comparison would rank "2.10" lower. split drops trailing empty parts, so "1."
        // reads as "1".
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Each non-digit becomes 0 before parsing, so "3b" reads as 30; an empty part, such as
            // the middle of "1..2", reaches parseInt as "" and throws NumberFormatException.
            int partA = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int partB = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (partA != partB) {
                return partA < partB ? -1 : 1;
            }
        }
        return 0;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager gives null, and every check below then answers false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean hasInternetConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only Wi-Fi counts here and only mobile data in is3GConnection, so another network type,
        // such as Ethernet, passes hasInternetConnection but neither of these.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean is3GConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Picking or saving a photo needs the storage permission.
    public static boolean checkPermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasSystemFeature(Context context, String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens when no view has focus.
        if (view != null && manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Decodes the image at a reduced sample size and crops it to width x height. Gives null when
     * the file is missing or not an image.
     */
    public static Bitmap getThumbnailForImage(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample size doubles while the picture at the next size would still cover the target.
        // Trace 4000x3000 to 200x200: 2, 4 and 8 pass; at 16 the height 187 falls short, so it
        // decodes at 8 as 500x375, and extractThumbnail scales and center-crops that to 200x200. A
        // missing file leaves outWidth at -1, so the loop never runs.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }

    // The status code of a GET on the URL, or -1 when no answer came.
    public static int getHTTPStatusCode(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Each wait is capped at five seconds; a timeout or a malformed URL is an IOException
            // and gives -1.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // getResponseCode sends the request, a GET by default, and reads the status line.
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                // Runs after the return value is taken, so the connection is released on every
                // path.
                connection.disconnect();
            }
        }
    }

    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB: 1536 gives "1.5 KB" and
        // 1048576 gives "1.0 MB"; anything under 1024, negatives included, stays in B.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }

    private static String sizeOf(File path, boolean availableOnly) {
        if (path == null || !path.exists()) {
            // A missing folder shows "UNAVAILABLE" instead of a size.
            return "UNAVAILABLE";
        }
        StatFs stat = new StatFs(path.getPath());
        return formatSize(availableOnly ? stat.getAvailableBytes() : stat.getTotalBytes());
    }

    public static String getAvailableInternalMemorySize() {
        // Internal means the device's data partition; the external pair below measures the shared
        // storage folder instead.
        return sizeOf(Environment.getDataDirectory(), true);
    }

    public static String getTotalInternalMemorySize() {
        return sizeOf(Environment.getDataDirectory(), false);
    }

    public static String getAvailableExternalMemorySize() {
        return sizeOf(Environment.getExternalStorageDirectory(), true);
    }

    public static String getTotalExternalMemorySize() {
        return sizeOf(Environment.getExternalStorageDirectory(), false);
    }
}
