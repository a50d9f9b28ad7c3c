/*
 * Closing the dialog happens before the callback, so a listener can open another dialog; with no
 * listener set, the entered text is dropped.
 */
package com.sandlife.pwd.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivivan.sandlife.widget.CustomEditText;
import com.brivivan.spsdock.R;

/**
 * 支付密码框: 密码栏是 CustomEditText, 触摸时弹出它的乱序数字键盘; 确定时把密码交给 InputDialogListener
 */
public class CustomDialog extends Dialog {

	public interface InputDialogListener {
		void onOK(String text);
	}

	private InputDialogListener listener;
	private TextView title;

	public CustomDialog(Context context, int theme, int layout) {
		super(context, theme);
		// a new password dialog starts empty, with no keypad left open by an earlier one
		CustomEditText.digitnum = "";
		if (CustomEditText.pop != null) {
			CustomEditText.pop.dismiss();
		}
		setContentView(layout);
		// setCusTitle relies on this lookup, so the layout must contain customdialog_title,
		// customdialog_pwd and customdialog_ok, or the constructor or the title setter fails.
		title = (TextView) findViewById(R.id.customdialog_title);
		final CustomEditText pwd = (CustomEditText) findViewById(R.id.customdialog_pwd);
		// The field handles its own touch events, and that is what brings up its keypad.
		pwd.setOnTouchListener(pwd);
		findViewById(R.id.customdialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onOK(pwd.getText().toString());
				}
			}
		});
	}

	public void setListener(InputDialogListener listener) {
		this.listener = listener;
	}

	public void setCusTitle(String text) {
		title.setText(text);
	}
}
