// Stand-in for the pen SDK (a Bluetooth device that cannot be had here): only the members this project calls.
// Scanning reports the adapter's bonded devices (the pens in reach) but the connected one, which
// no longer advertises; connecting reaches one of them by address, and each answer goes to the
// delegate the bound service holds. A valid address of no pen in reach gets no answer, as a real
// link that never comes up.
package com.bbb.bpen.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbb.bpen.delegate.BlueDelegate;
import com.bbb.bpen.service.BluetoothLEService;

import java.io.File;

public class BiBiCommand {
    private static BluetoothDevice connectedPen;
    private static boolean scanning;

    /**
     * Progress of a firmware update: percent from 0 to 100, or a failure with its message.
     */
    public interface OtaListener {
        void onProgress(boolean success, String message, int progress);
    }

    public static void startScanWithQueue(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BlueDelegate delegate = BluetoothLEService.getblueDelegate();
        scanning = true;
        if (adapter == null || !adapter.isEnabled() || delegate == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (!scanning) {
                break;
            }
            if (!device.equals(connectedPen)) {
                delegate.didDiscoverWithPen(device, -60);
            }
        }
    }

    public static void stopscan(Context context) {
        scanning = false;
    }

    public static void connect(Context context, String mac) {
        BlueDelegate delegate = BluetoothLEService.getblueDelegate();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            if (delegate != null) {
                delegate.didConnectFail(null, 133, 0);
            }
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equals(mac)) {
                connectedPen = device;
                if (delegate != null) {
                    delegate.didConnect(device, 0, 2);
                }
            }
        }
    }

    public static BluetoothDevice getConnectedPen() {
        return connectedPen;
    }

    public static void disconnect(Context context) {
        BluetoothDevice pen = connectedPen;
        connectedPen = null;
        BlueDelegate delegate = BluetoothLEService.getblueDelegate();
        if (pen != null && delegate != null) {
            delegate.didDisconnect(pen, 0, 0);
        }
    }

    /**
     * Sends the firmware file to the connected pen in tenths, reporting each step.
     */
    public static void otaUpdate(Context context, String path, OtaListener listener) {
        File file = path == null ? null : new File(path);
        if (connectedPen == null) {
            listener.onProgress(false, "no pen connected", 0);
        } else if (file == null || !file.isFile() || file.length() == 0) {
            listener.onProgress(false, "firmware file not found", 0);
        } else {
            for (int progress = 0; progress <= 100; progress += 10) {
                listener.onProgress(true, "", progress);
            }
        }
    }
}
