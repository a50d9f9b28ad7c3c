/*
 * Wraps the title bar included in an activity's layout. The constructor looks up the include root
 * plus the back button, title, right button and cart count views. The remaining methods set
 * visibility, text or background on those views. The two buttons are held in static fields, so
 * getToolbarButton and hideRightButton reach the buttons of the most recently built Toolbar
 * without needing an instance.
 */
package com.brivivan.sandlife.widget;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivivan.spsdock.R;

/**
 * 标题栏View对象，引入方式：<code><include id="@+id/Sand_Include01" layout="@layout/toolbar"/></code>,
 * 参考toolbar.xml
 * 
 */
public class Toolbar {
	// 左边按钮(一般是返回)
	static Button titlebar_back_btn;
	// 中间的TextView(一般都有值)
	TextView titlebar_title_txt;

	// 右边按钮(一般是点了返回主页)
	static Button titlebar_right_btn;

	// 购物车
	TextView cart_num;
	
	/**
	 * Root of the included bar; show and hide toggle the whole bar through it.
	 */
	View view;
	Activity mActivity;

	/**
	 * The activity's content must already contain these ids, or the lookups yield null and the
	 * later setters fail when called.
	 */
	public Toolbar(Activity activity) {
		view = activity.findViewById(R.id.Sand_Include01);
		mActivity = activity;
		initBtn();
	}

	// 初始化Button
	private void initBtn() {
		// Views are looked up across the whole activity, not inside view, so the first match in
		// the activity's hierarchy is used.
		titlebar_back_btn = ((Button) mActivity
				.findViewById(R.id.titlebar_back_btn));
		
		titlebar_title_txt = ((TextView) mActivity
				.findViewById(R.id.titlebar_title_txt));
		
		titlebar_right_btn = ((Button) mActivity
				.findViewById(R.id.titlebar_right_btn));	
		
		cart_num = ((TextView) mActivity
				.findViewById(R.id.cart_num));
		
	}

	/**
	 * 获得Button
	 * 
	 * @param index 0为左边按钮，1为右边按钮
	 * @return 对应的Button，没有则为null
	 */
	public static Button getToolbarButton(int index) {
		// Any index other than 0 or 1 falls through the switch and returns null.
		Button temp = null;
		switch (index) {
		case 0:
			temp = titlebar_back_btn;
			break;
		case 1:
			temp = titlebar_right_btn;
			break;
		}

		return temp;
	}

	public void show() {
		view.setVisibility(View.VISIBLE);
	}

	public void hide() {
		view.setVisibility(View.GONE);
	}

	public void hideLeftButton() {
		titlebar_back_btn.setVisibility(View.GONE);
	}

	public void hideCentreTextView() {
		titlebar_title_txt.setVisibility(View.GONE);
	}

	/**
	 * Despite its name, this hides the cart count text view.
	 */
	public void hideCentreImageView() {
		cart_num.setVisibility(View.GONE);
	}

	public static void hideRightButton() {
		titlebar_right_btn.setVisibility(View.GONE);
	}

	public void showLeftButton() {
		titlebar_back_btn.setVisibility(View.VISIBLE);
	}

	public void showCentreTextView() {
		titlebar_title_txt.setVisibility(View.VISIBLE);
	}

	public void showRightButton() {
		titlebar_right_btn.setVisibility(View.VISIBLE);
		// Showing the right button also clears its label, so set any text after calling this.
		titlebar_right_btn.setText("");
	}

	public void showRightImageView() {
		cart_num.setVisibility(View.VISIBLE);
	}

	public void setToolbarLiftButtonText(String txt) {
		titlebar_back_btn.setText(txt);
	}

	public void setToolbarLiftButtonImage(int resId) {
		titlebar_back_btn.setBackgroundResource(resId);
	}

	public void setToolbarRightButtonImage(int resId) {
		titlebar_right_btn.setBackgroundResource(resId);
	}

	public void setToolbarCentreText(String txt) {
		titlebar_title_txt.setText(txt);
	}

	public void setToolbarRightButtonText(String txt) {
		titlebar_right_btn.setText(txt);
	}

	public void setToolbarRightTextViewText(String txt) {
		cart_num.setText(txt);
	}

	public String getToolbarRightButtonText() {
		return titlebar_right_btn.getText().toString();
	}

	/**
	 * Gives callers the cart count view directly, for changes these setters do not cover.
	 */
	public TextView getCartNum() {
		return cart_num;
	}
}
