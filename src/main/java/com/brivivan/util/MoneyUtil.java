/*
 * Converts amount strings between fen and yuan and into display or fixed-width forms. The parsing
 * methods catch failures and return null, or "" for moneyToTwelfthUnit, while transfer parses its
 * integer before its try.
 */
package com.brivivan.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoneyUtil {

	/**
	 * 功能：货币金额转换，将分为单位的转换成元（货币格式）
	 * @param str
	 * @return
	 */
	public static String getCurrency(String str) {
		//分-->元
		NumberFormat n = NumberFormat.getCurrencyInstance();
		String outStr = null;
		try {
			// Input is in fen: "12345" becomes 123.45, formatted with the device locale's currency
			// symbol.
			double d = Double.parseDouble(str) / 100.0;
			outStr = n.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outStr;
	}

	/**
	 * 功能：将货币金额转换成 XX,XXX.XX
	 * @param str
	 * @return
	 */
	public static String getFormatter(String str) {
		NumberFormat n = NumberFormat.getNumberInstance();
		String outStr = null;
		try {
			double d = Double.parseDouble(str);
			outStr = n.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outStr;
	}

	/**
	 * 没有逗号的元
	 * 功能：将字符串格式化为保留两位小数的金额
	 * @param str
	 * @return
	 */
	public static String getDecimalFormat(String str) {
		// Gives two decimals with no grouping, e.g. "3.14159" gives "3.14" and "5" gives "5.00";
		// unparseable input returns null silently.
		DecimalFormat fmt = new DecimalFormat("#############0.00");
		String outStr = null;
		try {
			double d = Double.parseDouble(str);
			outStr = fmt.format(d);
		} catch (Exception e) {}
		return outStr;
	}

	/**
	 * 分-->元
	 * @param param
	 * @return 返回保持小数点后两位有效数字的String
	 */
	public static String transfer(String param){
		// Null or "" becomes "0" and yields "0.00", and "150" gives "1.50"; a decimal or
		// non-numeric string throws NumberFormatException to the caller.
		param = "".equals(param) || param == null ? "0" : param;
		String value = Double.toString(Integer.valueOf(param)/100.0);
		DecimalFormat df = new DecimalFormat("0.00");
		String outStr = null;
		try {
			double d = Double.parseDouble(value);
			outStr = df.format(d);
		} catch (Exception e) {

		}
		return outStr;
	}

	/**
	 * 判断输入的是否是非负整数
	 * @param param
	 * @return
	 */
	public static boolean isInteger(String param){
		boolean result = false;
		try {
			// 编译正则表达式，用于匹配数字
			Pattern mPattern = Pattern.compile("[0-9]+");
			// 匹配输入参数是否合法，即是否是整数
			Matcher mMatcher = mPattern.matcher(param);
			// matches() requires the whole string to be digits, so "" and "-1" give false, and
			// null also ends as false through the catch.
			result = mMatcher.matches();
		} catch (Exception e) {

		}
		return result;
	}
	/**
	 * 金额单位由元转换为分后，并高位补零，共12位，以便取报文
	 * @return
	 */
	public static String moneyToTwelfthUnit(String param){
		String result = "";
		try {
			if("".equals(param) || param == null){
				result = "000000000000";
			}else{
				DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)); // a dot whatever the device's locale
				double double_money = Double.parseDouble(param);//元为单位带小数点
				String str_money = df.format(double_money);//字符串格式金额
				// "1234.5" formats to "1234.50", splits into "1234" and "50", and gets six padding
				// zeros, giving "000000123450"; integer parts over ten digits get no padding.
				int str_moneyLenght = str_money.length();
				int index = str_money.indexOf(".");
				String start = str_money.substring(0, index);
				String end = str_money.substring(index+1, str_moneyLenght);
				int startLenght = start.length();//取金额小数点以前的位数进行补零操作
				int count = 10 - startLenght;
				for(int i = 0 ; i < count ; i++){
					result += "0";
				}
				result += start+end;//格式：000000123456
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
