/*
 * Checks that Rxcheckout_ListViewActivity lists the pay tools it is given, preselects the index
 * passed as payArrayInt, and on a tap hands the chosen entry to RXCheckout's static fields and
 * finishes.
 */
package com.brivivan.spsdock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PayMethodListTest {

	@Test
	public void pickingAPayToolHandsItToCheckoutAndCloses() {
		// The first entry carries an HTML font tag that the list must strip for display.
		String[] payArray = { "账户<font size=18sp color=red>(余额:12.0元)</font>", "信用卡(6225****1234)" };
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Rxcheckout_ListViewActivity.class)
				.putExtra("payArray", payArray).putExtra("payArrayInt", 1);
		ActivityController<Rxcheckout_ListViewActivity> controller = Robolectric
				.buildActivity(Rxcheckout_ListViewActivity.class, intent).setup();
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		ListView list = (ListView) content.getChildAt(0);
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals("账户(余额:12.0元)", list.getItemAtPosition(0).toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		// Runs the work the click posted to the main looper before the results are read.
		ShadowLooper.idleMainLooper();
		// The handed-over string keeps its markup, unlike the displayed row.
		assertEquals(payArray[0], RXCheckout.methodPaymentString);
		assertEquals(0, RXCheckout.methodPaymentInt);
		assertTrue(controller.get().isFinishing());
	}
}
