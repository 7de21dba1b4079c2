/*
 * Listener for connection and device-mode transitions, given both the old and the new state, plus
 * messages tagged with a control byte. The states run from Bluetooth scanning and connecting,
 * through mode checks and data fetches, to run and demo modes.
 */
package com.solladex.go3;

public interface IDeviceStateChange {

    public enum Go3State {
        STATE_UNKNOW,
        STATE_BLUETOOTH_SCAN,
        STATE_BLUETOOTH_CONNECTING,
        STATE_BLUETOOTH_CONNECTED,
        STATE_BLUETOOTH_CONNECTFAIL,
        STATE_BLUETOOTH_CONNECTLOST,
        STATE_DEVICE_GETMODE,
        STATE_DEVICE_BOOTMODE,
        STATE_DEVICE_GETDATA_VERSION,
        STATE_DEVICE_GETDATA_FUEL,
        STATE_DEVICE_GETDATA_SETTING,
        STATE_DEVICE_GETDATA_KEEP,
        STATE_DEVICE_GETDATA_RETRYOUT,
        STATE_DEVICE_RUNMODE,
        STATE_DEVICE_DEMO
    }

    void onStateChange(Go3State oldstate,Go3State newstate);
    void onNotifyMesasge(byte ctrl,String message);
}
