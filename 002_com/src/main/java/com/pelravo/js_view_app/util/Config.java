/*
 * Keeps address, mac and model as process-wide static strings behind static getters and setters.
 */
package com.pelravo.js_view_app.util;

public class Config {
    /**
     * Each is null until set, and being public can also be assigned directly.
     */
    public static String address;
    public static String mac;
    public static String model;

    public static String getAddress() {
        return address;
    }

    public static String getMac() {
        return mac;
    }

    public static String getModel() {
        return model;
    }

    public static void setAddress(String address) {
        Config.address = address;
    }

    public static void setMac(String mac) {
        Config.mac = mac;
    }

    public static void setModel(String model) {
        Config.model = model;
    }
}
