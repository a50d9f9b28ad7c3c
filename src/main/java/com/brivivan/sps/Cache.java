/*
 * Static registry of open screens, so that one call can finish them all.
 */
package com.brivivan.sps;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 收银台打开的界面; tuiChui 一起关闭
 */
public class Cache {
	public static List<Activity> list = new ArrayList<Activity>();
	public static Context mContext;

	public static void add(Activity activity) {
		list.add(activity);
	}

	public static void setmContext(Context context) {
		mContext = context;
	}

	/** 退出: 关闭所有记录的界面 */
	public static void tuiChui() {
		// Duplicates are not skipped, so an activity added twice is finished twice; the list is
		// emptied afterwards and later adds start fresh.
		for (Activity activity : list) {
			activity.finish();
		}
		list.clear();
	}
}
