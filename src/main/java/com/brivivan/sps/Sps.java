/*
 * Wraps a set of numbered business requests to a payment server: each one asks the shared static
 * PayCore to build the request text (BizUP), posts it over HTTP as a form field named data, and
 * hands the reply back to PayCore (BizDOWN), which sets the shared ReturnCode, where 0 means
 * success. Two transport paths exist: Transmit(String) posts to Protocol.HttpAddress, and
 * Transmit(Context, ...) posts to a URL built by the Comm instance with timeouts. Biz adds a
 * network check and, when the server answers 10S010, runs the TwoSteps sign-in and retries.
 * ReturnCode and payCore are static, so every instance and thread reads and overwrites the same
 * result.
 */
package com.brivivan.sps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivivan.sandlife.base.BaseActivity;
import com.brivivan.util.CommonUtil;
import com.brivivan.util.CustomsSharedPreferences;
import com.brivivan.util.NetWorlkUtil;
import com.xys.core.LogPrint;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Sps {
	static {	
		// Runs when the class is first initialised; if the native library cannot be loaded, the
		// JVM throws UnsatisfiedLinkError at that point.
		System.loadLibrary("npons");
	}
	private static final String TAG=Sps.class.getSimpleName();
	public  static final int PayToolsMAX=64; 
	/**
	 * Holds 64 references that start as null; nothing in this class fills them.
	 */
	public  static PayToolPath[] ptPaths = new PayToolPath[PayToolsMAX];
	public  static String[] payTools_Text=new String[PayToolsMAX];
	
	public  static int ReturnCode;
	public  static int payTools_Index=0; //支付工具基数 
	/**
	 * Shared by all instances; the LogPrint constructor replaces it, which discards request and
	 * response state held by the previous PayCore for every caller.
	 */
	public  static PayCore payCore= new PayCore();
	/**
	 * Required by Transmit(Context, ...) and by Comm.setRunMode in Biz; it stays null when the
	 * object is built with the LogPrint constructor, until SetSpsComm is called.
	 */
	private Comm mComm = null;

	/**
	 * Device-info JSON that TwoSteps signs before sending it; when blank, TwoSteps loads it from
	 * shared preferences instead.
	 */
	public  String fp;

	public void SetSpsComm(Comm c){
		mComm=c;
	}
	
	public Sps(Comm c){
		mComm = c;
	}
	
	
	
	public Sps(LogPrint log){
		payCore= new PayCore();
	}
	/**
	 * @param paramString
	 *            请求的数据
	 * @return 取得的响应主体
	 */
	public String Transmit(String paramString) {
		// Every failure (bad URL, I/O error, no route) is logged and turned into an empty string,
		// so callers cannot tell a transport error from a non-200 reply.
		try {
			Protocol.setUrl();
			BaseActivity.print(TAG,"requestUrl0 = " + Protocol.HttpAddress);
			BaseActivity.print(TAG,"[data0]="+paramString);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("data", paramString));
			HttpPost httpPost = new HttpPost(Protocol.HttpAddress);
			httpPost.setHeader("connection", "Keep-Alive");
			// 设置请求数据格式为UTF-8
			UrlEncodedFormEntity se = new UrlEncodedFormEntity(params,
					"UTF-8");
			httpPost.setEntity(se);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient
					.execute(httpPost);
			String str = "";
			// Any status other than 200 leaves str empty; line breaks are stripped so the reply is
			// one line before PayCore parses it.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				str = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				//去除字符串中的回车,换行符
				str=str.replaceAll("\r\n|\r|\n", "");
			}
			BaseActivity.print(TAG,"[result]="+str);
			return str;
		} catch (Exception e) {
			Log.e(TAG, "Exception=" + e.getMessage());
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 业务
	 * 
	 * @param BizType
	 * @param context
	 */
	public void Biz(String BizType,Context context) {
		// A blank server_url is restored before the request URL is built from it in
		// Transmit(Context, ...).
		if(CommonUtil.isStrNull(Comm.server_url))
		{
			BaseActivity.print(TAG,"server_url Recovery");
			Comm.setRunModeURL();
		}
		Comm.setRunMode(this);
		
		BaseActivity.print(TAG,  "============【"+BizType+"】============");
		//判断网络
		if(!NetWorlkUtil.getNetWorkState(context)){
			payCore.SETrespCode("t1001");
			payCore.SETrespResult("请检查您的网络是否连接");
			ReturnCode = 1;
		}else{
			// Both an empty reply and one containing "timed out" below are reported as t1002 with
			// ReturnCode 1.
			String result=Transmit(context,payCore.BizUP(BizType),BizType);
			
			BaseActivity.print(TAG,  "++++++++response = " + result);
			if(!CommonUtil.isStrNull(result) && !result.contains("timed out")){
				ReturnCode = payCore.BizDOWN(result);
				BaseActivity.print(TAG, "业务返回："+ReturnCode);
				// After BizDOWN, this response code triggers TwoSteps; only when that sets
				// ReturnCode to 0 is the same business type sent again through Biz, which repeats
				// all of these checks.
				if("10S010".equals(payCore.GETrespCode())){
					//调用两步签到
                    //设备未认证
		            this.TwoSteps(context);
		            if(ReturnCode != 0){ //签到出错，退出业务
		            	payCore.SETrespResult(payCore.GETrespResult());
		            }else { //签到成功，重试业务
						Biz(BizType,context);
					}
				}	
			}else{
				payCore.SETrespResult("网络通信异常");
				payCore.SETrespCode("t1002");
				ReturnCode = 1;
			}
		}
	}
	public String Transmit(Context context,String paramString,String busiType) {
		try {
			// Throws if mComm is null, which the catch below turns into an empty result.
			String requestUrl = mComm.getRequestUrl(Comm.server_url, busiType);
			BaseActivity.print(TAG,"[requestUrl]="+requestUrl);
			BaseActivity.print(TAG,"[data]="+paramString);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParms = httpClient.getParams();
			// Connect timeout 10 000 ms and read timeout 15 000 ms; an expired timeout is caught
			// as an exception and yields "".
			HttpConnectionParams.setConnectionTimeout(httpParms, 10000); //连接时间
			HttpConnectionParams.setSoTimeout(httpParms, 15000); //请求时间
			params.add(new BasicNameValuePair("data", paramString));
			HttpPost httpPost = new HttpPost(requestUrl);
			httpPost.setHeader("connection", "Keep-Alive");
			// 设置请求数据格式为UTF-8
			UrlEncodedFormEntity se = new UrlEncodedFormEntity(params,
					"UTF-8");
			httpPost.setEntity(se);

			HttpResponse httpResponse = httpClient
					.execute(httpPost);

			String str = "";
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				str = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				str = str.replaceAll("\r\n|\r|\n", "");
			}
			BaseActivity.print(TAG,"【"+busiType+"】 ——> "+str);
			// The reply is also kept in mComm.json, so the last response stays on the Comm object
			// after the call.
			mComm.json = str;
		} catch (Exception e) {
			Log.e(TAG, "Exception=" + e.getMessage());
			e.printStackTrace();
			return "";
		}
		return mComm.json;
	}
	/**
	 * 第一次登录装载
	 * 
	 */
	public void Loading() {
		BaseActivity.print(TAG,  "============ Loading ============");
		// Five requests run in a fixed order and the first nonzero ReturnCode stops the chain, so
		// SetPayTools runs only when all five succeeded; on failure ReturnCode keeps the failing
		// step's value.
		ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00010001")));
		if (ReturnCode != 0) {
			return;
		}
		ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00010002")));
		if (ReturnCode != 0) {
			return;
		}
		ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00010003")));
		if (ReturnCode != 0) {
			return;
		}
		ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00020001")));
		if (ReturnCode != 0) {
			return;
		}
		ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00040002")));
		if (ReturnCode != 0) {
			return;
		}
		payCore.SetPayTools();
	}

	/**
	 * 支付交换
	 * 
	 */
	public void Exchange() {
		BaseActivity.print(TAG,  "============ Exchange ============");
		// Returns with ReturnCode set by BizDOWN; the check below has no further effect.
		ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00020002")));
		if (ReturnCode != 0) {
			return;
		}
	}

	/**
	 * 支付
	 * 
	 */
	public void Pay() {
		BaseActivity.print(TAG,  "============ Pay ============");
		ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00020003")));
		if (ReturnCode != 0) {
			return;
		}
	}

	/**
	 * 三方商户检测
	 * 
	 */
	public void ThirdPartyData() {
		BaseActivity.print(TAG,  "============ ThirdPartyData ============");
		ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00020007")));
		if (ReturnCode != 0) {
			return;
		}
	}

	/**
	 * 第一次登录装载(线程)
	 * 
	 */
	public void ThreeSteps() {
		// The three requests run on a worker thread, but join makes the caller wait, so the method
		// is still blocking; ReturnCode is read after join, which makes the worker's write visible
		// to this thread.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00010001")));
				if (ReturnCode != 0) {
					return;
				}
				
				ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00010002")));
				if (ReturnCode != 0) {
					return;
				}
				
				ReturnCode = payCore.BizDOWN(Transmit(payCore.BizUP("00010003")));
				if (ReturnCode != 0) {
					return;
				}

			}
		});
		th.start();
		try {
			th.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		BaseActivity.print(TAG, "ThreeSteps=" + ReturnCode);
	}
	/**
	 * 第二次登录装载
	 *
	 */
	public void TwoSteps(Context context) {
		BaseActivity.print(TAG, "============ TwoSteps ============");
    	//判断网络
		if(!NetWorlkUtil.getNetWorkState(context)){
			payCore.SETrespCode("t1001");
			payCore.SETrespResult("请检查您的网络是否连接");
			ReturnCode = 1;
		}else{
			// Only the empty reply is checked here; a reply is parsed by BizDOWN and 00010004 is
			// sent only if ReturnCode is 0.
			String result00010001=Transmit(context,payCore.BizUP("00010001"),"00010001");
	    	if(result00010001 == null || "".equals(result00010001)){
				payCore.SETrespCode("t1002");
				payCore.SETrespResult("网络通信异常");
				ReturnCode = 1;
	    	}else{
	    		ReturnCode = payCore.BizDOWN(result00010001);	
				if(ReturnCode == 0){
					try {
						// With fp present, Secondary is signed with backslashes removed, the
						// signature is stored as Sign inside Primary, and fp is replaced by the
						// re-serialised whole object; a second call replaces that Sign.
						if(!CommonUtil.isStrNull(fp))
						{
							JSONObject json_fp = new JSONObject(fp);
							// The cast fails with ClassCastException, which the JSONException
							// handler does not catch, if Primary or Secondary is not a JSON
							// object.
							JSONObject json_Primary = (JSONObject) json_fp.get("Primary");
							JSONObject json_Secondary = (JSONObject) json_fp.get("Secondary");
							BaseActivity.print(TAG, "json_Primary=" + json_Primary.toString());
							BaseActivity.print(TAG, "json_Secondary=" + json_Secondary.toString());
							
							//Sign签名
							String fp_sign = payCore.BizSign(json_Secondary.toString().replaceAll("\\\\", ""));
							json_Primary.put("Sign", fp_sign);
							
							fp = json_fp.toString().replaceAll("\\\\", "");
						}else{  //读取本地保存的终端信息
					    	// Falls back to the stored deviceinfo string, and to "{}" if none is
					    	// stored, so PayCore always receives some JSON text for fp.
					    	fp = CustomsSharedPreferences.getDataString(context, "sand_paytool", "deviceinfo");					    	
					    	BaseActivity.print(TAG, "fp = " + fp);
		                    if (CommonUtil.isStrNull(fp)) {
		                    	fp = "{}";
							}		                    
						}						
						payCore.SetValue("fp", fp);
						BaseActivity.print(TAG, "sps.fp-sign=" + fp);	
						
					} catch (JSONException e) {
						e.printStackTrace();
						BaseActivity.print(TAG, "TwoSteps-JSONException");
					}

					//终端认证
					String result00010004 = Transmit(context,payCore.BizUP("00010004"),"00010004");
					if (result00010004 == null || "".equals(result00010004)) {
						payCore.SETrespCode("t1002");
						payCore.SETrespResult("网络通信异常");
						ReturnCode = 1;
					} else {
						ReturnCode = payCore.BizDOWN(result00010004);
						if (ReturnCode != 0) {
							return;
						}
					}
				}
			}
    	}
	}
	
	/**
	 * 开通
	 */
	public void KaiTong(final String phoneNum, final String memRealName, final String walletCardSerial,
			final String walletCardNo, final String walletCardPwd, final String walletBalance,
			final String walletIccId, final String idType, final String id) {
		// Request fields are stored in PayCore before the thread starts, so BizUP on the worker
		// thread reads them.
		payCore.SetBiz00040003(phoneNum, memRealName,
				walletCardSerial, walletCardNo, walletCardPwd, walletBalance,
				walletIccId, idType, id);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				ReturnCode = payCore.BizDOWN(Transmit(payCore
						.BizUP("00040003")));
				if (ReturnCode != 0) {
					return;
				}
			}

		});
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		BaseActivity.print(TAG, "ReturnCode="+ReturnCode);
	}
	/**
	 * 退订
	 * @param phoneNum
	 * @param walletCardNo
	 * @param walletCardPwd
	 * @param walletBalance
	 */
	public void TuiDing(final String phoneNum, final String walletCardNo, final String walletCardPwd, final String walletBalance) {
		// Same pattern as KaiTong: fields are set first, then the request runs on a thread the
		// caller joins.
		payCore.SetBiz00040005(phoneNum, walletCardNo, walletCardPwd,walletBalance);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				ReturnCode = payCore.BizDOWN(Transmit(payCore
						.BizUP("00040005")));
				if (ReturnCode != 0) {
					return;
				}
			}

		});
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		BaseActivity.print(TAG, "ReturnCode="+ReturnCode);
	}
	
	
	/**
	 * 按业务类型发起请求并解析响应
	 * @param BizType
	 *            业务类型
	 */
	public void BizGo(String BizType){
		BaseActivity.print(TAG,  "============"+BizType+"============");
		String data_bizup = payCore.BizUP(BizType);
		// Uses the plain Transmit path with no network check; an empty reply becomes code 1002
		// without the t prefix used by Biz.
		String result = Transmit(data_bizup);
		if (result == null || "".equals(result)) {
			ReturnCode = 1;
			payCore.SETrespCode("1002");
			payCore.SETrespResult("网络异常，请稍后再试");
			return;
		}
		ReturnCode = payCore.BizDOWN(result);
		if (ReturnCode != 0) {
			return;
		}
	}
	
	
	/**
	 * 00040007 开通查询请求
	 */
	public void KaiTongQuery(final String walletCardNo, final String phoneNum) {
		// Same pattern as KaiTong, with only the card number and phone number stored before the
		// request.
		payCore.SetBiz00040007(walletCardNo, phoneNum);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				ReturnCode = payCore.BizDOWN(Transmit(payCore
						.BizUP("00040007")));
				if (ReturnCode != 0) {
					return;
				}
			}

		});
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		BaseActivity.print(TAG, "ReturnCode="+ReturnCode);
	}
	
	
	/**
	 * 保存支付工具路径
	 */
	public static class PayToolPath {
		public int i = -1;
		public int j = -1;
		public int k = -1;
		public int l = -1;
	}


	/**
	 * 判断字符串是否为null、空、"null"或全为空白字符
	 * 
	 * @param str
	 * @return true=null、空、"null"或全为空白;false=含非空白字符
	 */
	public static boolean isBlank(String str) {
		// Example: "null" and "\t " give true, " a" gives false; the literal text "null" counts as
		// blank.
		int strLen;
		if (str == null || (strLen = str.length()) == 0
				|| str.equals("null"))
			return true;
		for (int i = 0; i < strLen; i++)
			if (!Character.isWhitespace(str.charAt(i)))
				return false;
		return true;
	}
	
	public void fanhuiJson(Activity myActivity, String payState){
		//返给三方
		switch (payState) {
        case "failed":
            return;
        case "cancle":
            payCore.SETrespCode("100001");
            payCore.SETrespResult("支付取消");
        case "success":
            break;
		}
		// Built by string concatenation from PayCore's current response and order fields, so it
		// reflects whatever the last BizDOWN or the cancel branch left there.
		String back = "{"
				+ "\"responseCode"+"\":\""+ payCore.GETrespCode() + "\""
				+ ",\"rspMsg"+"\":\""+ payCore.GETrespResult() + "\""
				+ ",\"oder_id"+"\":\""+ payCore.GETorderxid() + "\""
				+ ",\"oder_time"+"\":\""+ payCore.GETorderxtime() + "\""
				+ ",\"oder_amt"+"\":\""+ payCore.GETorderxamount() + "\""
				+ ",\"to_id"+"\":\""+ payCore.GEToId() + "\"" + "}";
		BaseActivity.print(TAG, "=======Response fanhuiJson======\r\n" + back);
		Intent intent = new Intent();
		BaseActivity.print("++++++++++++++++" + Protocol.key_radio);
	    // Any receiver registered for Protocol.key_radio gets the JSON text in the extra named
	    // json.
	    intent.setAction(Protocol.key_radio);
		intent.putExtra("json", back);   
		myActivity.sendBroadcast(intent);
	}
}
