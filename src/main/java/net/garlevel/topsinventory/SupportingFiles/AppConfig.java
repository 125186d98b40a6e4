/*
 * Holds static settings shared across the app: the product name sent with requests, the API and
 * image endpoints, the bundled database and plist names, contact addresses, scan sounds and sync
 * intervals. The main API, image upload and call-images URLs pass through onServer once, while the
 * class loads, so the topsinventory.server property must already be set by the time any field here
 * is first read.
 */
package net.garlevel.topsinventory.SupportingFiles;

public class AppConfig {
    public static boolean USE_QA_URL = false;
    public static boolean SYSTEM_WIDE_DEBUG = false;
    public static boolean LOG_ERROR_MESSAGES = true;
     public static String PRODUCT_INSTANCE                      = "TOPSInventory";
     public static String DEFAULT_DATE_FORMAT                   = "yyyy-MM-dd HH:mm:ss";
     /**
      * PRODUCT_INSTANCE is a non-final static, so it is read here during class loading. It must
      * stay declared above this line, or the query would end in "Product=null". Changing
      * PRODUCT_INSTANCE later does not update this URL.
      */
     public static String kAPIMainURL                           = onServer("https://api.vendor.example/v1/?Product="+PRODUCT_INSTANCE);
     /**
      * This URL is not passed through onServer, so the server property does not redirect it.
      */
     public static String kAPIQAURL                             = "https://apiqa.vendor.example/v1/?Product="+PRODUCT_INSTANCE;

    public static String kAPIUploadImages                       = onServer("https://images.vendor.example/tops/API/api_upload_image_jpg.php");


    public static String kAPICallImages                         = onServer("https://images.vendor.example/tops/API/api_get_images_for_call.php");

    // Name of the Inventory(launch) database.
    public static String kInventoryDB                           = "dbInventory.sql";
    public static String kUSPlist                               = "USStateAbbreviations";
    public static String DEBUG_EMAIL_ADDRESS                    = "debug.user@vendor-mail.example";
    public static String PRODUCTION_EMAIL_ADDRESS               = "support@vendor-mail.example";
    public static String APP_SOUND_GOOD                         = "ScanBeep.wav";
    public static String APP_SOUND_BAD                          = "ScanAdded.wav";

    public static String URL_FORGOT_PASSWORD                    = "https://www.vendor.example/accounts/login/forgotPassword.php";

    /**
     * With the system property topsinventory.server set (for example http://127.0.0.1:8080), the
     * URL keeps its path but goes to that server; without it the URL stays as written.
     */
    private static String onServer(String url) {
        // The property value is used as a regex replacement string, so any "$" or "\" in it would
        // be interpreted rather than copied.
        String server = System.getProperty("topsinventory.server");
        return server == null ? url : url.replaceFirst("^https://[^/]+", server);
    }

    // Sync Times
    public static int kDaysBewteenINVENTORYSync = 1;
    /**
     * Both intervals are counted in days.
     */
    public static int kDaysBewteenSystemDBSync = 31;
}
