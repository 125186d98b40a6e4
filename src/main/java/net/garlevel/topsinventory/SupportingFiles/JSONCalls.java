/*
 * Builds request bodies as JSON strings with up to three sections: Operation (Product, Noun,
 * Verb), Authentication, and Data. The login body carries only the credentials and the operation.
 * The two session-based builders read the session ID, authentication key, org unit key and driver
 * key from a SessionManager. That manager is stored in a static field by the constructor, so until
 * some JSONCalls has been constructed those builders return a plain error string instead of JSON.
 * Each section is filled in its own try block that swallows exceptions, so a failure leaves only
 * that section incomplete.
 */
package net.garlevel.topsinventory.SupportingFiles;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCalls {

    /**
     * Shared by every instance and overwritten by each constructor call; the static builders
     * always use the most recently supplied one.
     */
    static SessionManager             sessionManager;

    public JSONCalls(Context paramContext) {
        sessionManager              = SessionManager.getInstance(paramContext);
    }

    /**
     * Needs no session and adds no Data section. The product is always PRODUCT_INSTANCE.
     */
    public static String buildJSONforAuthentication(String userID, String password) {
        JSONObject jsonOperation    = new JSONObject();
        try {
            jsonOperation.put("Product", AppConfig.PRODUCT_INSTANCE);
            jsonOperation.put("Noun", "User");
            jsonOperation.put("Verb", "Authenticate");
        } catch (JSONException e) {} catch (NullPointerException e) {
        }
        JSONObject jsonAuthentication   = new JSONObject();
        try {
            jsonAuthentication.put("UserID", userID);
            jsonAuthentication.put("Password", password);
        } catch (JSONException e) {} catch (NullPointerException e) {
        }
        JSONObject jsonFinalObj         = new JSONObject();
        try {
            jsonFinalObj.put("Authentication", jsonAuthentication);
            jsonFinalObj.put("Operation", jsonOperation);
        } catch (JSONException e) {} catch (NullPointerException e) {
        }
        return jsonFinalObj.toString();
    }

    public static String buildJSONWithNounVerbDictionary(String noun, String verb, JSONObject jsonData) {
        // The returned text is not JSON, and JSONTransaction sends whatever comes back here as the
        // request body.
        if (sessionManager == null) {
            return "SESSION MANAGER IS NULL - NO CONTEXT PROVIDED";
        }
        JSONObject jsonOperation = new JSONObject();
        try {
            // If verb is null, the NullPointerException is caught before any put runs, so
            // Operation is sent empty. Only the images verb, compared case-insensitively, gets the
            // product "TOPS"; JSONTransaction routes the same verb to the image endpoint.
            if(verb.equalsIgnoreCase("GetAllImagesForCall")){
                jsonOperation.put("Product", "TOPS");
            }else {
                jsonOperation.put("Product", AppConfig.PRODUCT_INSTANCE);
            }
            jsonOperation.put("Noun", noun);
            jsonOperation.put("Verb", verb);
        } catch (JSONException e) {        } catch (NullPointerException e) {        }

        JSONObject jsonAuthentication = new JSONObject();
        try {
            // org.json removes a key when put is given a null value, so a session value that is
            // not set leaves its key out instead of sending null.
            jsonAuthentication.put("SessionID", sessionManager.getValueForKey("kSessionID"));
            jsonAuthentication.put("AuthenticationKey", sessionManager.getValueForKey("kAuthenticationKey"));
        } catch (JSONException e) {        } catch (NullPointerException e) {        }

        JSONObject jsonFinalObj = new JSONObject();
        try {
            // Replacing a null data object lets the org unit and driver keys still be sent.
            if(jsonData == null){
                Log.d("JSONCalls", "data was null");
                jsonData = new JSONObject();
            }

            // Writes into the caller's own object, overwriting any OrgUnitKey or DriverKey the
            // caller already set.
            jsonData.put("OrgUnitKey", sessionManager.getValueForKey("kOrgUnitKey"));
            jsonData.put("DriverKey", sessionManager.getValueForKey("kDriverKey"));

            jsonFinalObj.put("Data", jsonData);
            jsonFinalObj.put("Authentication", jsonAuthentication);
            jsonFinalObj.put("Operation", jsonOperation);
        } catch (JSONException e) {        } catch (NullPointerException e) {        }
        return jsonFinalObj.toString();
    }
    /**
     * Same flow as buildJSONWithNounVerbDictionary, except the caller supplies the product and
     * there is no special case for the images verb.
     */
    public static String buildJSONWith_Product_Noun_Verb_Dictionary(String product, String noun, String verb, JSONObject jsonData) {
        if (sessionManager == null) {
            return "SESSION MANAGER IS NULL - NO CONTEXT PROVIDED";
        }
        JSONObject jsonOperation = new JSONObject();
        try {
            jsonOperation.put("Product", product);
            jsonOperation.put("Noun", noun);
            jsonOperation.put("Verb", verb);
        } catch (JSONException e) {        } catch (NullPointerException e) {        }

        JSONObject jsonAuthentication = new JSONObject();
        try {
            jsonAuthentication.put("SessionID", sessionManager.getValueForKey("kSessionID"));
            jsonAuthentication.put("AuthenticationKey", sessionManager.getValueForKey("kAuthenticationKey"));
        } catch (JSONException e) {        } catch (NullPointerException e) {        }

        JSONObject jsonFinalObj = new JSONObject();
        try {
            if( jsonData == null){
                jsonData                    = new JSONObject();
            }
            jsonData.put("OrgUnitKey",          sessionManager.getValueForKey("kOrgUnitKey"));
            jsonData.put("DriverKey",           sessionManager.getValueForKey("kDriverKey"));
            jsonFinalObj.put("Data",            jsonData);
            jsonFinalObj.put("Authentication",  jsonAuthentication);
            jsonFinalObj.put("Operation",       jsonOperation);
        } catch (JSONException e) {        } catch (NullPointerException e) {        }
        return jsonFinalObj.toString();
    }


}
