/*
 * Declares a JNI boundary: no method has a Java body, so every call needs the matching native
 * library loaded in the process, or an UnsatisfiedLinkError is thrown. The declarations fall into
 * groups: numbered SetBiz calls with fixed argument lists, a string key/value store, request calls
 * (BizUP, BizSign, BizDOWN), a nested index walk through counts and values, two
 * password-encryption calls, and paired GET/SET accessors for named string fields.
 */
package com.brivivan.sps;

public class PayCore {
  
	/**
	 * The numeric suffix on each SetBiz method picks its own fixed list of string arguments; they
	 * share no common signature.
	 */
	public native void SetBiz00040005(String sender, String payAccType, String pwd, String paycon);
    public native void SetBiz00040003(String payType,String despAcct, String despName ,String proCode ,String provinceCode,String cityCode,String bankCode,String desc,String remark);
    public native void SetBiz00040007(String proTransactionId, String oriProCode);
    public native void SetBiz00040001(String sender, String payAccType, String pwd);
    
	/**
	 * GetValue and SetValue form a generic string store keyed by name.
	 */
	public native String GetValue(String key);

	public native void SetValue(String key, String sValue);

	public native void SetMerData(String Data);

	/**
	 * Takes one index for each of the first four levels walked by the count methods below.
	 */
	public native void SetPayToolPath(int Index_kid, int Index_tid,
			int Index_orgid, int Index_xvalid);

	public native void TestMode();

	/**
	 * BizUP and BizSign return strings, while BizDOWN returns an int.
	 */
	public native String BizUP(String InData);

	public native String BizSign(String Data);

	public native int BizDOWN(String Data);

	/**
	 * The indices form nested levels: kidsLen takes no index, tidsLen takes k, orgidsLen takes k
	 * and t, and cardaccsLen takes k, t and o. Each count call takes the indices already chosen at
	 * the levels above it.
	 */
	public native int kidsLen();

	public native String kid(int kid);

	public native String kidname(int kid);

	public native int tidsLen(int k);

	public native String tid(int k, int t);

	public native String tidname(int k, int t);

	public native int orgidsLen(int k, int t);

	public native String orgid(int k, int t, int o);

	/**
	 * xvalid, payservciexsid and payservciexdescription are read at the third level, taking k, t
	 * and o.
	 */
	public native boolean xvalid(int k, int t, int o);

	public native int cardaccsLen(int k, int t, int o);

	/**
	 * medium and accBal need all four indices, including c, from the innermost level.
	 */
	public native String medium(int k, int t, int o, int c);

	public native String accBal(int k, int t, int o, int c);

	/**
	 * Both encryption calls take the plain password and return a string; they differ only in which
	 * name is called.
	 */
	public native String EncryptUserPass(String pass);

	public native String EncryptAccPass(String pass);

	public native String payservciexsid(int k, int t, int o);

	public native String payservciexdescription(int k, int t, int o);

	public native void SetPayTools();

	
	
	/**
	 * Each GET/SET pair shares one field name, such as memName, oId or payAmt; values pass as
	 * strings in both directions.
	 */
	public native String GETmemName();

	public native void SETmemName(String value);
	public native String GEToId();

	public native void SEToId(String value);

	public native String GETmemPasswd();

	public native void SETmemPasswd(String value);
	public native String GETpayAmt();

	public native void SETpayAmt(String value);
	public native String GETacc();

	public native void SETacc(String value);
	public native String GETaccp();

	public native void SETaccp(String value);
	public native String GETacctp();

	public native void SETacctp(String value);
	public native String GETaccptp();

	public native void SETaccptp(String value);
	public native String GETorderxid();

	public native void SETorderxid(String value);
	public native String GETorderxamount();

	public native void SETorderxamount(String value);

	public native String GETorderxtime();

	public native void SETorderxtime(String value);

	public native String GETmerchantId();

	public native void SETmerchantId(String value);
	public native String GETmerName();

	public native void SETmerName(String value);
	public native String GETsubacctp();

	public native void SETsubacctp(String value);

	public native String GETlgnType();

	public native void SETlgnType(String value);

	public native String GETxsid();

	public native void SETxsid(String value);

	public native String GETrespCode();

	public native void SETrespCode(String value);

	public native String GETrespResult();

	public native void SETrespResult(String value);

	public native void SETUnionPayTN(String value);

	public native String GETUnionPayTN();

	public native void SETCmccWapUrl(String value);

	public native String GETCmccWapUrl();
	

	
}
