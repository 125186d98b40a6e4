/*
 * Shows the photos stored for the current vehicle's call in a grid and lets the user add new ones
 * from the camera or the gallery. On each start it requests the call's image list through a
 * JSONTransaction; GUIOnPreExecute shows a spinner, and processResults fills the grid's list
 * together with a parallel array of full-size URLs that the full-screen viewer opens by position.
 * Adding a photo goes through a permission check, a source dialog and then onActivityResult, and
 * each chosen file is queued with upload metadata on the AMPhotoManager instance.
 * mCurrentPhotoPath carries the camera's target file across the camera activity and is kept in the
 * saved instance state. The add button and its spinner swap visibility across these steps.
 */
package net.garlevel.topsinventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.Model.Vehicle;
import net.garlevel.topsinventory.PhotoManager.AMPhotoManager;
import net.garlevel.topsinventory.PhotoManager.CompletionCallback;
import net.garlevel.topsinventory.PhotoManager.GetFilePathFromDevice;
import net.garlevel.topsinventory.PhotosDetails.FullScreenGalleryViewActivity;
import net.garlevel.topsinventory.PhotosDetails.GridViewAdapter;
import net.garlevel.topsinventory.SupportingFiles.AppConfig;
import net.garlevel.topsinventory.SupportingFiles.JSONCalls;
import net.garlevel.topsinventory.SupportingFiles.JSONTransaction;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class PhotosFragment extends Fragment implements CompletionCallback, JSONTransaction.TransactionResponse, Serializable{

    //region CLASS PROPERTIES
    private GridViewAdapter mGridViewAdapter;
    /**
     * Image records for the grid, filled in place by processResults; the same list object is
     * handed to the adapter at creation and again through setGridData after each refill.
     */
    private ArrayList mGridData;
    private String TAG = getClass().getSimpleName();
    private GridView mGridView;
    private Button btnAddPhotos;
    private ProgressBar pbAddPhoto, pbPhotosCheck;
    /**
     * Absolute path of the camera's target file, set in createImageFile before the camera starts
     * and read when its result arrives; gallery results overwrite it with the path of each picked
     * file.
     */
    private String mCurrentPhotoPath;
    /**
     * A result from the full-screen viewer (request 39) matches none of these codes, so
     * onActivityResult only reaches its not-OK branch for it.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 11;
    private static final int REQUEST_CODE_CAPUTURE_IMAGE = 22;
    private static final int REQUEST_CODE_GALLERY_IMAGE = 33;
    private static final String PERMISSION_CAMREA = "android.permission.CAMERA";
    private static final String PERMISSION_WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Vehicle mVehicle = null;
    private TextView tvPhotoMessage;
    /**
     * imageURL strings stored at the same indices as mGridData, so a tapped grid position selects
     * the matching full-size image.
     */
    private JSONArray mFullImagesURLS;
    private AMPhotoManager mAMPhotoManager;

    //endregion

    public PhotosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MasterActivity, or it throws ClassCastException; both
        // the image list request and every upload read the call key from this vehicle.
        mVehicle = ((MasterActivity) getActivity()).getCurrentVehicle();
        if (savedInstanceState != null) {
            // Restoring the path lets a camera result that arrives after the process was recreated
            // still find its file.
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera's file outlives this process when the system ends it while the camera is in
        // front.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_photos, container, false);
        setupPhotoGUI(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched once per fragment instance and reused for every upload queued from
        // onImageResult.
        if (mAMPhotoManager == null) {
            mAMPhotoManager = AMPhotoManager.getInstance(getActivity());
        }
        // Runs on every start, so the grid also refreshes after returning from the camera, the
        // gallery or the viewer.
        getCallImages();
    }

    private void setupPhotoGUI(View rootView){
        //Button reference
        pbAddPhoto = rootView.findViewById(R.id.pbAddPhoto);
        btnAddPhotos = rootView.findViewById(R.id.btnAddPhotos);
        btnAddPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPermissionCheck();
            }
        });
        tvPhotoMessage = rootView.findViewById(R.id.tvPhotoHeader);
        pbPhotosCheck = rootView.findViewById(R.id.pbPhotosCheck);

        //Gridview reference
        mGridView = rootView.findViewById(R.id.gridPhotos);
        // Starts empty and is replaced with a fresh array each time processResults loads a list.
        mFullImagesURLS = new JSONArray();
        //Initialize with empty data
        mGridData = new ArrayList<JSONObject>();
        mGridViewAdapter = new GridViewAdapter(getContext(),
                R.layout.grid_photo_layout, mGridData);
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                if (mFullImagesURLS == null){
                    return;
                }
                // The position indexes mFullImagesURLS, which processResults fills in the same
                // order as the grid list.
                Intent intent = FullScreenGalleryViewActivity.newIntent(getContext(), mFullImagesURLS, position);
                startActivityForResult(intent, 39);
            }
        });
    }

    private void doPermissionCheck(){
        // Both camera and storage permission are needed; if either one is missing, both are
        // requested together.
        if (Utilities.isPermissionGranted(getContext(), PERMISSION_CAMREA) && Utilities.isPermissionGranted(getContext(), PERMISSION_WRITE)) {
            btnAddPhotos.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.COLOR_TXI_BLUE));
            // The button stays hidden with the spinner showing until showAddPhotos swaps them
            // back: after a queued image, a cancelled choice or a result that is not RESULT_OK.
            btnAddPhotos.setVisibility(View.GONE);
            pbAddPhoto.setVisibility(View.VISIBLE);
            selectImageSource();
        } else {
            btnAddPhotos.setEnabled(false);
            btnAddPhotos.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.COLOR_TXI_GREY));
            String[] permArray = { PERMISSION_CAMREA, PERMISSION_WRITE };
            // Explains the request first and only calls requestPermissions when the user confirms.
            // Cancelling the dialog sends no request. Either way the button is enabled again once
            // the dialog closes.
            showPermissionDialogue(permArray, "TOPS NEEDS HARDWARE ACCESS", REQUEST_CODE_PERMISSION_CAMERA);
        }
    }

    private void showPermissionDialogue(final String permissions[], String message, final int requestCode) {
        //show dialog with permission alert
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelable, so back or a tap outside also closes it and runs the dismiss listener below.
        builder.setCancelable(true);
        builder.setTitle("PERMISSION NECESSARY");
        builder.setMessage(message );

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                btnAddPhotos.setEnabled(true);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // entry is granted. For example {0, -1} sums to -1 and shows the settings snackbar. An
        // empty array also sums to 0, which is why the length is checked too.
        int permResults = 0;
        for (int val: grantResults
             ) {
            permResults+=val;
        }
        if ( grantResults.length > 0 && permResults == PackageManager.PERMISSION_GRANTED) {
            selectImageSource();
        } else {
            showSettingsPermissionIntent("CAMERA");
        }
    }

    private void showSettingsPermissionIntent(String permissionName) {
        // LENGTH_INDEFINITE keeps the bar up until its action is used or it is dismissed; ENABLE
        // opens this app's details screen in system settings.
        Snackbar.make(getActivity().findViewById(android.R.id.content), "ERROR GETTING " + permissionName + " PERMISSION",
                Snackbar.LENGTH_INDEFINITE).setAction("ENABLE",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The "package:" scheme with this app's package name selects its own
                        // details page.
                        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                }).show();
    }

    private void getCallImages() {
        // When offline, only the message is shown and no request is sent, so the grid keeps
        // whatever it showed before.
        if (!Utilities.hasInternetConnection(getContext())) {
            tvPhotoMessage.setVisibility(View.VISIBLE);
            tvPhotoMessage.setText("NO INTERNET CONNECTION");
            return;
        }
        JSONObject json = new JSONObject();
        try{
            json.put("CallKey", mVehicle.getCallKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The tag "GetAllImagesForCall" comes back to GUIOnPreExecute and processResults, and both
        // act only on that tag.
        new JSONTransaction(this, "GetAllImagesForCall")
                .execute("Images", "GetAllImagesForCall", json.toString());
    }

    private void selectImageSource(){
        final CharSequence[] items = {getString(R.string.takephoto), getString(R.string.fromgallery),
                getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Checked on every choice; when it returns false, choosing the camera or the
                // gallery starts nothing.
                boolean result = Utilities.checkPermission(getContext());
                // Choices are matched by their label text rather than by index, so the labels must
                // stay distinct.
                if (items[item].equals(getString(R.string.takephoto)))
                {
                    if(result) {
                        cameraIntent();
                    }
                }
                else if (items[item].equals(getString(R.string.fromgallery))) {
                    if (result) {
                        galleryIntent();
                    }
                }
                else if (items[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                    showAddPhotos();
                }
            }
        });
        // Backing out of the dialog is a cancel too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showAddPhotos();
            }
        });
        builder.show();
    }

    private void cameraIntent()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can handle image capture, and then no camera is
        // started.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The authority must equal the one the app's FileProvider is registered under, or
                // getUriForFile throws IllegalArgumentException. The camera writes the full image
                // to this content URI.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), "net.garlevel.topsinventory.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CODE_CAPUTURE_IMAGE);
            }
        }
    }

    private void galleryIntent()
    {
        Toast.makeText(getContext(),"Maximum of 10 images at a time", Toast.LENGTH_SHORT).show();
        // setType clears the data URI, and setAction replaces ACTION_PICK, so what is actually
        // started is ACTION_GET_CONTENT for any image type.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // With multiple selection, several picks come back as ClipData; the limit of ten in the
        // toast is enforced in onActivityResult.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_GALLERY_IMAGE);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + Utilities.getDateTimeStamp() + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path for handling the capture result
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    private void onImageResult(String contentPath){
        // Each queued image gets its own random six-character name.
        String imageName = Utilities.getRandomCharacterString(6);

        TimeZone tz = TimeZone.getDefault();
        Date date = new Date();
        // hours offset from UTC, half hours included
        float offsetHours = tz.getOffset(date.getTime()) / 3600000f;
        // An offset of -18000000 ms gives -5, which is sent as "-5.000000"; one of +5:30 as
        // "5.500000".
        String timeZoneOffset = String.format(Locale.ENGLISH, "%f", offsetHours);

        // ImageTakenTime uses the app's default pattern in an English locale, so digits and month
        // names do not depend on the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfig.DEFAULT_DATE_FORMAT, Locale.ENGLISH);

        JSONObject json = new JSONObject();
        try {
            json.put("OrgUnitKey", SessionManager.getInstance(getContext()).getValueForKey("kOrgUnitKey"));
            json.put("CallKey", mVehicle.getCallKey());
            json.put("AquiringUserKey", SessionManager.getInstance(getContext()).getValueForKey("kUserKey"));
            json.put("AquiringDeviceOS", Utilities.getOSVersion());
            json.put("AquiringDeviceModel", Utilities.getDeviceName());
            json.put("ImageTakenTime", dateFormat.format(date));
            json.put("TimeZoneOffset", timeZoneOffset);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The metadata is wrapped in the TOPS/Images/UploadImage request envelope and queued as a
        // string next to the file path.
        String jsonString = JSONCalls.buildJSONWith_Product_Noun_Verb_Dictionary("TOPS", "Images", "UploadImage", json);
        // This fragment is the CompletionCallback, and its notifyListenersOfItemChange does
        // nothing, so the grid only shows a new image after the next list reload.
        mAMPhotoManager.addImageToQueue(imageName, contentPath, jsonString, this);
        // Called once per queued image, so a multi-select restores the button several times with
        // the same result.
        showAddPhotos();
    }

    private void showAddPhotos() {
        pbAddPhoto.setVisibility(View.GONE);
        btnAddPhotos.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Backing out of the camera or the gallery brings the button back.
        if (resultCode != Activity.RESULT_OK) {
            showAddPhotos();
        }
        if (requestCode == REQUEST_CODE_CAPUTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            // A saved session flag decides whether the captured file is also handed to the media
            // scanner.
            if (SessionManager.getInstance(getActivity()).getBoolForKey("kSavePhotosToCameraRoll")){
                galleryAddPic();
            }
            onImageResult(mCurrentPhotoPath);
        }

        if (requestCode == REQUEST_CODE_GALLERY_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            if(data.getData() != null){
                Uri contentURI = data.getData();
                // A single pick arrives as the intent's data URI and is resolved to a file path
                // before it is queued.
                mCurrentPhotoPath = GetFilePathFromDevice.getPath(getContext(),contentURI);
                onImageResult(mCurrentPhotoPath);
                Toast.makeText(getContext(),"PHOTO ADDED TO UPLOAD QUEUE", Toast.LENGTH_SHORT).show();
            } else {
                // Several picks arrive as ClipData with no data URI; with neither one, nothing is
                // queued.
                ClipData clippedData = data.getClipData();
                if(clippedData == null) {
                    return;
                }
                // Only the first ten items are queued; for example, 14 picks queue items 0 to 9.
                for (int idx = 0; idx < clippedData.getItemCount() && idx < 10; idx++) {
                    Uri contentURI = clippedData.getItemAt(idx).getUri();
                    mCurrentPhotoPath = GetFilePathFromDevice.getPath(getContext(),contentURI);
                    onImageResult(mCurrentPhotoPath);
                }
                Toast.makeText(getContext(),"PHOTOS ADDED TO UPLOAD QUEUE", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void notifyListenersOfItemChange() {

    }

    @Override
    public void GUIOnPreExecute(String jsonTag){
        // The spinner and hidden grid apply only to the image list request.
        if (jsonTag.equalsIgnoreCase("GetAllImagesForCall")) {

            pbPhotosCheck.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        }
    }

    @Override
    public void processResults(JSONObject jsonResult, String jsonTag) {
        if (jsonResult != null) {
            // An "Errors" key takes precedence over any "Data" in the same response.
            if (jsonResult.has("Errors")) {
                if (jsonTag.equalsIgnoreCase("GetAllImagesForCall")) {
                    tvPhotoMessage.setText("ERROR GETTING PHOTOS");
                    tvPhotoMessage.setVisibility(View.VISIBLE);
                    pbPhotosCheck.setVisibility(View.GONE);
                    mGridView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (jsonResult.has("Data")) {
                    if (jsonTag.equalsIgnoreCase("GetAllImagesForCall")) {
                        try{
                            if (jsonResult.getJSONObject("Data").has("Recordset")) {

                                // Expects Data.Recordset[0].Record to be an array of image
                                // records; only the first recordset is read.
                                JSONArray recordItems = jsonResult.getJSONObject("Data").getJSONArray("Recordset").getJSONObject(0).getJSONArray("Record");
                                // The grid and the URLs are cleared before refilling, because onStart
                                // reloads the list every time the fragment starts.
                                mGridData.clear();
                                mFullImagesURLS = new JSONArray();
                                try {
                                    for (int idx = 0; idx < recordItems.length(); idx++)    {
                                        JSONObject photo = recordItems.getJSONObject(idx);
                                        mGridData.add(photo);
                                        // put at idx keeps each URL at the same index as its
                                        // record in mGridData.
                                        mFullImagesURLS.put(idx, photo.getString("imageURL"));
                                    }
                                    mGridViewAdapter.setGridData(mGridData);
                                    mGridView.setVisibility(View.VISIBLE);
                                    // The count comes from the refilled list; for example, three
                                    // records show "3 PHOTOS".
                                    tvPhotoMessage.setText(String.format("%d PHOTOS", mGridData.size()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A response without a Recordset but with a Message is treated as
                                // a call with no photos.
                                if (jsonResult.getJSONObject("Data").has("Message")) {
                                    tvPhotoMessage.setText("NO PHOTOS");
                                    tvPhotoMessage.setVisibility(View.VISIBLE);
                                    mGridView.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the fill path, the no-photos path and a JSONException alike,
                        // so any Data response for this tag hides the list spinner.
                        tvPhotoMessage.setVisibility(View.VISIBLE);
                        pbPhotosCheck.setVisibility(View.GONE);
                    }
                }
            }
        } else  {
            // A null result is only logged, and the views are left as they are.
            String errorString = "TRANSACTION " + jsonTag + " FAILED: RETURNED DATA WAS NULL";
            LoggingManager.getInstance(getContext()).addLogToReport(errorString);
        }
    }
}
