/*
 * Shows a checkout screen for the order held in the shared Sps.payCore, lists the payment tools it
 * offers and runs the payment exchange. onCreate fills the order fields and walks payCore's nested
 * levels (i, j, k, then l for card or account records), storing each usable entry in Sps.ptPaths
 * and Sps.payTools_Text at the same index as its label in payArray. Pressing OK copies
 * methodPaymentInt to Sps.payTools_Index, sets that path on payCore and calls
 * Protocol.sps.Exchange on a worker thread. Results return to the UI thread through handler by
 * message code, where the chosen path picks the third-party flow in tanchu or the password screen
 * RXPayUI. onActivityResult reports the UnionPay outcome.
 */
package com.brivivan.spsdock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivivan.sandlife.base.BaseActivity;
import com.brivivan.sandlife.util.StringUtil;
import com.brivivan.sandlife.util.TimeUtil;
import com.brivivan.sandlife.widget.Toolbar;
import com.brivivan.sps.Cache;
import com.brivivan.sps.Protocol;
import com.brivivan.sps.Sps;
import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

@SuppressLint("HandlerLeak")
public class RXCheckout extends BaseActivity
{	   
	private static final String TAG = RXCheckout.class.getSimpleName();
	
	   /**
	    * Message code for a blocking dialog whose text comes from msg.obj; confirming it calls
	    * Cache.tuiChui. It sits above the codes 0 to 3 that the worker threads send.
	    */
	   static final int EXITSPS = 101;
	   
	   private TextView rxcheckout_TextView_OrderId;
	   private TextView rxcheckout_TextView_OrderxTime;
	   private TextView rxcheckout_TextView_OrderAmount;
	   private TextView rxcheckout_TextView_MerName;
	   private TextView rxcheckout_TextView_ToId;	   
	   private Button rxcheckout_TextView_Ok;
	   private Button rxcheckout_TextView_MethodPayment;
	   
	   final int BTN_TAG_START = 100;
	   
	   /**
	    * Static so another screen can hand back an HTML label; onResume shows it once and then
	    * clears it.
	    */
	   public static String methodPaymentString = null;
	   /**
	    * Index shared by payArray, Sps.ptPaths and Sps.payTools_Text for the tool shown on the
	    * button; the OK button copies it to Sps.payTools_Index.
	    */
	   public static int methodPaymentInt = 0;

       /**
        * Labels in the order the tools are found; payArray is filled from it at the end of
        * onCreate.
        */
       private ArrayList<String> payArrayList = new ArrayList<String>();
       private String[] payArray = null;
       
       @Override
	protected void onResume() {
		super.onResume();
		getRefresh(this);
		
		// A null or blank value leaves the button text unchanged, and resetting it to null keeps a
		// later resume from applying the same label again.
		if(StringUtil.isNotBlank(methodPaymentString)){
			rxcheckout_TextView_MethodPayment.setText(Html.fromHtml(methodPaymentString));
			methodPaymentString = null;
		}
	}

	@Override
       protected void onCreate(Bundle savedInstanceState)
       {
    	   super.onCreate(savedInstanceState);
    	   requestWindowFeature(Window.FEATURE_NO_TITLE);	
		   setContentView(R.layout.rxcheckout);
		   getRefresh(this);

		   init();
	   
		   Cache.add(this);
	       
	       Toolbar toolbar = new Toolbar(myActivity);
	   	   toolbar.setToolbarCentreText("示例安全支付");
	   	   toolbar.showRightButton();
	   	   toolbar.setToolbarRightButtonText("取消");
	   	   toolbar.setToolbarRightButtonImage(0);
	   	   Toolbar.getToolbarButton(1).setOnClickListener(onClickListener);
	   	   
	       rxcheckout_TextView_OrderId.setText(Sps.payCore.GETorderxid());//订单号
	       Log.d("++++++++++++"," GETorderxtime "+Sps.payCore.GETorderxtime());
	       rxcheckout_TextView_OrderxTime.setText(TimeUtil.getDateConversion(0,Sps.payCore.GETorderxtime()));//订单时间
	       Log.d("++++++++++++"," GETorderxamount "+Sps.payCore.GETorderxamount());
	       // The amount string is parsed as an int and divided by 100.0, so "1250" is shown as
	       // "12.5 元".
	       rxcheckout_TextView_OrderAmount.setText(Double.toString(Integer.valueOf(Sps.payCore.GETorderxamount())/100.0) + " " +"元");//订单金额
	       rxcheckout_TextView_MerName.setText(Sps.payCore.GETmerName());//商户单位
	       rxcheckout_TextView_ToId.setText(Sps.payCore.GEToId());
	       
	       int index = 0;
	       
	       Log.d("++++++++++++"," +++ "+ Sps.payCore.kidsLen());
	       // With no entries at this level the list is not built, payArray stays null, and EXITSPS
	       // asks the user to leave.
	       if(Sps.payCore.kidsLen()<=0){
	       	Message msg = handler.obtainMessage();
   			msg.obj = "支付方式错误, 请退出重试";
   			msg.what = EXITSPS;
   			handler.sendMessage(msg);
	       }else{
	           for (int i=0; i<Sps.payCore.kidsLen(); i++){
	               // The first pass only counts valid entries under i, so an i with none adds
	               // nothing; the second pass records them.
	               int num_of_valid_orgids = 0;
	       
	               for (int j=0; j<Sps.payCore.tidsLen(i); j++)
	               {
	               	for (int k=0; k<Sps.payCore.orgidsLen(i,j); k++){
	       			if (Sps.payCore.xvalid(i,j,k)){
	       				num_of_valid_orgids++;
	       			}  
	               	}
	               }              
	       
	               if(num_of_valid_orgids!=0){
	      		for (int j=0; j<Sps.payCore.tidsLen(i); j++){
	               	for (int k=0; k<Sps.payCore.orgidsLen(i,j); k++){
	               		if (Sps.payCore.xvalid(i,j,k)){
	               			// A valid entry with records gives one tool per record, with l as the
	               			// record index; one without records gives a single tool with l set to
	               			// -1.
	               			if (Sps.payCore.cardaccsLen(i,j,k) > 0){ // 根据部分信用卡号取绑定记录
	               				for (int l=0; l<Sps.payCore.cardaccsLen(i,j,k); l++){
	               					// index counts tools across every i, so Sps.ptPaths and
	               					// Sps.payTools_Text need room for the total number of tools.
	               					Sps.ptPaths[index] = new Sps.PayToolPath();
	               				    Sps.ptPaths[index].i = i;
	               				    Sps.ptPaths[index].j = j;
	               					Sps.ptPaths[index].k = k;
	               					Sps.ptPaths[index].l = l;
	               					String s = Sps.payCore.payservciexdescription(i,j,k).replaceAll("手机", "");
	               					String medium = Sps.payCore.medium(i,j,k,l);
	               					if (Sps.payCore.tid(i,j).equals("A01")){ // 信用卡显示卡号
	           							// Keeps the first four and last four characters of medium
	           							// with "****" between them, so "6222001234567890" becomes
	           							// "(6222****7890)"; medium needs at least four characters.
	           							s += "(" + medium.substring(0,4)+"****"+medium.substring(medium.length()-4, medium.length()) + ")";
	               					}else{ // 账户显示余额
	               						// The balance is divided by 100.0 like the amount, so
	               						// "3050" gives "(余额:30.5元)" in red; Html.fromHtml applies
	               						// the font tag on the button.
	               						s += "<font size=18sp color=red>(余额:" + Double.toString(Integer.valueOf(Sps.payCore.accBal(i,j,k,l)) / 100.0) + "元)</font>";
	               					}
	           						Sps.payTools_Text[index] = s;
	           						payArrayList.add(s);
	               					index++;
	               				}
	               			}else{
	               				Sps.ptPaths[index] = new Sps.PayToolPath();
	               				Sps.ptPaths[index].i = i;
	               				Sps.ptPaths[index].j = j;
	               				Sps.ptPaths[index].k = k;
	               				Sps.ptPaths[index].l = -1;
	          					String s = Sps.payCore.payservciexdescription(i,j,k).replaceAll("手机", "");
	           					Sps.payTools_Text[index] = s;
	           					payArrayList.add(s);
	           					index++;
	               			}
	               		}
	               	}
	               }
	               }
	           }
	           
	          payArray = new String[payArrayList.size()];
	           for(int i = 0; i < payArrayList.size(); i++){
	        	   payArray[i] = payArrayList.get(i);
	           }
	           
	           // When at least one tool exists, the first is shown and selected; an empty list
	           // leaves the button text as it is.
	           if(payArray != null && payArray.length > 0){
	        	   rxcheckout_TextView_MethodPayment.setText(Html.fromHtml(payArray[0]));
	        	   methodPaymentInt = 0; // the tool shown is the one paid with
	           }
	       }	       
	       
		}	   
    
       private View.OnClickListener onClickListener = new View.OnClickListener() {
   		@Override
   		public void onClick(View v) {
   			switch (v.getId()) {
   	    		case R.id.Rxcheckout_TextView_Ok:
   	    			//支付方式
   	    			Sps.payTools_Index = methodPaymentInt;
   	    			// Hands payCore the stored i, j, k and l of the selected tool; an l of -1
   	    			// marks a tool without a card or account record.
   	    			Sps.payCore.SetPayToolPath(Sps.ptPaths[Sps.payTools_Index].i,Sps.ptPaths[Sps.payTools_Index].j,
   	    	                Sps.ptPaths[Sps.payTools_Index].k,Sps.ptPaths[Sps.payTools_Index].l);
   	    			   	    			
   	    			    			// Exchange runs off the UI thread; the Sps.ReturnCode it
   	    			    			// leaves decides whether message 0 (success) or message 1
   	    			    			// (error) goes to handler.
   	    			    			Thread thread = new Thread(new Runnable() {
   	    						@Override
   	    						public void run() {
   	    							Protocol.sps.Exchange();				
   	    						    
   	    						    if(Sps.ReturnCode==0){			    	
   	    						    	Message msg_jump = new Message();
   	    						    	msg_jump.what = 0;   	    						    	
   	    						    	handler.sendMessage(msg_jump);
   	    						    }else{
   	    						    	Message msg_error = new Message();
   	    						    	msg_error.what = 1;
   	    						    	handler.sendMessage(msg_error);
   	    						    }
   	    						}
   	    				});	    	
   	    			    // The progress dialog is shown before the thread starts, and handleMessage
   	    			    // dismisses it for every message.
   	    			    showProgressDialog(myActivity, "请稍等...");
   	    				thread.start();
   	    			
   	    			break;
   	    		case R.id.Rxcheckout_TextView_MethodPayment:
   	    			//选择支付方式
   	    			
   	    			for(int i = 0; i < payArray.length; i++){
   	    				if(rxcheckout_TextView_MethodPayment.getText().equals(payArray[i])){
   	    					
   	    				}
   	    			}
   	    			
   	    			Intent intent_listView = new Intent();
	 		 		intent_listView.setClass( myActivity, Rxcheckout_ListViewActivity.class );
	 		 		intent_listView.putExtra("payArray", payArray);
	 		 		intent_listView.putExtra("payArrayInt", methodPaymentInt);
	 		 		RXCheckout.this.startActivity( intent_listView );
   	    			break;
   	    		case R.id.titlebar_right_btn:
   	    			Exit();
   	    			break;
   			}
   		}
   	};

       
       /**
        * Asks for confirmation; only the positive button reports "cancle" through fanhuiJson and
        * then calls Cache.tuiChui.
        */
       public void Exit(){
       	MaterialDialog mDialog = new MaterialDialog(myActivity);
   		mDialog.setTitle("提示");
   		mDialog.setMessage("确定要退出吗？");
   		mDialog.setPositiveButton("确定", new View.OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				Protocol.sps.fanhuiJson(RXCheckout.this, "cancle");//客户主动退出，返回json通知客户端
   				mDialog.dismiss();
   				Cache.tuiChui();
   			}
   		});
   		mDialog.show();
       }
       
       @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		// The back key is consumed, so it opens the exit confirmation instead of closing the
   		// screen.
   		if (keyCode == KeyEvent.KEYCODE_BACK) {
   			Exit();
   			return true;
   		}
   		return super.onKeyDown(keyCode, event);
   	}      
       

       /**
        * Must run after setContentView, because findViewById needs the inflated layout, and before
        * onCreate writes the order fields.
        */
       private void init() {//画面各类
    	   
    	   rxcheckout_TextView_OrderId = (TextView) this.findViewById(R.id.Rxcheckout_TextView_OrderId);//订单号
    	   rxcheckout_TextView_OrderxTime = (TextView) this.findViewById(R.id.Rxcheckout_TextView_OrderxTime);//订单时间
    	   rxcheckout_TextView_OrderAmount = (TextView) this.findViewById(R.id.Rxcheckout_TextView_OrderAmount);//订单金额
    	   rxcheckout_TextView_MerName = (TextView) this.findViewById(R.id.Rxcheckout_TextView_MerName);//商户单位
    	   
    	   rxcheckout_TextView_ToId = (TextView) this.findViewById(R.id.Rxcheckout_TextView_ToId);
    	   
    	   rxcheckout_TextView_Ok = (Button) this.findViewById(R.id.Rxcheckout_TextView_Ok);
    	   rxcheckout_TextView_MethodPayment = (Button) this.findViewById(R.id.Rxcheckout_TextView_MethodPayment);//支付方式
    	   
    	   rxcheckout_TextView_Ok.setOnClickListener(onClickListener);
    	   rxcheckout_TextView_MethodPayment.setOnClickListener(onClickListener); 
       }
       
       Handler handler = new Handler(){
   		public void handleMessage(Message msg){
   			super.handleMessage(msg);
   			// The dialog is dismissed before the switch, so it closes for success, error and exit
   			// messages alike.
   			dismissDialog();
   			switch(msg.what){
   				case 1:   					
   					print(TAG,"11111111");
   					// Sps.ReturnCode is read here on the UI thread after the worker has set it;
   					// code 3 shows the text returned by GETrespResult, and values outside 1 to 4
   					// show nothing.
   					switch( Sps.ReturnCode ){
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
   				case 0:
   					print(TAG,"3.2.2SPS支付数据交换 成功");
   					// The chosen path's values pick the flow: kind "09", type "B04", org
   					// "A0000001" gives UNION_PAY; "09", "B01", "A0000002" gives CMCC_WAP; anything
   					// else opens RXPayUI.
   					if (Sps.payCore.kid(Sps.ptPaths[Sps.payTools_Index].i).equals("09")
   							&& Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i, Sps.ptPaths[Sps.payTools_Index].j).equals("B04")
   							&& Sps.payCore.orgid(Sps.ptPaths[Sps.payTools_Index].i, Sps.ptPaths[Sps.payTools_Index].j, Sps.ptPaths[Sps.payTools_Index].k).equals("A0000001")){ // 银联手机支付 
   	    	    		payMode = UNION_PAY;
   	    				print(TAG,"payMode = " + payMode);
   	    				tanchu();
   	    	    	}else if(Sps.payCore.kid(Sps.ptPaths[Sps.payTools_Index].i).equals("09")
   	    	    			&& Sps.payCore.tid(Sps.ptPaths[Sps.payTools_Index].i, Sps.ptPaths[Sps.payTools_Index].j).equals("B01")
   	    	    			&& Sps.payCore.orgid(Sps.ptPaths[Sps.payTools_Index].i, Sps.ptPaths[Sps.payTools_Index].j, Sps.ptPaths[Sps.payTools_Index].k).equals("A0000002")){ // 移动wap支付
   	    	    		payMode = CMCC_WAP;
   	    				print(TAG,"payMode = " + payMode);
   	    				tanchu();
   	    	    	}else{ // 内部账户支付（需要密码）
   	    	    		print(TAG,"内部账户支付（需要密码）");
   	    	    		Intent intent = new Intent();
   	    	    		intent.setClass( RXCheckout.this, RXPayUI.class );
   	    	    		// CLEAR_TOP removes activities above an existing RXPayUI in the task
   	    	    		// instead of stacking a new one on top of them.
   	    	    		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ); 
   	    	    		RXCheckout.this.startActivity( intent );
   	    	    	}  						
   					break;
   					
   				case 2://银联
   					print("UnionPayTN=======" + Sps.payCore.GETUnionPayTN());   					
   					// The transaction number comes from the ThirdPartyData call in tanchu, and the
   					// payment result arrives in onActivityResult; the break inside the if keeps
   					// getDetection from running after startPay.
   					if (UPPayAssistEx.checkInstalled(myActivity)) {
   						UPPayAssistEx.startPay(RXCheckout.this, null, null, Sps.payCore.GETUnionPayTN(), Protocol.yinLian_type);
   						break;
   					}
   					getDetection(myActivity);
   					break;
   				case 3://移动wap
   					print("CmccWapUrl=======" + Sps.payCore.GETCmccWapUrl());
   					Intent intent = new Intent();
   					// ACTION_VIEW with the URL from GETCmccWapUrl lets the system open it in an
   					// app that handles that link.
   					intent.setAction("android.intent.action.VIEW");    
   					Uri content_url = Uri.parse(Sps.payCore.GETCmccWapUrl());   
   					intent.setData(content_url);  
   					RXCheckout.this.startActivity(intent);  					
   					break;
   				case EXITSPS:
               		final String strMsg = (String)msg.obj;
                	final MaterialDialog materialDialog = new MaterialDialog(RXCheckout.this);
                	// Touching outside does not close the dialog, so only the confirm button
                	// closes it, which then calls Cache.tuiChui.
                	materialDialog.setMessage(strMsg) .setCanceledOnTouchOutside(false);
                	materialDialog.setPositiveButton("确定", new View.OnClickListener() {
                		@Override
                		public void onClick(View v) {
                			materialDialog.dismiss();
                			Cache.tuiChui();
                		}
                	});
                	materialDialog.show();
               		break; 
   			}
   		}
   	};
   	
   	/**
   	 * Set in handler just before tanchu is called; tanchu reads it to choose which message to
   	 * send.
   	 */
   	int payMode;
   	/**
   	 * These are payMode values, not handler codes: tanchu turns UNION_PAY into message 2 and
   	 * CMCC_WAP into message 3.
   	 */
   	final int UNION_PAY = 3; // 银联支付
   	
   	final int CMCC_WAP = 4; // 移动wap支付
   	
   	/**
   	 * Both branches call ThirdPartyData on a worker thread and differ only in the success message;
   	 * errors go to message 1, and any other payMode starts nothing.
   	 */
   	private void tanchu(){
	   	if(payMode == UNION_PAY){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Protocol.sps.ThirdPartyData(); // 调用第三方接口 
				    
				    if(Sps.ReturnCode==0){			    	
				    	Message msg_jump = new Message();
				    	msg_jump.what = 2;   	    						    	
				    	handler.sendMessage(msg_jump);
				    }else{
				    	Message msg_error = new Message();
				    	msg_error.what = 1;
				    	handler.sendMessage(msg_error);
				    }
				}
			});	    	
			thread.start();
	   	}else if(payMode == CMCC_WAP){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Protocol.sps.ThirdPartyData(); // 调用第三方接口 
				    
				    if(Sps.ReturnCode==0){			    	
				    	Message msg_jump = new Message();
				    	msg_jump.what = 3;   	    						    	
				    	handler.sendMessage(msg_jump);
				    }else{
				    	Message msg_error = new Message();
				    	msg_error.what = 1;
				    	handler.sendMessage(msg_error);
				    }
				}
			});	    	
			thread.start();
		}
	}
   	
   	@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   	try{
	   		// Reads the "pay_result" extra; a missing intent or extra throws and ends in the empty
	   		// catch, so nothing is reported.
	   		String str = data.getExtras().getString("pay_result");
	   		print("银联返回===================" + str);
	   		// A result of "success", in any letter case, stores response code "100000" and text
	   		// "成功" before reporting and calling Cache.tuiChui; any other value reports "failed"
	   		// and leaves the checkout open.
	   		if(str.equalsIgnoreCase("success")){
	   			Sps.payCore.SETrespCode("100000");
	   			Sps.payCore.SETrespResult("成功");
	   			Protocol.sps.fanhuiJson(this, "success");
	   			Cache.tuiChui();
	   		}else{	   			
	   			Protocol.sps.fanhuiJson(this, "failed");
	   		}
	   	}catch(Exception e){
	   	}
   	}
}
