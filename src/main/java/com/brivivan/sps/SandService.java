/*
 * Signs a parameter set and posts it to Protocol.app_server_url on a background thread. For the
 * version-update request, it then turns the response into a Message for RXSPSEntry.handler. The
 * array overload builds the query string and signature, then hands off to the string overload,
 * which does the network work.
 */
package com.brivivan.sps;

import android.os.Bundle;
import android.os.Message;

import com.brivivan.sandlife.base.BaseActivity;
import com.brivivan.sandlife.util.NetTool;
import com.brivivan.sandlife.util.StringUtil;
import com.brivivan.spsdock.RXSPSEntry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SandService {
	static StringBuffer sb;

	private static ExecutorService mExecutorService = Executors
			.newFixedThreadPool(5);
	static HashMap<String, Long> timeMap = new HashMap<String, Long>();

	/**
	 * 
	 * @param params
	 *            接入口参数组和
	 */
	public static void sendProtocol(String busiType, String[] params,String type) {
		// params1 is the signing input, with every '&' and '=' stripped; params2 keeps each piece
		// unchanged for the query string.
		StringBuffer params1 = new StringBuffer();
		StringBuffer params2 = new StringBuffer();
		try {
			// Sorts the caller's array in place, so the signature does not depend on the order in
			// which parameters were passed.
			Arrays.sort(params);
			for (String s : params) {
				params1.append(s.replaceAll("&","").replaceAll("=",""));
				params2.append(s);
			}
            
			// The joined input first has "!@" turned into "=" and "!*" into "&" and is MD5-hashed.
			// That digest, followed by Protocol.md5String, is then hashed again.
			String mobileSign = MD5.getMD5(MD5.getMD5(params1.toString().replaceAll("!@","=").replace("!*","&"), "UTF-8") + Protocol.md5String, "UTF-8");
			params2.append("&mobilesign=").append(mobileSign);
			// substring(1) drops the leading character of the first sorted piece. For example,
			// ["&b=2","&a=1"] sorts to "&a=1&b=2&mobilesign=X", which is sent as
			// "a=1&b=2&mobilesign=X". The string overload's argument order is (params, type,
			// busiType).
			sendProtocol(params2.toString().substring(1),type,busiType);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendProtocol(final String params,
			final String type,final String busiType) {
		mExecutorService = Executors.newCachedThreadPool();
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					NetTool netTool = new NetTool();
					BaseActivity.print("[-------Send--2-----]:" + Protocol.app_server_url + "?" + params);
					String in =netTool.sendPOST(params, Protocol.app_server_url);
					
					BaseActivity.print("[-------Result-----]: " + in);
					// A blank reply to the version-update request sends what=2 and sets
					// Sps.ReturnCode to 5.
					if(StringUtil.isBlank(in)&&busiType.equals(Protocol.updateVer)){//连接超时
						Message msg = new Message();						
						msg.what=2;
						Sps.ReturnCode=5;
						RXSPSEntry.handler.sendMessage(msg);
					}
					// A reply that is not valid JSON throws here; the exception is caught and
					// printed below.
					JSONObject jsons = new JSONObject(in);

					if (busiType.equals(Protocol.updateVer)) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						if(StringUtil.isNotBlank(jsons.toString())){
							// The success message uses what=10086, a fixed "json" value of "0" and
							// the response's "data" field under "jsonString".
							msg.what = 10086;
							bundle.putString("json", "0");  //固定成0
							bundle.putString("jsonString", jsons.getString("data"));
						}else{
							msg.what=2;
							Sps.ReturnCode=5;
						}
						msg.setData(bundle);
						RXSPSEntry.handler.sendMessage(msg);
					}  else {
						// Any other busiType is only logged; no message is sent.
						BaseActivity.print("没找到对应指令busiType="+busiType);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
