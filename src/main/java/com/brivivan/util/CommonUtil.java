/*
 * Static helpers for order validation, progress dialogs, window brightness and a device
 * fingerprint. isStrNull underpins userOrderLegal, and both dialog helpers defer to BaseActivity's
 * dialog methods. machineFingerprint gathers OS, hardware and SIM details into a nested JSON
 * string. It stores that string under the "deviceinfo" key of the "sand_paytool" preferences file
 * through CustomsSharedPreferences, then returns it.
 */
package com.brivivan.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.brivivan.bean.OrderVo;
import com.brivivan.sandlife.base.BaseActivity;

import org.json.JSONObject;

/**
 * 检测工具类
 */
public class CommonUtil {
    /**
     * Log tag passed to BaseActivity.print when the stored fingerprint is logged.
     */
    private static final String TAG = CommonUtil.class.getSimpleName();

    /**
     * 判断订单对象属性不为空,如果那个为空就返回false
     *
     * @param mOrderVo
     * @return
     */
    public static boolean userOrderLegal(OrderVo mOrderVo) {
        // True only when all five fields are non-null and non-empty; whitespace-only values pass,
        // and a null order throws NullPointerException.
        if (!isStrNull(mOrderVo.getMid()) && !isStrNull(mOrderVo.getUserId()) && !isStrNull(mOrderVo.getOrderCode())
                && !isStrNull(mOrderVo.getOrderAmt()) && !isStrNull(mOrderVo.getIsCardNo())) {
            return true;
        }
        return false;
    }

    /**
     * 判断String是否为空
     *
     * @param str
     * @return
     */
    public static boolean isStrNull(String str) {
        // Null and "" both count as empty, but " " does not.
        if (null == str || "".equals(str)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 显示加载框
     *
     * @param mContext
     * @param message
     */
    public static void showProgressDialog(Context mContext, String message) {
        // With an Activity context, any current dialog is dismissed through closeProgressDialog
        // before the new one is shown.
        if (mContext instanceof Activity) {
            closeProgressDialog();
        }
        BaseActivity.showProgressDialog((Activity) mContext, message);
    }

    /**
     * 关闭加载框
     */
    public static void closeProgressDialog() {
        BaseActivity.dismissDialog();
    }

    /**
     * 获取设备指纹(Android)
     *
     * @param context
     * @return
     */
    public static String machineFingerprint(Context context) {
        // The catch below returns "" directly, so callers get an empty string whenever any step
        // fails, for example a SecurityException from a missing phone-state permission or a null
        // system service.
        String st = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();

            // The result has the shape {"Secondary":{"OS","Equipment","SIM"},"Primary":{...}},
            // with Primary holding fixed header values and empty placeholders.
            JSONObject json_fp = new JSONObject();

            JSONObject json_Secondary = new JSONObject();
            JSONObject json_OS = new JSONObject();
            json_OS.put("Version", Build.VERSION.RELEASE);
            json_OS.put("BuildID", Build.ID);
            json_OS.put("BuildFingerprint", Build.FINGERPRINT);

            JSONObject json_Equipment = new JSONObject();
            json_Equipment.put("Manufacturer", Build.MANUFACTURER);
            json_Equipment.put("Model", Build.MODEL);

            // Phone types other than GSM and CDMA leave PhoneType out entirely.
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    json_Equipment.put("PhoneType", "GSM");
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    json_Equipment.put("PhoneType", "CDMA");
                    break;
            }

            // The device id, MAC and SIM values come straight from the managers and may be null,
            // in which case JSONObject.put leaves that key out.
            json_Equipment.put("EID", tm.getDeviceId());
            json_Equipment.put("WiFi-MAC", wi.getMacAddress());
            json_Equipment.put("Bluetooth-MAC", "");
            json_Equipment.put("Hardware", Build.HARDWARE);

            JSONObject json_SIM = new JSONObject();
            json_SIM.put("IMSI", tm.getSubscriberId());
            json_SIM.put("ICCID", tm.getSimSerialNumber());
            json_SIM.put("MDN", tm.getLine1Number());

            json_Secondary.put("OS", json_OS);
            json_Secondary.put("Equipment", json_Equipment);
            json_Secondary.put("SIM", json_SIM);

            JSONObject json_Primary = new JSONObject();
            json_Primary.put("Version", "TRACE-1");
            json_Primary.put("HostType", "MOBILE");
            json_Primary.put("OSType", "ANDROID");
            json_Primary.put("IPAddress", "");
            json_Primary.put("Coordinate", "");
            json_Primary.put("Location", "");
            json_Primary.put("Sign", "");

            json_fp.put("Secondary", json_Secondary);
            json_fp.put("Primary", json_Primary);

            st = json_fp.toString();

            // Strips every backslash from the serialized text, such as the escapes the serializer
            // adds before the slashes in Build.FINGERPRINT.
            st = st.replaceAll("\\\\", "");

            // 将deviceinfo存到SharedPreferences中
            CustomsSharedPreferences.setDataOfString(context,
                    "sand_paytool",
                    "deviceinfo", st);

            // The stored value is read back only for logging; the method returns st, not device.
            String device = CustomsSharedPreferences.getDataString(context,
                    "sand_paytool",
                    "deviceinfo");
            BaseActivity.print(TAG, "device = " + device);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return st;
    }

    /**
     * 调节屏幕亮度一直为最亮
     *
     * @param activity
     */
    public static void setBrightness(Activity activity) {
        Log.d("+++++++", "更改当前窗口亮度");
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 1 is the top of the 0 to 1 window brightness range, and it overrides only this
        // activity's window, not the system setting.
        float brightness = 1;
        lp.screenBrightness = brightness;
        // The edited params take effect only once they are set back on the window.
        activity.getWindow().setAttributes(lp);
    }
}
