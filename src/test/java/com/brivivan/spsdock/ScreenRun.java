/*
 * Each entry point builds a first intent and passes it to run(), which keeps building the app's
 * own started activities until a fixed deadline. After each step it idles the main looper, then
 * record() collects the screen, its showing dialogs and the latest popup. A new text file and PNG
 * are written only when the visible text changes.
 */
package com.brivivan.spsdock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as Android would, against the platform stand-in, and does the host's
 * part only: it launches the screens the app starts, delivers their messages and pushes, and leaves each
 * state it reaches (texts and a PNG) in target/screens. Not a test: run it by name, as README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRun {
	/**
	 * Relative to the working directory the run is started from.
	 */
	private final File out = new File("target/screens");
	/**
	 * Counts written states, giving file names their order.
	 */
	private int shot;
	/**
	 * The text of the last written state; a state whose text matches it is skipped.
	 */
	private String last = "";

	/** a merchant app: binds SpsDock and calls CallSps(order), or starts RXSPSEntry with its extras */
	@Test
	public void cashier() throws Exception {
		Platform.await();
		// Defaults to an order for user 10001 with amount "1500".
		String order = System.getProperty("order", Platform.order("10001", "1500"));
		Intent intent;
		// Any value of "via" other than "service" starts RXSPSEntry directly, with key_radio and
		// pay_type taken from properties.
		if ("service".equals(System.getProperty("via", "service"))) {
			// asInterface wraps the binder that the service returns from onBind, so CallSps runs
			// in this process.
			ISpsDock dock = ISpsDock.Stub
					.asInterface(Robolectric.buildService(SpsDock.class).create().get().onBind(new Intent()));
			dock.CallSps(order);
			// Waits for the activity that CallSps started.
			intent = Platform.nextActivity();
		} else {
			intent = new Intent(RuntimeEnvironment.getApplication(), RXSPSEntry.class).putExtra("data", order)
					.putExtra("key_radio", System.getProperty("key_radio", "comsandbus"))
					.putExtra("pay_type", System.getProperty("pay_type", "1"));
		}
		run(intent, 15);
	}

	/** the payment code screen with pay_type and data, kept running to take the platform's pushes */
	@Test
	public void payCode() throws Exception {
		Platform.await();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RXAuthCode.class)
				.putExtra("pay_type", System.getProperty("pay_type", "1"))
				.putExtra("data", System.getProperty("data", "{\"mer_profile\":{\"user\":{\"userid\":\"10001\",\"sid\":\"sid-10001\"}}}"));
		// Runs for 30 s unless "seconds" is set; a value that is not an integer throws
		// NumberFormatException.
		run(intent, Integer.parseInt(System.getProperty("seconds", "30")));
	}

	/** follows the screens the app starts; records every new state until nothing happens for a while */
	private void run(Intent intent, int seconds) throws Exception {
		out.mkdirs();
		Activity screen = null;
		// The loop always runs until this deadline, whatever the screens do.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Only intents naming this app's package are built as activities; intents for other
			// packages or with no component are printed.
			if (intent != null && intent.getComponent() != null
					&& intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				ActivityController<? extends Activity> controller = Robolectric
						.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup();
				controller.windowFocusChanged(true);
				// The newest activity replaces the previous one as the screen that gets recorded.
				screen = controller.get();
			} else if (intent != null) {
				System.out.println("the app asks the host for: " + intent);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
			if (screen != null) {
				record(screen);
			}
			// Null when nothing new was started, so the next round only idles and records.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
	}

	private void record(Activity screen) throws Exception {
		List<View> windows = new ArrayList<>();
		// The activity's window comes first, so windows.get(0) sets the bitmap size.
		windows.add(screen.getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				windows.add(d.getWindow().getDecorView());
			}
		}
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			windows.add(popup.getContentView());
		}
		StringBuilder texts = new StringBuilder(screen.getClass().getSimpleName()).append('\n');
		for (View w : windows) {
			texts(w, texts);
		}
		// States that differ only in pixels, with the same texts, are not recorded.
		if (texts.toString().equals(last)) {
			return;
		}
		last = texts.toString();
		// For example, the third recorded state of RXAuthCode is named "03-RXAuthCode".
		String name = String.format("%02d-%s", ++shot, screen.getClass().getSimpleName());
		Files.write(new File(out, name + ".txt").toPath(), last.getBytes(StandardCharsets.UTF_8));
		View root = windows.get(0);
		// Clamped to at least 1, because a bitmap with a zero width or height cannot be created.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View w : windows) {
			canvas.save();
			// Centres each window over the screen: a 1080×1920 root and an 800×400 dialog give an
			// offset of (140, 760). Negative offsets become 0.
			canvas.translate(Math.max(0, (root.getWidth() - w.getWidth()) / 2), Math.max(0, (root.getHeight() - w.getHeight()) / 2));
			w.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("screen " + name + ":\n" + last);
	}

	private static void texts(View v, StringBuilder sb) {
		// A hidden or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so a blank field does not change the recorded state.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
