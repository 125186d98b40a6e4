/*
 * Hosts one vehicle passed in the intent, with a barcode string, and switches between a details
 * fragment and a photos fragment by tabs. Both fragments live in the same container and are hidden
 * or shown rather than replaced. getCurrentVehicle and getPassedBarCode hand out what the intent
 * carried, and setDirty sets the flag that onBackPressed checks. Back and Up both end in
 * onBackPressed, which either finishes at once or asks through the details fragment's ISaveData
 * methods.
 */
package net.garlevel.topsinventory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import net.garlevel.topsinventory.Model.Vehicle;

/**
 * One vehicle in two tabs: VEHICLE (VechicleFragment, its details to edit) and PHOTOS
 * (PhotosFragment). Leaving with unsaved changes asks whether to save them.
 */
public class MasterActivity extends AppCompatActivity {

    private static final String EXTRA_VEHICLE = "net.garlevel.topsinventory.vehicle";
    private static final String EXTRA_BARCODE = "net.garlevel.topsinventory.barcode";
    private static final String TAG_VEHICLE = "VEHICLE";
    private static final String TAG_PHOTOS = "PHOTOS";

    private Vehicle mVehicle;
    private String mPassedBarCode;
    private boolean isDirty = false;

    public static Intent newIntent(Context packageContext, Vehicle vehicle, String barCode) {
        Intent intent = new Intent(packageContext, MasterActivity.class);
        intent.putExtra(EXTRA_VEHICLE, (Parcelable) vehicle);
        intent.putExtra(EXTRA_BARCODE, barCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so both fields are already set when super.onCreate restores
        // any saved fragments.
        mVehicle = getIntent().getParcelableExtra(EXTRA_VEHICLE);
        mPassedBarCode = getIntent().getStringExtra(EXTRA_BARCODE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a first start; after recreation the fragment manager restores the fragments
        // itself, and adding here again would give two details fragments.
        if (savedInstanceState == null) {
            // commitNow adds the fragment at once, so findFragmentByTag(TAG_VEHICLE) finds it
            // straight away.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flMasterContent, new VechicleFragment(), TAG_VEHICLE).commitNow();
        }

        TabLayout tabs = findViewById(R.id.tabsMaster);
        tabs.addTab(tabs.newTab().setText(TAG_VEHICLE));
        tabs.addTab(tabs.newTab().setText(TAG_PHOTOS));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is VEHICLE and any other is PHOTOS; the tags double as the tab labels.
                showTab(tab.getPosition() == 0 ? TAG_VEHICLE : TAG_PHOTOS);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Both fragments stay once added, so edits survive a look at the photos. The photos are
     * fetched only when their tab is first opened.
     */
    private void showTab(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Every fragment is hidden first, so only the chosen one is visible after the commit.
        for (Fragment fragment : manager.getFragments()) {
            transaction.hide(fragment);
        }
        Fragment shown = manager.findFragmentByTag(tag);
        if (shown == null) {
            // Only PhotosFragment is ever created here; the details fragment comes from onCreate.
            transaction.add(R.id.flMasterContent, new PhotosFragment(), tag);
        } else {
            transaction.show(shown);
        }
        transaction.commitNow();
    }

    public Vehicle getCurrentVehicle() {
        return mVehicle;
    }

    public String getPassedBarCode() {
        return mPassedBarCode;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the same unsaved-changes check as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!isDirty) {
            finish();
            return;
        }
        // The fragment under TAG_VEHICLE is cast to ISaveData, so VechicleFragment must implement
        // it.
        final ISaveData saveData = (ISaveData) getSupportFragmentManager().findFragmentByTag(TAG_VEHICLE);
        // CANCEL has no listener, so it only closes the dialog and leaves the screen open and the
        // flag as it was.
        new AlertDialog.Builder(this)
                .setTitle("UNSAVED CHANGES")
                .setMessage("DO YOU WANT TO SAVE YOUR CHANGES?")
                // A refused check leaves the form dirty, and the screen stays open on its alert.
                .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finish follows only if SaveData has called setDirty(false) before
                        // returning.
                        saveData.SaveData();
                        if (!isDirty) {
                            finish();
                        }
                    }
                })
                .setNegativeButton("DISCARD", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Changes are dropped and the screen closes without any further check.
                        saveData.DiscardChanges();
                        finish();
                    }
                })
                .setNeutralButton("CANCEL", null)
                .show();
    }
}
