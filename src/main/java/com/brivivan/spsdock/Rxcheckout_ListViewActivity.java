/*
 * Shows the pay tool names as a single-choice list with the current one checked. A tap records the
 * choice in RXCheckout's static fields and closes the screen; no result Intent is returned.
 */
package com.brivivan.spsdock;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brivivan.sandlife.base.BaseActivity;

/**
 * 选择支付方式: 列出 payArray, 标出 payArrayInt; 选中后交回 RXCheckout
 */
public class Rxcheckout_ListViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView, because Android requires window features to be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getRefresh(this);
		final String[] payArray = getIntent().getStringArrayExtra("payArray");
		CharSequence[] items = new CharSequence[payArray.length];
		for (int i = 0; i < payArray.length; i++) {
			// Entries are parsed as HTML, so markup in a name is rendered rather than shown as
			// text.
			items[i] = Html.fromHtml(payArray[i]);
		}
		ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_single_choice, items));
		// Falls back to the first row when the extra is missing.
		listView.setItemChecked(getIntent().getIntExtra("payArrayInt", 0), true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RXCheckout.methodPaymentString = payArray[position];
				RXCheckout.methodPaymentInt = position;
				finish();
			}
		});
		setContentView(listView);
	}
}
