/*
 * Holds device QR code content in private short-named fields, exposing only the u value and a
 * toString that prints every field.
 */
package com.taltalia.eye.sdk.qv.entity;

public class DeviceQrCodeV2 {

    private static final String DEV_TYPE_IPC = "d";
    private static final String DEV_TYPE_XVR = "e";
    private static final String DEV_TYPE_IOT = "a";

    // short field names match the keys of the QR code content
    private int v;
    private String u;
    private String c;
    private String m;
    private String a;
    private String d;

    /**
     * Returns u as stored, or null if it was never set.
     */
    public String getUid() {
        return u;
    }

    @Override
    public String toString() {
        return "DeviceQrCodeV2{" +
                "v=" + v +
                ", u='" + u + '\'' +
                ", c='" + c + '\'' +
                ", m='" + m + '\'' +
                ", a='" + a + '\'' +
                ", d='" + d + '\'' +
                '}';
    }
}
