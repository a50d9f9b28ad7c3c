/*
 * Reads a whole file into a byte array in chunks of up to 100 KiB. It returns null when the path
 * is not an existing regular file or when an IOException occurs.
 */
package com.brivivan.crypto.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {
	
	public static int initsize = 100*1024;
	
	public static synchronized byte[] getBytesFromFile(String filePath) {
		byte[] ret = null;
		try {
			File file = new File(filePath);
			if ((file.exists()) && (file.isFile())) {
				FileInputStream input = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[initsize];
				try {
					// The loop stops once available() reports zero, reading up to initsize bytes
					// per pass.
					while ((input.available()) > 0) {
						int n = input.read(buffer);
						bos.write(buffer, 0, n);
					}
					bos.flush();
				} finally {
					input.close();
				}
				ret = bos.toByteArray();
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
		return ret;
	}
	
}
