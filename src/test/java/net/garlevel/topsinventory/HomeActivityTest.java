package net.garlevel.topsinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.garlevel.topsinventory.SupportingFiles.MMCBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends StandInTest {

    HomeActivity openHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().onWindowFocusChanged(true);
        return controller.get();
    }

    @Test
    public void homeOpensOnTheCopiedDatabaseAndShowsItsCounts() throws Exception {
        signIn();
        HomeActivity home = openHome();
        TextView inventory = home.findViewById(R.id.txtInventoryCount);
        // The inventory is due at once after a sign-in, and the stand-in holds ten barcodes.
        waitFor(() -> text(inventory).equals("10") && home.findViewById(R.id.btnScanInventory).isShown());
        assertEquals(USER, text(home.findViewById(R.id.txtUsername)));
        assertEquals("VERSION: 1.0", text(home.findViewById(R.id.tvHomeVersion)));
        assertEquals("0", text(home.findViewById(R.id.txtScannedCount)));
        // The list sync ran too: VechicleFragment's five files are there.
        waitFor(() -> new java.io.File(app.getFilesDir(), "lots.json").exists());
        assertTrue(MMCBManager.getMakes(app).getJSONArray("AllMakes").length() > 0);
    }
}
