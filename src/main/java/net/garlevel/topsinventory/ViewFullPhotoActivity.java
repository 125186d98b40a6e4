/*
 * Shows a photo, downloaded from a URL passed in the intent, full screen and lets the user pinch
 * to scale it. onCreate reads the "FullScreenPicture" extra and, only when a connection is
 * reported, starts DownloadImageTask, which fetches and decodes the image off the UI thread and
 * then sets it on the ImageView. Touches the activity receives go to the ScaleGestureDetector,
 * whose ScaleListener keeps a running scale factor and applies it through the shared Matrix.
 */
package net.garlevel.topsinventory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.InputStream;
import java.net.URL;

import net.garlevel.topsinventory.SupportingFiles.Utilities;

public class ViewFullPhotoActivity extends AppCompatActivity {

    private static final String TAG = "TouchImageView";
    private ImageView imageView;
    /**
     * Reused by every scale event. setScale replaces its contents each time, so it holds only the
     * current scale, anchored at the view's origin.
     */
    private Matrix matrix = new Matrix();
    private float scaleFactor = 1.0f;
    private ScaleGestureDetector scaleGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_full_photo);

        // Set up the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the URL.
        String photo = (String) getIntent().getCharSequenceExtra("FullScreenPicture");

        // Set up the image.
        imageView = findViewById(R.id.fullPhotoImageView);
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        if (Utilities.hasInternetConnection(getApplicationContext())) {
            // Load the image.
            new DownloadImageTask(imageView).execute(photo);
        } else {
            Toast.makeText(getApplicationContext(), R.string.networkNotAvailble, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity goes to the detector, and returning true consumes
        // it. The activity only sees touches that no child view consumed.
        scaleGestureDetector.onTouchEvent(event);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each event's factor multiplies the scale kept so far, clamped to 0.1–5. A factor of
            // 1.02 after a scale of 2 gives 2.04.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            matrix.setScale(scaleFactor, scaleFactor);
            imageView.setImageMatrix(matrix);
            return true;
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first argument is used as the URL.
            String urldisplay = urls[0];
            // This stays null if opening or decoding fails. onPostExecute then sets a null bitmap
            // and says so.
            Bitmap bitmap = null;
            // Try-with-resources closes the stream whether or not decoding succeeds; decodeStream
            // also returns null for data it cannot decode.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, so the view can be updated here.
            bmImage.setImageBitmap(result);
            if (result == null) {
                Toast.makeText(getApplicationContext(), "THE PHOTO COULD NOT BE LOADED", Toast.LENGTH_LONG).show();
            }
        }
    }
}
