/*
 * Reads key.conf from this class's package on the classpath into a static map of key&value pairs
 * and answers lookups from it. getValue triggers the load lazily on first use.
 */
package com.brivivan.crypto.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

public class ConfigUtil {
	
	private static HashMap<String, String> prosMap;
	
	private static boolean INIT = false;
	private static long INITTIME = 0;
	
	// Loads "key&value" lines from key.conf next to this class; reloads when the file changes
	private static void init() throws Exception{
		
		URL url = ConfigUtil.class.getResource("key.conf");
		if (url == null) return;
		File file = new File(URLDecoder.decode(url.getFile()));
		if (file.exists()) {
			
			long l = file.lastModified();
			
			// Reparses only on the first load, or when the file's modification time is newer than
			// the one recorded in INITTIME.
			if((!INIT) || (l > INITTIME ) ){
				
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				prosMap = new HashMap<String, String>();				
				String line;
				try {
					while((line = br.readLine()) != null){
						
						// A line such as "cckey&abc" gives two parts and is stored; "a&b&c", or a
						// line without "&", is skipped.
						String ss[] = line.split(Contants.DOUBLE_VERTICAL_MARKER);
						if(ss == null || ss.length != 2)
							continue;
						prosMap.put(ss[0], ss[1]);
					}
				} finally {
					fr.close();
					br.close();
				}
				
				INIT = true;
				INITTIME = l;
			}
		}
		
	}
	
	public static String getValue(String s) throws Exception{
		
		// init runs only while the map is still null, so a missing resource leaves the map null
		// and null is returned.
		if(prosMap == null)
			init();
		
		if(prosMap == null) return null;
		
		return prosMap.get(s);
		
	}
	
	
	
	
	

}
