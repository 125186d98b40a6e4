/*
 * Lets the user search for vehicles on the server and opens the matches in a list screen. A search
 * starts from the button or the keyboard's send action. It is checked for a network and at least
 * four characters, then sent as a FindVehicles transaction. The transaction calls back
 * GUIOnPreExecute to show the spinner and processResults with the reply, which fills resultsArray
 * and sets hasResults. Those two fields carry state between calls and are reset at the start of
 * each search; doCheckForResults reads them to open ListResultsActivity or show a no-results
 * message.
 */
package net.garlevel.topsinventory;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import net.garlevel.topsinventory.Model.Vehicle;
import net.garlevel.topsinventory.SupportingFiles.JSONTransaction;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchViewActivity extends AppCompatActivity implements JSONTransaction.TransactionResponse {

    private String TAG = getClass().getSimpleName();

    private ProgressBar mProgressBar;
    private EditText mSearchField;
    private TextView mTextView;
    private Button  btnSearch;

    // set when the search returned vehicles
    private boolean hasResults;

    // holds vehicles found by the search
    ArrayList<Vehicle> resultsArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //  Adding back button to Action Menu
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // CONTAINER FOR SEARCH RESULTS
        resultsArray = new ArrayList<>();
        // No search has run yet, so nothing is listed until processResults sets it.
        hasResults = false;

        // search button
        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });

        mTextView = findViewById(R.id.lblSearchMessage);
        mTextView.setVisibility(View.INVISIBLE);

        mProgressBar = findViewById(R.id.progressBar2);
        mProgressBar.setVisibility(View.INVISIBLE);

        mSearchField = findViewById(R.id.txtSearchField);
        // The keyboard's send action runs the same search as the button; other editor actions
        // return false and fall through to default handling.
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                boolean handledEvent = false;
                if (action == EditorInfo.IME_ACTION_SEND) {
                    // process action
                    doSearch();
                    handledEvent = true;
                }
                return handledEvent;
            }
        });
        mSearchField.requestFocus();

        try {
            // With the field focused, asking for a visible soft keyboard lets typing start at
            // once; a failure here is ignored.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {

        }

    }

    public void doSearch() {

        String stringToSearch = mSearchField.getText().toString().trim();

        Utilities.hideSoftKeyboard(this);

        // check for network connection
        if (Utilities.hasInternetConnection(getApplicationContext())) {
            // Too little characters to search
            if ( stringToSearch.trim().length() < 4) {
                // The minimum length is checked on the trimmed text before cleanString runs, so
                // "AB1", with 3 characters, only shows the message.
                showMessage(getString(R.string.searchNotEnoughCharacters));
            } else {
                performSearch();
            }
        } else {
            showMessage(getString(R.string.networkNotAvailble));
        }

    }

    public void showMessage(String msg) {
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(msg);
    }

    /*
    *
    * SEARCH BY TAG NUMBER OR VIN (AND CALL NUMBER OR BARCODE IF NUMERIC)
    * */

    public void performSearch() {
        // The field is read again here rather than taking the text from doSearch.
        String strSearch = Utilities.cleanString( mSearchField.getText().toString().trim() );
        // Each search starts empty, so an earlier search's vehicles are not listed again.
        hasResults = false;
        resultsArray.clear();

        // create json object to post
        JSONObject jsonObject = new JSONObject();
        try {
            // One term is sent as both tag number and VIN with Or set to true; a numeric term such
            // as 12345 is also sent as call number and barcode.
            jsonObject.put("TagNumber", strSearch);
            jsonObject.put("VIN", strSearch);
            jsonObject.put("Or", "true");

            if (Utilities.isNumeric(strSearch)) {
                jsonObject.put("CallNum", strSearch);
                jsonObject.put("Barcode", strSearch);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // make request
        String[] dataArr = {"Inventory", "FindVehicles", jsonObject.toString()};
        JSONTransaction jsonTransaction = new JSONTransaction(this, "FindVehicles");
        // GUIOnPreExecute and processResults are called back with the FindVehicles name given
        // above.
        jsonTransaction.execute(dataArr);

    }

    /*
    *
    * DRILL DOWN ON RESULTS AND PARSE INFO
    * */

    public void addResultsToDictionary(JSONObject jsonResult) throws JSONException {
        try {
            // Each element of Vehicles.Vehicle becomes one Vehicle appended in order; a parse
            // error stops the loop and keeps the vehicles added before it.
            JSONArray vehArr = jsonResult.getJSONObject("Vehicles").getJSONArray("Vehicle");
            for (int i=0; i < vehArr.length(); i++) {
                // add current vehicle to dictionary...
                Vehicle currentVehicle = new Vehicle(vehArr.getJSONObject(i).toString());
                resultsArray.add(currentVehicle);
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /*
    *
    * CHECK FOR RESULTS, CREATE INTENT IF THERE ARE RESULTS
    * */

    public void doCheckForResults() {
        // ListResultsActivity receives the whole list built for this search; hasResults is set
        // only when the reply had a Vehicles object.
        if (hasResults) {
            Log.i(TAG, "ARRAY HAS RESULTS -- Creating intent");
            // SHOULD LAUNCH INTENT
            Intent listIntent = ListResultsActivity.newIntent(getApplicationContext(), resultsArray);
            startActivity(listIntent);
        } else {
            showMessage("NO RESULTS FOUND");
        }
    }

    /*
    *
    * TRANSACTION DELEGATE METHODS
    * */

    @Override
    public void GUIOnPreExecute(String tasks) {
        // START SPINNER...
        if (tasks.equalsIgnoreCase("FindVehicles")) {
            // The search button is hidden while the request runs, so it cannot start a second
            // search; processResults shows it again.
            mProgressBar.setVisibility(View.VISIBLE);
            btnSearch.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void processResults(JSONObject data, String transaction) {
        if (transaction.equalsIgnoreCase("FindVehicles")) {
            try {
                // CHECK FOR DATA WITHIN DATA OBJECT (IE VEHICLE OBJ)
                if ( (data.has("Data")) && (data.getJSONObject("Data").has("Vehicles")) ) {
                    hasResults = true;
                    this.addResultsToDictionary(data.getJSONObject("Data"));
                }
            } catch (JSONException err) {
                err.printStackTrace();
                // A malformed reply, or null data raising the NullPointerException below, closes
                // the screen; the spinner reset and result check below still run before the
                // teardown.
                finish();
            } catch (NullPointerException exp) {
                finish();
            }

            // CONTROL DISPLAY STATE OF SPINNER AND SUBMIT BUTTON, AS WELL AS SHOWING RESULTS
            mProgressBar.setVisibility(View.INVISIBLE);
            btnSearch.setVisibility(View.VISIBLE);
            doCheckForResults();
        }
    }

}
