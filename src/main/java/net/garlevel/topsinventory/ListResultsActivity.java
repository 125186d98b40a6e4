/*
 * Shows a list of vehicles handed over in the intent, two lines per vehicle, and opens the tapped
 * one in MasterActivity. newIntent puts the list in the intent as parcelables, and onCreate reads
 * it back. The same list goes to both the adapter and the click listener, so a row's position is
 * also its index in that list.
 */
package net.garlevel.topsinventory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.garlevel.topsinventory.Model.Vehicle;

/**
 * The vehicles a search found; a tap opens one in MasterActivity with no barcode, so its barcode
 * can still be scanned there.
 */
public class ListResultsActivity extends AppCompatActivity {

    private static final String EXTRA_VEHICLES = "net.garlevel.topsinventory.vehicles";

    public static Intent newIntent(Context packageContext, ArrayList<Vehicle> vehicles) {
        Intent intent = new Intent(packageContext, ListResultsActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_VEHICLES, vehicles);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Declared final so the anonymous click listener can read it; it is the very list the
        // adapter shows.
        final ArrayList<Vehicle> vehicles = getIntent().getParcelableArrayListExtra(EXTRA_VEHICLES);
        ListView listView = findViewById(R.id.lvResults);
        listView.setAdapter(new ArrayAdapter<Vehicle>(this, android.R.layout.simple_list_item_2, android.R.id.text1, vehicles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or recycles the two-line row and writes the vehicle's
                // toString into text1; both lines are then overwritten below.
                View row = super.getView(position, convertView, parent);
                Vehicle vehicle = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(
                        String.format("%s %s %s", vehicle.getYear(), vehicle.getMake(), vehicle.getModel()));
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        String.format("TAG: %s  VIN: %s", vehicle.getTagNumber(), vehicle.getVIN()));
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter was given, so the tapped row and
                // the opened vehicle always match.
                startActivity(MasterActivity.newIntent(ListResultsActivity.this, vehicles.get(position), ""));
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing this screen returns to whichever screen started it; the results are not kept
        // anywhere.
        finish();
        return true;
    }
}
