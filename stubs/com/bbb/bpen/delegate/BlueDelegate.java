// Stand-in for the pen SDK (a Bluetooth device that cannot be had here): only the members this project calls.
package com.bbb.bpen.delegate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.bbb.bpen.model.PointData;

import java.util.List;

public interface BlueDelegate {
    void didDiscoverWithPen(BluetoothDevice pen, int RSSI);

    void didConnectFail(BluetoothGatt gatt, int status, int newState);

    void didConnect(BluetoothDevice pen, int status, int newState);

    void didDisconnect(BluetoothDevice pen, int status, int newState);

    void notifyBattery(int percentage);

    void notifyRealTimePointData(List<PointData> pointlist);

    void notifyBatchPointData(List<PointData> pointlist);

    void notifyFirmwareWithNewVersion(String version);

    void unsynchronizedDataWithPercentage(float percentage);

    void notifyDataSynchronizationMode(int mode);

    void notifyContinueToUseSuccess();

    void notifyContinueToUseFail();

    void notifyModel(String model);

    void notifySyncComplete();

    void notifyBoundMobile(String mobile);
}
