package com.braveto.sugartrend.ble;

/**
 * One meter found by a scan: the name it advertises and its MAC address.
 */
public class DeviceItem {

    private String deviceName;
    private String deviceMac;

    public DeviceItem(String deviceName, String deviceMac) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }
}
