/*
 * Runs one API call off the UI thread. The execute arguments are the noun, the verb and an
 * optional data JSON string. onPreExecute tells the delegate the call is starting. doInBackground
 * builds the body with JSONCalls, picks the endpoint by verb and unwraps the reply. onPostExecute
 * hands the result and the action label back to the delegate. The delegate must be non-null, since
 * both callbacks use it without checking.
 */
package net.garlevel.topsinventory.SupportingFiles;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONTransaction extends AsyncTask<String, Void, JSONObject> {

    // Used to name the log comments
    private String  TAG = this.getClass().getSimpleName();
    private String action = null;

    //Global Variables
    public TransactionResponse delegate = null;

    // This interface is used to broadcast the asynchronous call results back to the screen
    public interface TransactionResponse {
        void processResults(JSONObject result, String typeOfCall);
        void GUIOnPreExecute(String pAction);
    }

    public JSONTransaction(TransactionResponse asyncResponse, String pAction) {
        delegate                = asyncResponse;
        action                  = pAction;
    }

    @Override
    protected void onPreExecute() {
        delegate.GUIOnPreExecute(action);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        // At least three arguments are required, because strings[2] is read next. A null noun or
        // verb returns an empty object without any network call.
        if(( strings[0] == null )|| (strings[1] == null)) {return new JSONObject();}

        JSONObject      jsonObject      = null;
        JSONObject      jsonObjInner    = null;
        try {
            // If the data string is malformed, jsonObject stays null. JSONCalls then replaces it
            // with an empty object, so the request is sent without the caller's data.
            if(strings[2] != null) {
                jsonObject      = new JSONObject(strings[2]);
            }else{
                jsonObject      = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String          jsonForAPI      = JSONCalls.buildJSONWithNounVerbDictionary(strings[0], strings[1], jsonObject);
        JSONCommunicator jsonCommunicator = new JSONCommunicator();
        JSONObject obj;
        if(strings[1].equalsIgnoreCase("GetAllImagesForCall")){
            obj                     = jsonCommunicator.makeHttpImageRequest(jsonForAPI);
        }else {
            obj                     = jsonCommunicator.makeHttpRequest(jsonForAPI);
        }
        // The communicator returns null when the request or the response parsing failed
        if (obj == null) {
            return null;
        }
        try {
            // A reply without "towXResponse", including the empty object returned for a failed
            // connection, reaches the delegate as null.
            jsonObjInner    = obj.getJSONObject("towXResponse");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjInner;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The action label lets one delegate tell apart results from different calls.
        delegate.processResults(result, action);
    }
}
