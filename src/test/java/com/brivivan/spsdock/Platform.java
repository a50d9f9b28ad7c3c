package com.brivivan.spsdock;

import java.net.Socket;

/** The tests' side of the platform stand-in (stubs/platform), which Maven starts before them. */
public class Platform {
	public static final String MID = "888000000000001";

	/** waits until the platform answers */
	public static void await() {
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 18080)) {
				return;
			} catch (Exception e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw new IllegalStateException(ie);
				}
			}
		}
		throw new IllegalStateException("platform stand-in not running");
	}

	/** a merchant's order for a member, as the merchant app hands it over */
	public static String order(String userid, String amount) {
		return "{\"mer_profile\":{\"mid\":\"" + MID + "\",\"merName\":\"示例商户\",\"user\":{\"userid\":\"" + userid
				+ "\",\"sid\":\"sid-" + userid + "\"}},\"order\":{\"orderId\":\"T" + System.nanoTime()
				+ "\",\"amount\":\"" + amount + "\",\"time\":\"20261217103000\"}}";
	}
}
