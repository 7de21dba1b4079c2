/*
 * Receives device input: runtime records, timer records, bootloader bytes with their count, and
 * GPS data.
 */
package com.solladex.go3;

public interface IDeviceDataIn {
    void onRuntimeData(Go3DB.RuntimeData data);
    void onTimerData(Go3DB.TimerData data);
    void onBootloader(byte[] data, int bytes);
    void onGPS(GPSData data);
}
