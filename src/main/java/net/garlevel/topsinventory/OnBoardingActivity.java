/*
 * Explains the app's permissions and asks for storage, camera and location in one request when the
 * button is tapped. The answer comes back to onRequestPermissionsResult, which moves on to Home or
 * leaves the user here with a message to try again.
 */
package net.garlevel.topsinventory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

/**
 * Says why the app needs storage, camera and location, and asks for them. Home needs storage, so
 * the screen opens Home only once storage is granted.
 */
public class OnBoardingActivity extends AppCompatActivity {

    /**
     * All three are asked for together, under the one request code checked in the result.
     */
    private static final String[] PERMISSIONS = {LoggingManager.PERMISSION_WRITE_EXTERNAL_STORAGE,
            LoggingManager.PERMISSION_CAMERA, LoggingManager.PERMISSION_LOCATION};

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, OnBoardingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        findViewById(R.id.btnAllowPermissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(OnBoardingActivity.this, PERMISSIONS, LoggingManager.REQUEST_PERMISSIONS);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are left alone.
        if (requestCode != LoggingManager.REQUEST_PERMISSIONS) return;
        // The current storage state is checked, not grantResults, so a refused camera or location
        // permission does not hold the user back.
        if (Utilities.isPermissionGranted(this, LoggingManager.PERMISSION_WRITE_EXTERNAL_STORAGE)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            ((TextView) findViewById(R.id.tvOnBoardingMessage)).setText(
                    "STORAGE ACCESS WAS REFUSED. TOPS INVENTORY CANNOT WORK WITHOUT IT. PLEASE ALLOW ACCESS.");
        }
    }
}
