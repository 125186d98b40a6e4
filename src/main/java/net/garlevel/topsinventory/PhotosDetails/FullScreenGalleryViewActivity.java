/*
 * Pages through a list of image URLs full screen, starting at a given position. newIntent passes
 * the JSONArray as its text, and onCreate parses it back. GalleryPagerAdapter makes one ImageView
 * page per URL and starts a download for it with GridViewAdapter's ImageDownloadTask.
 */
package net.garlevel.topsinventory.PhotosDetails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.garlevel.topsinventory.R;
import net.garlevel.topsinventory.ViewFullPhotoActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The call's photos full screen, one page each, opened at the tapped one. Tapping a photo opens
 * it in ViewFullPhotoActivity to zoom.
 */
public class FullScreenGalleryViewActivity extends AppCompatActivity {

    private static final String EXTRA_IMAGE_URLS = "net.garlevel.topsinventory.image_urls";
    private static final String EXTRA_POSITION = "net.garlevel.topsinventory.image_position";

    private JSONArray mImageURLS;

    public static Intent newIntent(Context packageContext, JSONArray imageURLS, int position) {
        Intent intent = new Intent(packageContext, FullScreenGalleryViewActivity.class);
        // A JSONArray cannot go into an intent as it is, so its text is sent and parsed again in
        // onCreate.
        intent.putExtra(EXTRA_IMAGE_URLS, imageURLS.toString());
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_gallery);
        try {
            mImageURLS = new JSONArray(getIntent().getStringExtra(EXTRA_IMAGE_URLS));
        } catch (JSONException | NullPointerException e) {
            // Missing or unparsable extras give an empty gallery with no pages.
            mImageURLS = new JSONArray();
        }
        ViewPager pager = findViewById(R.id.pagerGallery);
        pager.setAdapter(new GalleryPagerAdapter());
        // The tapped photo's index; without it the pager starts at the first photo.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }

    private class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImageURLS.length();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is the ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // optString gives an empty string for an index that holds nothing.
            final String url = mImageURLS.optString(position);
            ImageView imageView = new ImageView(FullScreenGalleryViewActivity.this);
            // The tag is the URL the page waits for; ImageDownloadTask only sets the bitmap while
            // the tag still matches.
            imageView.setTag(url);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FullScreenGalleryViewActivity.this, ViewFullPhotoActivity.class);
                    intent.putExtra("FullScreenPicture", url);
                    startActivity(intent);
                }
            });
            container.addView(imageView);
            new GridViewAdapter.ImageDownloadTask(imageView).execute(url);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pages are not kept: a page scrolled back to is built again by instantiateItem and
            // its picture fetched again.
            container.removeView((View) object);
        }
    }
}
