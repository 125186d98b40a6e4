package net.garlevel.topsinventory.PhotosDetails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One grid cell per photo record of GetAllImagesForCall; each picture is fetched from the
 * record's imageURL off the UI thread.
 */
public class GridViewAdapter extends ArrayAdapter<JSONObject> {

    private final int mLayoutResourceId;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList gridData) {
        super(context, layoutResourceId, gridData);
        mLayoutResourceId = layoutResourceId;
    }

    /**
     * Shows these records. The list may be the one the adapter was made with, so it is copied
     * before the adapter's own contents are cleared.
     */
    public void setGridData(ArrayList gridData) {
        ArrayList<JSONObject> records = new ArrayList<JSONObject>(gridData);
        clear();
        addAll(records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutResourceId, parent, false));
        String url = getItem(position).optString("imageURL");
        // A recycled cell drops its old picture and remembers which URL it now waits for.
        imageView.setImageBitmap(null);
        imageView.setTag(url);
        new ImageDownloadTask(imageView).execute(url);
        return imageView;
    }

    /**
     * Fetches one picture and shows it, unless the view was given another URL meanwhile.
     */
    static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView mImageView;
        private String mUrl;

        ImageDownloadTask(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            mUrl = urls[0];
            try (InputStream in = new URL(mUrl).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mUrl.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
