/*
 * Network and image utilities. Three POST variants exist. sendPOST splits a query string into form
 * fields, sends them with Apache HttpClient and returns the URL-decoded body. The instance POST
 * writes a prepared body through HttpURLConnection and returns it as a UTF-8 string. The static
 * POST form-encodes a map and returns the raw response stream, which readDate can drain into a
 * buffer. Bytes2Drawable, drawableToBitmap and bitmap2Bytes convert between encoded bytes,
 * Drawable, Bitmap and PNG bytes. urlToIp rewrites a URL so that its domain is replaced by the
 * resolved address.
 */
package com.brivivan.sandlife.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brivivan.sandlife.base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/***
 * 封装的常用的网络请求工具类
 */
public class NetTool {
    static StringBuffer sb;

    /**
     * 合并两个字符串数组，去掉重复项
     * @param a
     * @param b
     * @return
     */
    public static String[] stringList(String[] a,String[] b){

        // The result has one slot per merged entry: {"x","y"} and {"y","z"} give {"x","y","z"}.
        String[] c = new String[a.length+b.length];
        // All entries of a are kept in order, including repeats within a; an entry of b is added
        // only if indexOf finds no equal entry already merged. For example, {"x","x"} merged with
        // {"x"} gives {"x","x"}.
        ArrayList<String> al= new ArrayList<String>();
        for (int i=0;i<a.length;i++){
            al.add(a[i]);
        }
        for (int i=0;i<b.length;i++){
            if (al.indexOf(b[i]) == -1){
                al.add(b[i]);
            }
        }
        for (int i=0;i<al.size();i++){
            c[i] = al.get(i);
        }

        // c is sized for the case of no overlap, so copyOf trims it to the merged count and drops
        // the unused null slots.
        return Arrays.copyOf(c, al.size());
    }

    /**
     * 对网络资源的处理回调
     */
    public static interface ContentCallback {
        /**
         * 获取输入流回调处理
         *
         * @param content 输入流返回值
         */
        void contentLoaded(InputStream content);
    }

    /**
     * 返回结果为字符串的请求处理
     */
    public String sendPOST(String paramContent, String urlAddress) {
        HttpResponse httpResponse;
        String httpResult = "";
        try {
            //创建HttpPost对象
            HttpPost httpRequest = new HttpPost(urlAddress);

            //设置post请求里面所带的参数
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Map<String, String> parms = new HashMap<String, String>();
            // The body is split on & and then on =. A pair such as "a=1=2" keeps only "1", and "a"
            // or "a=" becomes an empty value. The values are form-encoded afterwards, so they must
            // be passed unencoded.
            String[] pp = paramContent.split("&");
            for (int i = 0; i < pp.length; i++) {
                String[] keyValue = pp[i].split("=");
                BaseActivity.print("keyValue.length==" + keyValue.length);
                if (keyValue.length > 1) {
                    params.add(new BasicNameValuePair(keyValue[0], keyValue[1]));
                    BaseActivity.print("========patams=========" + keyValue[0] + "*" + keyValue[1]);
                } else {
                    BaseActivity.print("========patams=========" + keyValue[0] + "*无值");
                    params.add(new BasicNameValuePair(keyValue[0], ""));
                }
            }
            //封装请求参数
            HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");

            //httpPost请求的实体
            httpRequest.setEntity(httpentity);

            //然后创建一个client对象
            HttpClient httpclient = new DefaultHttpClient();

            //执行http请求，并且返回一个响应对象;
            httpResponse = httpclient.execute(httpRequest);
            //第三步、使用getStatusLine方法获得httpResponse对象的第一行数据，
            // 进而获得状态行的StatusCode 状态码，即服务器端的响应代码。
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // Only status 200 reads the body. Any other status is logged and leaves httpResult
                // empty.
                BaseActivity.print("服务器请求成功");
                //获得返回的结果
                httpResult = EntityUtils.toString(httpResponse.getEntity());
            } else {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                BaseActivity.print("服务器请求失败" + statusCode);
            }

        } catch (Exception e) {
        }
        // Any exception is swallowed, so a failure returns an empty string. The body is
        // URL-decoded before it is returned, which also turns each '+' into a space.
        return URLDecoder.decode(httpResult);
    }

    /**
     * POST请求，返回字符串结果
     */
    public String POST(String urlAddress, String paramContent) throws Exception {
        String httpResult = "";
        int len;
        try {
            // paramContent is written as-is as the UTF-8 body, without sendPOST's splitting or
            // encoding, so the caller must supply an already form-encoded string.
            URL url = new URL(urlAddress);

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            // A connect attempt waits up to 20 seconds and each read up to 60 seconds; a timeout
            // lands in the catch below.
            urlConn.setConnectTimeout(20000);
            urlConn.setReadTimeout(60000);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setInstanceFollowRedirects(true);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.connect();

            DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
            out.write(paramContent.getBytes("UTF-8"));
            out.flush();
            out.close();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            InputStream in = urlConn.getInputStream();
            // Reading the first byte alone lets an empty response skip the 512-byte buffer; either
            // way the bytes are decoded as UTF-8.
            int c = in.read();
            if (c != -1) {
                bout.write(c);
                byte[] b = new byte[512];
                // 读取到流结束为止
                while ((len = in.read(b)) != -1) {
                    bout.write(b,0,len);
                }
            }
            httpResult = bout.toString("UTF-8");
            in.close();
            urlConn.disconnect();
        } catch (Exception e) {
            // Errors are logged and the method returns the empty string it started with. This
            // includes the exception getInputStream throws for error status codes.
            BaseActivity.print("InvokeHttp", "sendPOST请求错误：" + e.getMessage());
        }

        return httpResult;
    }

    /**
     * POST方式返回网络的输入流的请求实现
     */
    public static InputStream POST(String url, HashMap<String, String> map) throws Exception {
        // Returns null for any status other than 200, so callers must check before reading.
        // Exceptions are not caught, and both the connect and the socket timeout are 5 seconds.
        InputStream inputStream = null;
        HttpResponse response;
        HttpPost request = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            params.add(new BasicNameValuePair(key, val));
        }
        HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
        request.setEntity(entity);

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);
        response = client.execute(request);
        if (response.getStatusLine().getStatusCode() == 200) {
            BaseActivity.print("服务器请求成功");
            // The stream belongs to the live response, so the caller has to read and close it, for
            // example through readDate.
            inputStream = response.getEntity().getContent();
        } else {
            BaseActivity.print("服务器请求失败");
        }

        return inputStream;
    }

    /**
     * 从网络中读取数据有服务端返回
     */
    public static ByteArrayOutputStream readDate(InputStream inputStream) throws Exception {

        // Reads in 1024-byte chunks until end of stream, then closes the input. Closing a
        // ByteArrayOutputStream has no effect, so the returned buffer stays usable through
        // toByteArray.
        ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
        int len = -1;
        byte buffer[] = new byte[1024];
        while ((len = inputStream.read(buffer)) != -1) {
            arrayBuffer.write(buffer, 0, len);
        }
        inputStream.close();
        arrayBuffer.close();

        return arrayBuffer;
    }

    /**
     * 字节数组转图片
     */
    public static Drawable Bytes2Drawable(byte[] bytes) {
        Drawable drawable = null;
        try {
            // An empty array returns null without decoding. A null array fails on length inside
            // the try and also returns null after the trace is printed.
            if (bytes.length != 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                        bytes.length);
                drawable = new BitmapDrawable(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * 绘图 drawable drawableToBitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            if (drawable != null) {
                // Non-opaque drawables get ARGB_8888 to keep alpha, and opaque ones use RGB_565 at
                // two bytes per pixel. A drawable without an intrinsic size reports -1, which
                // makes createBitmap throw; that is caught and null is returned.
                Bitmap created = Bitmap
                        .createBitmap(
                                drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(),
                                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                        : Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(created);
                canvas.setBitmap(created);
                // Setting the bounds to the bitmap's own size makes the draw call fill the whole
                // bitmap exactly.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                drawable.draw(canvas);
                bitmap = created;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality value is ignored. The result is the encoded image, which
     * Bytes2Drawable can decode back.
     */
    public static byte[] bitmap2Bytes(Bitmap bm) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 把URL中的域名替换为解析出的IP地址
     */
    public static String urlToIp(String url) throws UnknownHostException {
        String name;
        String urlAdd;
        if (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8)) {
            urlAdd = url;
        } else {
            urlAdd = "http://" + url;
        }
        // 匹配URL中的域名部分
        Pattern pattern = Pattern.compile("[^//]*?\\.(com|cn|net|org|biz|info|cc|tv)", Pattern.CASE_INSENSITIVE);

        try {
            Matcher matcher = pattern.matcher(urlAdd);
            if (matcher.find()) {
                name = matcher.group();
                InetAddress address = InetAddress.getByName(name);
                String ip = address.getHostAddress();
                // replace swaps every occurrence of the matched host text, including any that
                // appears again later in the path or query.
                urlAdd = urlAdd.replace(name, ip);
            }
            return urlAdd;
        } catch (UnknownHostException e) {
            // After an UnknownHostException the same lookup is tried again, up to two more times;
            // a third failure propagates to the caller.
            try {
                Matcher matcher = pattern.matcher(urlAdd);
                if (matcher.find()) {
                    name = matcher.group();
                    InetAddress address = InetAddress.getByName(name);
                    String ip = address.getHostAddress();
                    urlAdd = urlAdd.replace(name, ip);
                }
                return urlAdd;
            } catch (UnknownHostException e1) {
                Matcher matcher = pattern.matcher(urlAdd);
                if (matcher.find()) {
                    name = matcher.group();
                    InetAddress address = InetAddress.getByName(name);
                    String ip = address.getHostAddress();
                    urlAdd = urlAdd.replace(name, ip);
                }
                return urlAdd;
            }
        }
    }
}
