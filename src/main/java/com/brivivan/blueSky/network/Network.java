/*
 * Sends one HTTP POST per call and returns the reply body as a UTF-8 string. Each public method
 * opens a connection through open, writes a body built in memory in one piece through write, then
 * reads through read; the three differ only in content type and body layout. Every exception, and
 * any status other than 200, becomes the ERROR text instead of propagating, so callers compare the
 * result with ERROR.
 */
package com.brivivan.blueSky.network;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 发送 NetworkProcess 拼好的报文; 任何失败都返回 ERROR, NetworkProcess 按它判断
 */
public class Network {
	public static final String ERROR = "请求服务器出现异常";
	/**
	 * Computed once when the class loads, so every multipart request in the process uses the same
	 * boundary.
	 */
	private static final String BOUNDARY = "----spsdock" + Long.toHexString(System.nanoTime());

	/** params 形如 "data=报文": 第一个 '=' 前是字段名, 后面整体是值, 按表单发送 */
	public String sendPOST(String params, String requestUrl) {
		try {
			HttpURLConnection conn = open(requestUrl, "application/x-www-form-urlencoded; charset=UTF-8");
			// For params data={"a":1} the body is data=%7B%22a%22%3A1%7D; a params string without
			// '=' makes substring throw, which ends in ERROR.
			write(conn, formField(params).getBytes("UTF-8"));
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}
	}

	public String sendJsonPOST(String json, String requestUrl) {
		try {
			HttpURLConnection conn = open(requestUrl, "application/json; charset=UTF-8");
			write(conn, json.getBytes("UTF-8"));
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}
	}

	/** multipart: params 的字段在前, 然后每个文件一段 */
	public String upFile(String params, String requestUrl, Document[] files) {
		try {
			HttpURLConnection conn = open(requestUrl, "multipart/form-data; boundary=" + BOUNDARY);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Only the part after the first '=' is the value, and in a multipart body it is sent
			// without URL encoding.
			int p = params.indexOf('=');
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + params.substring(0, p)
					+ "\"\r\n\r\n" + params.substring(p + 1) + "\r\n").getBytes("UTF-8"));
			for (Document doc : files) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + doc.name
						+ "\"; filename=\"" + doc.file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// Each file is read whole into the in-memory body before anything is sent, so
				// memory use grows with the files.
				copy(new FileInputStream(doc.file), body);
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			write(conn, body.toByteArray());
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}
	}

	private static String formField(String params) throws Exception {
		int p = params.indexOf('=');
		// Only the value is encoded; the field name goes out as given.
		return params.substring(0, p) + "=" + URLEncoder.encode(params.substring(p + 1), "UTF-8");
	}

	private static HttpURLConnection open(String requestUrl, String contentType) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}

	private static void write(HttpURLConnection conn, byte[] body) throws Exception {
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// A non-200 reply returns ERROR without its body being read.
		if (conn.getResponseCode() != 200) {
			return ERROR;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(conn.getInputStream(), bytes);
		return bytes.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
	}
}
