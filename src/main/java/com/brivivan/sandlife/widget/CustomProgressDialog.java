/*
 * A ProgressDialog preset with its message, which a tap outside it does not dismiss.
 */
package com.brivivan.sandlife.widget;

import android.app.Activity;
import android.app.ProgressDialog;

/** 带提示文字的转圈进度框 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Activity activity, String msg) {
		super(activity);
		setMessage(msg);
		setCanceledOnTouchOutside(false);
	}
}
