// Stand-in for the pen SDK (a Bluetooth device that cannot be had here): only the members this project calls.
package com.bbb.bpen.binder;

import android.os.Binder;

import com.bbb.bpen.service.BluetoothLEService;

public class BiBiBinder extends Binder {
    private final BluetoothLEService service;

    public BiBiBinder(BluetoothLEService service) {
        this.service = service;
    }

    public BluetoothLEService getService() {
        return service;
    }
}
