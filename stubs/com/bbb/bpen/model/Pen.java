// Stand-in for the pen SDK (a Bluetooth device that cannot be had here): only the members this project calls.
package com.bbb.bpen.model;

import android.bluetooth.BluetoothDevice;

public class Pen {
    private final String name;
    private final String address;

    public Pen(BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return name + " " + address;
    }
}
