/*
 * Stand-in for the UnionPay SDK's com.unionpay.UPPayAssistEx (not served by any registry).
 * The plugin counts as installed only when its package is on the device, which it never is here;
 * startPay hands the order's TN to the plugin's activity, whose answer comes back as the
 * "pay_result" extra of onActivityResult.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UPPayAssistEx {
	public static final String PLUGIN_PACKAGE = "com.unionpay.uppay";
	public static final int REQUEST_CODE = 10;

	public static boolean checkInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
		Intent intent = new Intent();
		intent.setClassName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".PayActivity");
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
