/*
 * Loads settings.properties from this class's package when the class initialises and exposes
 * lookups through setting. setUrl picks production or UAT addresses according to typeUrl, so it
 * must run after typeUrl is set and before HttpAddress or app_server_url are read.
 */
package com.brivivan.sps;

import com.xys.core.LogPrint;

import java.io.InputStream;
import java.util.Properties;

/**
 * 平台地址与收银台共享状态; 地址来自随应用发布的 settings.properties
 */
public class Protocol {
	/** SandService 中升级检测的业务名 */
	public static final String updateVer = "updateVer";
	/** 升级检测接口名 */
	public static final String APiupdateVer = "app.updateVer";

	/**
	 * Must stay above the static fields that call setting, since static initialisers run in
	 * textual order; a missing file gives a null stream, fails in load and stops the class from
	 * initialising.
	 */
	private static final Properties settings = new Properties();
	static {
		try {
			InputStream in = Protocol.class.getResourceAsStream("settings.properties");
			settings.load(in);
			in.close();
		} catch (Exception e) {
			throw new IllegalStateException("settings.properties not readable", e);
		}
	}

	/** true: 生产地址; false: UAT 地址 */
	public static boolean typeUrl = false;
	public static String HttpAddress;
	public static String app_server_url;
	public static String md5String = setting("md5.key");
	/** 商户 App 接收支付结果的广播 action */
	public static String key_radio;
	/** 银联控件模式: "00" 生产, "01" 测试 */
	public static String yinLian_type;
	public static LogPrint logprt = new LogPrint("SPS");
	public static Sps sps = new Sps(logprt);

	public static String setting(String key) {
		return settings.getProperty(key);
	}

	public static void setUrl() {
		String mode = typeUrl ? "" : ".uat";
		HttpAddress = setting("sps.url" + mode);
		app_server_url = setting("update.url" + mode);
		yinLian_type = typeUrl ? "00" : "01";
	}
}
