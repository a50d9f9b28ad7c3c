/*
 * Plain holder for one pushed order or payment result: ten String fields with getters and setters,
 * filled by whoever parses the message. Nothing is checked or converted, so amounts and times stay
 * in the text form they arrived in, and any field whose setter is never called stays null.
 */
package com.brivivan.bean;

/**
 * 推送的订单 (msgCode 00010001) 或支付结果 (msgCode 00020001)
 */
public class OrderVo {
	private String userId;
	private String orderCode;
	private String mid;
	private String merName;
	/**
	 * Kept as text; nothing here parses it to a number, so a malformed amount only shows up where
	 * it is used.
	 */
	private String orderAmt;
	private String isCardNo;
	private String title;
	private String transAmt;
	private String transType;
	/**
	 * Raw text; no date parsing happens here.
	 */
	private String transTime;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMerName() {
		return merName;
	}

	public void setMerName(String merName) {
		this.merName = merName;
	}

	public String getOrderAmt() {
		return orderAmt;
	}

	public void setOrderAmt(String orderAmt) {
		this.orderAmt = orderAmt;
	}

	public String getIsCardNo() {
		return isCardNo;
	}

	public void setIsCardNo(String isCardNo) {
		this.isCardNo = isCardNo;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTransAmt() {
		return transAmt;
	}

	public void setTransAmt(String transAmt) {
		this.transAmt = transAmt;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}
}
