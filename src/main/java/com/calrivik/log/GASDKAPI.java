/*
 * Turns analytics calls into JSON events and hands them to a message queue. Each event is built
 * from three parts: base fields, library info and properties. The constructor sets up device info
 * and storage, fills shared base and properties templates, restores stored privacy consent, and
 * then starts a TrackTaskManagerThread. Public track calls only queue a task on the
 * TrackTaskManager. That task later copies the templates under a lock, merges global and custom
 * properties with a "proj_" prefix, and posts the result. If consent was given but device_id is
 * still a placeholder, the event waits on an observer until an ID callback arrives.
 */
package com.calrivik.log;

import android.content.Context;

import com.calrivik.log.adapter.DbAdapter;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.calrivik.log.ebarton.ProfileType;
import com.calrivik.log.logapi.IGASDK;
import com.calrivik.log.manager.GAJsonFromatManager;
import com.calrivik.log.manager.TrackTaskManager;
import com.calrivik.log.message.AnalyticsMessages;
import com.calrivik.log.observer.IDObservable;
import com.calrivik.log.thread.TrackTaskManagerThread;
import com.calrivik.log.utils.GASDKLog;
import com.calrivik.log.utils.NetworkUtil;
import com.calrivik.log.utils.SPUtils;
import com.calrivik.log.utils.Utils;
import com.tuyoo.component.device.DeviceInfo;
import com.tuyoo.component.listener.UniqueIdListener;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GASDKAPI implements IGASDK {
    private final Context mContext;
    private final AnalyticsMessages mMessages;
    /**
     * Starts at 32 MiB (33,554,432 bytes), and setMaxCacheLogItems can only raise it.
     */
    private long mMaxCacheSize = 32 * 1024 * 1024; // 32MB
    private TrackTaskManager mTrackTaskManager;
    private TrackTaskManagerThread mTrackTaskManagerThread;
    /**
     * Decides whether notifyParamsChange writes the configured project_id and client_id into base
     * or empty strings.
     */
    private boolean isSdk = false;

    /**
     * Sent as user_id on every event until setUserId replaces it.
     */
    private String mUserId = "0";
    private static final String SDK_VERSION = "2.4.22_0115-RELEASE";

    /**
     * Shared per-instance templates that ID callbacks may change at any time. Each event works on
     * a copy made by getProperties or getBase, so later edits do not touch events already built.
     */
    private JSONObject properties;
    private JSONObject lib;
    private JSONObject base;
    private GAConfiguration gasdkConfig;
    /**
     * Only when true does postEvent check device_id and hold back events that carry a placeholder
     * ID.
     */
    private boolean acceptPrivacy;
    private SPUtils<String> sPUtils;

    /**
     * Rewrites project_id and client_id in the base template right away, so only events built
     * after this call see the change.
     */
    public void isSDK(boolean issdk){
        this.isSdk = issdk;
        notifyParamsChange();
    }

    /**
     * Leaves the context and message queue null; deleteAll and IDObserver check mMessages for null
     * before using it.
     */
    GASDKAPI() {
        mContext = null;
        mMessages = null;
    }

    /**
     * DeviceInfo is initialised first because initPrivacyStatus and initGAJson both read from it.
     */
    GASDKAPI(final Context context, final GAConfiguration config) {
        this.gasdkConfig = config;
        mContext = context;
        acceptPrivacy = false;
        properties = new JSONObject();
        lib = new JSONObject();
        base = new JSONObject();
        DeviceInfo.getInstance().init(context);
        DbAdapter.getInstance(context, context.getApplicationContext().getPackageName());
        // If consent was stored on an earlier run, the asynchronous ID lookup starts here;
        // otherwise placeholder IDs go into the templates.
        initPrivacyStatus(context);

        initGAJson();

        mMessages = AnalyticsMessages.getInstance(mContext);
        mMessages.init(gasdkConfig.getBaseUrl().getBaseUrl());
        mTrackTaskManager = TrackTaskManager.getInstance();

        mTrackTaskManagerThread = new TrackTaskManagerThread();
        // The worker is started last, after the templates and queue exist.
        new Thread(mTrackTaskManagerThread).start();

    }

    private void initPrivacyStatus(Context context) {
        sPUtils = new SPUtils<String>(context);
        // Consent is stored as a string, so parseBoolean turns a missing value or any text other
        // than "true" (ignoring case) into false.
        String cachePrivacy = sPUtils.get("acceptPrivacy","false");
        if(Boolean.parseBoolean(cachePrivacy)){
            userAgreePrivacy();
        }else{
            addPropertiesJsonNoPrivacy();
        }
    }

    /**
     * Empty strings are not final: generateBaseJson replaces an empty client_id or project_id with
     * the value from GASDKFactory.config.
     */
    private void notifyParamsChange(){
        if(isSdk) {
            addBaseJson("project_id", gasdkConfig.getProjectId());
            addBaseJson("client_id", gasdkConfig.getClientId());
        }else{
            addBaseJson("project_id", "");
            addBaseJson("client_id", "");
        }
    }

    private void initGAJson(){
        GASDKLog.d("initGAJson start "+gasdkConfig.toString());
        addPropertiesJson("sdk_local_uuid", DeviceInfo.getInstance().getLocalUUID());
        //GAConfig
        addPropertiesJson("game_id", gasdkConfig.getGameId());
        //Device
        addPropertiesJson("phone_model", DeviceInfo.getInstance().getPhoneModel());
        addPropertiesJson("phone_maker", DeviceInfo.getInstance().getPhoneMaker());
        addPropertiesJson("os_name", "Android");
        addPropertiesJson("os_version", DeviceInfo.getInstance().getOsVersion());
        // Drawn once per instance, so every event from this instance carries the same
        // sdk_track_id.
        addPropertiesJson("sdk_track_id", new SecureRandom().nextInt());
        //version
        addPropertiesJson("api_version", DeviceInfo.getInstance().getApiLevel());
        addPropertiesJson("sdk_manifest_version_code", DeviceInfo.getInstance().getVersionCode());
        addPropertiesJson("sdk_manifest_version_name", DeviceInfo.getInstance().getVersionName());

        GASDKLog.d("initGAJson success "+gasdkConfig.toString());
    }

    /**
     * Locks on this, the same lock used by addBaseJson, getProperties and getBase, so a callback
     * write cannot interleave with an event's copy.
     */
    private synchronized void addPropertiesJson(String key, Object val) {
        try {
            properties.put(key, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before consent, device_id is the local UUID, and both oaid and google_id are strings
     * containing "default".
     */
    private void addPropertiesJsonNoPrivacy() {
        addBaseJson("device_id", getPreDeviceId());//设备ID
        addPropertiesJson("oaid", "default_oaid");
        addPropertiesJson("google_id", "default_gaid");
        addPropertiesJson("sdk_accept_privacy", "false");
    }

    private void addPropertiesJsonForPrivacy() {
        addDeviceIdAndOAIDAndGAID();
        addPropertiesJson("sdk_google_play_service", DeviceInfo.getInstance().getGooglePlayServiceVersion());
        addPropertiesJson("sdk_accept_privacy", "true");
    }

    /**
     * Persists consent so the next launch restores it in initPrivacyStatus. The real IDs arrive
     * later through callbacks, not by the time this returns.
     */
    @Override
    public void userAgreePrivacy() {
        this.acceptPrivacy = true;
        sPUtils.put("acceptPrivacy", "true");
        addPropertiesJsonForPrivacy();
    }

    @Override
    public void addCommonParameter(String key,String val) {
        addPropertiesJson(key,val);
    }

    /**
     * The callbacks may fire later and on another thread. Each one overwrites a template key,
     * which affects only events copied afterwards. The device-ID callback also posts to
     * IDObservable, which wakes any parked IDObserver.
     */
    private void addDeviceIdAndOAIDAndGAID(){
        DeviceInfo.getInstance().getDeviceId(new UniqueIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                GASDKLog.d("addDeviceId success deviceId "+deviceId);
                addBaseJson("device_id",deviceId);
                addPropertiesJson("sdk_device_meta",DeviceInfo.getInstance().getDeviceMetaValue());
                IDObservable.getInstance().setGA_DVID(deviceId);
                IDObservable.getInstance().postMessage(deviceId);
            }

            @Override
            public void onGAID(boolean isSupport, String gaid) {
                GASDKLog.d("addDeviceId success gaid "+gaid);
                IDObservable.getInstance().setGA_GAID(gaid);
                addPropertiesJson("google_id",gaid);
            }

            @Override
            public void onOAIDAvalid(boolean isSupport, String oaid, String vaid, String aaid) {
                GASDKLog.d("addDeviceId success oaid "+oaid);
                IDObservable.getInstance().setGA_OAID(oaid);
                addPropertiesJson("oaid",oaid);
            }
        });
    }

    private synchronized void addBaseJson(String key, Object val) {
        try {
            base.put(key, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isMainProcess() {
        return NetworkUtil.isMainProcess(mContext, NetworkUtil.getMainProcessName(mContext));
    }

    @Override
    public void stopTrackTaskThread() {
        // Only sets a stop flag on the current runnable.
        mTrackTaskManagerThread.setStop(true);
    }

    @Override
    public void resumeTrackTaskThread() {
        // Starts a new runnable on a new thread rather than restarting the old one.
        mTrackTaskManagerThread = new TrackTaskManagerThread();
        new Thread(mTrackTaskManagerThread).start();
    }

    @Override
    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    @Override
    public void setMaxCacheLogItems(long maxCacheSize) {
        // With the cap at 32 MiB, passing 10 MiB leaves it at 32 MiB, passing 64 MiB raises it to
        // 64 MiB, and zero or a negative value is ignored.
        if (maxCacheSize > 0) {
            mMaxCacheSize = Math.max(mMaxCacheSize, maxCacheSize);
        }
    }

    @Override
    public void deleteAll() {
        if (mMessages != null) {
            mMessages.deleteAll();
        }

    }

    @Override
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    private void postEvent(JSONObject baseFieldJson, JSONObject libJson, JSONObject propertiesJson) {

        final GAJsonFromatManager build = new GAJsonFromatManager.Builder()
                .withBaseFieldJson(baseFieldJson)
                .withLibJson(libJson)
                .withPropertiesJson(propertiesJson)
                .build();
        // 已同意隐私时，device_id 无效则等待 ID 回调后再发送

        if (acceptPrivacy) {//已同意隐私协议
            // A real device_id lets the event go straight to the queue; a placeholder parks the
            // built event on IDObservable until an ID is posted.
            if (checkParams(build)) {
                mMessages.enqueueEventMessage(build.genarateSendJson());
            } else {
                IDObservable.getInstance().addObserver(new IDObserver(build));
            }
        }else{
            // Without consent, the placeholder IDs are sent unchanged.
            mMessages.enqueueEventMessage(build.genarateSendJson());
        }

    }

    private String getPreDeviceId(){
        return  DeviceInfo.getInstance().getLocalUUID();
    }

    /**
     * Holds one already-built event. When notified, it writes IDObservable's latest device, OAID
     * and GAID values plus device meta into that event and then queues it.
     */
    private class IDObserver implements Observer{
        private final GAJsonFromatManager build;
        public IDObserver(GAJsonFromatManager build){
            this.build = build;
        }
        @Override
        public void update(Observable o, Object arg) {
            try {
                if(o instanceof IDObservable){
                    build.getGaPropertiesModel().put("google_id",IDObservable.getInstance().getGA_GAID());
                    build.getGaPropertiesModel().put("oaid",IDObservable.getInstance().getGA_OAID());
                    build.getGaBaseFieldModle().put("device_id",IDObservable.getInstance().getGA_DVID());
                    build.getGaPropertiesModel().put("sdk_device_meta",DeviceInfo.getInstance().getDeviceMetaValue());
                    if(mMessages != null) {
                        mMessages.enqueueEventMessage(build.genarateSendJson());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkParams(GAJsonFromatManager build) {
        //device_id 仍为默认值时视为无效
        String device_id = build.getGaBaseFieldModle().optString("device_id","default_device_id");
        // For example, "default_device_id" returns false, while an ID without the substring
        // "default" returns true.
        if(device_id.contains("default")){
            return false;
        }
        return true;
    }

    private JSONObject generateBaseJson(final EventType type, String eventName){
        JSONObject base=null;
        try {
            base=getBase();
            // Set when the task runs, in epoch milliseconds, not when track was called.
            base.put("event_time", System.currentTimeMillis());
            base.put("type", type.getEventType());
            base.put("user_id", mUserId);
            base.put("event", eventName);
            if (base.optString("client_id").isEmpty()) {
                base.put("client_id", GASDKFactory.config.getClientId());
            }
            if (base.optString("project_id").isEmpty()) {
                base.put("project_id", GASDKFactory.config.getProjectId());
            }
        } catch (JSONException e) {
            // On a JSON failure an empty base is still returned, so the event is posted without
            // base fields rather than dropped.
            base = new JSONObject();
            e.printStackTrace();
        }
        return base;
    }

    private JSONObject generateLibJson(){
        JSONObject lib=null;
        try {
            lib = getLib();
            lib.put("lib_type", "JAVA");
            lib.put("lib_version", SDK_VERSION);
        } catch (JSONException e) {
            lib = new JSONObject();
            e.printStackTrace();
        }
        return lib;
    }

    private JSONObject generatePropertiesJson(final EventType type,
                                              JSONObject customProperties
    ) {
        JSONObject properties = null;
        try {
            properties = new JSONObject();
            JSONObject globalProperties = gasdkConfig.getPropertiesJson();
            // Non-profile events start from a copy of the common template, gain per-event carrier,
            // network and uuid values, and have both global and custom keys prefixed.
            if (!type.equals(EventType.PROFILE)) {
                properties = getProperties();
                globalProperties = addPrefix(globalProperties);
                Utils.mergeJSONObject(globalProperties, properties);
                properties.put("phone_carrier", DeviceInfo.getInstance().getCarrier());
                properties.put("network", DeviceInfo.getInstance().getNetworkType());
                // Removing the dashes leaves a 32-character hex id that is new for each event.
                properties.put("uuid", UUID.randomUUID().toString().replace("-",""));
                if(GASDKFactory.config != null) {
                    properties.put("proj_project_id", GASDKFactory.config.getProjectId());
                    properties.put("proj_client_id",  GASDKFactory.config.getClientId());
                }
                if (customProperties != null) {
                    customProperties = addPrefix(customProperties);
                }
            }else {
                properties.put("ga_ppt_url",gasdkConfig.getBaseUrl().getBaseUrl());
                Utils.mergeJSONObject(globalProperties,properties);
            }
            // Custom properties are merged last, after the global ones, on both paths.
            if (customProperties != null) {
                Utils.mergeJSONObject(customProperties, properties);
            }
        } catch (JSONException e) {
            properties = new JSONObject();
            e.printStackTrace();
        }

        return properties;
    }

    /**
     * Every value is read with getString, so non-string values become strings. For example,
     * {"level":3,"sdk_x":"a"} becomes {"proj_level":"3","sdk_x":"a"}. Keys that already start with
     * sdk_, bi_ or proj_ are kept as they are.
     */
    private JSONObject addPrefix(JSONObject oldProperties) throws JSONException {
        JSONObject newProperties = new JSONObject();
        Iterator<String> keys = oldProperties.keys();
        while (keys.hasNext()){
            String key =keys.next();
            String value = oldProperties.getString(key);
            if(!key.startsWith("sdk_") && !key.startsWith("bi_") && !key.startsWith("proj_")){
                key = "proj_".concat(key);
                newProperties.put(key,value);
            }else{
                newProperties.put(key,value);
            }
        }
        return newProperties;
    }


    private void trackEvent(final EventType type, String eventName, final ParamsBuilder properties) {
        // Converts the builder to JSON when the queued task runs, not when track was called.
        trackEvent(type,eventName, properties.toJSONObject());
    }

    private void trackEvent(final EventType type,
                            final String eventName,
                            final JSONObject properties)  {

        // Runs on the task manager's worker. Any exception is only printed, and that event is
        // lost.
        try {
            JSONObject propertiesJson = generatePropertiesJson(type,properties);
            JSONObject baseFieldJson = generateBaseJson(type, eventName);
            JSONObject libJson = generateLibJson();
            postEvent(baseFieldJson, libJson, propertiesJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized JSONObject getProperties() throws JSONException {
        // Copies by serialising and parsing, under the shared lock, so the copy never sees a
        // half-finished callback write.
        return new JSONObject(properties.toString());
    }

    private synchronized JSONObject getBase() throws JSONException {
        return new JSONObject(base.toString());
    }

    private JSONObject getLib() throws JSONException {
        // Not synchronized; in this class lib is only read after the constructor creates it.
        return new JSONObject(lib.toString());
    }


    @Override
    public void track(final String eventName,
                      final ParamsBuilder properties
    ) {
        // Returns at once; the event is built later, when the task manager runs the task.
        mTrackTaskManager.addTrackEventTask(() -> trackEvent(EventType.TRACK,eventName, properties));
    }

    @Override
    public void track(final EventType type,
                      final String eventName,
                      final ParamsBuilder properties
    ) {
        mTrackTaskManager.addTrackEventTask(() -> trackEvent(type, eventName, properties));
    }

    @Override
    public void profileTrack(final ProfileType type,final ParamsBuilder properties) {
        // A profile event's name is the ProfileType's event type string, and it is always built as
        // EventType.PROFILE.
        mTrackTaskManager.addTrackEventTask(() -> trackEvent(EventType.PROFILE, type.getEventType(), properties));
    }

}
