/*
 * Static helpers that every activity in the app shares. onCreate stores the latest created
 * instance in context, and getRefresh stores a caller-chosen activity in myActivity and registers
 * it once in Cache.list. One static progress dialog is tracked: each show call dismisses the
 * previous one first, and the alert helper dismisses it too. getDetection asks whether to install
 * the UnionPay plugin and then requests storage permission under code 200. mPermissionListener
 * answers that code by installing the plugin from assets or by offering the settings screen. The
 * print helpers log long text in 500-character chunks, but only while the print flag is true.
 */
package com.brivivan.sandlife.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brivivan.sandlife.widget.CustomProgressDialog;
import com.brivivan.sandlife.widget.Toolbar;
import com.brivivan.sps.Cache;
import com.brivivan.unionpay.InstallApkFromAssetsUtils;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

public class BaseActivity extends Activity {

    public static final int PLUGIN_NOT_INSTALLED = -1;
    public static final int PLUGIN_NEED_UPGRADE = 2;
    /**
     * Holds the most recently created BaseActivity. The permission-failure branch and the
     * rationale dialog use it, so they act on whichever activity was created last, not necessarily
     * the one that asked.
     */
    static Context context;
    /**
     * Only getRefresh assigns this field. showAlertDialog and the permission-success branch read
     * it, so getRefresh must have run before either is used; getDetection's parameter of the same
     * name shadows it.
     */
    public static Activity myActivity;
    /**
     * A single dialog shared by all activities. dismissDialog does not clear the reference, so
     * after a dismissal it still points at the old dialog.
     */
    private static CustomProgressDialog pDialog;
    public static ProgressDialog menuDialog = null;
    public static boolean mobile = true;
    public static String barcodeToPayString = null;
    private static String TAG = "Sand";
    /**
     * Gates both print methods. While it is false nothing is logged and msg is never read.
     */
    public static boolean print = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recording this instance here gives the static permission callbacks an Activity to cast
        // to and build dialogs on.
        context = this;
    }

    public static void getRefresh(Activity mActivity) {
        myActivity = mActivity;
        // The contains check keeps an activity from being added to Cache more than once when
        // getRefresh is called repeatedly for it.
        if (!Cache.list.contains(myActivity)) {
            Cache.add(myActivity);
        }
    }

    /***
     * 发送Toast信息
     *
     * @param mContext
     * @param text
     */
    public static void sendToast(Activity mContext, String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }



    /**
     * The old dialog is dismissed before the finishing check. For a finishing activity only the
     * dismissal happens, and pDialog keeps pointing at the dismissed dialog.
     */
    public static void showProgressDialog(Activity activity, String msg) {
        dismissDialog();
        if (!activity.isFinishing()) {
            pDialog = new CustomProgressDialog(activity, msg);
            pDialog.show();
        }
    }




    /**
     * Same flow as the two-argument version, except that flag is passed to setCancelable before
     * the dialog is shown.
     */
    public static void showProgressDialog(Activity activity, String msg, boolean flag) {
        dismissDialog();
        if (!activity.isFinishing()) {
            pDialog = new CustomProgressDialog(activity, msg);
            pDialog.setCancelable(flag);
            pDialog.show();
        }
    }

    public static void dismissDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    public static Toolbar getToolbar(Activity mActivity) {
        Toolbar toolbar = new Toolbar(mActivity);
        toolbar.show();
        return toolbar;
    }

    /**
     * Any progress dialog is closed first, then a message dialog is built on myActivity that
     * touching outside will close.
     */
    public static void showAlertDialog(String msg, boolean fag) {
        dismissDialog();
        final MaterialDialog materialDialog = new MaterialDialog(myActivity);
        materialDialog.setMessage(msg).setCanceledOnTouchOutside(true);
        materialDialog.show();
    }

    // 判断手机是否存在网络connection
    public static boolean isConnectInternet(Activity mActivity) {
        ConnectivityManager conManager = (ConnectivityManager) mActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this returns false; otherwise the answer comes from isAvailable
        // on the active network.
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    //调试用
    public static void print(String msg) {
        if (print) {
            int maxLogSize = 500;
            // The loop runs length/500 + 1 times. A 1200-character message logs the ranges 0-500,
            // 500-1000 and 1000-1200. A 1000-character message makes a third pass with start equal
            // to end and logs an empty string.
            for (int i = 0; i <= msg.length() / maxLogSize; i++) {
                int start = i * maxLogSize;
                int end = (i + 1) * maxLogSize;
                if (end > msg.length()) {
                    end = msg.length();
                }
                Log.v(TAG, msg.substring(start, end));
            }
        }
    }

    //调试用打印log
    public static void print(String tag, String msg) {
        if (print) {
            int maxLogSize = 500;
            // Uses the same 500-character chunking as print(String), but logs under the caller's
            // tag instead of TAG.
            for (int i = 0; i <= msg.length() / maxLogSize; i++) {
                int start = i * maxLogSize;
                int end = (i + 1) * maxLogSize;
                if (end > msg.length()) {
                    end = msg.length();
                }
                Log.v(tag, msg.substring(start, end));
            }
        }
    }

    /**
     * Handles only request code 200, the code getDetection uses; any other code falls through to
     * default and does nothing.
     */
    static PermissionListener mPermissionListener = new PermissionListener() {

        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            switch (requestCode) {
                case 200: {
                    // Once storage permission is granted, the plugin package is installed by its
                    // assets file name on myActivity.
                    InstallApkFromAssetsUtils.install(myActivity, "UPPayPluginEx.apk");
                    break;
                }
                default:
                    break;
            }

        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
            switch (requestCode) {
                case 200: {
                    // The settings dialog appears only when a denied permission was denied
                    // permanently; a plain denial ends with no message. 400 is passed along as the
                    // request code for returning from settings.
                    if (AndPermission.hasAlwaysDeniedPermission((Activity) context, deniedPermissions)) {
                        AndPermission.defaultSettingDialog((Activity) context, 400)
                                .setTitle("权限申请失败")
                                .setMessage("您拒绝了我们所需一些权限，可能导致app无法正常运行")
                                .setPositiveButton("好，去设置").show();
                    }
                    break;
                }
                default:
                    break;
            }


        }
    };

    /**
     * Only the positive button starts the permission request. Touching outside the dialog closes
     * it and nothing is requested.
     */
    public static void getDetection(final Activity myActivity) {

        try {
            dismissDialog();
            final MaterialDialog mDialog = new MaterialDialog(myActivity);
            mDialog.setTitle("提示");
            mDialog.setMessage("完成购买需要安装银联支付控件\n是否安装?");
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    // Request code 200 links this request to the case-200 branches of
                    // mPermissionListener, which install the plugin on success.
                    AndPermission.with(myActivity)
                            .requestCode(200).permission("android.permission.READ_EXTERNAL_STORAGE")
                            .rationale(new RationaleListener() {
                                @Override
                                public void showRequestPermissionRationale(final int requestCode, final Rationale rationale) {
                                    // The rationale dialog is built on the static context, not on
                                    // the activity that asked. Its buttons call resume to continue
                                    // the request or cancel to abandon it.
                                    AlertDialog.newBuilder(context)
                                            .setTitle("")
                                            .setMessage("您拒绝了我们所需一些权限，可能导致app无法正常运行")
                                            .setPositiveButton("好,给你", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // 如果用户继续：
                                                    rationale.resume();
                                                }
                                            })
                                            .setNegativeButton("我拒绝", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // 如果用户中断：
                                                    rationale.cancel();
                                                }
                                            }).show();
                                }
                            }).callback(mPermissionListener).start();
                }
            }).show();
        } catch (Exception e) {
            // An exception while building the dialog is only printed, and the caller gets no
            // signal.
            e.printStackTrace();
        }

    }
}
