/*
 * Builds signed request messages for a remote service, sends them through Network and records the
 * outcome in two static fields. A public request method calls getMessageResult, which builds the
 * header, the client security info and the business part. It signs an ampersand-joined copy of the
 * same fields with payCore.BizSign and wraps everything in one JSON object. The request method
 * then posts it (form field, JSON body or file upload) and passes the reply to getParseJsonResult,
 * which sets resultCode and resultContent. parseJson reads single values out of the "busiInfo"
 * object of a reply.
 */
package com.brivivan.blueSky.network;

import com.brivivan.sps.PayCore;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkProcess{
	
	public LogOutput log;//日志
	/**
	 * Supplies the session values memid, sessionid and uuid for every message and computes the
	 * signature.
	 */
	public PayCore payCore = new PayCore(); // 初始化
	public String requestUrl;
	/**
	 * Static, so every instance shares these two fields and each parsed reply from any instance
	 * overwrites them; read them right after the request call.
	 */
	public static int resultCode;
	public static String resultContent;
	/**
	 * Same text getMessageHead(true, ...) yields for channel 00000003, access type 0002, commType
	 * 0004, the fixed devID and an empty attach device info.
	 */
	public static String urlSign01 = "ver1.0.0&UTF-8&00000003&0002&0004&&{\"devID\":\"999999999999\",\"duid\":\"\"}&&{}&"; 
	/**
	 * JSON counterpart of urlSign01, as getMessageHead(false, ...) builds it for the same
	 * arguments.
	 */
	public static String urlSps01 = "\"version\":\"ver1.0.0\",\"charset\":\"UTF-8\",\"accessChannelNo\":\"00000003\",\"accessType\":\"0002\",\"commType\":\"0004\",\"deviceType\":\"\",\"deviceInfo\":{\"devID\":\"999999999999\",\"duid\":\"\"},\"attachDeviceType\":\"\",\"attachDeviceInfo\":{}";
	/**
	 * Rewritten by getMessageResult before each message is built, so the value only holds for the
	 * message being assembled.
	 */
	private String commType = "0001";
	
	/**
	 * The stored requestUrl is the target of every overload that takes no URL argument.
	 */
	public NetworkProcess(LogOutput log,String requestUrl){
		this.log = log;
		this.requestUrl = requestUrl;
	}
	
	/**
	 * Leaves requestUrl null, so only the overloads that take an explicit URL have a target.
	 */
	public NetworkProcess(LogOutput log){
		this.log = log;
	}
	
	/**
	 * Returns object members without braces; getMessageHead adds the braces around them.
	 */
	private String getDeviceInfo(String devID,String duid){
		String jsonCode = "";
		jsonCode += "\"devID\":" + "\"" + devID + "\"";
		jsonCode += ",\"duid\":" + "\"" + duid + "\"";
		
		return jsonCode;
	}
	
	private String getAttachDeviceInfo(){
		return "";
	}
	
	/**
	 * Both forms take the same arguments, so the signed text and the sent header carry identical
	 * values. With isSign false it returns JSON members without outer braces, ready to be embedded
	 * by getMessage. With isSign true it joins the same values with '&' and wraps the device parts
	 * in braces.
	 */
	private String getMessageHead(Boolean isSign,String accessChannelNo,String accessType,String commType,String deviceType,String deviceInfo,String attachDeviceType,String attachDeviceInfo){
		String jsonCode = "";
		//拼接字符串，返回
		if(!isSign){
			jsonCode += "\"version\":\"ver1.0.0\",\"charset\":\"UTF-8\",\"accessChannelNo\":\"" + accessChannelNo + "\",\"accessType\":\"" + accessType 
					+ "\",\"commType\":\"" + commType + "\",\"deviceType\":\"" + deviceType + "\",\"deviceInfo\":{" + deviceInfo 
					+ "},\"attachDeviceType\":\"" + attachDeviceType + "\",\"attachDeviceInfo\":" + "{" + attachDeviceInfo + "}";
		}else{
			jsonCode += "ver1.0.0&UTF-8&" + accessChannelNo + "&" + accessType + "&" + commType + "&" + deviceType + "&" + "{" + deviceInfo 
					+ "}&" + attachDeviceType + "&" + "{" + attachDeviceInfo + "}&";
		}
		
		return jsonCode;
	}
	
	/**
	 * JSON members without braces; getSign and getMessage each wrap them in {}.
	 */
	private String getClientSecurityInfo(String memid,String sessionid,String token,String uuid,String sid){
		String jsonCode = "";
		jsonCode += "\"memid\":\"" + memid + "\",\"sessionid\":\"" + sessionid + "\",\"token\":\"" + token + "\",\"uuid\":\"" + uuid + "\",\"sid\":\"" + sid + "\"";
		
		return jsonCode;
	}
	
	/**
	 * Signing text is head, {security info}, apiName, busiType and busiInfo joined by '&'.
	 * busiInfo must be byte for byte the text later embedded by getMessage, or the signature will
	 * not match the message.
	 */
	private String getSign(String messageSignHead,String clientSecurityInfo,String apiName,String busiType,String busiInfo){
		String jsonCode = "";
		
		jsonCode = messageSignHead + "{" + clientSecurityInfo + "}&" + apiName + "&" + busiType + "&" + busiInfo;
		log.Show("请求签名的报文：  " + jsonCode);
		
		jsonCode = this.payCore.BizSign(jsonCode);
		
		return jsonCode;
	}
	
	/**
	 * busiInfo is inserted raw, unquoted, so it must already be JSON object text; the sign is
	 * quoted as a string and signType is fixed to SAS.
	 */
	private String getMessage(String messageHead,String clientSecurityInfo,String apiName,String busiType,String busiInfo,String sign){
		String jsonCode = "";
		
		jsonCode += "{" + messageHead + ",\"clientSecurityInfo\":{" + clientSecurityInfo + "},\"apiName\":\"" 
				+ apiName + "\",\"busiType\":\"" + busiType + "\",\"busiInfo\":" + busiInfo + ",\"signType\":\"SAS\",\"sign\":" + "\"" + sign + "\"" + "}";
		
		return jsonCode;
	}
	
	/**
	 * 打包busiInfo部分
	 * 
	 * @param map
	 */
	public String busiInfo(Map<String,String> map) {
		// Builds the busiInfo object from keys whose first segment, before the first '_', is
		// dropped. With one '_' a key gives a top-level field, and with two it gives a field
		// inside a nested group. Keys with no '_' or with more than two add nothing. Example, in
		// iteration order: b_name=x, b_card_no=1, b_card_type=2 gives
		// {"name":"x","card":{"no":"1","type":"2"}}.
		String jsonCode01 = "{";
		String MessageKey;
		String firstKey;
		String SecondKey;
		String thirdKey;
		String firstGroup = "";
		String secondGroup = "";
		String thirdGroup = "";
		String firstGroupInner = "";
		String secondGroupInner = "";
		String thirdGroupInner = "";
		String MessageValue;
		int n;
		int length;
		int len;

		String secondGroupField = "";
		String thirdGroupField = "";

		// check1_1 is true until anything has been written, and decides whether a leading comma is
		// needed. check2_1, check2_2 and check2_3 stay true until the first, second and third
		// group has been opened.
		boolean check1_1 = true;
		boolean check2_1 = true;
		boolean check2_2 = true;
		boolean check2_3 = true;
		boolean check3_1 = true;
		boolean check3_2 = true;
		boolean check3_3 = true;
		
		for (Map.Entry<String, String> entry : map.entrySet()) {
			n = 0;
			MessageKey = entry.getKey();
			// Escaping keeps "{}" unchanged, so the empty-object test below still matches. A null
			// value yields null here and is written as the quoted text "null".
			MessageValue = escapeJsonValue(entry.getValue());
			length = MessageKey.length();
			
			for (int i = 0; i < length; i++) {
				if ('_' == MessageKey.charAt(i)) {
					n++;
				}
			}
			
			// n is the count of underscores, which selects between a top-level field and a grouped
			// field.
			if (n == 1) {
				int p = MessageKey.indexOf("_");
				MessageKey = MessageKey.substring(p + 1, length);
				// The exact value {} is written unquoted as an empty object. Any other value,
				// including "{ }", becomes a JSON string.
				if("{}".equals(MessageValue)){
					if (check1_1) {
						jsonCode01 += "\"" + MessageKey + "\":" + MessageValue;
						check1_1 = false;
					} else {
						jsonCode01 += ",\"" + MessageKey + "\":" + MessageValue
								+ "";
					}
				}else{
					if (check1_1) {
						jsonCode01 += "\"" + MessageKey + "\":" + "\""
								+ MessageValue + "\"";
						check1_1 = false;
					} else {
						jsonCode01 += ",\"" + MessageKey + "\":" + "\""
								+ MessageValue + "\"";
					}
				}
				

			} else if (n == 2) {
				String jsonCode02 = "{";
				int p = MessageKey.indexOf("_");
				int p1 = MessageKey.lastIndexOf("_");
				// For "b_card_no", p and p1 are 1 and 6, so firstKey is "card" and MessageKey is
				// "no".
				firstKey = MessageKey.substring(p + 1, p1);
				len = MessageKey.length();
				MessageKey = MessageKey.substring(p1 + 1, len);
				// Only three distinct group names are kept (firstGroup, secondGroup, thirdGroup).
				// The entries of one group must arrive one after another, so the output depends on
				// the map's iteration order.
				if (check2_1) {
					firstGroup = firstKey;
					check2_1 = false;
					// The group takes a leading comma only when a field came before it.
					jsonCode01 += (check1_1 ? "\"" : ",\"") + firstGroup + "\":" + jsonCode02 + "\""
							+ MessageKey + "\":" + "\"" + MessageValue + "\"" + "}";
					check1_1 = false;
					continue;
				}
				// 与第一个比较
				if (firstGroup.equals(firstKey)) {
					String firstGroupField = ",\"" + MessageKey + "\":" + "\""
							+ MessageValue + "\"";
					len = jsonCode01.length();
					// The group being extended must be the last thing written. The new field is
					// spliced in before the final '}' of jsonCode01: ,"card":{"no":"1"} becomes
					// ,"card":{"no":"1","type":"2"}.
					jsonCode01 = jsonCode01.substring(0, len - 1) + firstGroupField
							+ jsonCode01.substring(len - 1, len);
					// 判断第三级
					if (n == 3) {
						String result[] = entry.getKey().split("_");
						firstKey = result[1];
						SecondKey = result[2];
						thirdKey = result[3];
						if (firstGroup.equals(firstKey)) {
							if (check3_1) {
								jsonCode01 += ",\"" + SecondKey + "\":" + jsonCode02
										+ "\"" + thirdKey + "\":\"" + MessageValue
										+ "\"" + "}";
								check3_1 = false;
								continue;
							} else {
								firstGroupInner += ",\"" + thirdKey + "\":" + "\""
										+ MessageValue + "\"";
								len = jsonCode01.length();
								jsonCode01 = jsonCode01.substring(0, len - 2) + firstGroupInner
										+ jsonCode01.substring(len - 2, len);
							}
						}
					}
					continue;
				}
				//与第二个比较，该项前面的两个必须）
				if (check2_2) {
					secondGroup = firstKey;
					check2_2 = false;
					jsonCode01 += ",\"" + secondGroup + "\":" + jsonCode02 + "\""
							+ MessageKey + "\":" + "\"" + MessageValue + "\"" + "}";
					continue;
				}

				// Same splice as for the first group, so this group also has to be the one most
				// recently written.
				if (secondGroup.equals(firstKey)) {
					secondGroupField = ",\"" + MessageKey + "\":" + "\""
							+ MessageValue + "\"";
					len = jsonCode01.length();
					jsonCode01 = jsonCode01.substring(0, len - 1) + secondGroupField
							+ jsonCode01.substring(len - 1, len);
					// 判断第三级
					if (n == 3) {
						String result[] = entry.getKey().split("_");
						firstKey = result[1];
						SecondKey = result[2];
						thirdKey = result[3];
						if (secondGroup.equals(firstKey)) {
							if (check3_2) {
								jsonCode01 += ",\"" + SecondKey + "\":" + jsonCode02
										+ "\"" + thirdKey + "\":" + "\"" + MessageValue
										+ "\"";
								check3_2 = false;
								continue;
							} else {
								secondGroupInner += ",\"" + thirdKey + "\":" + "\""
										+ MessageValue + "\"";
								len = jsonCode01.length();
								jsonCode01 = jsonCode01.substring(0, len - 2) + secondGroupInner
										+ jsonCode01.substring(len - 2, len);
							}
						}
					}
					continue;
				}
				// 第三个
				if (check2_3) {
					thirdGroup = firstKey;
					check2_3 = false;
					jsonCode01 += ",\"" + thirdGroup + "\":" + jsonCode02 + "\""
							+ MessageKey + "\":\"" + MessageValue + "\"" + "}";
					continue;
				}
				
				//与第三个比较，该项前面的两个必须）
				if (!thirdGroup.equals(firstKey)) {
					continue; // a fourth group name is not kept
				}
				thirdGroupField = ",\"" + MessageKey + "\":" + "\""
						+ MessageValue + "\"";
				// Insert before the closing brace of the third group, as done for the first two
				// groups.
				len = jsonCode01.length();
				jsonCode01 = jsonCode01.substring(0, len - 1) + thirdGroupField
						+ jsonCode01.substring(len - 1, len);

				if (n == 3) {
					String result[] = entry.getKey().split("_");
					firstKey = result[1];
					SecondKey = result[2];
					thirdKey = result[3];
					if (thirdGroup.equals(firstKey)) {
						if (check3_3) {
							jsonCode01 += ",\"" + SecondKey + "\":" + jsonCode02
									+ "\"" + thirdKey + "\":" + "\"" + MessageValue
									+ "\"";
							check3_3 = false;
							continue;
						} else {
							thirdGroupInner += ",\"" + thirdKey + "\":" + "\"" + MessageValue
									+ "\"";
							len = jsonCode01.length();
							jsonCode01 = jsonCode01.substring(0, len - 2) + thirdGroupInner
									+ jsonCode01.substring(len - 2, len);
						}
					}
				}
			}
		}
		// Closes the outer object; an empty map gives "{}".
		jsonCode01 += "}";
		
		return jsonCode01;
	}
	
	private static String escapeJsonValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 返回完整的请求的json数据
	 */
	private String getMessageResult(String busiType,Map<String,String> map){
		// Device ID and duid are fixed here, and attachDeviceInfo is always empty, so every
		// message carries the same device block.
		String deviceInfo = this.getDeviceInfo("999999999999", "");
		String attachDeviceInfo = this.getAttachDeviceInfo();
		String sid = "";
		// Session values come from payCore; the token and sid sent are always empty.
		String UserId = this.payCore.GetValue("_memid");
		String SPS_sessionid = this.payCore.GetValue("_sessionid");
		String SPS_uuid = this.payCore.GetValue("_uuid");
		String clientSecurityInfo = this.getClientSecurityInfo(UserId,SPS_sessionid,"",SPS_uuid,sid);
		String busiInfo = this.busiInfo(map);
		// busiType 00040005 selects commType 0004 and every other type selects 0001. This must
		// happen before the two heads are built, which read the field.
		if("00040005".equals(busiType))
		{
			commType="0004";
		}
		else
		{
			commType="0001";
		}
		
		// The signing head and the JSON head are built from identical arguments, so the signature
		// covers the values actually sent.
		String messageSignHead = this.getMessageHead(true,"00000003","0002",commType,"",deviceInfo,"",attachDeviceInfo);
		String messageHead = this.getMessageHead(false,"00000003","0002",commType,"",deviceInfo,"",attachDeviceInfo);
		// apiName is passed empty to both getSign and getMessage, keeping the signed and sent
		// values in step.
		String sign = this.getSign(messageSignHead,clientSecurityInfo,"",busiType,busiInfo);
		String message = this.getMessage(messageHead,clientSecurityInfo,"",busiType,busiInfo,sign);
		return message;
	}
	/**
	 * 返回完整的请求的json数据
	 */
	private String getMessageResult(String busiType,String busiInfo){
		// Same assembly as the map overload, except the caller supplies busiInfo as finished JSON
		// object text, which is signed and embedded unchanged.
		String deviceInfo = this.getDeviceInfo("999999999999", "");
		String attachDeviceInfo = this.getAttachDeviceInfo();
		String sid = "";
		String UserId = this.payCore.GetValue("_memid");
		String SPS_sessionid = this.payCore.GetValue("_sessionid");
		String SPS_uuid = this.payCore.GetValue("_uuid");
		String clientSecurityInfo = this.getClientSecurityInfo(UserId,SPS_sessionid,"",SPS_uuid,sid);
		if("00040005".equals(busiType))
		{
			commType="0004";
		}
		else
		{
			commType="0001";
		}
		
		String messageSignHead = this.getMessageHead(true,"00000003","0002",commType,"",deviceInfo,"",attachDeviceInfo);
		String messageHead = this.getMessageHead(false,"00000003","0002",commType,"",deviceInfo,"",attachDeviceInfo);
		String sign = this.getSign(messageSignHead,clientSecurityInfo,"",busiType,busiInfo);
		String message = this.getMessage(messageHead,clientSecurityInfo,"",busiType,busiInfo,sign);
		return message;
	}
	
	/**
	 * Sets resultCode to 0 only when respCode is "100000", and then leaves resultContent as it
	 * was. An empty response changes neither field. A response containing the error text, or one
	 * that fails to parse or is no JSON object, gives code 1.
	 */
	private void getParseJsonResult(String jsonString) {
		log.Show("请求返回的报文：" + jsonString);
		// A reply carrying this text counts as a failure without parsing and copies the text into
		// resultContent.
		if (jsonString.contains("请求服务器出现异常")) {
			resultCode = 1;
			resultContent = "请求服务器出现异常";
		} else if (!"".equals(jsonString) && jsonString != null) {

			JSONTokener jsonParser = new JSONTokener(jsonString);
			try {
				// A reply that is no JSON object fails the cast and counts as unreadable.
				JSONObject object = (JSONObject) jsonParser.nextValue();
				// A missing respCode throws JSONException and lands in the catch block as a
				// failure.
				String respCode = object.getString("respCode");

				if ("100000".equals(respCode)) {
					NetworkProcess.resultCode = 0;
				} else {
					NetworkProcess.resultCode = 1;
					// A missing respResult also throws; resultCode is already 1, and the catch
					// then replaces resultContent with the error text.
					NetworkProcess.resultContent = object
							.getString("respResult");
				}
			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
				NetworkProcess.resultCode = 1;
				NetworkProcess.resultContent = "请求服务器出现异常";
			}

		}

	}
	
	/**
	 * Sends the message as one form field named by data ("data=message") to the given URL. Returns
	 * the raw reply text, while the parsed outcome goes to resultCode and resultContent.
	 */
	public String requestDataResult(String requestUrl,String data,String busiType,Map<String,String> map) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,map);
		
		log.Show("请求的地址：" + requestUrl);		
		log.Show("请求的报文：" + msg);		
		String jsonString = mNetwork
				.sendPOST(data + "=" + msg,requestUrl);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	
	/**
	 * Same as the map variant, but busiInfo is passed in as ready JSON text.
	 */
	public String requestDataResult(String requestUrl,String data,String busiType,String busiInfo) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,busiInfo);
		
		log.Show("请求的地址：" + requestUrl);		
		log.Show("请求的报文：" + msg);		
		String jsonString = mNetwork.sendPOST(data + "=" + msg,requestUrl);
		
		this.getParseJsonResult(jsonString);

		return jsonString;
	}

	/**
	 * Posts the message itself as the request body rather than as a form field.
	 */
	public String requestJsonResult(String requestUrl,String busiType,Map<String,String> map) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,map);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.sendJsonPOST(msg,requestUrl);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	
	/**
	 * JSON-body variant taking ready busiInfo text.
	 */
	public String requestJsonResult(String requestUrl,String busiType,String busiInfo) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,busiInfo);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.sendJsonPOST(msg,requestUrl);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	/**
	 * Uploads the files together with the "data=message" field to the given URL.
	 */
	@SuppressWarnings("deprecation")
	public String upFileResult(String requestUrl,String data,String busiType,String busiInfo,Document[] files) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,busiInfo);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.upFile(data + "=" + msg, requestUrl, files);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	/**
	 * Upload variant that builds busiInfo from the map.
	 */
	@SuppressWarnings("deprecation")
	public String upFileResult(String requestUrl,String data,String busiType,Map<String,String> map,Document[] files) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,map);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.upFile(data + "=" + msg, requestUrl, files);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	
	/**
	 * Targets the stored requestUrl, so the object must come from the two-argument constructor.
	 */
	@SuppressWarnings("deprecation")
	public String upFileResult(String data,String busiType,String busiInfo,Document[] files) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,busiInfo);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.upFile(data + "=" + msg, requestUrl, files);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	/**
	 * Map-based upload to the stored requestUrl.
	 */
	@SuppressWarnings("deprecation")
	public String upFileResult(String data,String busiType,Map<String,String> map,Document[] files) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,map);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.upFile(data + "=" + msg, requestUrl, files);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	
	/**
	 * Form-field request to the stored requestUrl with ready busiInfo text.
	 */
	public String requestDataResult(String data,String busiType,String busiInfo) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,busiInfo);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.sendPOST(data + "=" + msg,requestUrl);
		
		this.getParseJsonResult(jsonString);

		return jsonString;
	}

	/**
	 * Form-field request to the stored requestUrl with busiInfo built from the map.
	 */
	public String requestDataResult(String data,String busiType,Map<String,String> map) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,map);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.sendPOST(data + "=" + msg,requestUrl);
		
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	
	/**
	 * JSON-body request to the stored requestUrl, building busiInfo from the map.
	 */
	public String requestJsonResult(String busiType,Map<String,String> map) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,map);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.sendJsonPOST(msg,requestUrl);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}
	
	/**
	 * JSON-body request to the stored requestUrl with ready busiInfo text.
	 */
	public String requestJsonResult(String busiType,String busiInfo) {

		Network mNetwork = new Network();

		String msg = this.getMessageResult(busiType,busiInfo);
		
		log.Show("请求的地址：" + requestUrl);
		log.Show("请求的报文：" + msg);
		String jsonString = mNetwork.sendJsonPOST(msg,requestUrl);
		this.getParseJsonResult(jsonString);

		return jsonString;
	}

	/**
	 * 解析json返回值
	 * 
	 * @param key
	 *            用"_"分格指明唯一位置 如key:busiInfo_pubKeyInfo_signCert
	 */
	public String parseJson(String jsonString, String key) {
		// Returns "" for an empty reply, for the server-error text, and when any key along the
		// path is missing (JSONException).
		String temp = "";
		String jsonCode = "";
		String MessageKey;
		int n = 0;
		
		// The key's first segment is ignored; lookup always starts at the reply's "busiInfo"
		// object.
		if (!"".equals(jsonString) && jsonString != null && !"请求服务器出现异常".equals(jsonString)) {
			try {
				int length = key.length();

				for (int i = 0; i < length; i++) {
					if ('_' == key.charAt(i)) {
						n++;
					}
				}

				// One underscore reads busiInfo.<name> directly; for busiInfo_respMsg that is
				// busiInfo.respMsg.
				if (n == 1) {
					MessageKey = key.split("_")[1];
					JSONTokener jsonParser = new JSONTokener(jsonString);
					JSONObject object = (JSONObject) jsonParser.nextValue();
					JSONObject jsonObj = object.getJSONObject("busiInfo");
					temp = jsonObj.getString(MessageKey);
					jsonCode = temp;
				} else if (n == 2) {
					// Two underscores read busiInfo.<group>.<name>; busiInfo_pubKeyInfo_signCert
					// reads busiInfo.pubKeyInfo.signCert.
					String result[] = key.split("_");
					String firstKey = result[1];
					MessageKey = result[2];
					JSONTokener jsonParser = new JSONTokener(jsonString);
					JSONObject object = (JSONObject) jsonParser.nextValue();
					temp = object.getJSONObject("busiInfo").toString();
					JSONTokener jsonParser1 = new JSONTokener(temp);
					JSONObject object1 = (JSONObject) jsonParser1.nextValue();
					JSONObject jsonObj = object1.getJSONObject(firstKey);
					temp = jsonObj.getString(MessageKey);
					jsonCode = temp;
				} else {
					// Any other underscore count reads segments 1 to 3 as
					// busiInfo.<first>.<second>.<name>, and segments after the fourth are ignored.
					String result[] = key.split("_");
					String firstKey = result[1];
					String secondKey = result[2];
					MessageKey = result[3];
					JSONTokener jsonParser = new JSONTokener(jsonString);
					JSONObject object = (JSONObject) jsonParser.nextValue();
					temp = object.getJSONObject("busiInfo").toString();
					JSONTokener jsonParser1 = new JSONTokener(temp);
					JSONObject object1 = (JSONObject) jsonParser1.nextValue();
					temp = object1.getJSONObject(firstKey).toString();
					JSONTokener jsonParser2 = new JSONTokener(temp);
					JSONObject object2 = (JSONObject) jsonParser2.nextValue();
					JSONObject jsonObj = object2.getJSONObject(secondKey);
					temp = jsonObj.getString(MessageKey);
					jsonCode = temp;
				}
				
			} catch (JSONException e) {
				// Failures are only printed, and the method falls through to return "".
				e.printStackTrace();
			}
		}
		return jsonCode;
		
	}	

}
