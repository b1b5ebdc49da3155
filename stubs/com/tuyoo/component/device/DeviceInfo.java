// Stand-in for the device-info library, which no registry serves: its values come from Android itself,
// and GAID and OAID are reported as unsupported.
package com.tuyoo.component.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tuyoo.component.listener.UniqueIdListener;

import java.util.UUID;

public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();
    private Context context;

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getLocalUUID() {
        SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        if (!sp.contains("local_uuid")) {
            sp.edit().putString("local_uuid", UUID.randomUUID().toString()).apply();
        }
        return sp.getString("local_uuid", "");
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getPhoneMaker() {
        return Build.MANUFACTURER;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public int getVersionCode() {
        PackageInfo info = packageInfo(context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        return versionName(context.getPackageName());
    }

    public String getGooglePlayServiceVersion() {
        return versionName("com.google.android.gms");
    }

    public String getCarrier() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public String getNetworkType() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "none"
                : info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public void getDeviceId(UniqueIdListener listener) {
        listener.onGAID(false, "");
        listener.onOAIDAvalid(false, "", "", "");
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + Build.FINGERPRINT + Build.SERIAL;
        listener.onDeviceId(UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", ""));
    }

    public String getDeviceMetaValue() {
        return Build.BRAND + "|" + Build.DEVICE + "|" + Build.HARDWARE + "|" + Build.PRODUCT;
    }

    private String versionName(String packageName) {
        PackageInfo info = packageInfo(packageName);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private PackageInfo packageInfo(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }
}
