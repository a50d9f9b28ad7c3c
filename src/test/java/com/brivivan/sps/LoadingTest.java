/*
 * Checks that loading an order for user 10001 fills Sps.payCore with the amount, the merchant name
 * and the nested pay tool lists, which are read by index one level at a time.
 */
package com.brivivan.sps;

import static org.junit.Assert.assertEquals;

import com.brivivan.spsdock.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

	@Test
	public void loadingBringsTheOrderAndTheMembersPayTools() {
		Platform.load("10001", "1500");
		assertEquals("1500", Sps.payCore.GETpayAmt());
		assertEquals("示例商户", Sps.payCore.GETmerName());
		assertEquals(3, Sps.payCore.kidsLen());
		assertEquals("00", Sps.payCore.kid(0));
		assertEquals("C01", Sps.payCore.tid(0, 0));
		assertEquals("手机现金账户", Sps.payCore.payservciexdescription(0, 0, 0));
		assertEquals("02", Sps.payCore.kid(1));
		assertEquals("6225880012341234", Sps.payCore.medium(1, 0, 0, 0));
		// Balances and amounts come back as the text the platform sent.
		assertEquals("0", Sps.payCore.accBal(1, 0, 0, 0));
		assertEquals("13800000001", Sps.payCore.GetValue("b4t1_mem_phoneNumber"));
	}
}
