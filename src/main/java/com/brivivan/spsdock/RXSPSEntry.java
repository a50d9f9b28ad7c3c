package com.brivivan.spsdock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.brivivan.sandlife.base.BaseActivity;
import com.brivivan.sps.Cache;
import com.brivivan.sps.Protocol;
import com.brivivan.sps.SandService;
import com.brivivan.sps.Sps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RXSPSEntry extends BaseActivity
{
	// 升级apk存储名称
	private static String				fileName;
	// 更新进度条
	private static ProgressBar progressBar;
	// 下载data
	private static TextView rxspSentry_TextView;
	// 检测更新
	private static TextView sand_Dataloading_TextView;
	// 检测更新界面背景
	private static RelativeLayout rxspSentry_RelativeLayout;
	// 程序所在公司
	private static TextView sand_Name_text02;
	// 版本号
	private static TextView sand_text01;
	// 版本当前地址
	private static TextView sand_text02;
	// log标识
	private static final String TAG = RXSPSEntry.class.getSimpleName();
	public static boolean flag = true;
	/**
	 * Set true by every download outcome, success or failure, so that the delayed progress
	 * runnables in download stop overwriting the real state.
	 */
	private static boolean isfinish = false;
	private ImageView pay_Imageiew_00;
	private PackageInfo pinfo;
	/**
	 * The no-argument Handler binds to the looper of the thread that initialises this class, so
	 * messages sent from worker threads and download callbacks are all handled on that one thread;
	 * the view and dialog calls below depend on it being the UI thread.
	 */
	public static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				// 上线更新
				case 10086:
					if (msg.getData() != null)
					{
						String json = msg.getData().getString("json");
						// Only a "json" value of "0" leads to parsing "jsonString"; any other
						// value shows the server-access-failure dialog.
						if (json.equals("0"))
						{
							String jsonString = msg.getData().getString("jsonString");
							try
							{
								final JSONObject jsonObject = new JSONObject(jsonString);
								String respCode = jsonObject.getString("respCode");
								// respCode "ver0003" goes straight to loading, "ver0002" offers an
								// update, and any other code shows the server's respResult text.
								if (respCode.equals("ver0003"))
								{
									// Loading runs on a new thread and its outcome is read from
									// Sps.ReturnCode afterwards: 0 posts message 1, which opens
									// RXCheckout, and anything else posts 2, which shows the error
									// dialog.
									Thread thread = new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											Protocol.sps.Loading();
											if (Sps.ReturnCode == 0)
											{
												Message msg_jump = new Message();
												msg_jump.what = 1;
												handler.sendMessage(msg_jump);
											}
											else
											{
												Message msg_exit = new Message();
												msg_exit.what = 2;
												handler.sendMessage(msg_exit);
											}
										}
									});
									thread.start();
								}
								else if (respCode.equals("ver0002"))
								{
									JSONObject jsonObject2 = new JSONObject(jsonObject.getString("chkResult"));
									final String url = jsonObject2.getString("apkPath");
									String UpdContent = jsonObject2.getString("updContent");
									String Version = jsonObject2.getString("version");
									// Kept in the static field so update() can find the same file
									// after the download; a version of "2.1" gives "pay_2.1.apk".
									fileName = "pay_" + Version + ".apk";
									final String IsEnforce = jsonObject2.getString("isEnforce");
									AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
									builder.setTitle("发现新版本:V" + Version);
									builder.setMessage(UpdContent);
									builder.setPositiveButton("立刻更新", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											sand_Dataloading_TextView.setText("正在下载,请稍等...");
											rxspSentry_RelativeLayout.setVisibility(View.VISIBLE);
											// Saves to the external storage root when it is
											// mounted, otherwise to the app's private files
											// directory; update() makes the same mounted check
											// when it looks for the file.
											if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
											{
												download(url, Environment.getExternalStorageDirectory(), fileName);
											}
											else
											{
												download(url, myActivity.getFilesDir(), fileName);
											}
											dialog.dismiss();
										}
									});
									// Only isEnforce "0" adds a cancel button, which continues
									// into loading just like ver0003; for any other value the
									// update button is the only way out, since the dialog is also
									// made non-cancelable.
									if (IsEnforce.equals("0"))
									{
										builder.setNeutralButton("取消更新", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												Thread thread = new Thread(new Runnable()
												{
													@Override
													public void run()
													{
														Protocol.sps.Loading();
														if (Sps.ReturnCode == 0)
														{
															Message msg_jump = new Message();
															msg_jump.what = 1;
															handler.sendMessage(msg_jump);
														}
														else
														{
															Message msg_exit = new Message();
															msg_exit.what = 2;
															handler.sendMessage(msg_exit);
														}
													}
												});
												thread.start();
												dialog.dismiss();
											}
										});
									}
									builder.setCancelable(false).create().show();
								}
								else
								{
									showAlertDialog(jsonObject.getString("respResult"),false);
								}
							}
							catch (JSONException e)
							{
								showAlertDialog("返回数据异常",false);
								e.printStackTrace();
							}
						}
						else
						{
							showAlertDialog("服务器访问失败",false);
						}
					}
					break;
				case 20172:
					Bundle bundle = msg.getData();
					int size = bundle.getInt("size");
					progressBar.setProgress(size);
					// download sets the maximum to 100, so x equals size: a size of 100 gives 100,
					// which triggers the install path below.
					int x = (int) ((float) size / progressBar.getMax() * 100);
					rxspSentry_TextView.setText("数据已下载" + x + "%");
					flag = true;
					if (x == 100)
					{
						flag = false;
						sendToast(myActivity, "下载完成");
						// update() starts the installer before this activity finishes and the
						// process is killed.
						update();
						myActivity.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					break;
				// 跳转界面
				case 1:
					Intent intent = new Intent();
					intent.setClass(myActivity, RXCheckout.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					myActivity.startActivity(intent);
					myActivity.finish();
					break;
				// 升级协议异常
				case 1101:
					MaterialDialog mDialog = new MaterialDialog(myActivity);
					mDialog.setTitle("出现如下错误");
					mDialog.setMessage("服务器访问失败,请稍后重试");
					mDialog.setPositiveButton("确定", new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mDialog.dismiss();
							Cache.tuiChui();
						}
					});
					mDialog.show();
					break;
				case 2:
					MaterialDialog mDialog2 = new MaterialDialog(myActivity);
					mDialog2.setTitle("出现如下错误");
					// Codes 1 to 5 each get a message, with code 3 using the server's own result
					// text; any other code leaves the message unset.
					switch (Sps.ReturnCode)
					{
						/** 内部错误 * */
						case 1:
							/** 通信协议错误 * */
							mDialog2.setMessage("通信协议错误, 请重试");
							break;
						/** 报文校验错误 * */
						case 2:
							mDialog2.setMessage("报文校验错误, 请重试");
							break;
						/** 后台返回错误 * */
						case 3:
							mDialog2.setMessage(Sps.payCore.GETrespResult());
							break;
						/** 报文数据错误 * */
						case 4:
							mDialog2.setMessage("数据身份校验错误, 请退出");
							break;
						/** 服务器访问失败 * */
						case 5:
							mDialog2.setMessage("服务器访失败");
							break;
					}
					mDialog2.setPositiveButton("确定", new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mDialog2.dismiss();
							Cache.tuiChui();
						}
					});
					mDialog2.setCancelable(false);
					mDialog2.show();
					break;
				default:
					break;
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true consumes the back key, so the activity is left only through the dialog's
		// confirm button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			final MaterialDialog mDialog = new MaterialDialog(myActivity);
			mDialog.setTitle("提示");
			mDialog.setMessage("确定要退出吗？");
			mDialog.setPositiveButton("确定", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDialog.dismiss();
					Cache.tuiChui();
				}
			});
			mDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		print("**************重新启动***************" + this);
		// On first launch this runs right after the call in onCreate, so getRefresh is invoked
		// twice.
		getRefresh(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rxspsentry);
		Cache.add(this);
		getRefresh(this);
		Cache.setmContext(this);
		progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
		sand_Dataloading_TextView = (TextView) findViewById(R.id.Sand_Dataloading_TextView);
		// 渐变字体着色
		Shader shader = new LinearGradient(0, 0, 200, 200, 0xFF329EA8, 0xFFFF990C, Shader.TileMode.CLAMP);
		sand_Dataloading_TextView.getPaint().setShader(shader);
		sand_Dataloading_TextView.setShadowLayer(3, 0, 3, Color.WHITE);
		rxspSentry_TextView = (TextView) findViewById(R.id.RxspSentry_TextView);
		rxspSentry_RelativeLayout = (RelativeLayout) findViewById(R.id.RxspSentry_RelativeLayout);
		pay_Imageiew_00 = (ImageView) findViewById(R.id.Pay_Imageiew_00);
		sand_text01 = (TextView) findViewById(R.id.Sand_text01);
		sand_text02 = (TextView) findViewById(R.id.Sand_text02);
		sand_Name_text02 = (TextView) findViewById(R.id.Sand_Name_text02);
		try
		{
			pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		sand_text01.setText("版本:" + pinfo.versionName);
		rxspSentry_RelativeLayout.setVisibility(View.GONE);
		Intent curIntent = getIntent();
		String data = null;
		// "key_radio" and "pay_type" must be present: a missing one throws on equals, and the
		// catch finishes the activity.
		try
		{
			data = curIntent.getStringExtra("data");
			Log.i(TAG, "data = " + data);
			Protocol.key_radio = curIntent.getStringExtra("key_radio");
			if (Protocol.key_radio.equals("comsandbus"))
			{
				sand_Name_text02.setText("Example Payments Ltd.");
				// 公司名称左侧图标
				Drawable drawable = getResources().getDrawable(R.drawable.payment_logo);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				sand_Name_text02.setCompoundDrawables(drawable, null, null, null);
				pay_Imageiew_00.setImageResource(R.drawable.logo_payment);
			}
			else
			{
				sand_Name_text02.setText("Sample Trading Ltd.");
				// 公司名称左侧图标
				Drawable drawable = getResources().getDrawable(R.drawable.pay_logo);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				sand_Name_text02.setCompoundDrawables(drawable, null, null, null);
				pay_Imageiew_00.setImageResource(R.drawable.logo);
			}
			String type = curIntent.getStringExtra("pay_type");
			// A pay_type of "0" sets typeUrl true, turns printing off and hides the version label;
			// any other value marks the label with "_UAT" and shows it. Both branches assign
			// typeUrl before Protocol.setUrl() is called.
			if (type.equals("0"))
			{
				Protocol.typeUrl = true;
				print = false;
				sand_text02.setText("版本:" + pinfo.versionName);
				sand_text02.setVisibility(View.GONE);
			}
			else
			{
				Protocol.typeUrl = false;
				print = true;
				sand_text02.setText("版本:" + pinfo.versionName + "_UAT");
				sand_text02.setVisibility(View.VISIBLE);
			}
			Protocol.setUrl();
			Sps.payCore.SetMerData(data);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			finish();
		}
		// The update check, and loading after it, start only with a network connection; otherwise a
		// dialog is shown.
		if (isConnectInternet(this))
		{
			// Query fragments for the version check, carrying the installed versionName so the
			// server can compare it.
			String[] content_arr =
					{
							"&useVer=" + pinfo.versionName, "&verType=0", "&pjtType=004", "&apiName=" + Protocol.APiupdateVer
					};
			SandService.sendProtocol(Protocol.updateVer, content_arr, "0");
		}
		else
		{
			showAlertDialog("请检查网络后再试",true);
		}
		Protocol.logprt.Show(data);
	}

	static void update()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File apk;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Returns without installing when the signature check fails, leaving the downloaded
			// file in place.
			apk = new File("/sdcard/" + fileName);
		}
		else
		{
			apk = new File(myActivity.getFilesDir() + "/" + fileName);
		}
		if (!hasAppSignature(apk))
		{
			return;
		}
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		myActivity.startActivity(intent);
	}

	/**
	 * True only when the archive parses with at least one signature, declares this app's package
	 * name, and its signature array equals the installed one element by element in the same order;
	 * an unreadable archive or a lookup failure gives false.
	 */
	private static boolean hasAppSignature(File apk)
	{
		PackageManager pm = myActivity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0)
		{
			return false;
		}
		try
		{
			PackageInfo installed = pm.getPackageInfo(myActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			return myActivity.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * AsyncHttpClient saves the response to its own file first; onSuccess then copies it to
	 * savedir/fileName and reports through the handler, with 20172 for success and 1101 for any
	 * failure.
	 */
	protected static void download(String path, final File savedir, final String fileName)
	{
		progressBar.setMax(100);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(path, new FileAsyncHttpResponseHandler(myActivity)
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, File response)
			{
				if (response != null)
				{
					try
					{
						if (!savedir.exists())
						{
							savedir.mkdirs();
						}
						File file = new File(savedir, fileName);
						// Rejects names that would escape savedir: "../x.apk" resolves to a parent
						// outside it, so the IOException leads to message 1101.
						File parent = file.getCanonicalFile().getParentFile();
						if (parent == null || !parent.equals(savedir.getCanonicalFile()))
						{
							throw new IOException("invalid file name: " + fileName);
						}
						// An older copy from an earlier attempt is deleted so that the stream
						// writes a fresh file.
						if (file.exists())
						{
							file.delete();
						}
						FileOutputStream out = new FileOutputStream(file);
						FileInputStream in = new FileInputStream(response);
						byte[] inOutb = new byte[1024];
						int len = 0;
						// Copies in 1 KB chunks until read returns -1 at end of stream.
						while ((len = in.read(inOutb)) > 0)
						{
							out.write(inOutb, 0, len);
						}
						in.close();
						out.close();
						// Set before the success message is sent so that any fake progress step
						// still queued becomes a no-op and cannot lower the bar after 100%.
						isfinish = true;
						Message msg = new Message();
						Bundle bundle = new Bundle();
						msg.what = 20172;
						bundle.putInt("size", 100);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
					catch (Exception e)
					{
						isfinish = true;
						Message msg = new Message();
						msg.what = 1101;
						handler.sendMessage(msg);
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, File response)
			{
				isfinish = true;
				Message msg = new Message();
				msg.what = 1101;
				handler.sendMessage(msg);
			}
		});
		/*
		 * 模拟进度条更新
		 */
		progressBar.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isfinish)
				{
					int length = 20;
					int x = (int) ((float) length / 100 * 100);
					progressBar.setProgress(length);
					rxspSentry_TextView.setText("数据已下载" + x + "%");
					progressBar.postInvalidate();
					rxspSentry_TextView.postInvalidate();
				}
			}
		});
		progressBar.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isfinish)
				{
					int length = 50;
					int x = (int) ((float) length / 100 * 100);
					progressBar.setProgress(length);
					rxspSentry_TextView.setText("数据已下载" + x + "%");
					progressBar.postInvalidate();
					rxspSentry_TextView.postInvalidate();
				}
			}
		}, 2000);
		progressBar.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isfinish)
				{
					int length = 80;
					int x = (int) ((float) length / 100 * 100);
					progressBar.setProgress(length);
					rxspSentry_TextView.setText("数据已下载" + x + "%");
					progressBar.postInvalidate();
					rxspSentry_TextView.postInvalidate();
				}
			}
		}, 3000);
	}
}
