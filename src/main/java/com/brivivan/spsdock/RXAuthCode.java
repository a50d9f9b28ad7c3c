/*
 * Shows a payment code as a CODE_128 barcode and a QR code, keeps it refreshed, and completes
 * payments that arrive as MQTT pushes. Background threads, the refresh timer and the MQTT callback
 * report back by posting messages to mHandler, which does the UI step on the main thread;
 * responseContent carries the text that failure messages toast. Set-up runs on the first window
 * focus: read the user from the intent, connect MQTT, fetch the URL list, authenticate the device,
 * query pay tools, then draw codes from the authcode_tb store and start a one-second timer. A push
 * with msgCode 00010001 opens the password dialog, whose OK runs commitPayment; a push with
 * 00020001 shows the result popup.
 */
package com.brivivan.spsdock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.brivivan.bean.OrderVo;
import com.brivivan.bean.PayUtilsVo;
import com.brivivan.blueSky.network.LogOutput;
import com.brivivan.comm.SandConst;
import com.brivivan.comm.TestData;
import com.brivivan.sandlife.base.BaseActivity;
import com.brivivan.sandlife.widget.Toolbar;
import com.brivivan.sps.Comm;
import com.brivivan.sps.Sps;
import com.brivivan.util.CommonUtil;
import com.brivivan.util.CustomsSharedPreferences;
import com.brivivan.util.MoneyUtil;
import com.sandlife.pwd.dialog.CustomDialog;
import com.sandlife.pwd.dialog.CustomDialog.InputDialogListener;
import com.zxing.encoding.EncodingHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.materialdialog.MaterialDialog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both toolbar buttons, both code images and the change-tool link;
 * onClick tells them apart by view id.
 */
public class RXAuthCode extends BaseActivity implements OnClickListener {

	private final static String TAG = RXAuthCode.class.getSimpleName();

	/**
	 * Created in initMqtt and reused by repeatConnect and stopConnect, so those two assume
	 * initMqtt has at least built it.
	 */
	private MqttClient mqttClient;
	private MqttConnectOptions mMqttConnectOptions;
	private PopupWindow mPopupWindow;

	/**
	 * Set in initMqtt from userId; the trailing "/#" is the MQTT multi-level wildcard, so the
	 * subscription covers every subtopic under the user's path.
	 */
	public static String TOPIC;
	public static String clientId;
	/**
	 * Built in checkDatabase; its payCore is filled with SetValue before each Biz call, and
	 * results are read back with GetValue or GETrespResult after it.
	 */
	private Sps sps;
	View view;
	private LogOutput mLogOutput;
	private Comm mComm;
	/**
	 * Enlarged code popups; createCode checks isShowing on each so an open one is rebuilt with the
	 * new code.
	 */
	private PopupWindow mPopupWindow_Bar, mPopupWindow_Qr;

	private Timer mTimer;

	/**
	 * Incremented once per tick by the timer thread and set back to 0 by the timer itself, the
	 * manual refresh button and SETPAYTYPE_SUCCESS_CODE.
	 */
	private int secondsSinceRefresh = 0;
	/**
	 * refreshCounting pauses the timer's count while a code popup, the password dialog or device
	 * authentication is in progress; deviceAuthenticated becomes true once TwoSteps returns 0 and
	 * is checked by queryPayType and commitPayment.
	 */
	private boolean refreshCounting = true, deviceAuthenticated = false;
	/**
	 * Guards onWindowFocusChanged so initViews and checkDatabase run on the first focus gain
	 * alone.
	 */
	private boolean FIRSTLOAD = true;
	/**
	 * Read by parseCode on a worker thread and written on the main thread in CREATE_CODE.
	 */
	private boolean timerStarted = false;
	/**
	 * Busy flag set by the change-tool click and by AUTHOD_CODE_NULL.
	 */
	private boolean REQUESTSTATE = false;

	/**
	 * 用户标识码
	 */
	private String userId;

	/**
	 * Read with userId from mer_profile.user in the intent's data JSON; checkDatabase stops with a
	 * dialog when either is empty.
	 */
	private String sid;

	/**
	 * The order from the latest 00010001 push; commitPayment sends it and PAYMENT_SUCCESS displays
	 * it.
	 */
	private OrderVo mOrderVoAll;
	/**
	 * Screen size from EncodingHandler; x is used as width and y as height when sizing the codes
	 * and popups.
	 */
	private Point mpoint;
	private ImageView BarCodeImageView, QrCodeImageView;
	private TextView codeNumber, currentTool, autorefreshText;
	/**
	 * The code now on screen, taken from mComm.selectoneItem; it is the text under the barcode and
	 * the content of the enlarged QR popup.
	 */
	private String currentCode;
	private Context context;

	private RelativeLayout accountTypelayout;

	/**
	 * Counts reconnect attempts across the whole activity; reConnectMqtt only increases it, and
	 * once it exceeds 10 the next call posts EXIT.
	 */
	private int reconnectCount = 0;

	/**
	 * The two tags travel as msg.obj through PAYTYPEQUERY_CODE and QUERYPAYUTIL_CODE and are
	 * compared with equals: showDefaultPay leads on to checkCode, setDefaultPay to the selection
	 * dialog.
	 */
	private String showDefaultPay = "showdefaultPay";
	private String setDefaultPay = "setDefaultPay";

	/**
	 * Written by worker threads just before they post a failure message, then toasted by the
	 * handler when it runs.
	 */
	private String responseContent;

	/**
	 * The tool picked in the selection dialog; SETPAYTYPE_SUCCESS_CODE reads its label, so it must
	 * be set before that message.
	 */
	private PayUtilsVo selectPayUtilsVo;
	private ArrayAdapter<String> arrayAdapter;

	/**
	 * Null or blank text produces no toast.
	 */
	private void showmsg(String msg) {
		if (msg == null || "".equals(msg.trim())) {
		return;
		}
		
		Toast.makeText(RXAuthCode.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Built with the no-argument constructor during activity construction on the main thread, so
	 * it runs on the main looper and every case here may touch views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SandConst.RECEIVER_CODE: // 推送消息到达
				// Raw push payload handed over by PushCallback.messageArrived.
				String response = (String) msg.obj;
				parseMessage(response);
				break;

			case SandConst.COMMITPWD_CODE: // 输入支付密码
				OrderVo mOrderVo = (OrderVo) msg.obj;
				// view is the unattached inflation made in onCreate.
				showPopWindow_EnterPaymonery(view, mOrderVo);
				break;

			case SandConst.PAYMENT_SUCCESS: // 支付成功
				CommonUtil.closeProgressDialog();
				// Tag 1 selects the order-amount layout stamped with the current time.
				showPaySuccesPopWindow(view, mOrderVoAll, 1);
				break;

			case SandConst.COMMIT_PAYMENT: // 认证完成后提交支付
				BaseActivity.print("++++++++++++++三步认证成功确认支付+++++++++++");
				CommonUtil.closeProgressDialog();
				commitPayment();
				break;

			case SandConst.PAYSUCCESS_CODE: // 支付结果通知
				OrderVo mordervo = (OrderVo) msg.obj;
				// Tag 0 selects the layout filled from the pushed transaction fields.
				showPaySuccesPopWindow(codeNumber, mordervo, 0);
				break;

			case SandConst.UPDATEBIGYICODE_CODE: // 刷新条码弹窗
				// The drawing cache is copied into a new bitmap before caching is switched off,
				// since switching it off releases the cache; createCode has already redrawn the
				// small barcode when this message runs.
				BarCodeImageView.setDrawingCacheEnabled(true);
				Bitmap bitmap = Bitmap.createBitmap(BarCodeImageView.getDrawingCache());
				BarCodeImageView.setDrawingCacheEnabled(false);
				updateYiCode(BarCodeImageView, bitmap);
				break;

			case SandConst.CREATE_CODE: // 首次生成付款码并启动定时刷新
				// 重置成false
				REQUESTSTATE = false;

				// Marks that the refresh timer is running, so parseCode posts REFERENCH_CODE next
				// time instead of CREATE_CODE and a second timer is never started.
				timerStarted = true;
				CommonUtil.closeProgressDialog();
				// createCode may itself post AUTHOD_CODE_NULL when the store is empty, which then
				// fetches codes and comes back through REFERENCH_CODE.
				createCode();
				// Only CREATE_CODE starts the timer; REFERENCH_CODE and every other refresh path
				// only redraw.
				startTimer();
				break;

			case SandConst.REFERENCH_CODE: // 刷新付款码
				// 重置成false
				REQUESTSTATE = false;

				CommonUtil.closeProgressDialog();
				// Draws the next stored code without starting a timer.
				createCode();
				break;

			case SandConst.UPDATEBIGQRCODE_CODE: // 刷新二维码弹窗
				// codeNumber serves only as the anchor view for the rebuilt popup.
				updateQrCode(codeNumber, currentCode);
				break;

			case SandConst.REQUEST_FAILED_CODE: // 请求失败提示
				REQUESTSTATE = false;
				CommonUtil.closeProgressDialog();
				showmsg(responseContent);
				break;

			case SandConst.AUTHCODE_GETFAILED_CODE: // 无支付方式
				REQUESTSTATE = false;
				CommonUtil.closeProgressDialog();
				showmsg(responseContent);
				break;
				
			case SandConst.AUTHOD_CODE_NULL: // 获取授权码
				// Held until CREATE_CODE, REFERENCH_CODE, REQUEST_FAILED_CODE,
				// AUTHCODE_GETFAILED_CODE or QUERYPAYUTIL_CODE clears it; while true, the refresh
				// button and the pay-tool link only show a toast.
				REQUESTSTATE = true;
				// getPayCode parses on a worker thread, and parseCode then posts CREATE_CODE or
				// REFERENCH_CODE.
				getPayCode();
				break;

			case SandConst.PAYMENT_FAIL: // 密码错误，重新输入
				CommonUtil.closeProgressDialog();
				showmsg(responseContent);
				// Reopens the dialog for currentOrderVo, the order last shown in it.
				showPassDialog(currentOrderVo);
				break;

			case SandConst.QUERYPAYUTIL_CODE: // 解析支付工具列表
				REQUESTSTATE = false;
				String tags = (String) msg.obj;
				CommonUtil.closeProgressDialog();
				ArrayList<PayUtilsVo> PayUtilsVolist = new ArrayList<PayUtilsVo>();
				try {
					// Reads the pay-tool JSON array that queryPayType's Biz call left in payCore;
					// each element must carry all seven keys, because getString throws on a
					// missing one and aborts the whole list.
					String json = sps.payCore.GetValue("b7t32_payUtils");
					BaseActivity.print("json  = " + json);
					JSONArray mArray = new JSONArray(json);
					for (int i = 0; i < mArray.length(); i++) {
						JSONObject mJsonObject = mArray.getJSONObject(i);
						PayUtilsVo mPayUtilsVo = new PayUtilsVo();
						mPayUtilsVo.setKid(mJsonObject.getString("kid"));
						mPayUtilsVo.setTid(mJsonObject.getString("tid"));
						mPayUtilsVo.setOrgid(mJsonObject.getString("orgid"));
						mPayUtilsVo.setSid(mJsonObject.getString("sid"));
						mPayUtilsVo.setMergePayIndex(mJsonObject.getString("mergePayIndex"));
						mPayUtilsVo.setMsg(mJsonObject.getString("msg"));
						String defult = mJsonObject.getString("defult");
						mPayUtilsVo.setDefult(defult);
						PayUtilsVolist.add(mPayUtilsVo);
						// Each entry flagged "1" posts its own REQUEST_SUCCESS_CODE, so when several are flagged,
						// the label and stored preference end up with the last one.
						if ("1".equals(defult)) {
							Message msgs = mHandler.obtainMessage();
							msgs.what = SandConst.REQUEST_SUCCESS_CODE;
							msgs.obj = mPayUtilsVo.getMsg();
							mHandler.sendMessage(msgs);
						}
					}
				} catch (Exception e) {
					// The break inside the catch leaves the switch, so neither the dialog nor
					// checkCode runs after a parse failure.
					responseContent = "查询支付工具异常" + e.getMessage();
					mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
					e.printStackTrace();
					break;
				}

				// An empty array, such as "[]", gives no dialog and no codes, only the toast.
				if (PayUtilsVolist.size() <= 0) {
					responseContent = "无支付方式";
					mHandler.sendEmptyMessage(SandConst.AUTHCODE_GETFAILED_CODE);
					break;
				}
				BaseActivity.print(TAG, "操作支付方式：" + tags);
				// A tag matching neither constant ends here with nothing more done.
				if (tags.equals(setDefaultPay)) {
					showPayTypePopWin(view, PayUtilsVolist);
				} else if (tags.equals(showDefaultPay)) {
					checkCode();
				}

				break;

			case SandConst.REQUEST_SUCCESS_CODE: // 显示默认支付方式
				CommonUtil.closeProgressDialog();
				String defaultpay = (String) msg.obj;
				// Saved under key current_paytype in the sand_paytool preferences, then shown as
				// the label.
				CustomsSharedPreferences.setDataOfString(RXAuthCode.this, "sand_paytool", "current_paytype",
						defaultpay);
				// The trailing comma is what showPayTypePopWin splits on to recover the current
				// tool's name.
				currentTool.setText(defaultpay + ",");
				break;

			case SandConst.SETPAYTYPE_SUCCESS_CODE: // 支付方式设置完成
				CommonUtil.closeProgressDialog();
				currentTool.setText(selectPayUtilsVo.getMsg() + ",");
				// 进来的时候先将次数设置成0
				secondsSinceRefresh = 0;
				mHandler.sendEmptyMessage(SandConst.REFERENCH_CODE);
				break;

			case SandConst.FINGERPRINT_CODE: // 设备认证
				// Pauses counting and authenticates with the flag carried in msg.obj; loadDrive
				// reads the fingerprint on this main thread before starting its own.
				refreshCounting = false;
				String geturllist = (String) msg.obj;
				loadDrive(geturllist);
				break;

			case SandConst.EXIT: // MQTT重连失败
				// Shown after reconnects are exhausted; its OK finishes the activity and ends the
				// process.
				MaterialDialog mDialog = new MaterialDialog(myActivity);
				mDialog.setTitle("提示");
				mDialog.setMessage("网络连接连接异常，请退出重试");
				mDialog.setPositiveButton("确定", new OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						finish();
						// Killing the process also ends the timer, the MQTT client and any worker
						// threads.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				mDialog.show();
				break;
				
			case SandConst.PAYTYPEQUERY_CODE: // 查询支付工具
				CommonUtil.closeProgressDialog();
				String payTag = (String) msg.obj;
				// The progress dialog is closed here, and queryPayType shows it again when it goes
				// on to the network call.
				queryPayType(payTag);
				break;
				
			case SandConst.SHOWPROGRESSDIALOG: // 显示进度框
				// Uses the context stored in onCreate.
				CommonUtil.showProgressDialog(context, "操作中...");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, as Android requires window
		// features to be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_main);
		getRefresh(this);
		// A separate, unattached inflation of the layout; it is the parent handed to the COMMITPWD_CODE and
		// PAYMENT_SUCCESS popups.
		view = LayoutInflater.from(this).inflate(R.layout.fragment_main, null, false);
		refreshCounting = true;
		context = this;
		// Measured here so it is ready before initViews and createCode use it.
		mpoint = EncodingHandler.getScreenMeture(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Views are looked up only after the first focus gain, so handler cases that touch them
		// depend on this having run.
		if (hasFocus) {
			if (FIRSTLOAD) {
				FIRSTLOAD = false;
				initViews();
				checkDatabase();
			}
		}
	}

	private void initViews() {
		// Both toolbar buttons route to onClick, which tells them apart by view id.
		Toolbar toolbar = new Toolbar(myActivity);
		toolbar.setToolbarCentreText("付款码");
		toolbar.showLeftButton();
		toolbar.showRightButton();
		toolbar.setToolbarLiftButtonText("");
		toolbar.setToolbarRightButtonText("刷新");
		Toolbar.getToolbarButton(0).setOnClickListener(this);
		Toolbar.getToolbarButton(1).setOnClickListener(this);

		currentTool = (TextView) findViewById(R.id.tv_currentTool);
		currentTool.setText("设置默认支付方式,");
		BarCodeImageView = (ImageView) findViewById(R.id.barcodeImageView);
		QrCodeImageView = (ImageView) findViewById(R.id.qrcodeImageView);
		codeNumber = (TextView) findViewById(R.id.codenumber);
		autorefreshText = (TextView) findViewById(R.id.autorefreshText);
		accountTypelayout = (RelativeLayout) findViewById(R.id.accountTypelayout);

		// The code text and refresh hint stay hidden until createCode draws the first code.
		codeNumber.setVisibility(View.GONE);
		autorefreshText.setVisibility(View.GONE);
		accountTypelayout.setVisibility(View.GONE);

		BarCodeImageView.setOnClickListener(this);
		QrCodeImageView.setOnClickListener(this);
		TextView changeTool = (TextView) findViewById(R.id.tv_changeTool);
		changeTool.setOnClickListener(this);

		// 设置屏幕亮度
		CommonUtil.setBrightness(this);
	}

	private void checkDatabase() {
		// With no intent there is nothing to read, so the activity closes before any set-up.
		if (getIntent() == null) {
			finish();
			return;
		}
		mLogOutput = new LogOutput(TAG);
		mComm = new Comm(this, mLogOutput);

		// pay_type "0" turns logging and Comm.TESTMODE off; any other value turns both on, and
		// this happens before Sps and the run-mode calls below are set up.
		if (getIntent().getStringExtra("pay_type").equals("0")) {
			Log.i(TAG, "PMODE");
			BaseActivity.print = false;
			Comm.TESTMODE = false;
		} else {
			Log.i(TAG, "TMODE");
			BaseActivity.print = true;
			Comm.TESTMODE = true;
		}

		sps = new Sps(mComm);
		Comm.setRunModeURL();
		Comm.setRunMode(sps);

		// The user is read from mer_profile.user; any missing object or key raises JSONException,
		// and set-up stops after the toast without connecting.
		String json = getIntent().getStringExtra("data");
		print("data = " + json);
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject singleJsonObject = jsonObject.getJSONObject("mer_profile");
			JSONObject Jsons = singleJsonObject.getJSONObject("user");
			userId = Jsons.getString("userid");
			sid = Jsons.getString("sid");
		} catch (JSONException e) {
			e.printStackTrace();
			responseContent = "json格式问题,请检查数据格式";
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			return;
		}

		// A non-cancelable dialog whose button finishes the activity, so the user cannot go on
		// without valid ids.
		if (userId == null || "".equals(userId) || sid == null || "".equals(sid)) {
			MaterialDialog mDialog = new MaterialDialog(myActivity);
			mDialog.setTitle("提示");
			mDialog.setMessage("用户授权信息有误");
			mDialog.setCancelable(false);
			mDialog.setPositiveButton("确定", new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					finish();
				}
			});
			mDialog.show();
		} else {
			// The user is known: listen for pushes, then fetch the URL list, authenticate the device
			// and show the default pay tool, which goes on to the codes.
			connect();
			requestUrlList();
		}
	}

	// 请求url
	private void requestUrlList() {
		// The progress dialog is posted through the handler so it is shown on the main thread.
		mHandler.sendEmptyMessage(SandConst.SHOWPROGRESSDIALOG);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 获取url配置参数
				mComm.produceRequestUrl(RXAuthCode.this);
				// A non-zero Comm.resultCode toasts Comm.resultContent and ends the start-up chain
				// here.
				if (Comm.resultCode != 0) {
					responseContent = Comm.resultContent;
					mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
				} else {
					sps.fp = CommonUtil.machineFingerprint(RXAuthCode.this);
					if (sps.fp == null || "".equals(sps.fp)) {
						responseContent = "指纹采集异常";
						mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
					} else {
						// Called from this worker thread; loadDrive starts its own thread and
						// posts the progress dialog again.
						loadDrive("geturllist");
					}
				}
			}
		}).start();
	}

	// 主要检测授权码
	private void checkCode() {
		// Counts the codes stored in authcode_tb: one or more draws at once through CREATE_CODE,
		// zero fetches new ones through AUTHOD_CODE_NULL.
		int count = mComm.counts("authcode_tb");
		if (count > 0) {
			mHandler.sendEmptyMessage(SandConst.CREATE_CODE);
		} else {
			mHandler.sendEmptyMessage(SandConst.AUTHOD_CODE_NULL);
		}
	}

	/**
	 * Authenticates the device with sps.TwoSteps on a worker thread, then continues by flag:
	 * geturllist queries pay tools to show the default, pay posts COMMIT_PAYMENT, init fetches
	 * codes, payType queries pay tools for the selection dialog; any other flag stops after
	 * authentication. On failure deviceAuthenticated keeps its value and the response text is
	 * toasted.
	 */
	private void loadDrive(final String flag) {
		sps.fp = CommonUtil.machineFingerprint(this);
		if (sps.fp == null || "".equals(sps.fp)) {
			responseContent = "指纹采集异常";
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			return;
		}

		mHandler.sendEmptyMessage(SandConst.SHOWPROGRESSDIALOG);
		new Thread(new Runnable() {

			@Override
			public void run() {
				sps.TwoSteps(RXAuthCode.this);
				// Sps.ReturnCode is static and is read right after TwoSteps on the same thread.
				if (Sps.ReturnCode != 0) {
					responseContent = sps.payCore.GETrespResult();
					mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
				} else {
					deviceAuthenticated = true;
					print("设备认证成功");
					if ("geturllist".equals(flag)) {
						print("支付工具查询");
						Message msg = mHandler.obtainMessage();
						msg.what = SandConst.PAYTYPEQUERY_CODE;
						msg.obj = showDefaultPay;
						mHandler.sendMessage(msg);
					} else if ("pay".equals(flag)) {
						print("开始支付");
						mHandler.sendEmptyMessage(SandConst.COMMIT_PAYMENT);
					} else if ("init".equals(flag)) {
						print("获取授权码");
						// Runs on this worker thread; getPayCode starts yet another thread.
						getPayCode();
					} else if ("payType".equals(flag)) {
						print("支付工具查询");
						Message msg = mHandler.obtainMessage();
						msg.what = SandConst.PAYTYPEQUERY_CODE;
						msg.obj = setDefaultPay;
						mHandler.sendMessage(msg);
					}
				}
			}
		}).start();
	}

	/**
	 * Parses the comma-separated string returned by TestData.payCodes on a worker thread.
	 */
	private void getPayCode() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				parseCode(TestData.payCodes());
			}
		}).start();
	}

	private void createCode() {

		// The remaining count is read after the selection and only logged.
		currentCode = mComm.selectoneItem();

		int count = mComm.counts("authcode_tb");
		print("本地剩余条码 = " + count);
		// No stored code left: fetch more through AUTHOD_CODE_NULL instead of drawing an empty code.
		if (currentCode == null || "".equals(currentCode)) {
			responseContent = "条码不存在";
			mHandler.sendEmptyMessage(SandConst.AUTHOD_CODE_NULL);
			return;
		}
		codeNumber.setVisibility(View.VISIBLE);
		autorefreshText.setVisibility(View.VISIBLE);
		// Barcode width is the screen width and height a sixth of the screen height, e.g.
		// 1080x1920 gives 1080x320; the QR side is x/1.3, e.g. 1080/1.3 = 830.7, truncated to 830.
		createBarCode(currentCode, mpoint.x, mpoint.y / 6);
		createQRCode(currentCode, (int) (mpoint.x / 1.3), QrCodeImageView);
		codeNumber.setText(currentCode);

		// 更新popwindow
		if (mPopupWindow_Bar != null && mPopupWindow_Bar.isShowing()) {
			mHandler.sendEmptyMessage(SandConst.UPDATEBIGYICODE_CODE);
		}
		if (mPopupWindow_Qr != null && mPopupWindow_Qr.isShowing()) {
			mHandler.sendEmptyMessage(SandConst.UPDATEBIGQRCODE_CODE);
		}
	}

	private void createBarCode(String content, int width, int height) {
		try {
			// On WriterException the image view keeps its previous bitmap and the failure is
			// toasted.
			BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height);
			Bitmap yiweibitmap = EncodingHandler.toBitmap(matrix);
			BarCodeImageView.setImageBitmap(yiweibitmap);
		} catch (WriterException e) {
			responseContent = "条码生成异常";
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			e.printStackTrace();
		}
	}

	private void createQRCode(String contentString, int width, ImageView imageview) {
		try {
			// 根据字符串生成二维码图片并显示在界面上，第二个参数为图片的大小
			Bitmap qrCodeBitmap = EncodingHandler.createQRCode(contentString, width);
			imageview.setImageBitmap(qrCodeBitmap);
		} catch (WriterException e) {
			responseContent = "二维码生成异常";
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			e.printStackTrace();
		}
	}

	/**
	 * Pauses counting and shows the given bitmap, turned 90 degrees, in a popup the size of the
	 * screen; tapping the popup closes it and resumes counting.
	 */
	public void showPopWindow_BarCode(View parent, Bitmap barCodeBitmap) {
		refreshCounting = false;
		RelativeLayout view = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.yicodepopview, null);

		ImageView imageview = (ImageView) view.findViewById(R.id.yiweicode);
		TextView textview = (TextView) view.findViewById(R.id.codenumber);

		try {
			// A failure here returns before any popup is built.
			imageview.setImageBitmap(EncodingHandler.RotationBitmap(barCodeBitmap, 90));
		} catch (Exception e) {
			responseContent = "条码生成异常";
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			e.printStackTrace();
			return;
		}

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopupWindow_Bar != null && mPopupWindow_Bar.isShowing()) {
					mPopupWindow_Bar.dismiss();
				}

				refreshCounting = true;
			}
		});

		// The pivot is the text's own centre.
		// Zero duration with fillAfter makes the 90-degree turn instant and keeps it.
		RotateAnimation animation = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		textview.setAnimation(animation);
		animation.startNow();

		// The background drawable together with outside-touchable lets a touch outside the popup
		// dismiss it.
		mPopupWindow_Bar = new PopupWindow(view, mpoint.x, mpoint.y);
		mPopupWindow_Bar.setFocusable(true);
		mPopupWindow_Bar.setOutsideTouchable(true);
		mPopupWindow_Bar.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow_Bar.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}

	/**
	 * Same pattern as the barcode popup, with a fresh QR of side x/1.1, e.g. 1080/1.1 = 981.8,
	 * truncated to 981.
	 */
	public void showPopWindow_QrCode(View parent, String content) {
		refreshCounting = false;
		RelativeLayout view = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.qrcodepopview, null);
		ImageView imageview = (ImageView) view.findViewById(R.id.qrweicode);
		createQRCode(content, (int) (mpoint.x / 1.1), imageview);

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopupWindow_Qr != null && mPopupWindow_Qr.isShowing()) {
					mPopupWindow_Qr.dismiss();
				}

				refreshCounting = true;
			}
		});

		mPopupWindow_Qr = new PopupWindow(view, mpoint.x, mpoint.y);
		mPopupWindow_Qr.setFocusable(true);
		mPopupWindow_Qr.setOutsideTouchable(true);
		mPopupWindow_Qr.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow_Qr.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}

	/**
	 * Opens the password dialog for the order from a 00010001 push.
	 */
	public void showPopWindow_EnterPaymonery(View parent, final OrderVo mOrderVo) {
		showPassDialog(mOrderVo);
	}

	/**
	 * Dismisses and drops the old popup before building a new one, so only one barcode popup is
	 * held.
	 */
	private void updateYiCode(View view, Bitmap bitmap) {
		if (mPopupWindow_Bar != null && mPopupWindow_Bar.isShowing()) {
			mPopupWindow_Bar.dismiss();
		}

		mPopupWindow_Bar = null;

		showPopWindow_BarCode(view, bitmap);
	}

	private void updateQrCode(View view, String str) {
		if (mPopupWindow_Qr != null && mPopupWindow_Qr.isShowing()) {
			mPopupWindow_Qr.dismiss();
		}

		mPopupWindow_Qr = null;

		showPopWindow_QrCode(view, str);
	}

	/**
	 * Runs on a worker thread: splits the string on commas, e.g. "a,b,c" into three codes, stores
	 * them with insertAuthCode, resumes counting and asks for a redraw. Null or empty input, or
	 * any exception while storing, ends in the same failure toast.
	 */
	private void parseCode(String authCodes) {
		try {

			/*
			 * 检测是否有授权码
			 */
			if (authCodes == null || "".equals(authCodes)) {
				responseContent = "平台数据错误";
				mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
				return;
			}

			String[] authCode = authCodes.split(",");
			mComm.insertAuthCode(authCode);
			refreshCounting = true;

			// REFERENCH_CODE when the timer already runs, CREATE_CODE the first time so the timer starts.
			if (timerStarted) {
				mHandler.sendEmptyMessage(SandConst.REFERENCH_CODE);
			} else {
				mHandler.sendEmptyMessage(SandConst.CREATE_CODE);
			}
		} catch (Exception e) {
			responseContent = "平台数据错误";
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
		}
	}

	/**
	 * Sends the pending order with the entered password; it runs on the main thread, from the
	 * dialog's OK or from COMMIT_PAYMENT.
	 */
	private void commitPayment() {
		// Without device auth, loadDrive("pay") authenticates first and comes back here through
		// COMMIT_PAYMENT.
		if (deviceAuthenticated) {
			print("[[[[[[[[[[[[[[[[[[[[[[[[[确认支付了]]]]]]]]]]]]]]]]]]]]]]]");
			// The password is captured in a final local before the thread starts, so the request
			// uses the value entered at this moment.
			final String pwd = userpass;
			if (pwd == null || "".equals(pwd)) {
				responseContent = "请输入支付密码";
				mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
				return;
			}

			if (mOrderVoAll == null) {
				responseContent = "订单数据错误";
				mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
				return;
			}

			// Shown directly because this method runs on the main thread.
			CommonUtil.showProgressDialog(context, "支付中...");

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Order fields come from mOrderVoAll; since COMMITPWD_CODE handed the dialog
					// the same object, a retry after PAYMENT_FAIL resends the same order.
					sps.payCore.SetValue("mpcp_userId", mOrderVoAll.getUserId());
					sps.payCore.SetValue("mpcp_orderCode", mOrderVoAll.getOrderCode());
					sps.payCore.SetValue("mpcp_mid", mOrderVoAll.getMid());
					sps.payCore.SetValue("mpcp_orderAmt", mOrderVoAll.getOrderAmt());
					sps.payCore.SetValue("b7t4_pwd", pwd);
					sps.payCore.SetValue("b7t4_isCardNo", mOrderVoAll.getIsCardNo());
					sps.Biz("00070004", RXAuthCode.this);
					if (Sps.ReturnCode != 0) {
						responseContent = sps.payCore.GETrespResult();
						// A result containing "密码错误" reopens the password dialog through PAYMENT_FAIL for
						// the same order; any other failure only shows a toast.
						if (responseContent != null && responseContent.contains("密码错误")) {
							mHandler.sendEmptyMessage(SandConst.PAYMENT_FAIL);
						} else {
							mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
						}
					} else {
						responseContent = sps.payCore.GETrespResult();
						// Success shows the result popup for mOrderVoAll with tag 1.
						mHandler.sendEmptyMessage(SandConst.PAYMENT_SUCCESS);
					}
				}
			}).start();
		} else {
			loadDrive("pay");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.barcodeImageView:
			// The small barcode's drawing cache is copied into a new bitmap before caching is
			// turned off, since turning it off releases the cache.
			mPopupWindow_Bar = null;
			BarCodeImageView.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(BarCodeImageView.getDrawingCache());
			BarCodeImageView.setDrawingCacheEnabled(false);
			showPopWindow_BarCode(v, bitmap);
			break;

		case R.id.qrcodeImageView:
			// The QR popup needs a code to encode, so an empty one is refused with a toast.
			if (currentCode == null || "".equals(currentCode)) {
				responseContent = "授权码不存在";
				mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
				return;
			}
			showPopWindow_QrCode(QrCodeImageView, currentCode);
			break;

		case R.id.tv_changeTool:
			// isFastDoubleClick shares one static timestamp with the refresh button, so a tap on
			// either within 500 ms of the last accepted tap is ignored.
			if(isFastDoubleClick()){
				return ;
			}
			if (REQUESTSTATE) {
				Toast.makeText(context, "操作中...", Toast.LENGTH_SHORT).show();
			} else {
				// 置成true
				REQUESTSTATE = true;
				// setDefaultPay makes the listing end in the selection dialog.
				Message msg = mHandler.obtainMessage();
				msg.what = SandConst.PAYTYPEQUERY_CODE;
				msg.obj = setDefaultPay;
				mHandler.sendMessage(msg);
			}
			break;
			
		case R.id.titlebar_back_btn:
			finish() ;
			break ;
			
		case R.id.titlebar_right_btn:
			if(isFastDoubleClick()){
				return ;
			}
			if (REQUESTSTATE) {
				Toast.makeText(context, "操作中...", Toast.LENGTH_SHORT).show();
			} else {
				// 将时间置为0
				secondsSinceRefresh = 0;
				// The counter is zeroed so the timer waits a full period after this manual
				// refresh.
				mHandler.sendEmptyMessage(SandConst.REFERENCH_CODE);
			}
			break ;
		}
	}

	/**
	 * Runs on the main thread from RECEIVER_CODE. msgCode 00010001 builds an order from six
	 * fields, checks it with CommonUtil.userOrderLegal and posts COMMITPWD_CODE; 00020001 builds a
	 * result from seven fields and posts PAYSUCCESS_CODE; any other code is only logged. A missing
	 * field raises JSONException, which ends in the toast.
	 */
	private void parseMessage(String response) {
		if (response == null || "".equals(response)) {
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			return;
		}
		try {

			JSONObject mJsonObject = new JSONObject(response);
			String msgCode = mJsonObject.getString("msgCode");
			if ("00010001".equals(msgCode)) {
				mOrderVoAll = new OrderVo();
				JSONObject msgContent = mJsonObject.getJSONObject("msgContent");
				String userId = msgContent.getString("userId");
				String orderCode = msgContent.getString("orderCode");
				String mid = msgContent.getString("mid");
				String shortName = msgContent.getString("merName");
				String orderAmt = msgContent.getString("orderAmt");
				String isCardNo = msgContent.getString("isCardNo");
				mOrderVoAll.setUserId(userId);
				mOrderVoAll.setOrderCode(orderCode);
				mOrderVoAll.setMid(mid);
				mOrderVoAll.setMerName(shortName);
				mOrderVoAll.setOrderAmt(orderAmt);
				mOrderVoAll.setIsCardNo(isCardNo);

				if (!CommonUtil.userOrderLegal(mOrderVoAll)) {
					responseContent = "平台数据错误";
					mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
					return;
				}

				Message msg = mHandler.obtainMessage();
				msg.what = SandConst.COMMITPWD_CODE;
				msg.obj = mOrderVoAll;
				mHandler.sendMessage(msg);
			} else if ("00020001".equals(msgCode)) {
				JSONObject msgContent = mJsonObject.getJSONObject("msgContent");
				String title = msgContent.getString("title");
				String mid = msgContent.getString("mid");
				String transAmt = msgContent.getString("transAmt");
				String transTime = msgContent.getString("transTime");
				String transType = msgContent.getString("transType");
				String merName = msgContent.getString("merName");
				String orderCode = msgContent.getString("orderCode");

				OrderVo mOrderVo = new OrderVo();
				mOrderVo.setTitle(title);
				mOrderVo.setMid(mid);
				mOrderVo.setTransAmt(transAmt);
				mOrderVo.setTransTime(transTime);
				mOrderVo.setTransType(transType);
				mOrderVo.setMerName(merName);
				mOrderVo.setOrderCode(orderCode);

				Message msg = mHandler.obtainMessage();
				msg.what = SandConst.PAYSUCCESS_CODE;
				msg.obj = mOrderVo;
				mHandler.sendMessage(msg);
			} else {
				print("【msgCode = 】" + msgCode);
			}

		} catch (JSONException e) {
			responseContent = "消息解析异常";
			print(responseContent);
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Stops counting so the timer posts no further refreshes while the activity closes.
		refreshCounting = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer and the MQTT connection are stopped before killProcess, since the process ends there.
		stopTimer();
		stopConnect();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Connects a synchronous Paho client under clientId = userId and subscribes to TOPIC; any
	 * MqttException is toasted and hands over to reConnectMqtt.
	 */
	private void initMqtt() {
		try {
			clientId = userId;
			TOPIC = "/00000003/0002/0001" + "/" + clientId + "/#";
			print("初始化 MQTT配置");
			// MemoryPersistence keeps in-flight message state in memory only.
			mqttClient = new MqttClient(Comm.BROKER_URL, clientId, new MemoryPersistence());
			mMqttConnectOptions = new MqttConnectOptions();
			// cleanSession false asks the broker to keep this client id's subscription and queued
			// messages across reconnects.
			mMqttConnectOptions.setCleanSession(false);
			mMqttConnectOptions.setUserName(Comm.mqttname);
			mMqttConnectOptions.setPassword(Comm.mqttPwd.toCharArray());

			// 30 s connect timeout and a 10 s keep-alive interval.
			mMqttConnectOptions.setConnectionTimeout(30);
			mMqttConnectOptions.setKeepAliveInterval(10);
			// The callback is set before connect so no arrival or loss is missed.
			mqttClient.setCallback(new PushCallback());
			mqttClient.connect(mMqttConnectOptions);
			// QoS 2 asks for exactly-once delivery of pushes.
			mqttClient.subscribe(TOPIC, 2);
		} catch (MqttException e) {
			responseContent = "mqtt初始化异常【" + e.getMessage() + "】请检查您的网络";
			print("initMqtt【0】" + responseContent);
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			e.printStackTrace();
			reConnectMqtt();
		}
	}

	/**
	 * Runs initMqtt off the main thread because the synchronous client's connect and subscribe
	 * block; unchecked exceptions get the same toast and reconnect.
	 */
	private void connect() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					initMqtt();
				} catch (Exception e) {
					responseContent = "mqtt连接异常【" + e.getMessage() + "】,请检查您的网络";
					print("connect 【0】" + responseContent);
					mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
					e.printStackTrace();
					reConnectMqtt();
				}
			}
		}).start();
	}

	/**
	 * Called from a reConnectMqtt thread; it connects again only when disconnected, and a failure
	 * schedules another reConnectMqtt.
	 */
	private void repeatConnect() {
		try {
			print("MQTT重连先判断状态:" + mqttClient.isConnected());
			if (!mqttClient.isConnected()) {
				mqttClient.connect(mMqttConnectOptions);
			}

		} catch (MqttSecurityException e) {
			responseContent = "mqtt连接异常【" + e.getMessage() + "】,请检查您的网络";
			print("repeatConnect 【0】" + responseContent);
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			e.printStackTrace();
			reConnectMqtt();
		} catch (MqttException e) {
			responseContent = "mqtt连接异常【" + e.getMessage() + "】,请检查您的网络";
			print("repeatConnect 【1】" + responseContent);
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			e.printStackTrace();
			reConnectMqtt();
		}
	}

	/**
	 * On failure it tries again after 5 s on a new thread, repeating until the disconnect succeeds
	 * or the client is no longer connected.
	 */
	private void stopConnect() {
		try {
			if (mqttClient != null && mqttClient.isConnected()) {
				mqttClient.disconnect();
			}
		} catch (MqttException e) {
			responseContent = "mqtt断开连接异常【" + e.getMessage() + "】";
			print(responseContent);
			mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
			e.printStackTrace();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(5000);
						stopConnect();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Paho calls these methods on its own thread, so they only log, reconnect or post to mHandler.
	 */
	private class PushCallback implements MqttCallback {

		@Override
		public void connectionLost(Throwable cause) {
			BaseActivity.print("连接丢失 connectionLost" + cause.getMessage());
			BaseActivity.print("MQTT连接断开 重新连接...");
			reConnectMqtt();
			cause.printStackTrace();
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			// The payload bytes are decoded with the platform default charset.
			String messageContent = new String(message.getPayload());
			print("推送消息到达" + messageContent);
			Message msg = mHandler.obtainMessage();
			msg.what = SandConst.RECEIVER_CODE;
			msg.obj = messageContent;
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Ticks every second from now on; the counter only moves while refreshCounting is true.
	 */
	private void startTimer() {
		// The task runs on the Timer's own thread, first at 0 ms and then every 1000 ms. From 0,
		// the first tick leaves 1; the tick at 60 s finds 60, zeroes it, posts REFERENCH_CODE and
		// leaves 1, so uninterrupted refreshes come every 60 s.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						if (refreshCounting) {

							if (secondsSinceRefresh >= 60) {
								// 将时间清0
								secondsSinceRefresh = 0 ;
								mHandler.sendEmptyMessage(SandConst.REFERENCH_CODE);
							}

							secondsSinceRefresh++;
						}
					}
				}, 0, 1000);
	}

	/**
	 * Cancels the ticks and drops the timer; called from onDestroy.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 重连MQTT
	 */
	private void reConnectMqtt() {
		// Each call starts a thread that waits 10 s, tries repeatConnect and increments the count;
		// with the count at 0 through 10 that makes 11 attempts, and the call after those posts
		// EXIT.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					BaseActivity.print("reconnectCount = " + reconnectCount);
					if (reconnectCount > 10) {
						mHandler.sendEmptyMessage(SandConst.EXIT);
					} else {
						Thread.sleep(10000);
						repeatConnect();
						reconnectCount++;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Views of the result popup, looked up again each time it is shown.
	 */
	private RelativeLayout shopowner_transNo_layout;
	private TextView shoperName, transaction_monery, shpoopownernumbervalueTx, shopowner_paymentType_valueTx,
			shopowner_transNo_valueTx, shopowner_paymentordernumber_valueTx, shopowner_paymentime_valueTx;
	private Button commitBt;

	/**
	 * Tag 0 shows a pushed result with its transAmt, transType and transTime; any other tag shows
	 * the order amount, hides the serial-number row and stamps the current time. The button closes
	 * the popup and finishes the activity.
	 */
	public void showPaySuccesPopWindow(View parent, OrderVo mOrderVo, int tag) {
		View view = LayoutInflater.from(this).inflate(R.layout.paymentsuccess_view, null);
		shopowner_transNo_layout = (RelativeLayout) view.findViewById(R.id.shopowner_transNo_layout);
		shoperName = (TextView) view.findViewById(R.id.shoperName);// 商户名
		transaction_monery = (TextView) view.findViewById(R.id.transaction_monery);// 交易金额
		shpoopownernumbervalueTx = (TextView) view.findViewById(R.id.shpoopownernumbervalueTx);// 商户号
		shopowner_paymentType_valueTx = (TextView) view.findViewById(R.id.shopowner_paymentType_valueTx);// 交易类型
		shopowner_transNo_valueTx = (TextView) view.findViewById(R.id.shopowner_transNo_valueTx);// 交易流水
		shopowner_paymentordernumber_valueTx = (TextView) view
				.findViewById(R.id.shopowner_paymentordernumber_valueTx);// 商户订单号
		shopowner_paymentime_valueTx = (TextView) view.findViewById(R.id.shopowner_paymentime_valueTx);// 交易时间
		commitBt = (Button) view.findViewById(R.id.back_Cashier);

		shoperName.setText(mOrderVo.getMerName());

		String moneystr = null;
		if (tag == 0) {
			moneystr = MoneyUtil.transfer(mOrderVo.getTransAmt());
			shopowner_transNo_valueTx.setText(mOrderVo.getTransType());
			shopowner_paymentime_valueTx.setText(mOrderVo.getTransTime());
		} else {
			moneystr = MoneyUtil.transfer(mOrderVo.getOrderAmt());
			shopowner_transNo_layout.setVisibility(View.GONE);

			// The local time when the popup is built, e.g. 2024-01-05 09:30:00 format.
			SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			shopowner_paymentime_valueTx.setText(mDateFormat.format(new Date()));
		}

		transaction_monery.setText(moneystr);

		shpoopownernumbervalueTx.setText(mOrderVo.getMid());
		shopowner_paymentType_valueTx.setText("久彰宝面付");

		shopowner_paymentordernumber_valueTx.setText(mOrderVo.getOrderCode());
		commitBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
				finish();
			}
		});
		// The initial size is replaced by MATCH_PARENT both ways; with outside touches off, a tap
		// outside does not close it.
		mPopupWindow = new PopupWindow(view, mpoint.x, mpoint.y / 4);
		mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(false);
		// 设置mPopupWindow在parent中水平居中显示。
		mPopupWindow.showAtLocation(parent, Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Needs device auth first; once authenticated it runs Biz 00070032 for userId on a worker
	 * thread and passes the tag on through QUERYPAYUTIL_CODE, where the stored list is parsed.
	 */
	private void queryPayType(final String tag) {
		// Pay-tool queries need device auth first; without it, loadDrive runs with a flag that
		// leads back here through PAYTYPEQUERY_CODE.
		if (deviceAuthenticated) {
			mHandler.sendEmptyMessage(SandConst.SHOWPROGRESSDIALOG);
			new Thread(new Runnable() {

				@Override
				public void run() {
					sps.payCore.SetValue("_memid", userId);
					sps.Biz("00070032", RXAuthCode.this);
					if (Sps.ReturnCode != 0) {
						responseContent = sps.payCore.GETrespResult();
						mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
					} else {
						BaseActivity.print(TAG, "获取授权码成功....");

						Message msg = mHandler.obtainMessage();
						msg.what = SandConst.QUERYPAYUTIL_CODE;
						msg.obj = tag;
						mHandler.sendMessage(msg);
					}
				}
			}).start();
		} else {
			// showDefaultPay maps to the geturllist flag; any other tag maps to payType.
			if (tag.equals(showDefaultPay)) {
				print(TAG, "展示支付方式三步认证.....");
				loadDrive("geturllist");
			} else {
				print(TAG, "设置支付方式三步认证.....");
				loadDrive("payType");
			}
		}
	}

	/**
	 * 弹出支付方式选择列表
	 */
	private void showPayTypePopWin(View parent, final ArrayList<PayUtilsVo> list) {
		if (list != null && list.size() > 0) {
			final MaterialDialog mDialog = new MaterialDialog(this);
			arrayAdapter = new ArrayAdapter<String>(myActivity, R.layout.simple_list_item);
			for (PayUtilsVo vo : list) {
				arrayAdapter.add(vo.getMsg());
			}
			ListView listView = new ListView(this);
			listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			float scale = getResources().getDisplayMetrics().density;
			// 3 dp converted to pixels with rounding: density 2.0 gives 3*2+0.5 = 6.5, truncated
			// to 6.
			int dpAsPixels = (int) (3 * scale + 0.5f);
			listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
			listView.setDividerHeight(0);
			listView.setAdapter(arrayAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
					mDialog.dismiss();
					selectPayUtilsVo = list.get(index);
					String msg = selectPayUtilsVo.getMsg();
					String selectindex = selectPayUtilsVo.getMergePayIndex();

					BaseActivity.print("msg = " + msg + "\nselectindex = " + selectindex);
					// The label reads "name,", so the part before the first comma is the current
					// tool; picking the same name sends no request.
					String s = currentTool.getText().toString();

					try {
						// A label of just "," splits into an empty array, so index 0 throws and
						// the catch path runs.
						String currentPay = s.split(",")[0];
						if (selectPayUtilsVo != null && !currentPay.equals(selectPayUtilsVo.getMsg())) {
							setPayType(selectPayUtilsVo);
						} else {
							mDialog.dismiss();
						}
					} catch (Exception e) {
						// Shows this text as the label through REQUEST_SUCCESS_CODE, which also stores it as the
						// current pay type.
						Message defaultpaymsg = mHandler.obtainMessage();
						defaultpaymsg.what = SandConst.REQUEST_SUCCESS_CODE;
						defaultpaymsg.obj = "支付方式错误";
						mHandler.sendMessage(defaultpaymsg);
					}
				}
			});

			mDialog.setTitle("请选择");
			mDialog.setContentView(listView);
			mDialog.show();

		}
	}

	/**
	 * Saves the chosen tool as the default with Biz 00070033 on a worker thread; success posts
	 * REQUEST_SUCCESS_CODE, which updates the label and the stored preference.
	 */
	private void setPayType(final PayUtilsVo mPayUtilsVo) {

		CommonUtil.showProgressDialog(this, "操作中...");

		new Thread(new Runnable() {

			@Override
			public void run() {

				BaseActivity.print("[userId = ] " + userId + "\n" + "mPayUtilsVo = " + mPayUtilsVo.toString());

				sps.payCore.SetValue("mpcp_userId", userId);
				sps.payCore.SetValue("b7t33_transType", "0001");
				sps.payCore.SetValue("b7t33_defaultFlag", "1");
				sps.payCore.SetValue("b7t33_kId", mPayUtilsVo.getKid());
				sps.payCore.SetValue("b7t33_tId", mPayUtilsVo.getTid());
				sps.payCore.SetValue("b7t33_orgId", mPayUtilsVo.getOrgid());
				sps.payCore.SetValue("b7t33_sId", mPayUtilsVo.getSid());
				sps.payCore.SetValue("b7t33_mergePayIndex", mPayUtilsVo.getMergePayIndex());

				sps.Biz("00070033", RXAuthCode.this);
				if (Sps.ReturnCode != 0) {
					responseContent = sps.payCore.GETrespResult();
					mHandler.sendEmptyMessage(SandConst.REQUEST_FAILED_CODE);
				} else {
					Message msg = mHandler.obtainMessage();
					msg.what = SandConst.REQUEST_SUCCESS_CODE;
					msg.obj = mPayUtilsVo.getMsg();
					mHandler.sendMessage(msg);
				}
			}
		}).start();

	}

	private CustomDialog passDialog;
	/**
	 * Text entered in the dialog; commitPayment reads it.
	 */
	private String userpass;
	private OrderVo currentOrderVo;

	/**
	 * Pauses counting, replaces any open dialog with a new one titled with the merchant name and
	 * formatted amount, and resumes counting when it is dismissed.
	 */
	public void showPassDialog(OrderVo mOrderVo) {
		currentOrderVo = mOrderVo;
		// 不让刷新
		refreshCounting = false;
		if (passDialog != null)
			passDialog.dismiss();
		passDialog = new CustomDialog(myActivity, R.style.mystyle, R.layout.customdialog);
		passDialog.setCusTitle(mOrderVo.getMerName() + " : " + MoneyUtil.getCurrency(mOrderVo.getOrderAmt()));
		passDialog.setCanceledOnTouchOutside(false);
		passDialog.setListener(new InputDialogListener() {

			@Override
			public void onOK(String text) {
				// The password is stored before commitPayment so the request can read it.
				userpass = text;
				commitPayment();

			}
		});
		passDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshCounting = true;
			}
		});
		passDialog.show();
	}

	/**
	 * 防止多次点击
	 */
	private static long lastClickTime;

	/**
	 * Returns true when less than 500 ms have passed since the last accepted click; only accepted
	 * clicks move the timestamp, so taps at 0, 300 and 600 ms are accepted, ignored and accepted.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
