/*
 * The calls an app makes on the SDK; in the tests, setUserId and addCommonParameter affect only
 * later events, and events tracked while stopped wait until resumed.
 */
package com.calrivik.log.logapi;

import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.calrivik.log.ebarton.ProfileType;

public interface IGASDK {
    void userAgreePrivacy();

    void addCommonParameter(String key, String val);

    boolean isMainProcess();

    void stopTrackTaskThread();

    void resumeTrackTaskThread();

    long getMaxCacheSize();

    /**
     * The tests pass a byte count here and read it back from getMaxCacheSize.
     */
    void setMaxCacheLogItems(long maxCacheSize);

    void deleteAll();

    void setUserId(String userId);

    void track(String eventName, ParamsBuilder properties);

    void track(EventType type, String eventName, ParamsBuilder properties);

    void profileTrack(ProfileType type, ParamsBuilder properties);
}
