/*
 * Reformats platform timestamps for display.
 */
package com.brivivan.sandlife.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {

	/**
	 * 平台时间 yyyyMMddHHmmss 转成显示用的格式; type 0: yyyy-MM-dd HH:mm:ss. 读不出的时间原样返回.
	 */
	public static String getDateConversion(int type, String time) {
		if (type != 0 || time == null) {
			return time;
		}
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			// Strict parsing: 20261317103000 (month 13) fails and comes back unchanged, while
			// 20261217103000 becomes 2026-12-17 10:30:00.
			in.setLenient(false);
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(in.parse(time));
		} catch (Exception e) {
			return time;
		}
	}
}
