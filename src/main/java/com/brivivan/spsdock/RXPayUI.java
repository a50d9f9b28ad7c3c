/*
 * Runs the pay step of a payment flow: it shows the selected pay tool and amount, collects a card
 * number, a password and, if needed, an SMS code, and then submits the payment through
 * Protocol.sps. onCreate picks one payMode from the pay tool at Sps.payTools_Index and shapes the
 * form to match; spsPay reads that mode back to fill the shared Sps.payCore request and starts a
 * worker thread. Worker threads and the SMS countdown timer report only through the handler's
 * message codes, so all UI changes happen on the main thread. ISSMSCODE, inputPassword and the
 * countdown fields are shared between the dialog callback, spsPay and the handler.
 */
package com.brivivan.spsdock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivan.sandlife.base.BaseActivity;
import com.brivivan.sandlife.util.StringUtil;
import com.brivivan.sandlife.widget.CustomEditText;
import com.brivivan.sandlife.widget.Toolbar;
import com.brivivan.sps.Cache;
import com.brivivan.sps.Protocol;
import com.brivivan.sps.Sps;
import com.brivivan.util.CommonUtil;
import com.sandlife.pwd.dialog.CustomDialog;
import com.unionpay.UPPayAssistEx;
import com.xys.core.LogPrint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.materialdialog.MaterialDialog;

public class RXPayUI extends BaseActivity {
    /**
     * Business type passed to BizGo when an SMS code is requested.
     */
    private static final String getSmsCodebusiType = "00040004";
    /**
     * Holds the card number in CARD_PASS mode, but holds the password itself in ONLY_CODE mode; it
     * is hidden in ONLY_PASS mode.
     */
    public static EditText rxpayUi_EditText_Card;
	private TextView rxpayUi_TextView_Type;
	private TextView rxpayUi_TextView_Amt;
	private EditText rxpayUi_EditText_Pass;
	private EditText rxpayUi_EditText_smscode;
	private Button rxpayUi_Button_Ok;
	private Button rxpayUi_Button_getsmscode;
	private RelativeLayout smscodelayout;
	
	/**
	 * Form modes; onCreate sets payMode once and spsPay branches on it for each submit.
	 */
	final int ONLY_PASS=0;
	final int CARD_PASS=1;
	final int ONLY_CODE=2;
	final int UNION_PAY=3;
	final int CMCC_WAP=4;
	int payMode;
	/**
	 * Set only in onCreate, when the amount is above the server's SMS threshold; then every
	 * password submit also needs the SMS field filled.
	 */
	boolean ISSMSCODE = false;
	private static final String TAG = RXPayUI.class.getSimpleName();
	/**
	 * initView must run before the mode logic below, because that logic shows, hides and focuses
	 * the views it looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.rxpayui);
		Log.i(TAG, "[+++++++++++++++++onCreate+++++++++++++++]");
		Log.i(TAG, "[+++++++++++++++++ISSMSCODE+++++++++++++++]" + ISSMSCODE);
		getRefresh(this);
        Cache.add(this);
        initView();
        
        Toolbar toolbar = new Toolbar(BaseActivity.myActivity);
        toolbar.setToolbarCentreText("示例安全支付");
        toolbar.showLeftButton();
        toolbar.setToolbarLiftButtonText("");
        Toolbar.getToolbarButton(0).setOnClickListener(onClickListener);
        
        // Mode comes from the kid of path i and the tid of path (i, j), and for kid "09" also the
        // orgid of (i, j, k); e.g. kid "00" with tid "C05" gives ONLY_CODE, and any combination
        // not listed stays ONLY_PASS.
        payMode=ONLY_PASS;
        if(Sps.payCore.kid(Sps.ptPaths[Sps.payTools_Index].i).equals("00")) {
        	if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("C03")) {
        		payMode=CARD_PASS;
        	} else if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("C05")) {
        		payMode=ONLY_CODE;
        	} else {
        		payMode=ONLY_PASS;
        	}
        } else if(Sps.payCore.kid(Sps.ptPaths[Sps.payTools_Index].i).equals("02")) {
        	if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("A01")) {
        		payMode=ONLY_PASS;
        	} else if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("C04")) {
        		payMode=CARD_PASS;
        	}
        } else if(Sps.payCore.kid(Sps.ptPaths[Sps.payTools_Index].i).equals("09")) {
        	if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("B04")
        			&&Sps.payCore.orgid(Sps.ptPaths[Sps.payTools_Index].i,
        								Sps.ptPaths[Sps.payTools_Index].j,
        								Sps.ptPaths[Sps.payTools_Index].k).equals("A0000001")) {
        		payMode=UNION_PAY;
        	} else if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("B01")
        			&&Sps.payCore.orgid(Sps.ptPaths[Sps.payTools_Index].i,
        								Sps.ptPaths[Sps.payTools_Index].j,
        								Sps.ptPaths[Sps.payTools_Index].k).equals("A0000002")) {
        		payMode=CMCC_WAP;
        	}
        }
        
        rxpayUi_TextView_Type.setText(Html.fromHtml(Sps.payTools_Text[Sps.payTools_Index]));
    	// Amount is held in hundredths, so GETpayAmt "1250" is shown as 12.5; a non-integer string
    	// throws here.
    	rxpayUi_TextView_Amt.setText("支付总金额: "+
    								 Double.toString(Integer.parseInt(Sps.payCore.GETpayAmt())/100.0)+
    								 " 元");
    	
    	// 验证是否需要短信验证
		if(payMode == ONLY_PASS || payMode == CARD_PASS){
			// SMS is needed only when the auth id is "0001" and the amount is strictly above the
			// minimum, e.g. amount "50000" (500.0) against minamount "200" turns it on, while
			// "20000" (200.0) does not.
			String b2t2_payAuth_id = Sps.payCore.GetValue("b2t2_payAuth_id");
			String b2t2_payAuth_minamount = Sps.payCore.GetValue("b2t2_payAuth_minamount");
			if(!CommonUtil.isStrNull(b2t2_payAuth_id)  &&  !CommonUtil.isStrNull(b2t2_payAuth_minamount)){
				Double rechageAmt = Double.parseDouble(Sps.payCore.GETpayAmt())/100;
				Double payAuth_minamount = Double.parseDouble(b2t2_payAuth_minamount);
				if(b2t2_payAuth_id.equals("0001") && rechageAmt > payAuth_minamount){
					ISSMSCODE = true;
					smscodelayout.setVisibility(View.VISIBLE);
					rxpayUi_EditText_smscode.requestFocus();
				}
			}
		}
    	
    	// UNION_PAY and CMCC_WAP keep the layout defaults because those modes hand payment to
    	// another app or a web page.
    	switch(payMode) {
    	case ONLY_PASS:
    		rxpayUi_EditText_Card.setVisibility(View.GONE);
    		rxpayUi_EditText_Pass.setVisibility(View.VISIBLE);
    		if(!ISSMSCODE)
    			rxpayUi_EditText_Pass.requestFocus();
    		break;
    	case CARD_PASS:
    		rxpayUi_EditText_Card.setVisibility(View.VISIBLE);
    		rxpayUi_EditText_Pass.setVisibility(View.VISIBLE);
    		rxpayUi_EditText_Card.setHint("请输入16位卡号");
    		break;
    	case ONLY_CODE:
    		rxpayUi_EditText_Card.setVisibility(View.VISIBLE);
    		rxpayUi_EditText_Card.setHint("请输入密码");
    		rxpayUi_EditText_Pass.setVisibility(View.GONE);
    		break;
    	case UNION_PAY:
    		break;
    	case CMCC_WAP:
    		break;
    	}
	}
	
	private void initView() {
		smscodelayout = (RelativeLayout) findViewById(R.id.smscodelayout);
		rxpayUi_TextView_Type = (TextView) findViewById(R.id.RxpayUi_TextView_Type);
		rxpayUi_TextView_Amt = (TextView) findViewById(R.id.RxpayUi_TextView_Amt);
		rxpayUi_EditText_Card = (EditText) findViewById(R.id.RxpayUi_EditText_Card);
		rxpayUi_EditText_smscode =  (EditText) findViewById(R.id.RxpayUi_EditText_smscode);
		rxpayUi_EditText_Pass = (EditText) findViewById(R.id.RxpayUi_EditText_Pass);
		rxpayUi_Button_getsmscode = (Button) findViewById(R.id.RxpayUi_Button_getsmscode);
		rxpayUi_Button_getsmscode.setOnClickListener(onClickListener);
		rxpayUi_Button_Ok = (Button) findViewById(R.id.RxpayUi_Button_Ok);
		rxpayUi_Button_Ok.setOnClickListener(onClickListener);
		// 点击密码框时弹出密码输入对话框
		rxpayUi_EditText_Pass.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning false lets the field still handle the touch after the dialog is
				// opened.
				showPassDialog();
				return false;
			}
		});
		
	}
	
	/**
	 * Shared by the toolbar's left button, the OK button and the get-code button; the OK button
	 * submits directly with whatever the fields hold.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.titlebar_back_btn:
                	finish();
                    break;
                case R.id.RxpayUi_Button_Ok:
                	Log.d(TAG, "开始支付");
                	spsPay();
                	break;
                case R.id.RxpayUi_Button_getsmscode:
                	getsmsCode();
                	break;
                default:
                    break;
            }
        }
    };
    
	/**
	 * Reads the pay_result extra set by the UnionPay client and closes the screen only on
	 * "success", ignoring case; any exception, such as a null data intent, is caught and leaves
	 * the screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        try {
        	String str=data.getExtras().getString("pay_result");
            print("银联返回==================="+str);
            if(str.equalsIgnoreCase("success")) {
            	finish();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * The first Back press closes the custom keypad popup if it is up and consumes the key;
     * otherwise it finishes the activity and returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
    		if(CustomEditText.keypadShown) {
    			CustomEditText.keypadShown=false;
    			CustomEditText.pop.dismiss();
    			return true;
    		} else {
    			finish();
    			return false;
    		}
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
	/**
	 * Hashes the platform-default bytes of text and returns 40 lowercase hex digits; if SHA1 is
	 * unavailable it returns an empty string.
	 */
	public static String SHA1Digest(String text) {  
    	String pwd = "";
    	try {
    		MessageDigest md = MessageDigest.getInstance("SHA1");
    		md.update(text.getBytes());
    		byte[] resultData = md.digest();
    		pwd = bytesToHexString(resultData);
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	return pwd;
    }
	
	/** 
	 * 将bytes转成十六进制字符串，为空时返回null
	 */ 
	private static String bytesToHexString(byte[] src){
		StringBuilder stringBuilder = new StringBuilder(""); 
		if (src == null || src.length <= 0) { 
			return null; 
		} 
		for (int i = 0; i < src.length; i++) { 
			// Masking keeps a negative byte unsigned, e.g. byte -1 becomes 255 and "ff" rather
			// than "ffffffff".
			int v = src[i] & 0xFF; 
			String hv = Integer.toHexString(v); 
			// Pads single digits, e.g. 10 gives "a" and is written "0a", so each byte takes
			// exactly two characters.
			if (hv.length() < 2) { 
				stringBuilder.append(0); 
			} 
			stringBuilder.append(hv); 
		} 
		return stringBuilder.toString(); 
	}

	/**
	 * Kept so repeated touches on the password field do not stack dialogs.
	 */
	private CustomDialog passDialog;
	public void showPassDialog() {
		
		// A new dialog is built only when none is showing; one that exists but is hidden is
		// dismissed and replaced.
		if(passDialog == null || !passDialog.isShowing()){
			
			if(passDialog != null){
				passDialog.dismiss();
			}
			passDialog = new CustomDialog(myActivity, R.style.mystyle, R.layout.customdialog);
			passDialog.setCanceledOnTouchOutside(false);
			passDialog.setListener(new CustomDialog.InputDialogListener() {
				@Override
				public void onOK(String text) {
					// With SMS on, the password is refused until the SMS field is filled, so the
					// user does not type it twice.
					if (ISSMSCODE) {
						String smsCode = rxpayUi_EditText_smscode.getText().toString();
						if (smsCode == null || "".equals(smsCode)) {
							BaseActivity.sendToast(RXPayUI.this, "请输入短信验证码");
							return ;
						}
					}

					// Stored before spsPay runs, so spsPay takes this value first instead of
					// reading the field again.
					inputPassword = text;
					rxpayUi_EditText_Pass.setText(inputPassword);
					spsPay();

				}
			});
			passDialog.show();
		}
		
	}
	/**
	 * Fills the payCore request for the current mode and submits it on a worker thread; every
	 * validation failure returns before the thread starts, so nothing is sent.
	 */
	private void spsPay() {

		Log.i(TAG, "payMode = "+payMode);
		if(payMode==ONLY_PASS ||
				payMode==CARD_PASS ||
				payMode==ONLY_CODE) {
			// Maps the pay tool to an account type, e.g. kid "00" with tid "C03" sets "3", and any
			// kid "02" tool sets "2"; a "00" tid not listed leaves acctp unchanged.
			if(Sps.payCore.kid(Sps.ptPaths[Sps.payTools_Index].i).equals("00")) {
				if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("C01")) {
					Sps.payCore.SETacctp("0");
				} else if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("C02")) {
					Sps.payCore.SETacctp("1");
				} else if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("C03")) {
					Sps.payCore.SETacctp("3");
				} else if(Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j).equals("C05")) {
					Sps.payCore.SETacctp("6");
				}
			} else if(Sps.payCore.kid(Sps.ptPaths[Sps.payTools_Index].i).equals("02")) {
				Sps.payCore.SETacctp("2");
			}
			
			Sps.payCore.SETsubacctp("4");
			
			// In ONLY_PASS mode the account is the stored medium at path (i, j, k, l); in
			// ONLY_CODE mode no account is set here.
			if(payMode==ONLY_PASS)
				Sps.payCore.SETacc(Sps.payCore.medium(Sps.ptPaths[Sps.payTools_Index].i,
    								 				  Sps.ptPaths[Sps.payTools_Index].j,
    								 				  Sps.ptPaths[Sps.payTools_Index].k,
    								 				  Sps.ptPaths[Sps.payTools_Index].l));
			else if(payMode==CARD_PASS) {
				if(!StringUtil.isNotBlank(rxpayUi_EditText_Card.getText().toString())) {
					BaseActivity.showAlertDialog("卡号不能为空", false);
					dismissDialog();
					return ;
				}
				// Length is checked on the raw text, so exactly 16 characters pass, e.g. 15 digits
				// are rejected.
				if(rxpayUi_EditText_Card.getText().toString().length() != 16) {
					BaseActivity.showAlertDialog("卡号必须为16位", false);
					dismissDialog();
					return ;
				}
				
				Sps.payCore.SETacc(rxpayUi_EditText_Card.getText().toString());
			}
			
			Sps.payCore.SETaccptp("0");
			Log.d(TAG, "payMode = "+payMode);
			// In ONLY_CODE mode the card field holds the password, and only its SHA1 hex digest is
			// sent.
			if(payMode==ONLY_CODE) {
				String rxpayUi_Card = rxpayUi_EditText_Card.getText().toString();
				if(!StringUtil.isNotBlank(rxpayUi_Card)) {
					BaseActivity.showAlertDialog("密码不能为空", false);
					dismissDialog();
					return ;
				}
				Sps.payCore.SETaccp(SHA1Digest(rxpayUi_Card));
			} else {
				if(ISSMSCODE){
					String smsCode = rxpayUi_EditText_smscode.getText().toString();
					if (smsCode == null || "".equals(smsCode)) {
						BaseActivity.sendToast(this, "请输入短信验证码");
						return ;
					}
				}
				
				// inputPassword is used first, then the password field; once set it stays set for
				// later submits.
				if(!StringUtil.isNotBlank(inputPassword))
					inputPassword = rxpayUi_EditText_Pass.getText().toString();
				if(!StringUtil.isNotBlank(inputPassword)) {
					BaseActivity.sendToast(this, "密码不能为空");
					return ;
				}
				Sps.payCore.SETaccp(inputPassword);
                // Clears the custom keypad's digit buffer after the password has been copied into
                // the request.
                CustomEditText.digitnum="";
			}
			
			Log.i(TAG, "ISSMSCODE = "+ISSMSCODE);
			// Verify type "2" carries the SMS code; without SMS both keys are set to empty strings
			// so no earlier code is sent.
			if(ISSMSCODE){
				Sps.payCore.SetValue("b2t3_verifytype","2");
				Sps.payCore.SetValue("b2t3_verifyid",rxpayUi_EditText_smscode.getText().toString());
			}else{
				Sps.payCore.SetValue("b2t3_verifytype","");
				Sps.payCore.SetValue("b2t3_verifyid","");
			}
			
			// The progress dialog is closed by the handler, which dismisses it for every message
			// code below RECOVERSMSCODE.
			showProgressDialog(this,"支付中，请稍候...");
			// Pay blocks, so it runs off the main thread; its result is read from the static
			// Sps.ReturnCode and turned into message 0 for success or 1 for failure.
			Thread thread=new Thread(new Runnable(){
				public void run() {
					Protocol.sps.Pay();
					if(Sps.ReturnCode==0) {
						Message msg_jump=new Message();
						msg_jump.what=0;
						handler.sendMessage(msg_jump);
					} else {
						Message msg_error=new Message();
						msg_error.what=1;
						handler.sendMessage(msg_error);
					}
				}
			});
			thread.start();
	    	
		} else if(payMode==UNION_PAY) {
			Thread thread=new Thread(new Runnable(){
				public void run() {
					Protocol.sps.ThirdPartyData();
					if(Sps.ReturnCode==0) {
						Message msg_jump=new Message();
						msg_jump.what=2;
						handler.sendMessage(msg_jump);
					} else {
						Message msg_error=new Message();
						msg_error.what=1;
						handler.sendMessage(msg_error);
					}
				}
			});
			thread.start();
		} else if(payMode==CMCC_WAP) {
			Thread thread=new Thread(new Runnable(){
				public void run() {
					Protocol.sps.ThirdPartyData();
					if(Sps.ReturnCode==0) {
						Message msg_jump=new Message();
						msg_jump.what=3;
						handler.sendMessage(msg_jump);
					} else {
						Message msg_error=new Message();
						msg_error.what=1;
						handler.sendMessage(msg_error);
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Sends a code to the member's stored phone number; on success the countdown starts and a
	 * toast confirms, otherwise the server's result text is shown.
	 */
	private void getsmsCode() {
		String smsPhone = Sps.payCore.GetValue("b4t1_mem_phoneNumber");
		Log.i(TAG, "smsPhone = "+smsPhone);
        if(CommonUtil.isStrNull(smsPhone)){
     	    sendToast(this, "手机号码异常，获取短信失败");
        }else{
	    	Sps.payCore.SetValue("b4t4_phoneNum", smsPhone);
	    	// Request fields go into the shared payCore before the worker thread reads them
	    	// through BizGo.
	    	Sps.payCore.SetValue("b4t4_timeOut", "240");
	    	Sps.payCore.SetValue("b4t4_bizType", "0003");
	    	// A separate Sps instance with its own log tag runs this request, but the result is
	    	// still read from the static ReturnCode.
	    	final Sps sps = new Sps(new LogPrint(TAG));
	        new Thread(new Runnable(){
				@Override
				public void run() {
					sps.BizGo(getSmsCodebusiType);
					if (Sps.ReturnCode == 0) {
						startSMSTime();
						// The text is stored before the message is sent so the handler shows the
						// newest result.
						TOAST_MSG = "短信已发送，注意查收";
						handler.sendEmptyMessage(SHOWTOASTCODE);
					} else {
						TOAST_MSG = Sps.payCore.GETrespResult();
						handler.sendEmptyMessage(SHOWTOASTCODE);
					}
				}
	        }).start();
        }
	}
	
	/**
	 * Countdown state: SMS_EFFCTIVE_TIME counts down from 60 and is reset by recoverSMSCode.
	 */
	private Timer mTimer;
	private int SMS_EFFCTIVE_TIME = 60;//有效时间
	private String inputPassword;
	private final int RECOVERSMSCODE = 10000;
	private final int UPDATESMSCODE = 10001;
	private final int SHOWTOASTCODE = 10002;
	private String TOAST_MSG;
	/**
	 * Cancels any running countdown first, then ticks every second after a one-second delay; each
	 * tick only posts a message, so the timer thread never touches views.
	 */
	private void startSMSTime(){
		stopTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (SMS_EFFCTIVE_TIME <= 0) {
					handler.sendEmptyMessage(RECOVERSMSCODE);
				}else {
					handler.sendEmptyMessage(UPDATESMSCODE);
				}
			}
		}, 1000, 1000);
	}

	private void stopTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * First tick shows "重新获取(59)"; after 60 ticks the count reaches 0 and the next tick posts
	 * RECOVERSMSCODE.
	 */
	private void updateSMSCode(){
		SMS_EFFCTIVE_TIME -= 1;
		rxpayUi_Button_getsmscode.setText("重新获取("+SMS_EFFCTIVE_TIME+")");
		rxpayUi_Button_getsmscode.setEnabled(false);
	}
	
	/**
	 * Resets the count to 60, enables the button and stops the timer; onDestroy also calls it so
	 * no timer outlives the activity.
	 */
	private void recoverSMSCode(){
		SMS_EFFCTIVE_TIME = 60;
		rxpayUi_Button_getsmscode.setText("获取验证码");
		rxpayUi_Button_getsmscode.setEnabled(true);
		stopTimer();
	}
	
    /**
     * Codes 0 to 3 come from the pay threads and 10000 to 10002 from the SMS flow; both run here
     * on the main thread.
     */
    Handler handler=new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if (msg.what < RECOVERSMSCODE) { // the SMS timer and its toasts leave a payment's progress dialog up
    			dismissDialog();
    		}
			switch(msg.what) {
			case 0:
            	// Reports success to the merchant side first; the confirm button then calls
            	// Cache.tuiChui.
            	Protocol.sps.fanhuiJson(RXPayUI.this, "success");
            	final MaterialDialog mDialog = new MaterialDialog(myActivity);
                mDialog.setTitle("提示")
                        .setMessage("支付成功，返回商户")
                        .setCancelable(false)
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	mDialog.dismiss();
                            	Cache.tuiChui();
                            }
                        });
                mDialog.show();
				break;
			case 1:
            	Protocol.sps.fanhuiJson(RXPayUI.this, "failed");
				// Codes 1, 2 and 4 show fixed text, code 3 shows the server's result text, and any
				// other code shows nothing beyond the failure report.
				switch(Sps.ReturnCode) {
				case 1:
					showAlertDialog("通信协议错误, 请重试", true);
					break;
				case 2:
					showAlertDialog("报文校验错误, 请重试", true);
					break;
				case 3:
					showAlertDialog(Sps.payCore.GETrespResult(), true);
					break;
				case 4:
					showAlertDialog("数据身份校验错误, 请退出", true);
					break;
				}
				break;
			case 2:
				print("UnionPayTN======="+Sps.payCore.GETUnionPayTN());
	    		// If the UnionPay client is not installed, getDetection is called in place of the
	    		// payment.
	    		if(UPPayAssistEx.checkInstalled(BaseActivity.myActivity)) {
	    			UPPayAssistEx.startPay(RXPayUI.this, null, null, Sps.payCore.GETUnionPayTN(), Protocol.yinLian_type);
		    	} else {
		    		getDetection(BaseActivity.myActivity);
		    	}
				break;
			case 3:
				print("CmccWapUrl======="+Sps.payCore.GETCmccWapUrl());
				// Opens the returned WAP address in whatever app handles a VIEW intent for that
				// URI.
				Intent intent=new Intent();
				intent.setAction("android.intent.action.VIEW");    
				Uri content_url=Uri.parse(Sps.payCore.GETCmccWapUrl());
				intent.setData(content_url);  
				startActivity(intent);
				break;
			case RECOVERSMSCODE:
				recoverSMSCode();
				break;
			case UPDATESMSCODE:
				updateSMSCode();
				break;
			case SHOWTOASTCODE:
				BaseActivity.sendToast(RXPayUI.this, TOAST_MSG);
				break;
			}
    	}
    };
    
    /**
     * Stops the countdown timer so it does not keep posting to the handler after the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	recoverSMSCode();
    }
}
