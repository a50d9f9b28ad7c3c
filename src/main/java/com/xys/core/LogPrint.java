/*
 * Sends debug text nowhere, to Logcat, or to a scrolling TextView, with the mode (0, 1 or 2) set
 * by which constructor runs. Show(String) only prints while BaseActivity.print is set, byte arrays
 * print as colon-separated two-digit hex, and TextView output scrolls to keep the newest line
 * visible.
 */
package com.xys.core;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.brivivan.sandlife.base.BaseActivity;

public class LogPrint {

	private DisplayMetrics metric;
	private TextView tv_log;
	private int m_text_size_dot;
	private int m_line_height_dot;
	private final String LF = "\n";

	public String m_logcat_tag;
	public int m_PrintLevel = 0;

	public LogPrint() {
		m_PrintLevel = 0;// 0=不输出
	}

	public LogPrint(String LogTag) {
		m_PrintLevel = 1;// 1=Logcat输出
		m_logcat_tag = LogTag;
	}

	public LogPrint(Activity activity, TextView tv, int text_size_dot,
			int line_height_dot) {
		m_PrintLevel = 2;// 2=在textview上输出
		metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);

		tv_log = tv;
		m_text_size_dot = text_size_dot;
		m_line_height_dot = line_height_dot;

		tv_log.setMovementMethod(ScrollingMovementMethod.getInstance());
		// setTextSize takes scaled units by default, so the dot size is divided by density, e.g.
		// 30 dots at density 2.0 gives 15.
		tv_log.setTextSize(get_m_text_size_dot() / metric.density); 
	}

	private int get_m_text_size_dot() {
		return m_text_size_dot;
	}

	private int get_m_line_height_dot() {
		return m_line_height_dot;
	}

	/**
	 * Height is estimated as line count times the given line height, then scrolled so the last
	 * line sits at the bottom, e.g. 20 lines of 40 in a 600-high view scroll to 200.
	 */
	public void ScrollLock() {
		int total_lines_height_dot = tv_log.getLineCount()
				* get_m_line_height_dot();
		if (total_lines_height_dot > tv_log.getHeight()) {
			tv_log.scrollTo(0,
					(total_lines_height_dot - tv_log.getHeight()));
		} else {
			tv_log.scrollTo(0, 0);
		}
	}

	public void Clean() {
		tv_log.setText(null);
		ScrollLock();
	}

	public void Show(String str) {
		if (BaseActivity.print) {
			Show(str, true);
		}
	}

	public void Show(byte[] array) {
		String buffString = "";
		if (array.length > 0) {
			for (int i = 0; i < array.length; i++) {
				String tempString = Integer.toHexString(array[i] & 0xff);
				if (tempString.length() == 1)
					tempString = "0" + tempString;
				buffString += tempString + ":";
			}
			// Drops the trailing colon; an empty array skips this and shows an empty string.
			buffString = buffString.substring(0, buffString.length() - 1);
		}
		Show(buffString);
	}

	/**
	 * Unlike Show(String), this ignores BaseActivity.print.
	 */
	public void Show(String str, boolean newline) {

		switch (m_PrintLevel) {

		case 0: {
			// 0=不输出
			return;
		}
		case 1: {
			// 1=Logcat输出
			Log.d(m_logcat_tag, str);
			return;
		}
		case 2: {
			// 2=在textview上输出
			if (newline) {
				tv_log.append(str + LF);
			} else {
				tv_log.append(str);
			}

			ScrollLock();
			return;
		}
		default: {
			return;
		}

		}

	}
}
