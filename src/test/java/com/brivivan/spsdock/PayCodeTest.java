package com.brivivan.spsdock;

import static com.brivivan.spsdock.Platform.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivivan.blueSky.network.LogOutput;
import com.brivivan.sps.Comm;

import java.lang.reflect.Field;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PayCodeTest {

	@Before
	public void platform() {
		// Blocks for up to 100 connection attempts 200 ms apart, about 20 s, and throws if the
		// server never accepts.
		Platform.await();
		// Granted before any screen is built, so each test's screen starts with the permission
		// already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
	}

	/**
	 * Set by open(); close() uses it to stop the screen that the test opened.
	 */
	private ActivityController<RXAuthCode> controller;

	/** the screen goes: its timer and MQTT connection stop, so the next test's screen is alone */
	@After
	public void close() {
		// Stays null in codesAreTakenOutOfTheStoreOneByOne, which never opens a screen.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	RXAuthCode open(String userid) {
		// The JSON is built by concatenation, so userid must not contain quotes; open("10001")
		// gives userid "10001" and sid "sid-10001", and open("") gives an empty userid.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RXAuthCode.class).putExtra("pay_type", "1")
				.putExtra("data", "{\"mer_profile\":{\"user\":{\"userid\":\"" + userid + "\",\"sid\":\"sid-" + userid + "\"}}}");
		controller = Robolectric.buildActivity(RXAuthCode.class, intent).setup();
		// setup() runs create, start and resume; window focus is delivered separately.
		controller.windowFocusChanged(true);
		return controller.get();
	}

	static String code(RXAuthCode screen) {
		TextView number = screen.findViewById(R.id.codenumber);
		// Yields null while the number is hidden, so until keeps idling the looper. It gives up
		// after 300 rounds of 50 ms, about 15 s, with an AssertionError.
		return until(() -> number.getVisibility() == View.VISIBLE ? number.getText().toString() : null);
	}

	static PopupWindow popup(String text) {
		return until(() -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			// Only the result popup has a shoperName view, so the enlarged-code popups never
			// match; the amount text must equal the given string exactly.
			return p != null && p.isShowing() && p.getContentView().findViewById(R.id.shoperName) != null
					&& text.equals(((TextView) p.getContentView().findViewById(R.id.transaction_monery)).getText().toString())
					? p : null;
		});
	}

	@Test
	public void theScreenShowsACodeWithItsBarCodeAndTheDefaultPayTool() {
		RXAuthCode screen = open("10001");
		String first = code(screen);
		// Eighteen characters: 338, six digits, 992, six digits.
		assertTrue(first.matches("338\\d{6}992\\d{6}"));
		assertNotNull(((ImageView) screen.findViewById(R.id.barcodeImageView)).getDrawable());
		assertNotNull(((ImageView) screen.findViewById(R.id.qrcodeImageView)).getDrawable());
		TextView tool = screen.findViewById(R.id.tv_currentTool);
		// until waits for a non-null, non-FALSE value, hence the "? true : null" form used
		// throughout.
		until(() -> tool.getText().toString().equals("手机现金账户,") ? true : null);

		screen.findViewById(R.id.titlebar_right_btn).performClick();
		// The right title-bar button must produce a code different from the first one.
		until(() -> !first.equals(code(screen)) ? true : null);

		screen.findViewById(R.id.qrcodeImageView).performClick();
		PopupWindow qr = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(((ImageView) qr.getContentView().findViewById(R.id.qrweicode)).getDrawable());
		// Clicking the enlarged code's content closes it, so only the bar-code popup should still
		// be showing.
		qr.getContentView().performClick();
		screen.findViewById(R.id.barcodeImageView).performClick();
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(((ImageView) bar.getContentView().findViewById(R.id.yiweicode)).getDrawable());
		assertTrue(bar.isShowing() && !qr.isShowing());
	}

	@Test
	public void aChargedOrderIsPaidWithThePasswordAndItsResultShows() throws Exception {
		RXAuthCode screen = open("10002");
		code(screen);
		Field mqtt = RXAuthCode.class.getDeclaredField("mqttClient");
		mqtt.setAccessible(true);
		// The charge below is only delivered once the screen's MQTT client is connected.
		until(() -> {
			try {
				MqttClient client = (MqttClient) mqtt.get(screen);
				return client != null && client.isConnected() ? client : null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		Platform.sleep(500); // the subscription follows the connection
		// Amount 150 is shown on the result popup as "1.50", which popup("1.50") then waits for.
		String orderCode = new JSONObject(Platform.call("/merchant/charge", "mid=" + Platform.MID + "&userId=10002&amount=150"))
				.getString("orderCode");
		// Two passwords are entered one after the other before the result popup is awaited.
		CashierTest.enterPassword("000000");
		CashierTest.enterPassword("112233");
		popup("1.50");
		// The server's own record of the order must read "paid", not just the screen.
		assertEquals("paid", new JSONObject(Platform.call("/order", "orderCode=" + orderCode)).getString("status"));
	}

	@Test
	public void theTimerRefreshesTheCodeAtSixtyCountedSecondsAndNotWhileItIsEnlarged() throws Exception {
		RXAuthCode screen = open("10001");
		String first = code(screen);
		Field count = RXAuthCode.class.getDeclaredField("secondsSinceRefresh");
		count.setAccessible(true);
		// Enlarging the QR code holds back the timer's refresh.
		screen.findViewById(R.id.qrcodeImageView).performClick();
		// Puts the counter at the 60-second mark, so the next tick would refresh if nothing held
		// it back.
		count.setInt(screen, 60);
		Platform.sleep(2500);
		// After 2.5 s with the popup open, the code is unchanged.
		assertEquals(first, code(screen));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
		until(() -> !first.equals(code(screen)) ? true : null);
		// A refresh resets the counter, so only the few seconds since then may have been counted.
		assertTrue(count.getInt(screen) <= 3);
	}

	/**
	 * Depth-first search that returns the first ListView found, or null; the loop condition stops
	 * at views that are not groups.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) v).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** picks a pay tool in the list the change link opens */
	static void pick(RXAuthCode screen, String tool) {
		Platform.sleep(600); // clicks closer than 500 ms are dropped
		screen.findViewById(R.id.tv_changeTool).performClick();
		// alertDialog() also clears Robolectric's dialog records, so the next pick() finds its own
		// dialog.
		ListView list = findList(Platform.alertDialog().getWindow().getDecorView());
		for (int i = 0; i < list.getCount(); i++) {
			// Clicks every row whose item equals the tool; getChildAt(i) relies on those rows
			// being laid out.
			if (tool.equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		TextView current = screen.findViewById(R.id.tv_currentTool);
		// The label shows the chosen tool followed by a comma.
		until(() -> current.getText().toString().equals(tool + ",") ? true : null);
	}

	@Test
	public void theDefaultPayToolIsChosenFromThePlatformsList() {
		RXAuthCode screen = open("10001");
		code(screen);
		// Switching away and back checks that each choice shows up in the label.
		pick(screen, "储值卡");
		pick(screen, "手机现金账户");
	}

	@Test
	public void dataWithoutAUserIsRefused() {
		open("");
		// An empty userid must produce exactly this alert message.
		assertEquals("用户授权信息有误", Platform.alert());
	}

	@Test
	public void codesAreTakenOutOfTheStoreOneByOne() {
		Comm comm = new Comm(RuntimeEnvironment.getApplication(), new LogOutput());
		// Empties rows left by earlier runs; selectoneItem returns "" once nothing is left.
		while (!comm.selectoneItem().isEmpty()) {
		}
		// Codes come out in insertion order, and each call removes one, so the count drops from 3
		// to 1 after two reads.
		comm.insertAuthCode(new String[] { "a1", "b2", "c3" });
		assertEquals(3, comm.counts(Comm.AUTHCODE_TB));
		assertEquals("a1", comm.selectoneItem());
		assertEquals("b2", comm.selectoneItem());
		assertEquals(1, comm.counts(Comm.AUTHCODE_TB));
		assertEquals("c3", comm.selectoneItem());
		assertEquals("", comm.selectoneItem());
	}
}
