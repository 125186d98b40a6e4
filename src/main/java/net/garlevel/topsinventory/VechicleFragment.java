/*
 * Shows one vehicle from the host MasterActivity in an editable form and saves edits as rows in a
 * local inventory database. onCreate opens the database and loads the lookup lists: states from an
 * XML asset, plus makes, models, colors, body types and lots through MMCBManager. onCreateView
 * then binds the widgets and fills them from the vehicle, so those lists must exist before the
 * view is built. Most field changes mark the host dirty. doSaveVehicle, reached from the save
 * button or the ISaveData calls, validates and normalizes the fields before inserting into
 * EditedVehicles. A scanned code of 17 or more characters, or a typed 17-character VIN, starts a
 * DecodeVIN JSONTransaction whose callbacks fill year, make, model and body.
 */
package net.garlevel.topsinventory;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.Model.Vehicle;
import net.garlevel.topsinventory.SupportingFiles.AppConfig;
import net.garlevel.topsinventory.SupportingFiles.DBManager;
import net.garlevel.topsinventory.SupportingFiles.JSONTransaction;
import net.garlevel.topsinventory.SupportingFiles.MMCBManager;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The host must be a MasterActivity, because the fragment casts getActivity() to it for the
 * vehicle, the passed barcode and the dirty flag. The fragment is also the callback for the
 * JSONTransaction requests it starts.
 */
public class VechicleFragment extends Fragment implements JSONTransaction.TransactionResponse, ISaveData {

    /**
     * METHOD TO RETURN NEW INSTANCE OF FRAGMENT, PARAMETERS ARE NOT USED
     * @param param1 STRING
     * @param param2 STRING
     * @return fragment
     */
    public static VechicleFragment newInstance(String param1, String param2) {
        VechicleFragment fragment = new VechicleFragment();
        // An empty Bundle is attached, so getArguments() returns a non-null Bundle with nothing in
        // it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Because getClass() is used, a subclass would log under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();
    private static final String CURRENT_VEHICLE = "net.garlevel.topsinventory.currentvehicle";
    private static final String INVENTORY_BARCODE = "net.garlevel.topsinventory.inventorybarcode";
    private static final String PERMISSION_WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 11;
    private Context mContext;
    /**
     * Barcode handed over by MasterActivity. When it is non-empty, the barcode scan button is
     * hidden and scanned non-VIN codes are refused.
     */
    private String passedBarCode;
    /**
     * Vehicle from MasterActivity that supplies the initial form values and the CallKey used to
     * look up the barcode. Its make also decides which models fill the model dropdown.
     */
    private Vehicle mVehicle;

    private Button btnVIN;
    private Button btnSave;
    private Button btnBarcode;

    private TextView tvCallNumber;
    private TextView tvBarcode;
    private TextView tvDateIn;
    private TextView tvAuction;
    private TextView tvInvoice;
    private TextView tvLienStatus;

    private EditText editYear;
    private EditText editTag;
    private EditText editVIN;
    private EditText editOdometer;
    private EditText editOther;
    private EditText editLocation;

    private AutoCompleteTextView editMake;
    private AutoCompleteTextView editModel;
    private AutoCompleteTextView editColor;
    private AutoCompleteTextView editState;
    private AutoCompleteTextView editBody;
    private AutoCompleteTextView editLot;

    /**
     * Color names loaded once in onCreate. isColorValid accepts only an exact, case-sensitive
     * member after capitalization.
     */
    private ArrayList<String> arrayColors;
    private ArrayList<String> arrayBodys;
    /**
     * Model names for one make. This list instance backs modelAdapter, and updateTempModelsArray
     * clears and refills it in place.
     */
    private ArrayList<String> tempModelsArray;
    /**
     * Each lot map holds lotKey, lotName and lotShortCode, in the order the lot JSON lists them.
     */
    private ArrayList<HashMap<String, String>> mapLots;
    /**
     * Make key to make name. Dropdowns and validation use the names, and the keys link makes to
     * their models.
     */
    private HashMap<String, String> mapMakes;
    /**
     * State abbreviation to full name. The dropdown shows the names, while the field and the save
     * use the abbreviations.
     */
    private HashMap<String, String> mapStates;
    /**
     * Every model of every make, each map holding makeKey and modelName.
     */
    private ArrayList<HashMap<String, String>> mapModels;

    private ArrayAdapter<String> modelAdapter;

    /**
     * Lot key saved with the vehicle. It is empty until populateForm copies in the vehicle's own
     * lot key.
     */
    private String thisLotKey;

    private DBManager dbInventory;

    private ProgressBar pbVIN;

    /**
     * True only while editVIN has focus, so text set by code while the field is unfocused does not
     * start a VIN decode.
     */
    private Boolean canAutoLookupVIN;

    /**
     * Shared by most fields: any edit marks the host dirty, including text set by code. This is
     * why populateForm clears the flag at its end.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            ((MasterActivity)getActivity()).setDirty(true);
        }
    };

    /**
     * PRIMARY CREATE STATE LOAD USED VARIABLES RETURNED FROM PARENT ACTIVITY
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database must be open before populateForm reads the barcode and before any save.
        initializeDatabases();
        canAutoLookupVIN = false;
        thisLotKey = "";
        // Both values are read once from the host, so it must already hold the current vehicle
        // when this fragment is created.
        passedBarCode = ((MasterActivity) getActivity()).getPassedBarCode();
        mVehicle = ((MasterActivity) getActivity()).getCurrentVehicle();
        // The lookup lists are loaded before onCreateView because setupGUI wraps tempModelsArray
        // in the model adapter and populateForm builds the other dropdowns from them.
        setupArrays();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vechicle, container, false);
        // setupGUI must run first so that every view field is bound before populateForm writes
        // into it.
        setupGUI(v);
        populateForm();
        // A barcode passed in from the host cannot be replaced here, so its scan button is
        // removed. onActivityResult refuses such changes as well.
        if(passedBarCode != null && passedBarCode.length() > 0 && btnBarcode != null) btnBarcode.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void SaveData() {
        // Both host save calls take the same path: validate the fields, then insert into
        // EditedVehicles.
        doSaveVehicle();
    }

    @Override
    public void SaveDataDisconnect() {
        // Same save as SaveData; nothing on this path differs for a disconnect.
        doSaveVehicle();
    }

    /**
     * Makes no change to the fields or the database.
     */
    @Override
    public void DiscardChanges() {

    }

    private void doScanBarcode() {
        // Scanning needs both a granted camera permission and a camera. This method never asks for
        // the permission; it only shows the no-camera toast.
        if (Utilities.isPermissionGranted(getContext(), Manifest.permission.CAMERA) && this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Utilities.hideSoftKeyboard(getActivity());
            // Passes the vehicle scan mode and the current lot key. Both scan buttons land here,
            // and the result comes back to onActivityResult under REQUEST_CODE_BARCODE.
            Intent i = ScanBarcodeActivity.newIntent(getContext(), ScanBarcodeActivity.MODE_SCAN_CODE_FOR_VEHICLE, thisLotKey);
            startActivityForResult(i, ScanBarcodeActivity.REQUEST_CODE_BARCODE);
        } else {
            Toast.makeText(getContext(), R.string.noCamera, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when any tblInventoryCache row already holds this barcode. Only the row count
     * is used, and ScannedVehicles is not checked here.
     */
    private boolean isScanInDB(String scanToCheck) {
        String[] columns = {"BarCode,LotKey,CallKey"};
        String[] selectArgs = {scanToCheck};
        ArrayList<HashMap<String, String>> rows = dbInventory.select(false, "tblInventoryCache", columns, "BarCode = ?", selectArgs, null, null, null, null);
        return (rows.size() > 0);
    }

    /**
     * Records a used barcode with the lot key and a GMT timestamp in
     * AppConfig.DEFAULT_DATE_FORMAT. doSaveVehicle calls it after a successful save. An insert
     * result of zero or less shows an error toast but leaves the saved vehicle row in place.
     */
    public void addScanToDB(String scanToAdd) {
        Date today = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfig.DEFAULT_DATE_FORMAT, Locale.ENGLISH);
        // The timestamp is formatted in GMT rather than in the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

        HashMap<String, String> map = new HashMap<>();
        map.put("BarCode", scanToAdd);
        // The lot key is whatever thisLotKey holds at save time, which isLotValid may have just
        // set.
        map.put("LotKey", thisLotKey);
        map.put("TimeStamp", dateFormat.format(today));
        if (dbInventory.insert("ScannedVehicles", map) <= 0) {
            Toast.makeText(getContext(), "ERROR BARCODE ADDING BARCODE TO SCANDB", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the scan request are handled. A result with no intent or no return_code
        // extra leaves the form unchanged.
        if (requestCode != ScanBarcodeActivity.REQUEST_CODE_BARCODE) return;
        if (data == null) return;
        String returnCode = data.getStringExtra("net.garlevel.topsinventory.return_code");
        if (returnCode == null) return;
        // Length alone decides the kind of code. Seventeen or more characters are treated as a VIN
        // and decoded, and the VIN field keeps only the first 17 because of its length filter. A
        // shorter code, say 10 characters, becomes the barcode only when no barcode was passed in
        // and no tblInventoryCache row already uses it.
        if(returnCode.length() >= 17){
            editVIN.setText(returnCode);
            doVINLookup();
        }else if(passedBarCode != null && passedBarCode.length() > 0) {
            Toast.makeText(getContext(), "BARCODES MUST BE CHANGED FROM SEARCH", Toast.LENGTH_LONG).show();
            return;
        }else if(isScanInDB(returnCode)){
            Toast.makeText(getContext(), "BARCODE IN USE", Toast.LENGTH_LONG).show();
        }else{
            Log.i(TAG, "Barcode is free to use set barcode text in all");
            // The raw code is shown without a label, and doSaveVehicle reads it back from this
            // view.
            tvBarcode.setText(returnCode);
            ((MasterActivity)getActivity()).setDirty(true);
        }
    }

    /**
     * Capitalizes the first letter of each space-separated word, leaves the other letters
     * unchanged and drops runs of extra spaces. For "  dark   blue ", trimming and splitting give
     * [dark, , , blue]. Empty pieces are skipped, "Dark" gets a space because it is not the last
     * piece, and "Blue" gets none, giving "Dark Blue". "FORD" stays "FORD".
     */
    private String capitalizeEachWord(String str){
        String[] words = str.trim().split(" ");
        StringBuilder str2 = new StringBuilder();
        for(int i = 0; i < words.length; i++){
            if(words[i].trim().length() > 0) {
                str2.append(Character.toUpperCase(words[i].trim().charAt(0)));
                str2.append(words[i].trim().substring(1));
                if (i < words.length - 1)
                    str2.append(' ');
            }
        }
        return str2.toString().trim();
    }

    /**
     * Uppercases the field in place, then accepts empty text or any abbreviation key of mapStates.
     * A full state name fails unless a dropdown pick has already replaced it with its key.
     */
    private boolean isStateValid(){
        boolean isValid = true;
        editState.setText(editState.getText().toString().toUpperCase().trim());
        if(editState.getText().toString().length() != 0 && !mapStates.containsKey(editState.getText().toString())){
            isValid = false;
        }
        return isValid;
    }

    /**
     * Writes the capitalized text back to the field, then accepts empty text or an exact,
     * case-sensitive entry in arrayColors. For example, "dark blue" passes only if the list holds
     * "Dark Blue".
     */
    private boolean isColorValid(){
        boolean isValid = true;
        editColor.setText(capitalizeEachWord(editColor.getText().toString().trim()));
        if(editColor.getText().toString().length() != 0 && !arrayColors.contains(editColor.getText().toString())){
            isValid = false;
        }
        return isValid;
    }

    /**
     * Empty is valid; otherwise the capitalized text must equal one of the make names. The field
     * is rewritten first, so the user sees the normalized text even when the check fails.
     */
    private boolean isMakeValid(){
        editMake.setText(capitalizeEachWord(editMake.getText().toString().trim()));
        boolean isValid;
        if(editMake.getText().toString().length() == 0){
            isValid = true;
            // With no make, the model is blanked and the model list is rebuilt through
            // updateModelsTempArray. That rebuild uses the vehicle's stored make, not this field.
            editModel.setText("");
            updateModelsTempArray();
        }else{
            isValid = false;
            for(String m : mapMakes.values()){
                if(m.equals(editMake.getText().toString())){
                    isValid = true;
                }
            }
            // A name that matches no make also blanks the model field before the caller shows its
            // alert.
            if(!isValid) {
                editModel.setText("");
            }
        }
        return isValid;
    }

    /**
     * Empty is valid; otherwise the capitalized text is compared, ignoring case, against every
     * model in mapModels whatever its make. The loop stops at the first match.
     */
    private boolean isModelValid(){
        boolean isValid;
        editModel.setText(capitalizeEachWord(editModel.getText().toString().trim()));
        if(editModel.getText().toString().length() == 0){
            isValid = true;
        }else {
            isValid = false;
            for(int i = 0; i < mapModels.size(); i++){
                HashMap<String, String> theMap = mapModels.get(i);
                if(theMap.get("modelName").equalsIgnoreCase(editModel.getText().toString())){
                    isValid = true;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * Same rule as for colors: after capitalization, the text must be empty or an exact entry in
     * arrayBodys.
     */
    private boolean isBodyValid(){
        boolean isValid = true;
        editBody.setText(capitalizeEachWord(editBody.getText().toString().trim()));
        if(editBody.getText().toString().length() != 0 && !arrayBodys.contains(editBody.getText().toString())){
            isValid = false;
        }
        return isValid;
    }

    /**
     * Empty is valid; otherwise the capitalised text must equal a lotName exactly, and that lot's
     * key becomes thisLotKey.
     */
    private boolean isLotValid(){
        // The match is case-sensitive after capitalization, and the first lot in mapLots with that
        // name wins.
        editLot.setText(capitalizeEachWord(editLot.getText().toString().trim()));
        if(editLot.getText().toString().length() == 0){
            return true;
        }

        for(int i = 0; i < mapLots.size(); i++){
            HashMap<String, String> map = mapLots.get(i);
            if (map.get("lotName").equals(editLot.getText().toString())){
                thisLotKey = map.get("lotKey");
                return true;
            }
        }
        return false;
    }

    /**
     * Called after a successful save so that no field keeps focus. Clearing editVIN's focus also
     * leaves canAutoLookupVIN false through its focus listener.
     */
    private void clearAllFieldsFocus(){
        editYear.clearFocus();
        editMake.clearFocus();
        editModel.clearFocus();
        editBody.clearFocus();
        editColor.clearFocus();
        editTag.clearFocus();
        editState.clearFocus();
        editVIN.clearFocus();
        editOdometer.clearFocus();
        editOther.clearFocus();
        editLot.clearFocus();
        editLocation.clearFocus();
    }

//GUI SETUP AND POPULATION
    private void setupGUI(View v){
        // Binds every view and sets input types and listeners; it must run before populateForm.
        // dkl is a digit-only key listener shared by the year and odometer fields.
        DigitsKeyListener dkl = DigitsKeyListener.getInstance("1234567890");

        tvCallNumber = v.findViewById(R.id.tvCallNumber);
        tvBarcode = v.findViewById(R.id.tvBarcode);
        tvDateIn = v.findViewById(R.id.tvDateIn);
        tvAuction = v.findViewById(R.id.tvAuction);
        tvInvoice = v.findViewById(R.id.tvInvoice);
        tvLienStatus = v.findViewById(R.id.tvLienStatus);

        // Progress bar shown in place of the VIN scan button while a DecodeVIN request runs.
        pbVIN = v.findViewById(R.id.pbCheckVIN);

         btnSave = v.findViewById(R.id.btnSaveVehicle);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSaveVehicle();
            }
        });

        // The VIN and barcode buttons start the same scan; onActivityResult tells a VIN from a
        // barcode by length alone.
        btnVIN = v.findViewById(R.id.btnScanVIN);
        btnVIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doScanBarcode();
            }
        });
        btnBarcode = v.findViewById(R.id.btnScanBarcode);
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doScanBarcode();
            }
        });

        //GUI CUSTOMIZATION
        editYear = v.findViewById(R.id.editYear);
        editYear.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editYear.setInputType(InputType.TYPE_CLASS_NUMBER);
        editYear.setKeyListener(dkl);
        editYear.addTextChangedListener(textWatcher);
        // Each field's DONE action hides the keyboard and returns true to consume the action. Any
        // other action returns false so the default handling runs.
        editYear.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        editMake = v.findViewById(R.id.editMake);
        editMake.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The flags ask the keyboard for no suggestions and capitalize each word.
        editMake.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editMake.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        // A pick from the dropdown maps the name back to its key, blanks the model and loads only
        // that make's models. Typing a make without picking it does not change the model list.
        editMake.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String clickedItem = (String)adapterView.getItemAtPosition(i);
                for (Map.Entry<String, String> element : mapMakes.entrySet()) {
                    if(element.getValue().equals(clickedItem)){
                        editModel.setText("");
                        updateTempModelsArray(element.getKey());
                        break;
                    }
                }
            }
        });
        editMake.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the make, even by code, blanks the model and reloads the model list
                // from the vehicle's stored make.
                if(editMake.getText().toString().trim().length() == 0){
                    editModel.setText("");
                    updateModelsTempArray();
                    ((MasterActivity)getActivity()).setDirty(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((MasterActivity)getActivity()).setDirty(true);
            }
        });

        editModel = v.findViewById(R.id.editModel);
        editModel.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editModel.addTextChangedListener(textWatcher);
        editModel.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editModel.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        // Wraps the tempModelsArray instance filled in onCreate; updateTempModelsArray later
        // replaces this adapter. A threshold of 1 shows suggestions after one typed character.
        modelAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, tempModelsArray);
        editModel.setAdapter(modelAdapter);
        editModel.setThreshold(1);

        editBody = v.findViewById(R.id.editBody);
        editBody.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editBody.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editBody.addTextChangedListener(textWatcher);
        editBody.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        editColor = v.findViewById(R.id.editColor);
        editColor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editColor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editColor.addTextChangedListener(textWatcher);
        editColor.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        editTag = v.findViewById(R.id.editTag);
        editTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTag.addTextChangedListener(textWatcher);
        editTag.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editTag.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        editState = v.findViewById(R.id.editState);
        editState.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Input is capitalized as typed, and isStateValid uppercases it again at save time.
        editState.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editState.addTextChangedListener(textWatcher);
        editState.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        // The dropdown lists full state names, and a pick replaces the text with the matching
        // abbreviation key, which is the form isStateValid and the save expect.
        editState.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String clickedItem = (String)adapterView.getItemAtPosition(i);
                for (Map.Entry<String, String> element : mapStates.entrySet()) {
                    if(element.getValue().equals(clickedItem)){
                        editState.setText(element.getKey());
                    }
                }
            }
        });

        // The VIN field keeps at most 17 characters and uppercases its input, including text set
        // by code such as a scan result.
        InputFilter[] FilterArray = new InputFilter[2];
        FilterArray[0] = new InputFilter.LengthFilter(17);
        FilterArray[1] = new InputFilter.AllCaps();

        editVIN = v.findViewById(R.id.editVIN);
        editVIN.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editVIN.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editVIN.setFilters(FilterArray);
        editVIN.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                canAutoLookupVIN = b; //If not in focus dont auto lookup
                Log.i(TAG, "EditVin on focus changed: " + String.valueOf(canAutoLookupVIN));
            }
        });
        editVIN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A decode starts whenever the trimmed text is exactly 17 characters while the
                // field has focus, for example on typing the 17th character. Each later edit that
                // still leaves 17 characters starts another decode.
                if(editVIN.getText().toString().trim().length() == 17 && canAutoLookupVIN){
                    Log.i(TAG, "EditVin CAN DO LOOKUP: ");
                    doVINLookup();
                    ((MasterActivity)getActivity()).setDirty(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((MasterActivity)getActivity()).setDirty(true);
            }
        });

        editOdometer = v.findViewById(R.id.editOdometer);
        editOdometer.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editOdometer.setKeyListener(dkl);
        editOdometer.addTextChangedListener(textWatcher);
        editOdometer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editOdometer.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        editOther = v.findViewById(R.id.editOther);
        editOther.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editOther.addTextChangedListener(textWatcher);
        editOther.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        editLot = v.findViewById(R.id.editLot);
        editLot.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editLot.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editLot.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        // Touching an empty lot field opens the full lot list when lots exist. Returning false
        // lets normal touch handling, such as placing the cursor, continue.
        editLot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(editLot.getText().toString().trim().equals("") && mapLots.size() > 0) {
                    editLot.showDropDown();
                    editLot.requestFocus();
                }
                return false;
            }
        });
        // Besides populateForm, thisLotKey changes here and when isLotValid matches a typed name.
        editLot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String clickedItem = (String)adapterView.getItemAtPosition(i);
                // The clicked name is looked up across all of mapLots without stopping, so with
                // duplicate names the last match sets thisLotKey.
                for(int j = 0; j < mapLots.size(); j++){
                    HashMap<String, String> map = mapLots.get(j);
                    if(map.get("lotName").equals(clickedItem)){
                        editLot.setText(map.get("lotName"));
                        thisLotKey = map.get("lotKey");
                        ((MasterActivity)getActivity()).setDirty(true);
                    }
                }
            }
        });
        editLot.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // This field does not use the shared watcher, so only clearing it while focused, or a
            // pick from the dropdown, marks the form dirty.
            @Override
            public void afterTextChanged(Editable editable) {
                if(editLot.getText().toString().trim().length() == 0 && editLot.hasFocus()){
                    Log.w(TAG, "FIRE EVENT");
                    editLot.showDropDown();
                    editLot.requestFocus();
                    ((MasterActivity)getActivity()).setDirty(true);
                }
            }
        });

        editLocation = v.findViewById(R.id.editLocation);
        editLocation.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editLocation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editLocation.addTextChangedListener(textWatcher);
        editLocation.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Creates the collections before filling them. Each build call fills only its own collection,
     * so their order does not matter.
     */
    private void setupArrays(){
        arrayColors = new ArrayList<>();
        tempModelsArray = new ArrayList<>();
        mapModels = new ArrayList<>();
        arrayBodys = new ArrayList<>();
        mapMakes = new HashMap<>();
        mapStates = new HashMap<>();
        mapLots = new ArrayList<>();

        populateStates();
        buildColorsArray();
        buildMakesArray();
        buildBodysArray();
        buildModelsArray();
        buildLotsArray();
    }

    private void populateForm(){
        // thisLotKey starts as the vehicle's stored lot, so saving without touching the lot field
        // keeps that lot.
        thisLotKey = mVehicle.getLotKey();
        tvCallNumber.setText(String.format("CALL: %s", mVehicle.getCallKey()));
        // When the cache has no row for the call key, the lookup returns the four-character text
        // "NULL", and that text is shown. doSaveVehicle later turns it back into an empty barcode.
        if(returnBarcodeFromCallKey(mVehicle.getCallKey()).length() <= 0){
            tvBarcode.setText("");
        }else {tvBarcode.setText(returnBarcodeFromCallKey(mVehicle.getCallKey()));}

        if(mVehicle.getDateIn().length() <= 0){
            tvDateIn.setText("DATE IN: NOT ENTERED");
        }else {tvDateIn.setText(String.format("DATE IN: %s", mVehicle.getDateIn()));}

        if(mVehicle.getInvoiceNumber().length() <= 0){
            tvInvoice.setText("INVOICE: NOT ENTERED");
        }else{tvInvoice.setText(String.format("INVOICE: %s", mVehicle.getInvoiceNumber()));}

        if(mVehicle.getLienStatus().length() <= 0){
            tvLienStatus.setText("LIEN STATUS: NOT ENTERED");
        }else {tvLienStatus.setText(String.format("LIEN: %s", mVehicle.getLienStatus()));}

        // The auction line is hidden, rather than labelled as not entered, when there is no
        // auction date.
        if(mVehicle.getAuctionDate().length() <= 0){
            tvAuction.setVisibility(View.GONE);
        }else{
            tvAuction.setVisibility(View.VISIBLE);
            tvAuction.setText(String.format("AUCTION %s", mVehicle.getAuctionDate()));
        }

        editYear.setText(mVehicle.getYear());

        editMake.setText(mVehicle.getMake());
        // Dropdown entries are make names in HashMap iteration order, which is neither sorted nor
        // guaranteed.
        String[] makesArray = new String[mapMakes.size()];
        int j = 0;
        for(HashMap.Entry<String, String> element : mapMakes.entrySet()){
            makesArray[j] = element.getValue();
            j++;
        }
        ArrayAdapter adapterMake = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, makesArray);
        editMake.setAdapter(adapterMake);
        editMake.setThreshold(1);

        editModel.setText(mVehicle.getModel());

        editBody.setText(mVehicle.getBodyType());
        ArrayAdapter adapterBody= new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, arrayBodys);
        editBody.setAdapter(adapterBody);
        editBody.setThreshold(1);

        editColor.setText(mVehicle.getColor());
        ArrayAdapter adapterColor = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, arrayColors);
        editColor.setAdapter(adapterColor);
        editColor.setThreshold(1);

        editTag.setText(mVehicle.getTagNumber());

        editState.setText(mVehicle.getTagState());
        // Dropdown entries are full state names, again in HashMap order, while the field itself
        // holds the abbreviation.
        String[] stateArray = new String[mapStates.size()];
        int i = 0;
        for(HashMap.Entry<String, String> element2 : mapStates.entrySet()){
            stateArray[i] = element2.getValue();
            i++;
        }
        ArrayAdapter adapterState = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, stateArray);
        editState.setAdapter(adapterState);
        editState.setThreshold(1);

        editVIN.setText(mVehicle.getVIN());
        editOdometer.setText(mVehicle.getOdometer());
        editOther.setText(mVehicle.getExtraVehicleInfo());

        editLot.setText(mVehicle.getLotName());
        // Lot names appear in the order mapLots holds them.
        String[] tempLotsArray = new String[mapLots.size()];
        for(int p = 0; p < mapLots.size(); p++){
            HashMap<String, String> map = mapLots.get(p);
            tempLotsArray[p] = map.get("lotName");
        }
        ArrayAdapter adapterLot = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, tempLotsArray);
        editLot.setAdapter(adapterLot);
        editLot.setThreshold(1);
        editLocation.setText(mVehicle.getLotLocation());

        // Fills the model list for the vehicle's stored make; nothing is loaded if that name is
        // not in mapMakes. Every setText above fired a watcher that marked the host dirty, so the
        // dirty flag is cleared after this.
        updateModelsTempArray();
        ((MasterActivity)getActivity()).setDirty(false);
    }

    /**
     * Validators run in a fixed order, and the first failure shows an alert and stops the save.
     * Each validator also rewrites its field, so fields checked before a failure stay normalized
     * and marked dirty. isLotValid runs last and may change thisLotKey.
     */
    public void doSaveVehicle(){
        if(!isStateValid()){
            showGeneralAlert("Invalid", "Entered STATE is not valid.");
            return;
        }
        if(!isColorValid()){
            showGeneralAlert("Invalid", "Entered COLOR is not valid.");
            return;
        }
        if(!isMakeValid()){
            showGeneralAlert("Invalid", "Entered MAKE is not valid.");
            return;
        }
        if(!isModelValid()){
            showGeneralAlert("Invalid", "Entered MODEL is not valid.");
            return;
        }
        if(!isBodyValid()){
            showGeneralAlert("Invalid", "Entered BODY is not valid.");
            return;
        }
        if(!isLotValid()){
            showGeneralAlert("Invalid", "Entered LOT is not valid.");
            return;
        }
        // Removes a "BARCODE: " label and the text "NOT ENTERED" if present, and treats any text
        // containing "NULL" as no barcode. For example, "NULL" from returnBarcodeFromCallKey is
        // saved as an empty BarCode and no scan is recorded.
        String barcodeToSave = ((String) tvBarcode.getText()).replace("BARCODE: ", "").replace("NOT ENTERED", "");
        if(barcodeToSave.contains("NULL")) barcodeToSave = "";

        // Values are saved as shown, except that Year, Odometer and OtherVehicleInfo are trimmed
        // and Tag and VIN are also uppercased. Make, model, color, body and state were already
        // normalized by the validators.
        HashMap<String, String> map = new HashMap<>();
        map.put("CallKey", mVehicle.getCallKey());
        map.put("Year", editYear.getText().toString().trim());
        map.put("BarCode", barcodeToSave);
        map.put("MakeName", editMake.getText().toString());
        map.put("ModelName", editModel.getText().toString());
        map.put("ColorName", editColor.getText().toString());
        map.put("BodyTypeName", editBody.getText().toString());
        map.put("Tag", editTag.getText().toString().toUpperCase().trim());
        map.put("TagStateKey", editState.getText().toString());
        map.put("VIN", editVIN.getText().toString().toUpperCase().trim());
        map.put("Odometer", editOdometer.getText().toString().trim());
        map.put("OtherVehicleInfo", editOther.getText().toString().trim());
        map.put("LotLocation", editLocation.getText().toString());
        // The saved lot is thisLotKey: set in populateForm, by a pick from the editLot dropdown, or
        // by isLotValid when a typed name matches a lot.
        map.put("Lot", thisLotKey);

        // Only an insert result of exactly 1 counts as success. Only then is the barcode recorded
        // and the dirty flag cleared; a failure keeps the form dirty so the user can try again.
        if(dbInventory.insert("EditedVehicles", map) == 1) {
            Toast.makeText(getActivity(), "VEHICLE CHANGES SAVED", Toast.LENGTH_LONG).show();
            clearAllFieldsFocus();
            if(barcodeToSave.length() > 0) addScanToDB(barcodeToSave);
            ((MasterActivity)getActivity()).setDirty(false);
        }else{
            Toast.makeText(getActivity(), "ERROR SAVING VEHICLE CHANGES TRY AGAIN", Toast.LENGTH_LONG).show();
        }
    }

//STARTUP CODE
    public void initializeDatabases(){
        // createDataBase runs before connect. An IOException from either is printed and not
        // rethrown, so onCreate carries on.
        dbInventory = new DBManager(getContext(), AppConfig.kInventoryDB);
        try {
            dbInventory.createDataBase();
            dbInventory.connect(getContext(), AppConfig.kInventoryDB);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

//VIN
    private void doVINLookup(){
        // Needs a network connection and at least 17 characters. The transaction is executed with
        // "Inventory", "DecodeVIN" and a JSON body holding the VIN. The "DecodeVIN" name given to
        // the constructor is what GUIOnPreExecute and processResults compare against.
        if (Utilities.hasInternetConnection(getContext())) {
            if(editVIN.getText().length() >= 17){
                JSONObject obj = new JSONObject();
                try {
                    obj.put("VIN", editVIN.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONTransaction transaction = new JSONTransaction(this, "DecodeVIN");
                transaction.execute("Inventory", "DecodeVIN", obj.toString());
            }else{
                Toast.makeText(getActivity(), "PLEASE ENTER 17 CHARACTERS", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getActivity(), "NO INTERNET TO DECODE VIN", Toast.LENGTH_LONG).show();
        }
    }

//POPULATE STRINGS
    public void populateStates() {
        // Reads the state elements of the USStateAbbreviations.xml asset. Each element's
        // abbreviation and name attributes become a key and value in mapStates, so a later element
        // with the same abbreviation replaces an earlier one.
        AssetManager assetManager = getActivity().getAssets();
        InputStream input = null;
        try {
            input = assetManager.open("USStateAbbreviations.xml");
        } catch (IOException ex) {
            Log.e("populateStates", ex.getMessage());
        }
        Document xmlDocument = null;
        DocumentBuilder builder = null;
        DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
        try {
            builder = docFac.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        try {
            xmlDocument = builder.parse(input);
            input.close();
        } catch (SAXException | IOException e) {
            e.printStackTrace();
        }
        // Only element nodes are used, and each must carry both attributes.
        NodeList nList = xmlDocument.getElementsByTagName("state");
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap namedNodeMap = nNode.getAttributes();
                Node abbName = namedNodeMap.getNamedItem("abbreviation");
                String abbreviation = abbName.getNodeValue();
                Node name = namedNodeMap.getNamedItem("name");
                String state = name.getNodeValue();
                mapStates.put(abbreviation, state);
            }
        }
    }

    /**
     * Each AllMakes entry puts KEY to NAME into mapMakes. A JSONException stops the loop but keeps
     * the makes already read.
     */
    public void buildMakesArray(){
        try {
            JSONObject result = MMCBManager.getMakes(getContext());
            JSONArray jsonArray = result.getJSONArray("AllMakes");
            if(jsonArray != null) {
                for(int i = 0; i < jsonArray.length(); i++){
                    mapMakes.put(jsonArray.getJSONObject(i).get("KEY").toString(), jsonArray.getJSONObject(i).get("NAME").toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildModelsArray(){
        try {
            JSONObject result = MMCBManager.getModels(getContext());
            // A missing AllModels array throws a JSONException, which is printed, and mapModels
            // stays empty.
            JSONArray jsonArray = result.getJSONArray("AllModels");
            if(jsonArray != null) {
                for(int i = 0; i < jsonArray.length(); i++){
                    // Each entry becomes a map of makeKey and modelName. Duplicate models are
                    // kept.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("makeKey", jsonArray.getJSONObject(i).get("MAKE_KEY").toString());
                    map.put("modelName", jsonArray.getJSONObject(i).get("NAME").toString());
                    mapModels.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildColorsArray(){
        try {
            // Colors arrive as a plain JSON array of strings. A JSONException keeps the colors
            // added before it.
            JSONArray jsonArray = MMCBManager.getColors(getContext());
            if(jsonArray != null) {
                for(int i = 0; i < jsonArray.length(); i++){
                    arrayColors.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildBodysArray(){
        try {
            // Body types arrive as a plain JSON array of strings, read the same way as colors.
            JSONArray jsonArray = MMCBManager.getBodys(getContext());
            if(jsonArray != null) {
                for(int i = 0; i < jsonArray.length(); i++){
                    arrayBodys.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildLotsArray(){

        try {
            JSONObject result = MMCBManager.getLots(getContext());
            JSONArray jsonArray = result.getJSONArray("AllLots");
            if(jsonArray != null) {
                for(int i = 0; i < jsonArray.length(); i++){
                    HashMap<String, String> map = new HashMap<>();
                    // Each AllLots entry keeps its key, display name and short code, in array
                    // order.
                    map.put("lotKey", jsonArray.getJSONObject(i).get("LOT_KEY").toString());
                    map.put("lotName", jsonArray.getJSONObject(i).get("NAME").toString());
                    map.put("lotShortCode", jsonArray.getJSONObject(i).get("SHORTCODE").toString());
                    mapLots.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the key of the make named in the vehicle as loaded, not the make currently in the
     * field. Returns empty text when no make name matches exactly.
     */
    public String getPrePopulatedMakeKey(){
        for (Map.Entry<String, String> element : mapMakes.entrySet()) {
            if(element.getValue().equals(mVehicle.getMake())){
                return element.getKey();
            }
        }
        return "";
    }

    private void updateModelsTempArray(){
        // Does nothing when the stored make has no key, leaving the model list as it was.
        if(!getPrePopulatedMakeKey().equals("")) {
            updateTempModelsArray(getPrePopulatedMakeKey());
        }
    }

    /**
     * Rebuilds the model dropdown for one make key. The shared list is cleared, refilled with
     * matching names in mapModels order, and wrapped in a new adapter. An unknown key leaves the
     * list empty.
     */
    public void updateTempModelsArray(String makesKey){
        tempModelsArray.clear();
        for(int i = 0; i < mapModels.size(); i++){
            HashMap<String, String> tempMap1 = mapModels.get(i);
            if(tempMap1.get("makeKey").equals(makesKey)) {
                tempModelsArray.add(tempMap1.get("modelName"));
            }
        }
        modelAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, tempModelsArray);
        editModel.setAdapter(modelAdapter);
        editModel.setThreshold(1);
    }

    public String returnBarcodeFromCallKey(String callKey){
        String mBarCode;
        String[] columns = {"BarCode"};
        String[] selectionArgs = {callKey};
        ArrayList<HashMap<String, String>> mVehiclesList = dbInventory.select(false, "tblInventoryCache", columns, "CallKey = ?", selectionArgs, null, null, null, null);
        // Returns the BarCode of the first matching tblInventoryCache row, or the text "NULL" when
        // there is none. Callers check for that text rather than for null.
        if(mVehiclesList.size() > 0) mBarCode = mVehiclesList.get(0).get("BarCode").toString(); else mBarCode = "NULL";
        return mBarCode;
    }

//ALERT SHOWS
    private void showGeneralAlert(String title, String message){
        // A dialog with one Ok button that closes it; used for validation failures.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

//TRANSACTION RESPONSES FROM DECODE VIN
    @Override
    public void GUIOnPreExecute(String methodName) {
        // While a decode runs, the progress bar replaces the VIN scan button, which is also
        // disabled. The barcode button stays usable.
        if (methodName.equalsIgnoreCase("DecodeVIN")) {
            pbVIN.setVisibility(View.VISIBLE);
            btnVIN.setEnabled(false);
            btnVIN.setVisibility(View.GONE);

        }
    }

    @Override
    public void processResults(JSONObject result, String methodName) {
        // An Errors object, a Data object or a null result each restore the VIN button for
        // DecodeVIN.
        if (result != null) {
            if (result.has("Errors")) {
                String strErrors = "ERROR";
                // Only the first error's Message is shown. If the Errors structure differs, the
                // text stays "ERROR".
                try {
                    strErrors = "ERROR FROM TOPS: " + result.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The message goes to the log report only when AppConfig.LOG_ERROR_MESSAGES is
                // set; the toast always shows.
                if (AppConfig.LOG_ERROR_MESSAGES) LoggingManager.getInstance(getContext()).addLogToReport(strErrors);
                Toast.makeText(getActivity(), strErrors, Toast.LENGTH_LONG).show();
                if (methodName.equalsIgnoreCase("DecodeVIN")) {
                    pbVIN.setVisibility(View.GONE);
                    btnVIN.setEnabled(true);
                    btnVIN.setVisibility(View.VISIBLE);
                }
            } else if (result.has("Data")) {
                if (methodName.equalsIgnoreCase("DecodeVIN")) {
                    try {
                        // Fields are set in the order Year, Make, Model, BodyType, and a missing
                        // key throws and skips the rest. For example, with no Model, Year and Make
                        // are set but Model and BodyType keep their old text. Each setText marks
                        // the host dirty through its watcher.
                        if (result.has("Data")) {
                            editYear.setText(result.getJSONObject("Data").getString("Year"));
                            editMake.setText(result.getJSONObject("Data").getString("Make"));
                            editModel.setText(result.getJSONObject("Data").getString("Model"));
                            editBody.setText(result.getJSONObject("Data").getString("BodyType"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The button is restored after the catch, so it comes back even when some
                    // fields could not be set.
                    pbVIN.setVisibility(View.GONE);
                    btnVIN.setEnabled(true);
                    btnVIN.setVisibility(View.VISIBLE);
                    // The model list is rebuilt from the vehicle's stored make, not from the
                    // decoded make.
                    updateModelsTempArray();
                }
            }
        } else {
            // A null result is reported in a toast and, when enabled, in the log, and the scan
            // button comes back as after an error.
            String strErrors = "TRANSACTION " + methodName + " FAILED: RETURNED DATA WAS NULL";
            if (AppConfig.LOG_ERROR_MESSAGES) LoggingManager.getInstance(getContext()).addLogToReport(strErrors);
            Toast.makeText(getActivity(), strErrors, Toast.LENGTH_LONG).show();
            if (methodName.equalsIgnoreCase("DecodeVIN")) {
                pbVIN.setVisibility(View.GONE);
                btnVIN.setEnabled(true);
                btnVIN.setVisibility(View.VISIBLE);
            }
        }


    }
}
