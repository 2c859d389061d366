/*
 * Fills a list with each bonded device's name and address, and returns the tapped device's address
 * to the activity that started it.
 */
package com.quavano.android.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the adapter's paired devices; a tap returns the device's address under
 * INTENT_EXTRA_DEVICE_ADDRESS, back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    public static final String INTENT_EXTRA_DEVICE_ADDRESS = "device_address";
    private final ArrayList<String> mAddresses = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.log("+++ DeviceListActivity ON CREATE +++");
        setContentView(R.layout.device_list);
        // Set up front, so any finish without a tap, such as back, reports cancellation.
        setResult(Activity.RESULT_CANCELED);

        ArrayList<String> names = new ArrayList<String>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            names.add(device.getName() + "\n" + device.getAddress());
            // mAddresses is filled in the same order as names, so a list position picks the
            // matching address. Each row shows the name above the address.
            mAddresses.add(device.getAddress());
        }
        ListView list = (ListView) findViewById(R.id.device_list);
        // With no bonded devices, the empty view shows in place of the list.
        list.setEmptyView(findViewById(R.id.device_list_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                i.putExtra(INTENT_EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });
    }
}
