// Stand-in for the device-info library's id listener, which no registry serves.
package com.tuyoo.component.listener;

public interface UniqueIdListener {
    void onDeviceId(String deviceId);

    void onGAID(boolean isSupport, String gaid);

    void onOAIDAvalid(boolean isSupport, String oaid, String vaid, String aaid);
}
