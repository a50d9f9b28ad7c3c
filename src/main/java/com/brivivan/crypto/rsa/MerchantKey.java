/*
 * Generates an RSA key pair for a merchant ID and writes it as two card files: a public one
 * holding the modulus N and exponent e, and a private one holding N and d. geneKey stores the
 * merchant ID and padded upper-case hex of N, e and d in the static rsaMap. saveKey then fills the
 * ${param_x} placeholders of the text templates from that map through matRepStr, so geneKey must
 * run first. Each filled template is prefixed with its four-digit byte length, passed through
 * SandAPICipher.en3des and written over any existing file.
 */
package com.brivivan.crypto.rsa;

import com.brivivan.crypto.secret.SandAPICipher;
import com.brivivan.crypto.util.ByteUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MerchantKey {
	
	/**
	 * Static, so it is shared by all instances; each geneKey call overwrites the previous entries,
	 * and saveKey reads whatever was stored last.
	 */
	private static Map<String, String> rsaMap = new HashMap<String, String>();
	private static final String ALGORITHM = "RSA";//定义加密方式
	
	/**
	 * Template lines in file order; every ${name} placeholder must have a matching key in rsaMap
	 * when matRepStr runs.
	 */
	private static final String LINE1 = "[certificate]";
	private static final String LINE2 = "IssuedBy=SAND";
	private static final String LINE3 = "IssuedTo=${param_mId}";
	private static final String PUB_LINE4 = "[public key]";
	private static final String PRIV_LINE4 = "[private key]";//定义私钥字符串常量
	private static final String LINE5 = "N=${param_N}";
	private static final String PUB_LINE6 = "e=${param_e}";//定义公钥字符串常量
	private static final String PRIV_LINE6= "d=${param_d}";//定义私钥字符串常量
	
	private static final String TYPE_M = "M";//商户级别 
	private static final String TYPE_S = "S";//服务级别 
	
	private static final String PUBFILEENDWITH = "pk.cer";//公钥卡文件后缀
	private static final String PRIFILEENDWITH = "merpk.cer";//私钥卡文件后缀

	private static final String SEPARATION = "\n";//每行分割符号
	/**
	 * Matches placeholders such as ${param_N}: a dollar sign and brace, word characters containing
	 * an underscore, then a closing brace.
	 */
	private static final String TARGET = "\\$\\{\\w+\\_\\w+\\}";
	
	
	private void geneKey(String mId)throws Exception{
		
		KeyPairGenerator kpg =KeyPairGenerator.getInstance(ALGORITHM);//初始化KeyPairGenerator 对象
		
		SecureRandom random = new SecureRandom();
		random.nextBytes(mId.getBytes());// 用随机字节填充一个临时数组，不作为种子
		kpg.initialize(1024, random);//长度1024
		
		KeyPair kp = kpg.genKeyPair();//生成密钥对
		
		RSAPublicKey pbkey = (RSAPublicKey)kp.getPublic();//get public key
		RSAPrivateKey prkey = (RSAPrivateKey)kp.getPrivate();//get private key
		
		BigInteger pbn = pbkey.getModulus();//get modulus n
		BigInteger e = pbkey.getPublicExponent();//get e        
		BigInteger d = prkey.getPrivateExponent();//get d
		
		/**
		 * N
		 */
		String N_STR = pbn.toString(16).toUpperCase();
		/**
		 * d
		 */
		String d_STR = d.toString(16).toUpperCase();
		/**
		 * e
		 */
		String e_STR = e.toString(16).toUpperCase();
		
		// A 1024-bit key gives at most 256 hex digits for N, and d is smaller than N, so
		// left-padding gives both a fixed width of 256.
		while (N_STR.length() < 256) {
			N_STR = "0" + N_STR;//如果这个字符串不够256，在主字符串之前添加'0'字符串
		}
		
		while (d_STR.length() < 256) {
			d_STR = "0" + d_STR;
		}
		
		// For example, an exponent of 65537 (hex 10001) becomes 010001.
		while (e_STR.length() < 6) {
			e_STR = "0" + e_STR;
		}
		
		System.out.println("N_STR 16=" + N_STR);
		System.out.println("E_STR 16=" + e_STR);
		
		//put to map   param_mId   param_N  param_d param_e 
		rsaMap.put("param_mId", mId);
		rsaMap.put("param_N", N_STR);
		rsaMap.put("param_d", d_STR);
		rsaMap.put("param_e", e_STR);
		
	}
	
	
	private void saveKey(String publicKeyPath, String privateKeyPath, String type){
		FileOutputStream pubOut = null;
		try {
			// The public file name is the merchant ID followed by pk.cer, while the private file
			// always has the fixed name merpk.cer in its directory.
			File file = new File(publicKeyPath + File.separator + rsaMap.get("param_mId") + PUBFILEENDWITH);
			
			if(file.exists()&&file.isFile()){
				file.delete();
			}
			
			pubOut = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		FileOutputStream priOut = null;
		try {
			File file = new File(privateKeyPath + File.separator + PRIFILEENDWITH);
			
			if(file.exists()&&file.isFile()){
				file.delete();
			}
			
			priOut = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		/**
		 * get 3des key
		 */
		byte[] key = SandAPICipher.getKey();
		
		StringBuffer sbpub = new StringBuffer();
		StringBuffer sbpri = new StringBuffer();
		// The type is compared ignoring case, so m also selects the merchant-level layout.
		if (type.equalsIgnoreCase(TYPE_M)) {
			sbpub.append(LINE1).append(SEPARATION).append(LINE2).append(SEPARATION)
				.append(LINE3).append(SEPARATION).append(PUB_LINE4).append(SEPARATION)
				.append(LINE5).append(SEPARATION).append(PUB_LINE6).append(SEPARATION);
			
			sbpri.append(LINE1).append(SEPARATION).append(LINE2).append(SEPARATION)
			.append(LINE3).append(SEPARATION).append(PRIV_LINE4).append(SEPARATION)
			.append(LINE5).append(SEPARATION).append(PRIV_LINE6).append(SEPARATION);
			
			// Bytes use the platform default charset, and the length prefix below counts these
			// encoded bytes rather than characters.
			byte[] pubbyte = matRepStr(sbpub.toString()).getBytes();
			byte[] pribyte = matRepStr(sbpri.toString()).getBytes();
			
			//加入length
			String pubLength = String.valueOf(pubbyte.length);
			String priLength = String.valueOf(pribyte.length);
			
			// Four-character decimal length: for example, a 95-byte body gives the prefix 0095,
			// while lengths of four or more digits are left unpadded.
			byte[] pubLen = fillLeftStr(pubLength, "0");
			byte[] priLen = fillLeftStr(priLength, "0");
			
			pubbyte = ByteUtil.union(pubLen, pubbyte);
			pribyte = ByteUtil.union(priLen, pribyte);
			
			//3DES-encrypt the data with the key
			pubbyte = SandAPICipher.en3des(key, pubbyte);
			pribyte = SandAPICipher.en3des(key, pribyte);
			
			try {
				pubOut.write(pubbyte, 0, pubbyte.length);
				priOut.write(pribyte, 0, pribyte.length);
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					pubOut.close();
					priOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
			
		}else{
			System.out.println("The third param's value should use M");
		}
		
		
	}
	
	
	/**
	 * fill str
	 * @param src
	 * @param fillBy
	 * @return
	 */
	private byte[] fillLeftStr(String src, String fillBy){
		// Left-pads to a width of four, so 7 becomes 0007; inputs that already have four or more
		// characters come back unchanged.
		while (src.length()<4) {
			src = fillBy + src;
		}
		
		return src.getBytes();
	}
	
	
	/**
	 * Replaces every ${name} placeholder in the template with the rsaMap value for name.
	 */
	private String matRepStr(String srcStr){
		Pattern p = Pattern.compile(TARGET);// 通过正则表达式来匹配这个字符串  如：${aaa_bbb}格式
		Matcher m = p.matcher(srcStr);//用正则来通过 要分析的字符串方式
		
		boolean r = m.find();
		while(r){
			String matchStr = m.group();//获取${param_mId}
			
			// Escapes the braces and dollar sign so that replaceAll matches the placeholder
			// literally instead of as a regex.
			String s = matchStr.replace("${", "\\$\\{").replace("}", "\\}");//${param_mId}
			
			String paramName = divestPattern(matchStr);//paramName = param_mId
			srcStr = srcStr.replaceAll(s, rsaMap.get(paramName));//用参数值替换占位符
			// The matcher scans the original template, so later placeholders are still found after
			// earlier ones have been replaced in srcStr.
			r = m.find();//因为一行中可能有2个${}，所以在这找一下
		}
		
		return srcStr;
	}
	
	private String divestPattern(String str){
		int braceFirst = str.indexOf("{");
		int braceLast = str.lastIndexOf("}");

		// For ${param_N}, braceFirst is 1 and braceLast is 9, so substring(2, 9) yields param_N.
		return str.substring(braceFirst+1, braceLast);
	}
	
	
	
	public static void main(String[] args) throws Exception{
		// With fewer than three arguments, the three values are read from the console instead, and
		// only the merchant ID is trimmed.
		if (null == args || args.length < 3) {
			args = new String[3];//预先申请3个空间
			System.out.println("--->请输入生成商户端密钥的参数,例如：");
			System.out.println("\t\t\t\t000000000000001 D:/ D:/");
			
			//读取终端的输入
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			
			System.out.println("--->请输入商户号:");
			String line = reader.readLine().trim();//读取的字符串去掉空格
			args[0] = line;//将读取的字符串放入args[0]
			
			System.out.println("--->请输入商户公钥保存路径:");
			line = reader.readLine();
			args[1] = line;
			
			System.out.println("--->请输入商户私钥保存路径:");
			line = reader.readLine();
			args[2] = line;
			
			System.out.println("--->按 Enter 键结束输入");
		}
		
		String mId = args[0];
		String pubMerPath = args[1];
		String priMerPath = args[2];
		
		// Only null is rejected here; empty strings pass through, and the exit status is 0.
		if (null == mId) {
			System.out.println("输入商户号为空,请重新输入");
			System.exit(0);
		}
		
		if (null == pubMerPath || null == priMerPath) {
			System.out.println("输入保存路径为空,请重新输入");
			System.exit(0);
		}
		
		File pubD = new File(pubMerPath);
		File priD = new File(priMerPath);
		
		// Creates any missing save directories, including their parents, before the files are
		// opened.
		if (!pubD.exists() || !pubD.isDirectory()) {
			pubD.mkdirs();
		}
		
		if (!priD.exists() || !priD.isDirectory()) {
			priD.mkdirs();
		}
		
		MerchantKey keyCreate = new MerchantKey();
		keyCreate.geneKey(mId);
 		
		keyCreate.saveKey(pubMerPath, priMerPath, TYPE_M);
		
	}
}
