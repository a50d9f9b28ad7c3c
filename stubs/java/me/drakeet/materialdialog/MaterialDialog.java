/*
 * Stand-in for me.drakeet.materialdialog.MaterialDialog: the served 1.3.1 lacks setCancelable(boolean).
 * Only the members the app calls, over a plain android.app.AlertDialog.
 */
package me.drakeet.materialdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MaterialDialog {
	private final AlertDialog dialog;
	private View.OnClickListener positiveListener;

	public MaterialDialog(Context context) {
		dialog = new AlertDialog.Builder(context).create();
	}

	public MaterialDialog setTitle(CharSequence title) {
		dialog.setTitle(title);
		return this;
	}

	public MaterialDialog setMessage(CharSequence message) {
		dialog.setMessage(message);
		return this;
	}

	public MaterialDialog setContentView(View view) {
		dialog.setView(view);
		return this;
	}

	public MaterialDialog setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public MaterialDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/** The button does not close the dialog by itself: the listener decides, as the callers expect. */
	public MaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
		positiveListener = listener;
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, (DialogInterface.OnClickListener) null);
		return this;
	}

	public void show() {
		dialog.show();
		if (positiveListener != null) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
		}
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
