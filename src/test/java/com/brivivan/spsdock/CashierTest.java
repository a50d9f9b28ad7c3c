/*
 * Drives the cashier screens end to end under Robolectric against the test platform: the AIDL
 * entry, loading and update checks, the checkout, each pay tool and the UnionPay plugin. Helpers
 * start screens with their full lifecycle, pick a tool through RXCheckout's static choice, type
 * passwords on the shuffled keypad and collect broadcasts sent through the application. Tests read
 * the next started Intent, the latest alert or the broadcast JSON, and wait with until where work
 * finishes asynchronously. Update-version changes on the platform are undone in finally blocks.
 */
package com.brivivan.spsdock;

import static com.brivivan.spsdock.Platform.alert;
import static com.brivivan.spsdock.Platform.nextActivity;
import static com.brivivan.spsdock.Platform.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivan.sandlife.base.BaseActivity;
import com.brivivan.sandlife.widget.CustomEditText;
import com.brivivan.sandlife.widget.Toolbar;
import com.brivivan.sps.Protocol;
import com.brivivan.sps.Sps;
import com.unionpay.UPPayAssistEx;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CashierTest {

	@Before
	public void platform() {
		Platform.await();
		// Set directly because tests that skip RXSPSEntry never pass key_radio in an Intent, yet
		// broadcast() expects comsandbus as the action.
		Protocol.key_radio = "comsandbus";
	}

	static void touch(View v) {
		// Sends only ACTION_DOWN, which is enough for the password field to open its keypad.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup runs create, start and resume, so the screen's startup work has already happened
		// when it returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** loads the member's order as RXSPSEntry does, then opens the checkout */
	static RXCheckout checkout(String userid, String amount) {
		// The order comes from the loaded platform state; the checkout gets no Intent.
		Platform.load(userid, amount);
		return start(RXCheckout.class, null);
	}

	/** picks the pay tool and confirms; the screen that the exchange opens */
	static Intent confirm(RXCheckout checkout, int tool) {
		// Stands in for a choice made on the list screen.
		RXCheckout.methodPaymentInt = tool;
		checkout.findViewById(R.id.Rxcheckout_TextView_Ok).performClick();
		return nextActivity();
	}

	/** types the password on the dialog's shuffled keypad and confirms */
	static void enterPassword(String password) {
		Dialog dialog = Platform.dialog();
		CustomEditText field = dialog.findViewById(R.id.customdialog_pwd);
		touch(field);
		// The keypad is shuffled, so each digit is found by the label text on the ten keys rather
		// than by key position.
		int[] keys = { R.id.keyboard_zero_text, R.id.keyboard_one_text, R.id.keyboard_two_text, R.id.keyboard_three_text,
				R.id.keyboard_four_text, R.id.keyboard_five_text, R.id.keyboard_six_text, R.id.keyboard_seven_text,
				R.id.keyboard_eight_text, R.id.keyboard_nine_text };
		for (char digit : password.toCharArray()) {
			for (int key : keys) {
				TextView k = CustomEditText.pop.getContentView().findViewById(key);
				if (k.getText().toString().equals(String.valueOf(digit))) {
					k.performClick();
					break;
				}
			}
		}
		// Confirms that every digit reached the field before OK passes the text on.
		assertEquals(password, field.getText().toString());
		dialog.findViewById(R.id.customdialog_ok).performClick();
	}

	static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	static JSONObject broadcast() throws Exception {
		// until repeats the supplier while it yields null, so this waits for the first broadcast.
		List<Intent> sent = until(() -> broadcasts().isEmpty() ? null : broadcasts());
		assertEquals("comsandbus", sent.get(0).getAction());
		return new JSONObject(sent.get(0).getStringExtra("json"));
	}

	@Test
	public void merchantAppBindsSpsDockAndItsOrderReachesCheckout() throws Exception {
		ISpsDock dock = ISpsDock.Stub.asInterface(Robolectric.buildService(SpsDock.class).create().get().onBind(new Intent()));
		// add shows that calls go through the binder before CallSps hands over an order.
		assertEquals(5, dock.add(2, 3));
		assertEquals("OK", dock.CallSps(Platform.order("10001", "1250")));
		Intent entry = nextActivity();
		assertEquals(RXSPSEntry.class.getName(), entry.getComponent().getClassName());
		start(RXSPSEntry.class, entry);
		RXCheckout checkout = start(RXCheckout.class, nextActivity());
		// Amounts are in hundredths: 1250 is shown as 12.5 元.
		assertEquals("12.5 元", ((TextView) checkout.findViewById(R.id.Rxcheckout_TextView_OrderAmount)).getText().toString());
		assertEquals("2026-12-17 10:30:00",
				((TextView) checkout.findViewById(R.id.Rxcheckout_TextView_OrderxTime)).getText().toString());
		// The default tool is shown together with its balance.
		assertTrue(((TextView) checkout.findViewById(R.id.Rxcheckout_TextView_MethodPayment)).getText().toString()
				.matches("现金账户\\(余额:\\d+\\.\\d+元\\)"));
	}

	/** presses and lets go of the back key, as the device does */
	static void back(Activity screen) {
		// Both halves are sent because a screen may act on either of them.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static Intent entry(String order) {
		// The extras an entry Intent carries: the order, the broadcast action and the pay type.
		return new Intent(RuntimeEnvironment.getApplication(), RXSPSEntry.class).putExtra("data", order)
				.putExtra("key_radio", "comsandbus").putExtra("pay_type", "1");
	}

	@Test
	public void loadingShowsThePlatformsErrorOrABadSignature() {
		RXSPSEntry screen = start(RXSPSEntry.class, entry(Platform.order("10001", "0")));
		// An amount of 0 is refused by the platform and its text is shown; the version label marks
		// the UAT build.
		assertEquals("版本:1.0.0_UAT", ((TextView) screen.findViewById(R.id.Sand_text02)).getText().toString());
		assertEquals("订单金额错误", alert());

		// Makes the platform's next reply fail its signature check.
		Platform.call("/admin/tamper", "");
		start(RXSPSEntry.class, entry(Platform.order("10001", "100")));
		assertEquals("报文校验错误, 请重试", alert());
	}

	@Test
	public void withoutANetworkNothingLoadsAndBackAsksToLeave() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so loading stops before any request is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		RXSPSEntry screen = start(RXSPSEntry.class, entry(Platform.order("10001", "100")));
		assertEquals("请检查网络后再试", alert());
		back(screen);
		AlertDialog leave = Platform.alertDialog();
		assertEquals("确定要退出吗？", shadowOf(leave).getMessage().toString());
		// Back only asks; the screen finishes only on the positive button.
		assertFalse(screen.isFinishing());
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theUpdateIsDownloadedAndRefusedWhenItsSignatureDiffers() {
		// A forced update, whose dialog hides its neutral button.
		Platform.call("/admin/update", "version=2.0.0&isEnforce=1");
		try {
			RXSPSEntry screen = start(RXSPSEntry.class, entry(Platform.order("10001", "100")));
			AlertDialog update = until(() -> ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			until(() -> screen.isFinishing() ? true : null);
			assertEquals("数据已下载100%", ((TextView) screen.findViewById(R.id.RxspSentry_TextView)).getText().toString());
			// The download completes but no installer is started, because the package's signature
			// differs.
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			// Restores the default version so later tests see no update offer.
			Platform.call("/admin/update", "version=1.0.0");
		}
	}

	@Test
	public void aNewerVersionIsOffered() {
		Platform.call("/admin/update", "version=1.2.0&isEnforce=0");
		try {
			start(RXSPSEntry.class, entry(Platform.order("10001", "100")));
			AlertDialog update = until(() -> ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("发现新版本:V1.2.0", shadowOf(update).getTitle().toString());
			assertEquals("修复已知问题", shadowOf(update).getMessage().toString());
			// For an optional update the neutral button skips it and goes on to the checkout.
			update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			assertEquals(RXCheckout.class.getName(), nextActivity().getComponent().getClassName());
		} finally {
			Platform.call("/admin/update", "version=1.0.0");
		}
	}

	@Test
	public void theRightPasswordPaysAndBroadcastsSuccess() throws Exception {
		RXPayUI pay = start(RXPayUI.class, confirm(checkout("10001", "1500"), 0));
		assertEquals("支付总金额: 15.0 元", ((TextView) pay.findViewById(R.id.RxpayUi_TextView_Amt)).getText().toString());
		touch(pay.findViewById(R.id.RxpayUi_EditText_Pass));
		enterPassword("123456");
		assertEquals("支付成功，返回商户", alert());
		JSONObject json = broadcast();
		assertEquals("100000", json.getString("responseCode"));
		// The broadcast carries the amount as sent, 1500, not the displayed 15.0.
		assertEquals("1500", json.getString("oder_amt"));
	}

	@Test
	public void aNewCheckoutPaysWithTheToolItShows() {
		// The new checkout is expected to ignore this value and pay with the tool it displays,
		// index 0.
		RXCheckout.methodPaymentInt = 1; // chosen on an earlier checkout's list
		checkout("10001", "300").findViewById(R.id.Rxcheckout_TextView_Ok).performClick();
		nextActivity();
		assertEquals(0, Sps.payTools_Index);
	}

	@Test
	public void aWrongPasswordShowsThePlatformsTextAndBroadcastsNothing() {
		// With tool 3 a wrong keypad password shows the platform's own text.
		RXPayUI pay = start(RXPayUI.class, confirm(checkout("10001", "1500"), 3));
		touch(pay.findViewById(R.id.RxpayUi_EditText_Pass));
		enterPassword("111111");
		assertEquals("支付密码错误", alert());
		// A failed payment sends no broadcast at all.
		assertTrue(broadcasts().isEmpty());
	}

	@Test
	public void aCardNeedsSixteenDigitsAndItsOwnPassword() {
		// Tool 1 shows a card number field next to the password.
		RXPayUI pay = start(RXPayUI.class, confirm(checkout("10001", "1500"), 1));
		EditText card = pay.findViewById(R.id.RxpayUi_EditText_Card);
		assertEquals(View.VISIBLE, card.getVisibility());
		card.setText("600000000000000");
		touch(pay.findViewById(R.id.RxpayUi_EditText_Pass));
		enterPassword("654321");
		// Fifteen digits are rejected on the device before anything is sent.
		assertEquals("卡号必须为16位", alert());
		card.setText("6000000000000001");
		// The password entered earlier stays in the field, so pressing OK alone retries.
		pay.findViewById(R.id.RxpayUi_Button_Ok).performClick();
		assertEquals("支付成功，返回商户", alert());
	}

	@Test
	public void aCodeOnlyToolSendsItsDigest() {
		// Tool 2 needs only a code typed into the card field, with no keypad.
		RXPayUI pay = start(RXPayUI.class, confirm(checkout("10001", "800"), 2));
		EditText code = pay.findViewById(R.id.RxpayUi_EditText_Card);
		pay.findViewById(R.id.RxpayUi_Button_Ok).performClick();
		// An empty code is rejected before any request is made.
		assertEquals("密码不能为空", alert());
		code.setText("888888");
		pay.findViewById(R.id.RxpayUi_Button_Ok).performClick();
		assertEquals("支付成功，返回商户", alert());
	}

	@Test
	public void cancelBroadcastsTheCancelJson() throws Exception {
		RXCheckout checkout = checkout("10001", "300");
		// Back asks to leave but does not finish; the toolbar's right button asks the same
		// question.
		back(checkout);
		assertEquals("确定要退出吗？", shadowOf(Platform.alertDialog()).getMessage().toString());
		assertFalse(checkout.isFinishing());
		checkout.findViewById(R.id.titlebar_right_btn).performClick();
		AlertDialog confirm = Platform.alertDialog();
		assertEquals("确定要退出吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JSONObject json = broadcast();
		// Cancel is broadcast with code 100001 and its message, and the screen then finishes.
		assertEquals("100001", json.getString("responseCode"));
		assertEquals("支付取消", json.getString("rspMsg"));
		assertTrue(checkout.isFinishing());
	}

	@Test
	public void theCheckoutsToolbarShowsItsRightText() {
		RXCheckout checkout = checkout("10001", "300");
		// Builds a Toolbar over the checkout's own layout, so cart_num is found in the screen.
		Toolbar toolbar = new Toolbar(checkout);
		toolbar.setToolbarRightTextViewText("2");
		toolbar.showRightImageView();
		assertEquals(View.VISIBLE, toolbar.getCartNum().getVisibility());
		assertEquals("2", ((TextView) checkout.findViewById(R.id.cart_num)).getText().toString());
	}

	@Test
	public void unionPayInstallsItsPluginAndCmccOpensItsPage() {
		// The install path is exercised with this permission granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
		RXCheckout checkout = checkout("10001", "300");
		RXCheckout.methodPaymentInt = 4;
		checkout.findViewById(R.id.Rxcheckout_TextView_Ok).performClick();
		AlertDialog ask = Platform.alertDialog();
		// Without the plugin package installed, tool 4 first asks to install it.
		assertEquals("完成购买需要安装银联支付控件\n是否安装?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = nextActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install Intent points at the APK copied out of assets.
		assertTrue(install.getData().getPath().endsWith("UPPayPluginEx.apk"));

		checkout = checkout("10001", "300");
		Intent wap = confirm(checkout, 5);
		assertEquals(Intent.ACTION_VIEW, wap.getAction());
		// Tool 5 opens the local platform's payment page through a view Intent.
		assertTrue(wap.getDataString().startsWith("http://127.0.0.1:18080/cmcc/pay"));
	}

	@Test
	public void anInstalledUnionPayPluginPaysAndItsSuccessIsBroadcast() throws Exception {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = UPPayAssistEx.PLUGIN_PACKAGE;
		// Registering the plugin's package makes tool 4 start the plugin directly.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
		RXCheckout checkout = checkout("10001", "300");
		Intent pay = confirm(checkout, 4);
		// The transaction number handed to the plugin is 21 digits long.
		assertTrue(pay.getStringExtra("tn").matches("\\d{21}"));
		shadowOf(checkout).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
		// A cancelled plugin result broadcasts nothing and leaves the checkout open.
		assertTrue(broadcasts().isEmpty());
		assertFalse(checkout.isFinishing());
		shadowOf(checkout).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		assertEquals("100000", broadcast().getString("responseCode"));
		assertTrue(checkout.isFinishing());
	}

	@Test
	public void aLargeAmountAsksForTheSmsCode() {
		RXPayUI pay = start(RXPayUI.class, confirm(checkout("10001", "60000"), 3));
		// A large amount, 600 元 in hundredths, shows the SMS code row.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.smscodelayout).getVisibility());
		TextView getCode = pay.findViewById(R.id.RxpayUi_Button_getsmscode);
		getCode.performClick();
		// Waits for the countdown to start.
		until(() -> getCode.getText().toString().startsWith("重新获取(") ? true : null);
		BaseActivity.showProgressDialog(pay, "请稍等..."); // as while a payment runs
		String shown = getCode.getText().toString();
		until(() -> getCode.getText().toString().equals(shown) ? null : true);
		// Checks that a countdown tick does not dismiss a progress dialog opened in the meantime.
		assertTrue("a tick leaves the progress dialog up", ShadowDialog.getLatestDialog().isShowing());
		// The platform returns the sent code inside a text, and keeping only the digits extracts
		// it.
		String code = Platform.call("/sms", "phone=13800000001").replaceAll("\\D", "");
		((EditText) pay.findViewById(R.id.RxpayUi_EditText_smscode)).setText(code);
		touch(pay.findViewById(R.id.RxpayUi_EditText_Pass));
		enterPassword("123456");
		assertEquals("支付成功，返回商户", alert());
	}
}
