/*
 * Parses a JSON response into a list of RequestUrlInfo entries, each holding an accessId and an
 * accessPath. Both parsers descend from the top-level object to busiInfo and then to accessMap.
 * getData expects accessMap to be an array of objects, while getIteratorData expects one object
 * whose keys become IDs and whose values become paths. A JSONException is printed and the list
 * built so far is returned.
 */
package com.brivivan.blueSky.comm;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RequestUrlInfo {


    /**
     * The default values double as the JSON key names that getData looks up, so calling
     * setAccessId or setAccessPath on the parsing instance changes which keys it reads.
     */
    private String id = "id";
    private String accessId = "accessId";
    private String accessPath = "accessPath";


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getAccessPath() {
        return accessPath;
    }

    public void setAccessPath(String accessPath) {
        this.accessPath = accessPath;
    }

    /**
     * 获取调用的结果给定的key
     *
     * @param result
     * @return
     */
    public ArrayList<RequestUrlInfo> getData(String result) {
        ArrayList<RequestUrlInfo> RequestUrlInfoList = new ArrayList<RequestUrlInfo>();
        JSONTokener jsonParser;
        try {
            // A null or empty result skips parsing and returns an empty list.
            if (!"".equals(result) && result != null) {

                jsonParser = new JSONTokener(result);
                JSONObject object = (JSONObject) jsonParser.nextValue();
                // busiInfo is turned back into text and parsed again, which yields an object with
                // the same content.
                String busiInfo = object.getJSONObject("busiInfo").toString();
                jsonParser = new JSONTokener(busiInfo);
                object = (JSONObject) jsonParser.nextValue();
                JSONArray dataList = object.getJSONArray("accessMap");
                int Length = dataList.length();
                if (Length > 0) {
                    for (int i = 0; i < Length; i++) {
                        RequestUrlInfo mRequestUrlInfo = new RequestUrlInfo();
                        // For example,
                        // {"busiInfo":{"accessMap":[{"accessId":"a","accessPath":"/p"}]}} yields
                        // one entry with ID a and path /p.
                        mRequestUrlInfo.setAccessId(dataList.getJSONObject(i).getString(accessId));
                        mRequestUrlInfo.setAccessPath(dataList.getJSONObject(i).getString(accessPath));
                        RequestUrlInfoList.add(mRequestUrlInfo);
                    }
                } else {
                    // An empty array gives null, unlike a null or empty result, which gives an
                    // empty list, so callers must handle both.
                    RequestUrlInfoList = null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestUrlInfoList;
    }

    public ArrayList<RequestUrlInfo> getIteratorData(String result) {
        ArrayList<RequestUrlInfo> RequestUrlInfoList = new ArrayList<RequestUrlInfo>();
        JSONTokener jsonParser;
        try {
            if (!"".equals(result) && result != null) {

                jsonParser = new JSONTokener(result);
                JSONObject object = (JSONObject) jsonParser.nextValue();
                String busiInfo = object.getJSONObject("busiInfo").toString();
                jsonParser = new JSONTokener(busiInfo);
                object = (JSONObject) jsonParser.nextValue();
                // Here accessMap is an object, so {"accessMap":{"a":"/p"}} yields one entry with
                // ID a and path /p, and an empty object gives an empty list, not null.
                JSONObject object2 = object.getJSONObject("accessMap");
                Iterator<String> mIterator = object2.keys();
                while (mIterator.hasNext()) {
                    String key = mIterator.next();
                    String value = object2.getString(key);
                    RequestUrlInfo mRequestUrlInfo = new RequestUrlInfo();
                    mRequestUrlInfo.setAccessId(key);
                    mRequestUrlInfo.setAccessPath(value);
                    RequestUrlInfoList.add(mRequestUrlInfo);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return RequestUrlInfoList;
    }

}
