/*
 * Exercises the photo flow: the Photos tab of MasterActivity, its Add Photos source dialog,
 * AMPhotoManager's upload queue, ViewQueueActivity, the full-screen gallery and pinch zoom in
 * ViewFullPhotoActivity. A test builds a Vehicle from standIn's record for a call key, opens the
 * Photos tab, and feeds camera or gallery results back through the shadow activity. It then starts
 * the uploader and waits for the queue to empty, checking the photo count standIn holds for that
 * call key. The queue belongs to the shared AMPhotoManager instance, and the tests that upload
 * each use a different call key so their counts stay apart.
 */
package net.garlevel.topsinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.Model.Vehicle;
import net.garlevel.topsinventory.PhotoManager.AMPhotoManager;
import net.garlevel.topsinventory.PhotoManager.UploadItem;
import net.garlevel.topsinventory.PhotoManager.ViewQueueActivity;
import net.garlevel.topsinventory.PhotosDetails.FullScreenGalleryViewActivity;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PhotosTest extends StandInTest {

    static void writeJpeg(OutputStream out) throws Exception {
        // An 8 by 8 RGB image, black by default, is enough for a valid JPEG; the stream is closed
        // here so the file is complete before the app reads it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        out.close();
    }

    File jpegFile(String name) throws Exception {
        // The JPEG goes in the app's internal files folder, where a file URI can point at it.
        File file = new File(app.getFilesDir(), name);
        writeJpeg(new java.io.FileOutputStream(file));
        return file;
    }

    static IntentFilter captureFilter() {
        // An implicit activity start only matches a filter that has both the action and the
        // default category, so the test camera registered with this filter can be chosen.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    MasterActivity openPhotos(String callKey) throws Exception {
        return showPhotos(photosController(callKey).get());
    }

    ActivityController<MasterActivity> photosController(String callKey) throws Exception {
        // The vehicle is built from the same record standIn holds for the call key, passed as a
        // JSON string; the controller is returned so a test can recreate the activity.
        Vehicle vehicle = new Vehicle(new JSONObject(standIn.vehicle(callKey)).toString());
        return Robolectric.buildActivity(MasterActivity.class, MasterActivity.newIntent(app, vehicle, "")).setup();
    }

    static MasterActivity showPhotos(MasterActivity master) {
        ((TabLayout) master.findViewById(R.id.tabsMaster)).getTabAt(1).select();
        TextView header = master.findViewById(R.id.tvPhotoHeader);
        waitFor(() -> master.findViewById(R.id.pbPhotosCheck).getVisibility() == View.GONE && header.isShown());
        return master;
    }

    /** Add Photos, then the given choice of the source dialog; returns the intent it started. */
    static Intent addPhotosFrom(MasterActivity master, String choice) {
        master.findViewById(R.id.btnAddPhotos).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // The item whose text equals choice is clicked; if nothing matches, or the choice starts
        // no activity (as with Cancel), the method returns null.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(choice)) items.performItemClick(null, i, i);
        }
        // The shadow hands back each started activity only once, so every call sees only what was
        // started since the previous one.
        ShadowActivity.IntentForResult started = shadowOf(master).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    static Intent clipped(ClipData clip) {
        // A gallery multi-pick comes back as ClipData on an otherwise empty intent.
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    static List<UploadItem> queue() {
        // Each call asks the shared manager again, so a polling waitFor sees changes the uploader
        // makes.
        return AMPhotoManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).listImagesInQueue();
    }

    @Test
    public void aCameraPhotoIsQueuedUploadedAndThenShownInTheGridAndGallery() throws Exception {
        signIn();
        // With save-to-gallery on, a new photo is announced to the media scanner, which is checked
        // below.
        SessionManager.getInstance(app).setBoolForKey(SessionManager.APP_SAVE_PHOTOS_TO_CAMERA_ROLL, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        // A camera activity is registered with the capture filter so that the camera choice has an
        // activity to start.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, captureFilter());

        ActivityController<MasterActivity> controller = photosController("9001");
        MasterActivity master = showPhotos(controller.get());
        assertEquals("NO PHOTOS", text(master.findViewById(R.id.tvPhotoHeader)));
        master.findViewById(R.id.btnAddPhotos).performClick();
        // Item 0 of the source dialog is the camera.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult capture = shadowOf(master).getNextStartedActivityForResult();
        // The camera writes where the FileProvider URI points: its "photos" root is the external files folder.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Removing the /photos/ prefix gives the path inside the external files folder; for
        // example /photos/x.jpg becomes x.jpg there.
        File photo = new File(app.getExternalFilesDir(null), output.getPath().substring("/photos/".length()));
        writeJpeg(new java.io.FileOutputStream(photo));
        // The screen may be rebuilt while the camera is in front; its photo is still queued.
        controller.recreate();
        // The result comes back with null data, as a camera that wrote to EXTRA_OUTPUT returns it,
        // and is delivered to the recreated activity.
        shadowOf(controller.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, queue().size());
        assertEquals(photo.getPath(), queue().get(0).getItemFilePath());
        // Save-to-gallery is on, so the photo is announced to the gallery.
        Intent announced = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, announced.getAction());

        // Starting the uploader sends the queued photo; the queue empties once standIn has it.
        AMPhotoManager.getInstance(app).start();
        waitFor(() -> queue().isEmpty());
        assertEquals(1, standIn.photoCount("9001"));

        // A new Photos tab opens to show the uploaded photo in its grid.
        MasterActivity again = openPhotos("9001");
        assertEquals("1 PHOTOS", text(again.findViewById(R.id.tvPhotoHeader)));
        GridView grid = again.findViewById(R.id.gridPhotos);
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking the first cell opens the gallery for a result, and that intent builds the
        // gallery activity.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent toGallery = shadowOf(again).getNextStartedActivityForResult().intent;
        FullScreenGalleryViewActivity gallery = Robolectric.buildActivity(FullScreenGalleryViewActivity.class, toGallery).setup().get();
        ViewPager pager = gallery.findViewById(R.id.pagerGallery);
        assertEquals(0, pager.getCurrentItem());
        // Clicking the current page opens ViewFullPhotoActivity with the photo's URL.
        pager.getChildAt(0).performClick();
        Intent toZoom = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ViewFullPhotoActivity.class.getName(), toZoom.getComponent().getClassName());
        assertTrue(toZoom.getStringExtra("FullScreenPicture").endsWith("/photos/0.jpg"));
    }

    /** Answers a media query with the file path in the data column, as the gallery's provider does. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row whose data column holds the uri's path query parameter,
         * whatever the projection or selection; a uri without that parameter yields a null path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{uri.getQueryParameter("path")});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The write methods are needed by ContentProvider and change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryPicksAreQueuedOneOrSeveralAtMostTen() throws Exception {
        signIn();
        // The provider is registered under the authority used by the content uris below.
        Robolectric.setupContentProvider(MediaProvider.class, "com.example.media");
        MasterActivity master = openPhotos("9002");
        File picked = jpegFile("picked.jpg");
        Intent pick = addPhotosFrom(master, app.getString(R.string.fromgallery));
        // A single pick comes back as a file uri in the intent's data.
        shadowOf(master).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getPath(), queue().get(0).getItemFilePath());

        // The picked file's path travels encoded in the uri, so the provider's row hands the app
        // that path.
        Uri content = Uri.parse("content://com.example.media/images/7?path=" + Uri.encode(picked.getPath()));
        ClipData clip = ClipData.newRawUri("photos", content);
        // The clip ends up with 12 items: the one it was created with plus 11 added.
        for (int i = 1; i < 12; i++) clip.addItem(new ClipData.Item(content));
        Intent several = addPhotosFrom(master, app.getString(R.string.fromgallery));
        shadowOf(master).receiveResult(several, Activity.RESULT_OK, clipped(clip));
        // Only ten of the twelve are queued, and with the earlier single pick that makes 11.
        assertEquals(11, queue().size());
        // Index 10 is the last queued item, and every clip item points at the same picked file.
        assertEquals(picked.getPath(), queue().get(10).getItemFilePath());
        // Each item's companion JSON carries the vehicle's call key and a device OS string that
        // starts with Android.
        assertEquals("9002", queue().get(10).getCompanion().getJSONObject("Data").getString("CallKey"));
        assertTrue(queue().get(10).getCompanion().getJSONObject("Data").getString("AquiringDeviceOS").startsWith("Android "));
    }

    @Test
    public void withoutCameraAccessAddPhotosAsksAndIsEnabledAgain() throws Exception {
        signIn();
        // With the camera permission denied, the Add Photos click first shows a dialog about it.
        shadowOf(app).denyPermissions(LoggingManager.PERMISSION_CAMERA);
        MasterActivity master = openPhotos("9006");
        View addPhotos = master.findViewById(R.id.btnAddPhotos);
        addPhotos.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After that dialog is confirmed, Add Photos is enabled again, so the user can retry.
        assertTrue(addPhotos.isEnabled());
        shadowOf(app).grantPermissions(LoggingManager.PERMISSION_CAMERA);
        addPhotos.performClick();
        // Once the permission is granted, the click goes ahead and the button hides while a source
        // is chosen.
        assertFalse(addPhotos.isShown());
    }

    @Test
    public void aCancelledPickBringsAddPhotosBackAndAPickWithoutAFilePathIsCopiedAndUploaded() throws Exception {
        signIn();
        MasterActivity master = openPhotos("9005");
        View addPhotos = master.findViewById(R.id.btnAddPhotos);
        // Cancel starts nothing, so addPhotosFrom returns null and the button shows again.
        assertEquals(null, addPhotosFrom(master, app.getString(R.string.cancel)));
        assertTrue(addPhotos.isShown());
        // Backing out of the source dialog is a cancel too.
        addPhotos.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(addPhotos.isShown());
        Intent pick = addPhotosFrom(master, app.getString(R.string.fromgallery));
        assertFalse(addPhotos.isShown());
        shadowOf(master).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled gallery result brings the button back and hides the add-photo progress bar.
        assertTrue(addPhotos.isShown());
        assertEquals(View.GONE, master.findViewById(R.id.pbAddPhoto).getVisibility());

        // A document that no provider gives a data column for, as a cloud photo app hands back.
        Uri document = Uri.parse("content://com.example.documents/document/42");
        // Only an input stream is registered for this uri, so the app has to copy its bytes into a
        // file, which lands in the cache folder as checked below.
        shadowOf(app.getContentResolver()).registerInputStream(document, new java.io.FileInputStream(jpegFile("cloud.jpg")));
        pick = addPhotosFrom(master, app.getString(R.string.fromgallery));
        shadowOf(master).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        File copied = new File(queue().get(0).getItemFilePath());
        assertEquals(app.getCacheDir(), copied.getParentFile());
        assertTrue(copied.length() > 0);
        AMPhotoManager.getInstance(app).start();
        waitFor(() -> queue().isEmpty());
        assertEquals(1, standIn.photoCount("9005"));
    }

    private static View queueRow(ViewQueueActivity activity, int position) {
        // The row view is built fresh from the adapter, so it reflects the queue at the time of
        // the call.
        ListView list = activity.findViewById(R.id.lvQueue);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void aRefusedUploadIsMarkedFailedAndRetryAndDeleteWork() throws Exception {
        signIn();
        MasterActivity master = openPhotos("9003");
        Robolectric.setupContentProvider(MediaProvider.class, "com.example.media");
        // late.jpg does not exist yet and never.jpg is never written, so both uploads fail at
        // first.
        File late = new File(app.getFilesDir(), "late.jpg");
        Intent pick = addPhotosFrom(master, app.getString(R.string.fromgallery));
        ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(late));
        // Both files go into one multi-pick clip as file uris.
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(app.getFilesDir(), "never.jpg"))));
        shadowOf(master).receiveResult(pick, Activity.RESULT_OK, clipped(clip));

        // The queue screen is open before the uploader starts, so its rows show the failures.
        ViewQueueActivity activity = Robolectric.setupActivity(ViewQueueActivity.class);
        AMPhotoManager.getInstance(app).start();
        waitFor(() -> queue().stream().allMatch(UploadItem::hasError));
        View failed = queueRow(activity, 0);
        // A failed row starts its name with FAILED: and shows its retry and delete buttons.
        assertTrue(text(failed.findViewById(R.id.txtItemName)).startsWith("FAILED: "));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.llItemButtonAction).getVisibility());

        // Writing the file now lets the retry succeed.
        writeJpeg(new java.io.FileOutputStream(late));
        failed.findViewById(R.id.btnRetry).performClick();
        // The retry uploads late.jpg and takes it off the queue, leaving only never.jpg.
        waitFor(() -> queue().size() == 1);
        assertEquals(1, standIn.photoCount("9003"));
        // Delete removes the remaining failed item at once.
        queueRow(activity, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(0, queue().size());
    }

    @Test
    public void resettingTheQueueLeavesAnUploadInFlightAlone() throws Exception {
        signIn();
        MasterActivity master = openPhotos("9007");
        Intent pick = addPhotosFrom(master, app.getString(R.string.fromgallery));
        shadowOf(master).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpegFile("flight.jpg"))));
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTasks are held on a paused executor, so the upload the uploader starts stays in
        // flight.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        AMPhotoManager manager = AMPhotoManager.getInstance(app);
        manager.start();
        waitFor(() -> queue().get(0).isUploading());
        // The reset comes while the item is marked uploading.
        manager.resetAllPhotosStatus();
        // The uploader's next pass, a second later.
        Thread.sleep(1500);
        // The uploader is stopped before the held tasks run, so runAll completes only work that is
        // already queued.
        manager.stop();
        tasks.runAll();
        waitFor(() -> queue().isEmpty());
        // Exactly one photo arrives, so the reset neither dropped the in-flight upload nor sent it
        // a second time.
        assertEquals(1, standIn.photoCount("9007"));
    }

    @Test
    public void thePauseButtonStopsAndStartsTheUploaderAndHomeFollows() throws Exception {
        signIn();
        // A queue file left empty by an interrupted save reads as an empty queue.
        assertTrue(new File(app.getFilesDir(), "QUEUE_DATA.dat").createNewFile());
        assertEquals(0, AMPhotoManager.getInstance(app).getQueueCount());
        HomeActivity home = HomeActivityTest.openHome();
        ViewQueueActivity activity = Robolectric.setupActivity(ViewQueueActivity.class);
        // The pause button stops the uploader's timer, and a second press starts it again.
        activity.findViewById(R.id.btnPauseQueue).performClick();
        assertFalse(AMPhotoManager.getInstance(app).isTimerRunning());
        home.onWindowFocusChanged(true);
        // On focus, home shows the uploader's state on the photo manager button: red while
        // stopped, green while running.
        assertEquals(app.getColor(R.color.COLOR_TXI_RED), ((android.graphics.drawable.ColorDrawable) home.findViewById(R.id.btnPhotoManager).getBackground()).getColor());
        activity.findViewById(R.id.btnPauseQueue).performClick();
        assertTrue(AMPhotoManager.getInstance(app).isTimerRunning());
        home.onWindowFocusChanged(true);
        assertEquals(app.getColor(R.color.COLOR_TXI_GREEN), ((android.graphics.drawable.ColorDrawable) home.findViewById(R.id.btnPhotoManager).getBackground()).getColor());
    }

    @Test
    public void withWifiOnlyNoPhotoUploadsUntilWifiConnects() throws Exception {
        signIn();
        SessionManager.getInstance(app).setBoolForKey(SessionManager.APP_UPLOAD_WIFI_ONLY, true);
        MasterActivity master = openPhotos("9004");
        Intent pick = addPhotosFrom(master, app.getString(R.string.fromgallery));
        shadowOf(master).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpegFile("wifi.jpg"))));
        AMPhotoManager.getInstance(app).start();
        // The sleep spans more than one uploader pass, so a waiting item would have had its chance
        // to go.
        Thread.sleep(2500);
        waitFor(() -> true);
        // Without Wi-Fi the item stays queued and nothing reaches standIn.
        assertEquals(1, queue().size());
        assertEquals(0, standIn.photoCount("9004"));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Making a connected Wi-Fi network the active one lets the next pass upload.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        waitFor(() -> queue().isEmpty());
        assertEquals(1, standIn.photoCount("9004"));
    }

    private static void pinch(Activity activity, float fromSpan, float toSpan) {
        // Sends a two-finger pinch straight to activity.onTouchEvent: five events 20 ms apart,
        // both fingers on y 500 and spread along x around 500 by each step's span.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The detector starts past a small slop, then scales by toSpan / (fromSpan + 40).
        float[] spans = {fromSpan, fromSpan, fromSpan + 40, toSpan, toSpan};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int step = 0; step < actions.length; step++) {
            // Only the first event, the down, carries one pointer; the others carry both fingers.
            int count = step == 0 ? 1 : 2;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // Finger 0 sits half a span left of 500 and finger 1 half a span right; a span of
                // 300 puts them at 350 and 650.
                coords[i].x = 500 + (i == 0 ? -spans[step] / 2 : spans[step] / 2);
                coords[i].y = 500;
            }
            activity.onTouchEvent(MotionEvent.obtain(down, down + 20L * step, actions[step], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static float scale(ImageView view) {
        // The horizontal scale is read from the image matrix, which the zoom updates.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void twoPinchStepsZoomFurtherThanOne() {
        // The activity reads its picture URL from this extra; the test then supplies its own
        // bitmap.
        Intent intent = new Intent(app, ViewFullPhotoActivity.class).putExtra("FullScreenPicture", "http://127.0.0.1:1/none.jpg");
        ViewFullPhotoActivity activity = Robolectric.buildActivity(ViewFullPhotoActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.fullPhotoImageView);
        waitFor(() -> true);
        // The matrix shows only on a picture.
        image.setImageBitmap(android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888));
        // One pinch from 300 to 600 scales by 600 / 340, about 1.76, which clears the 1.5 bound.
        pinch(activity, 300, 600);
        float once = scale(image);
        assertTrue("one pinch: " + once, once > 1.5f);
        pinch(activity, 300, 600);
        // The second pinch compounds on the first instead of replacing it, so the scale goes past
        // once times 1.5.
        assertTrue(scale(image) > once * 1.5f);
    }
}
