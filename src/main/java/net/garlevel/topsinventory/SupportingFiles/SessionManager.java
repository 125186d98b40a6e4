/*
 * Keeps login session data and app settings in one private SharedPreferences file named by
 * PREF_NAME, through a single shared instance. setLogin saves the keys from a login response and
 * then resets the settings to their defaults, isLoggedIn reports whether a session ID is stored,
 * and logUserOut wipes everything, settings included. Each setter writes through the one shared
 * editor and commits at once, and the dump methods mask the password, session ID and
 * authentication key.
 */
package net.garlevel.topsinventory.SupportingFiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    public static final String APP_SOUNDS = "kSound";
    public static final String APP_VIBRATE = "kVibrate";
    public static final String APP_SAVE_PHOTOS_TO_CAMERA_ROLL = "kSavePhotosToCameraRoll";
    public static final String APP_UPLOAD_WIFI_ONLY = "kUploadOnWifiOnly";
    public static final String APP_START_PHOTOMANAGER = "kPausePhotoManager";
    public static final String APP_LAST_SELECTED_COMPANY = "kLastCompany";
    public static final String APP_DID_FIRST_BOOT = "kFirstBoot";
    public static final String APP_LAST_MMCB_UPDATE = "kLastMMCBUpdate";
    public static final String APP_LAST_INVENTORY_UPDATE = "kLastInventoryUpdate";

    public static final String PREF_NAME = "TOPSLoginSession";

    public static final String USER_NAME = "kUsername";
    public static final String PASSWORD = "kPassword";
    public static final String SESSION_ID = "kSessionID";
    public static final String AUTHENTICATION_KEY = "kAuthenticationKey";
    public static final String USER_KEY = "kUserKey";
    public static final String ORGUNIT_KEY = "kOrgUnitKey";
    public static final String DRIVER_KEY = "kDriverKey";

    private static SessionManager sharedManager;

    private SharedPreferences mSharedPreferences;
    /**
     * One editor is kept for the instance's life and reused by every setter; each commit writes
     * whatever is pending in it, so edits left by any method land together.
     */
    private SharedPreferences.Editor mEditor;
    private String TAG = getClass().getSimpleName();

    private SessionManager(Context con) {
        mSharedPreferences = con.getSharedPreferences(PREF_NAME, 0);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * The instance is built on the first call with that call's Context; later calls return it and
     * ignore the Context they pass.
     */
    public static SessionManager getInstance(Context con) {
        if (sharedManager == null) {
            sharedManager = new SessionManager(con);
        }
        return sharedManager;
    }

    public void debugAllPrefs() {
        for (Map.Entry<String, ?> entry : mSharedPreferences.getAll().entrySet()) {
            Log.d("SESSION Map Values: ", entry.getKey() + ": " + loggableValue(entry.getKey(), entry.getValue()) + "");
        }
    }

    /**
     * Returns "****" for the password, session ID and authentication key so dumps never show them;
     * any other value, null included, goes through String.valueOf.
     */
    private static String loggableValue(String key, Object value) {
        if (PASSWORD.equals(key) || SESSION_ID.equals(key) || AUTHENTICATION_KEY.equals(key)) {
            return "****";
        }
        return String.valueOf(value);
    }

    /**
     * Clears every stored key, app settings as well as the session, so isLoggedIn turns false and
     * the getters return their defaults until settings are reset.
     */
    public void logUserOut() {
        mEditor.clear();
        mEditor.commit();
    }

    public void resetAppSettingsToDefault() {
        try {
            mEditor.putBoolean(APP_SOUNDS, true);
            mEditor.putBoolean(APP_VIBRATE, true);
            mEditor.putBoolean(APP_SAVE_PHOTOS_TO_CAMERA_ROLL, false);
            mEditor.putBoolean(APP_UPLOAD_WIFI_ONLY, false);
            mEditor.putBoolean(APP_START_PHOTOMANAGER, true);
            mEditor.putString(APP_LAST_MMCB_UPDATE, Utilities.getPastDate(1));
            mEditor.putString(APP_LAST_INVENTORY_UPDATE, Utilities.getPastDate(1));
            mEditor.putBoolean(APP_DID_FIRST_BOOT, false);
            mEditor.putInt(APP_LAST_SELECTED_COMPANY, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mEditor.commit();
    }

    public boolean isLoggedIn() {
        // Depends only on whether a session ID key exists, not on its value.
        return mSharedPreferences.contains(SESSION_ID);
    }

    public String getAllPrefs() {
        String ret = "All prefs: ";

        for (Map.Entry<String, ?> entry : mSharedPreferences.getAll().entrySet()) {
            ret += "Key: " + entry.getKey() + " Value: " + loggableValue(entry.getKey(), entry.getValue()) + " \n";
        }

        return ret;
    }

    /**
     * Gives "BAD" when the key is absent; a key stored as another type makes getString throw
     * ClassCastException.
     */
    public String getValueForKey(String key) {
        return mSharedPreferences.getString(key, "BAD");
    }

    public boolean getBoolForKey(String key) { return mSharedPreferences.getBoolean(key, false); }

    public int getIntForKey(String key) {
        return mSharedPreferences.getInt(key, 0);
    }

    public void setUsernameAndPassword(String user, String pass) {
        try {
            mEditor.putString(USER_NAME, user);
            // The password is not kept on the device: the session keys stand for it, and one left
            // by an earlier version is removed.
            mEditor.remove(PASSWORD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mEditor.commit();
    }

    /**
     * Stores the four session keys from a login response. If one field is missing, the keys
     * already put stay pending and are committed while the rest are skipped. Settings are then
     * reset to defaults either way, which also marks first boot as not done and selects company 0.
     */
    public void setLogin(JSONObject resp) {
            try {
                mEditor.putString(SESSION_ID, resp.getString("SessionID"));
                mEditor.putString(AUTHENTICATION_KEY, resp.getString("AuthenticationKey"));
                mEditor.putString(USER_KEY, resp.getString("UserKey"));
                mEditor.putString(ORGUNIT_KEY, resp.getString("OrgUnitKey"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        mEditor.commit();

        resetAppSettingsToDefault();
    }

    public void setValueForKey(String key, String value) {
        Log.w(TAG, "Setting key: " + key + " : " + loggableValue(key, value));
        try {
            mEditor.putString(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mEditor.commit();
    }

    public void setBoolForKey(String key, boolean value) {
        try {
            mEditor.putBoolean(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mEditor.commit();
    }

    public void setIntForKey(String key, int value) {
        try {
            mEditor.putInt(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mEditor.commit();
    }

}
