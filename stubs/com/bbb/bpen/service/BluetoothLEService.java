// Stand-in for the pen SDK (a Bluetooth device that cannot be had here): only the members this project calls.
// The pen talks to the app only through the delegate set here; whoever plays the pen (the
// example, the tests) calls that delegate, which getblueDelegate hands out.
package com.bbb.bpen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bbb.bpen.binder.BiBiBinder;
import com.bbb.bpen.delegate.BlueDelegate;

public class BluetoothLEService extends Service {
    private static volatile BlueDelegate blueDelegate;

    @Override
    public IBinder onBind(Intent intent) {
        return new BiBiBinder(this);
    }

    public void setblueDelegate(BlueDelegate delegate) {
        blueDelegate = delegate;
    }

    public static BlueDelegate getblueDelegate() {
        return blueDelegate;
    }
}
