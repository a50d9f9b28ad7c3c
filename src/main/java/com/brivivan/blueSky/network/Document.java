/*
 * Pairs a multipart form field name with the file sent under it.
 */
package com.brivivan.blueSky.network;

import java.io.File;

/** 随请求上传的文件: 表单字段名与文件 */
public class Document {
	public String name;
	public File file;

	public Document(String name, File file) {
		this.name = name;
		this.file = file;
	}
}
