/*
 * Copies a bundled APK into the app's external files directory under the same name and starts the
 * system installer on it.
 */
package com.brivivan.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** 把 assets 中的 apk 复制出来并启动系统安装 */
public class InstallApkFromAssetsUtils {

	public static boolean install(Activity activity, String assetName) {
		try {
			// An earlier copy with the same name is overwritten.
			File apk = new File(activity.getExternalFilesDir(null), assetName);
			InputStream in = activity.getAssets().open(assetName);
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			// Any failure, including a missing asset, returns false, and in that case no installer
			// is started.
			e.printStackTrace();
			return false;
		}
	}
}
