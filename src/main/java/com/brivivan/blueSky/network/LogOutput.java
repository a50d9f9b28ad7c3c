/*
 * Sends text to a sink chosen by m_PrintLevel, which the constructor sets: 0 discards everything,
 * 1 writes to logcat under a tag, and 2 appends to a TextView and scrolls so the newest line stays
 * in view. Byte arrays are first turned into colon-separated hex and then take the same path.
 * ScrollLock and Clean need the Activity constructor, since only it sets the TextView.
 */
package com.brivivan.blueSky.network;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

public class LogOutput{

	private final String LF = "\n"; // \n Newline
	public  int m_PrintLevel = 0;
	private TextView tv_log;
	private int m_text_size_dot;
	private int m_line_height_dot;
	private DisplayMetrics metric;
	public String m_logcat_tag;

	public LogOutput() {
		m_PrintLevel = 0;
	}

	public LogOutput(Activity activity, TextView tv, int text_size_dot, int line_height_dot) {
		m_PrintLevel = 2;

		metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);

		this.tv_log = tv;
		this.m_text_size_dot = text_size_dot;
		this.m_line_height_dot = line_height_dot;
		tv_log.setMovementMethod(ScrollingMovementMethod.getInstance());
		// setTextSize takes scaled units, so the pixel size is divided by the density: 48 px on a
		// density-3 screen gives 16.
		tv_log.setTextSize(get_m_text_size_dot() / metric.density);
	}

	public LogOutput( String LogTag) {
		m_PrintLevel = 1;
		this.m_logcat_tag = LogTag;
	}

	private int get_m_text_size_dot() {
		return m_text_size_dot;
	}

	private int get_m_line_height_dot() {
		return m_line_height_dot;
	}

	public void ScrollLock() {
		// Content height is taken as line count times line height, and the view scrolls by the
		// excess; for example, 30 lines of 20 px in a 400 px view scroll to 200.
		int total_lines_height_dot = tv_log.getLineCount() * get_m_line_height_dot();
		if (total_lines_height_dot > tv_log.getHeight())
			tv_log.scrollTo(0, total_lines_height_dot - tv_log.getHeight());
		else
			tv_log.scrollTo(0, 0);
	}

	public void Clean() {
		tv_log.setText(null);
		ScrollLock();
	}
	
	public void Show(String str) {
		Show(str, true);
	}

	public void Show(byte[] data) {
		String strdata = "";
		//取出byte数组的信息
		if ( data.length > 0 ) {
			String strtmp = "";
			for ( int i=0; i<data.length; i++ ) {
				// Masking with 0xFF turns the signed byte into 0 to 255, so -1 becomes ff, and
				// single digits get a leading zero; {1, -1} ends up as 01:ff.
				strtmp = Integer.toHexString(data[i] & 0xFF);
				if ( strtmp.length()==1) strtmp="0" + strtmp;
				strdata += strtmp + ":";
			}
			//取出最后多余的":"来
			strdata = strdata.substring(0, strdata.length()-1);
		}
		// An empty array shows an empty string.
		Show (strdata);			
	}
	
	public void Show(String str, boolean newline) {
		if ( str == null )
			return;
		
		// Level 0 and any other unknown value fall through the switch and show nothing.
		switch (m_PrintLevel) {
		case 1:
			Log.d(m_logcat_tag, str);
			break;
		case 2:
			if (newline == true)
				str += LF;
			tv_log.append(str);
			ScrollLock();
			break;
		}
	}
}
