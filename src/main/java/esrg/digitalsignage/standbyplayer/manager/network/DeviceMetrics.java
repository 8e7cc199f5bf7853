/*
 * Gathers device and app identity details from Android system services, Build constants and the
 * package manager, each in its own static method. Every method catches its own failures and
 * returns a fallback instead of throwing. Depending on the method, that fallback is a fixed
 * placeholder, an empty string, zero or the exception's text. The methods share no state and can
 * be called in any order.
 */
package esrg.digitalsignage.standbyplayer.manager.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceMetrics {

    public static String getAndroidID(Context context)
    {
        String myAndroidDeviceId = "";
        try
        {
            TelephonyManager mTelephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            myAndroidDeviceId = mTelephony.getDeviceId();
            String simDeviceId = mTelephony.getSimSerialNumber();

            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The UUID's most significant half comes from the ANDROID_ID hash. Its least
            // significant half packs the device id hash in the upper 32 bits and the SIM serial
            // hash in the lower 32. The 0xffffffffL mask stops a negative SIM hash from
            // sign-extending over the device id bits.
            UUID deviceUuid = new UUID(androidID.hashCode(), (long) myAndroidDeviceId.hashCode() << 32 | (simDeviceId.hashCode() & 0xffffffffL));
            myAndroidDeviceId = androidID+"|"+deviceUuid.toString();
        }
        catch(Exception ex)
        {
            // Reached when telephony is unavailable, permission is refused or any id is null (its
            // hashCode throws), so callers get this fixed text instead of an id.
            myAndroidDeviceId = "No telephony";
        }

        return myAndroidDeviceId;
    }

    public static String getAndroidIDShort(Context context)
    {
        String myAndroidDeviceId = "";
        try
        {
            myAndroidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch(Exception ep)
        {
            myAndroidDeviceId="000000";
        }
        return myAndroidDeviceId;
    }

    public static String getAndroidVersion() {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            return e.toString();
        }
    }

    public static int getAppVersion(Context context)
    {
        int v;
        try{
            v= context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
        }
        catch(Exception ep){
            v = 0;
        }

        return v;
    }

    public static String getAppVersionName(Context context)
    {
        String version;
        try{
            version = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        }
        catch(Exception ep){
            version = "";
        }
        return  version;
    }



    public static String getDeviceManufacturer() {
        try {
            return Build.MANUFACTURER.toUpperCase();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public static String getDeviceName() {
        try{
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // This case-sensitive prefix test keeps the maker from appearing twice. Maker "abc"
            // with model "abc x1" gives "ABC X1", while model "x1" gives "ABC x1", because the
            // model keeps its own case in the second branch.
            if (model.startsWith(manufacturer)) {
                return model.toUpperCase();
            } else {
                return manufacturer.toUpperCase() + " " + model;
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    public static String getModel() {
        try{
            return Build.MODEL;
        } catch (Exception e) {
            return e.toString();
        }
    }

    public static String getProductNumber(Context context) {

        String pn;

        try {

            // Same lookup as getAndroidIDShort; pn is assigned only on failure, so the fallback is
            // "000000".
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        } catch (Exception ep) {

            pn="000000";

        }

        return pn;

    }


    public static String getInfoApp(Activity activity){
        String retVal = "";

        /*get info application*/

        try { retVal = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { }

        return  retVal;
    }

}
