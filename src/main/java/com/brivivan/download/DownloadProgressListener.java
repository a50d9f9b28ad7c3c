/*
 * Callback interface through which download code reports a size, as an int.
 */
package com.brivivan.download;

/** 
 * 下载进度监听接口 
 */  
public interface DownloadProgressListener {  
    public void onDownloadSize(int size);  
}
