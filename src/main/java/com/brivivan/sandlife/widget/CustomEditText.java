/*
 * An EditText that swaps the system keyboard for a popup digit pad, with the ten digit keys in a
 * new shuffled order each time the pad is built. Touching the field hides the soft keyboard,
 * builds the pad and shows it at the bottom of the window. Key clicks come back to onClick, which
 * edits the typed digits, caps them at six and shows them masked. The pad, its shown flag and the
 * typed digits are static, so every instance shares them. The back key closes the pad while
 * keypadShown is true.
 */
package com.brivivan.sandlife.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivivan.sandlife.base.BaseActivity;
import com.brivivan.spsdock.R;
import com.brivivan.spsdock.RXPayUI;

import java.security.SecureRandom;

@SuppressLint("ResourceAsColor")
public class CustomEditText extends EditText implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Shuffled digits from getSequence; sequence[i] becomes the label of the i-th key in the order
	 * one, two, ... nine, zero.
	 */
	private int[] sequence;
	/**
	 * Set only by the two-argument constructor, which uses BaseActivity.myActivity instead of the
	 * passed context; makePopupWindow and onTouch use it to fetch system services.
	 */
	private Context context;
	/**
	 * Static and replaced on every makePopupWindow call, so onClick and onKeyDown dismiss
	 * whichever pad was built last.
	 */
	public static PopupWindow pop;
	public static boolean keypadShown = false;
	/**
	 * Digits typed so far, shared across all instances; only the delete key shortens it.
	 */
	public static String digitnum = "";

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = BaseActivity.myActivity;
	}

	public CustomEditText(Context context) {
		super(context);
	}

	/**
	 * Rebuilds the whole pad on each call, so the digit order is reshuffled every time the pad
	 * opens. The pad is stored in the static pop as well as returned.
	 */
	protected PopupWindow makePopupWindow() {
		sequence = getSequence(10);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.keyboard, null);
		
		
		// The pad is created non-focusable so focus and key events stay with the field, which is
		// how onKeyDown still receives the back key while the pad is up.
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT,false);

		pop.setOutsideTouchable(true); // 设置是PopupWindow之外可以点击的

		pop.setBackgroundDrawable(new BitmapDrawable());// 没设置这句点击空白处也是不会让改pop消失的
		pop.setFocusable(false);
		pop.setAnimationStyle(android.R.style.Animation_Toast); // fades in and out

		TextView keyboard_one_text = (TextView) view
				.findViewById(R.id.keyboard_one_text);
		TextView keyboard_two_text = (TextView) view
				.findViewById(R.id.keyboard_two_text);
		TextView keyboard_three_text = (TextView) view
				.findViewById(R.id.keyboard_three_text);

		TextView keyboard_four_text = (TextView) view
				.findViewById(R.id.keyboard_four_text);
		TextView keyboard_five_text = (TextView) view
				.findViewById(R.id.keyboard_five_text);
		TextView keyboard_six_text = (TextView) view
				.findViewById(R.id.keyboard_six_text);

		TextView keyboard_seven_text = (TextView) view
				.findViewById(R.id.keyboard_seven_text);
		TextView keyboard_eight_text = (TextView) view
				.findViewById(R.id.keyboard_eight_text);
		TextView keyboard_nine_text = (TextView) view
				.findViewById(R.id.keyboard_nine_text);
		

		TextView keyboard_zero_text = (TextView) view
				.findViewById(R.id.keyboard_zero_text);
		View keyboard_delete_text = view
				.findViewById(R.id.keyboard_delete_text);
		View keyboard_close_text = view
				.findViewById(R.id.keyboard_close_text);
		
		// The delete and close keys share this listener with the digit keys; onClick tells them
		// apart by view id.
		keyboard_delete_text.setOnClickListener(this);
		keyboard_close_text.setOnClickListener(this);
		
		// onClick appends a key's label text, not a value tied to its id. For example, if sequence
		// is [3, 0, ...], the key with id one shows 3 and typing it appends "3".
		keyboard_one_text.setText(String.valueOf(sequence[0]));
		keyboard_one_text.setOnClickListener(this);
		keyboard_two_text.setText(String.valueOf(sequence[1]));
		keyboard_two_text.setOnClickListener(this);
		keyboard_three_text.setText(String.valueOf(sequence[2]));
		keyboard_three_text.setOnClickListener(this);
		keyboard_four_text.setText(String.valueOf(sequence[3]));
		keyboard_four_text.setOnClickListener(this);
		keyboard_five_text.setText(String.valueOf(sequence[4]));
		keyboard_five_text.setOnClickListener(this);
		keyboard_six_text.setText(String.valueOf(sequence[5]));
		keyboard_six_text.setOnClickListener(this);
		keyboard_seven_text.setText(String.valueOf(sequence[6]));
		keyboard_seven_text.setOnClickListener(this);
		keyboard_eight_text.setText(String.valueOf(sequence[7]));
		keyboard_eight_text.setOnClickListener(this);
		keyboard_nine_text.setText(String.valueOf(sequence[8]));
		keyboard_nine_text.setOnClickListener(this);
		keyboard_zero_text.setText(String.valueOf(sequence[9]));
		keyboard_zero_text.setOnClickListener(this);
		

		return pop;
	}

	/**
	 * Fills 0..no-1 in order, then swaps each position with a position drawn from SecureRandom, so
	 * the result holds each value in 0..no-1 exactly once. Example for no=3: start [0,1,2]; with
	 * i=0 and p=2 it becomes [2,1,0]. With no=0 it returns an empty array.
	 */
	public static int[] getSequence(int no) {
		int[] sequence = new int[no];

		for (int i = 0; i < no; i++) {
			sequence[i] = i;
		}

		SecureRandom random = new SecureRandom();
		for (int i = 0; i < no; i++) {
			int p = random.nextInt(no);
			int tmp = sequence[i];
			sequence[i] = sequence[p];
			sequence[p] = tmp;
		}
		return sequence;
	}

	@Override
	public void onClick(View v) {
	    String values = ((TextView) v).getText().toString();		
		 if (v.getId() == R.id.keyboard_delete_text) {//删除小键盘上最后一位密码
			 // Delete on an empty entry does nothing.
			 if (digitnum.length() > 0) {				
				 digitnum = digitnum.substring(0, digitnum.length() - 1);
				 setText(digitnum);
			 }			 
		 } else if (v.getId() == R.id.keyboard_close_text) {//关闭弹出的小键盘
			 keypadShown = false;
			 pop.dismiss();
		 } else{
			 // Up to six digits are accepted. For example, with digitnum "123456" the next press
			 // appends nothing; it shows a toast and closes the pad.
			 if (digitnum.length()<6) {
				 keypadShown = true;
				 digitnum += values;
				 setText(digitnum);
			 } else {
				BaseActivity.sendToast(BaseActivity.myActivity, "只能输入6位密码");
				 keypadShown = false;
				 pop.dismiss();
			 }
	     }
		 // Masking is reapplied after every click, so the field shows only dots.
		 setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A pad is built and shown only when none is showing, so repeated touches never stack
		// popups. The card field of RXPayUI is checked for null before its window's soft keyboard
		// is hidden.
		requestFocusFromTouch();
		if (pop == null || !pop.isShowing()) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// RXPayUI's card field exists only once that screen has opened
			if (RXPayUI.rxpayUi_EditText_Card != null) {
				imm.hideSoftInputFromWindow(RXPayUI.rxpayUi_EditText_Card
						.getWindowToken(), 0);
			}
			keypadShown = true;
			makePopupWindow();
			pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			
		
		}
	    // The soft keyboard is hidden on every touch, even when the pad was already open.
	    // Returning true reports the touch as consumed.
	    final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	    }
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first, non-repeated back press closes an open pad and consumes the key. With no pad
		// shown, it returns false without calling super. All other keys go to the default EditText
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (keypadShown) {
				keypadShown = false;
				pop.dismiss();
				return true;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
