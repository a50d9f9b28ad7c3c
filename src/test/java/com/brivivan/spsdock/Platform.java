package com.brivivan.spsdock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.brivivan.sps.Protocol;
import com.brivivan.sps.Sps;
import com.sandlife.pwd.dialog.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tests' side of the platform stand-in (stubs/platform), which Maven starts before them. */
public class Platform {
	public static final String MID = "888000000000001";

	/** waits until the platform answers */
	public static void await() {
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 18080)) {
				return;
			} catch (Exception e) {
				sleep(200);
			}
		}
		throw new IllegalStateException("platform stand-in not running");
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** a merchant's order for a member, as the merchant app hands it over */
	public static String order(String userid, String amount) {
		return "{\"mer_profile\":{\"mid\":\"" + MID + "\",\"merName\":\"示例商户\",\"user\":{\"userid\":\"" + userid
				+ "\",\"sid\":\"sid-" + userid + "\"}},\"order\":{\"orderId\":\"T" + System.nanoTime()
				+ "\",\"amount\":\"" + amount + "\",\"time\":\"20261217103000\"}}";
	}

	/** loads a member's order through Sps, as RXSPSEntry does */
	public static void load(String userid, String amount) {
		await();
		Protocol.setUrl();
		Sps.payCore.SetMerData(order(userid, amount));
		Protocol.sps.Loading();
		assertEquals(Sps.payCore.GETrespResult(), 0, Sps.ReturnCode);
	}

	/** a tester's call to the platform; its answer */
	public static String call(String path, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			conn.getInputStream().transferTo(body);
			return body.toString("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** runs the main looper until what arrives is not null (background work posts to it) */
	public static <T> T until(Supplier<T> what) {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			T t = what.get();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			sleep(50);
		}
		throw new AssertionError("nothing came");
	}

	public static Intent nextActivity() {
		return until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** the next alert dialog that shows (progress dialogs aside) */
	public static AlertDialog alertDialog() {
		return until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d == null || !d.isShowing() || d instanceof ProgressDialog) {
				return null;
			}
			ShadowAlertDialog.reset();
			ShadowDialog.reset();
			return d;
		});
	}

	/** the message of the next alert dialog that shows */
	public static String alert() {
		return String.valueOf(shadowOf(alertDialog()).getMessage());
	}

	/** the password dialog that shows */
	public static Dialog dialog() {
		return until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof CustomDialog && d.isShowing()) {
					return d;
				}
			}
			return null;
		});
	}
}
