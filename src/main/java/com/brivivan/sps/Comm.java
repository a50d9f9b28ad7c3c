/*
 * Owns the local spsdock.db database and the static run-mode settings. The constructor opens the
 * database and creates both tables if they are missing. produceRequestUrl fetches the
 * business-type-to-path list from server_url, which setRunModeURL must have set first, and
 * replaces the stored list; getRequestUrl later joins a server address with a stored path. The
 * auth code table works as a queue: insertAuthCode appends codes and selectoneItem takes the
 * oldest one.
 */
package com.brivivan.sps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivivan.blueSky.comm.CommDao;
import com.brivivan.blueSky.comm.RequestUrlInfo;
import com.brivivan.blueSky.network.LogOutput;
import com.brivivan.blueSky.network.NetworkProcess;
import com.brivivan.comm.SandConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 付款码界面的平台地址、运行模式, 以及本地库 (付款码与各业务的请求地址)
 */
public class Comm {
	public static final String AUTHCODE_TB = "authcode_tb";
	public static final String REQUESTURL_TB = "requesturl_tb";

	public static String server_url;
	public static boolean TESTMODE = false;
	/**
	 * Copied from NetworkProcess's static result after the request; any value other than 0 makes
	 * produceRequestUrl stop before it touches the table.
	 */
	public static int resultCode;
	public static String resultContent;
	/**
	 * Read during class initialisation, so Protocol's settings are loaded before these values
	 * exist; a missing key leaves the field null.
	 */
	public static String BROKER_URL = Protocol.setting("mqtt.broker");
	public static String mqttname = Protocol.setting("mqtt.name");
	public static String mqttPwd = Protocol.setting("mqtt.pwd");

	/** 最近一次业务的返回报文 */
	public String json;
	private SQLiteDatabase db;
	private CommDao mCommDao;
	private LogOutput log;

	public Comm(Context context, LogOutput log) {
		this.log = log;
		db = context.openOrCreateDatabase("spsdock.db", Context.MODE_PRIVATE, null);
		mCommDao = new CommDao(db);
		mCommDao.createTable("CREATE TABLE IF NOT EXISTS " + AUTHCODE_TB
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, authCode TEXT)");
		mCommDao.createTable("CREATE TABLE IF NOT EXISTS " + REQUESTURL_TB
				+ " (busiType TEXT PRIMARY KEY, busiUrl TEXT)");
	}

	public static void setRunModeURL() {
		server_url = Protocol.setting(TESTMODE ? "server.url.test" : "server.url");
	}

	public static void setRunMode(Sps sps) {
		if (TESTMODE) {
			sps.payCore.TestMode();
		}
	}

	public int counts(String table) {
		return (int) mCommDao.getCount("SELECT COUNT(*) FROM " + table, null);
	}

	public void insertAuthCode(String[] authCodes) {
		for (String authCode : authCodes) {
			ContentValues values = new ContentValues();
			values.put("authCode", authCode);
			mCommDao.insertSql(AUTHCODE_TB, values);
		}
	}

	/** 取出最早的一条付款码 (取出即删除), 没有时为 "" */
	public String selectoneItem() {
		String authCode = "";
		// With the autoincrement id, ORDER BY id yields the earliest inserted code; the row is
		// then deleted by its id, so the same code is not handed out twice.
		Cursor cursor = mCommDao.queryUrlSql("SELECT id, authCode FROM " + AUTHCODE_TB + " ORDER BY id LIMIT 1", null);
		if (cursor.moveToFirst()) {
			authCode = cursor.getString(1);
			db.delete(AUTHCODE_TB, "id = ?", new String[] { cursor.getString(0) });
		}
		cursor.close();
		return authCode;
	}

	/** 从平台取各业务的请求地址 (00070007), 存入本地库 */
	public void produceRequestUrl(Context context) {
		NetworkProcess mNetworkProcess = new NetworkProcess(log, server_url);
		Map<String, String> map = new HashMap<String, String>();
		map.put("b7t7_type", SandConst.GETURLLIST);
		String result = mNetworkProcess.requestDataResult("data", SandConst.busiType, map);
		resultCode = NetworkProcess.resultCode;
		resultContent = NetworkProcess.resultContent;
		if (resultCode != 0) {
			return;
		}
		ArrayList<RequestUrlInfo> list = new RequestUrlInfo().getData(result);
		if (list == null) {
			return;
		}
		// The old list is dropped only after a successful reply with a parsable list, so a failed
		// fetch keeps the previous paths.
		mCommDao.deleteSql(REQUESTURL_TB);
		for (RequestUrlInfo info : list) {
			ContentValues values = new ContentValues();
			values.put("busiType", info.getAccessId());
			values.put("busiUrl", info.getAccessPath());
			mCommDao.insertSql(REQUESTURL_TB, values);
		}
	}

	/** serverUrl 加上该业务存下的路径; 没有存路径时就是 serverUrl */
	public String getRequestUrl(String serverUrl, String busiType) {
		String path = mCommDao.queryRequestUrlSql("SELECT busiUrl FROM " + REQUESTURL_TB + " WHERE busiType = ?",
				new String[] { busiType });
		// Plain concatenation, with no separator added.
		return serverUrl + path;
	}
}
