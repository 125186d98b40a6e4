/*
 * Lists AMPhotoManager's upload queue and lets the user pause or start the uploader. The list is
 * redrawn on every broadcast AMPhotoManager sends under INTENT_FILTER_EVENT_NAME, from onCreate
 * until onDestroy. The pause button flips a stored setting, starts or stops the manager to match,
 * then redraws itself from that setting.
 */
package net.garlevel.topsinventory.PhotoManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.garlevel.topsinventory.R;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;

/**
 * The photo upload queue: one row per queued photo with its progress, or retry and delete when it
 * failed, and a button that pauses or starts the uploader.
 */
public class ViewQueueActivity extends AppCompatActivity {

    private AMPhotoManager mAMPhotoManager;
    private ItemListAdapter mAdapter;
    private Button btnPauseQueue;

    // Every progress, success or failure broadcast redraws the list.
    private final BroadcastReceiver mQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
        }
    };

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, ViewQueueActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_queue);

        mAMPhotoManager = AMPhotoManager.getInstance(getApplicationContext());
        // The adapter is built over the list returned at this moment; broadcasts only redraw it.
        mAdapter = new ItemListAdapter(this, R.layout.item_row, mAMPhotoManager.listImagesInQueue());
        ((ListView) findViewById(R.id.lvQueue)).setAdapter(mAdapter);

        btnPauseQueue = findViewById(R.id.btnPauseQueue);
        btnPauseQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipUploader();
            }
        });
        showUploaderState();

        // Registered after mAdapter is set, so the receiver never meets a null adapter; held until
        // onDestroy, so the list keeps updating while the screen is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mQueueReceiver,
                new IntentFilter(AMPhotoManager.INTENT_FILTER_EVENT_NAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mQueueReceiver);
        super.onDestroy();
    }

    /**
     * kPausePhotoManager true means the uploader runs, as HomeActivity reads it.
     */
    private void flipUploader() {
        SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
        // Read from the stored setting, not from the manager, so the button and the uploader
        // follow the same value.
        boolean running = sessionManager.getBoolForKey(SessionManager.APP_START_PHOTOMANAGER);
        // Stored before stopping or starting, so showUploaderState below already reads the new
        // value.
        sessionManager.setBoolForKey(SessionManager.APP_START_PHOTOMANAGER, !running);
        if (running) {
            mAMPhotoManager.stop();
        } else {
            mAMPhotoManager.start();
        }
        showUploaderState();
    }

    private void showUploaderState() {
        if (SessionManager.getInstance(getApplicationContext()).getBoolForKey(SessionManager.APP_START_PHOTOMANAGER)) {
            btnPauseQueue.setText("UPLOADER RUNNING - TAP TO PAUSE");
            btnPauseQueue.setBackgroundColor(ContextCompat.getColor(this, R.color.COLOR_TXI_GREEN));
        } else {
            btnPauseQueue.setText("UPLOADER PAUSED - TAP TO START");
            btnPauseQueue.setBackgroundColor(ContextCompat.getColor(this, R.color.COLOR_TXI_RED));
        }
    }
}
