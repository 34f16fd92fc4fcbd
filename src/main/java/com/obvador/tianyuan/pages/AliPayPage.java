/*
 * Pays for one order through the Alipay SDK. onBuild reads the order's number, amount, title and
 * notify URL from the extras and shows them. It then requests the partner, seller and private key
 * from the server and stores them in static fields. pay builds a quoted key=value order string,
 * signs it and runs PayTask on a new thread, while check asks the same way whether an account
 * exists. Both threads post a Message to mHandler, which shows toasts and, on status 9000, a
 * dialog before returning result -1 and closing.
 */
package com.obvador.tianyuan.pages;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PaySuccessDialog;
import com.obvador.tianyuan.object.AliPayResult;
import com.obvador.tianyuan.object.AliSignUtils;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class AliPayPage extends PageSingle {
	LoadingDialog loadDialog;
	PaySuccessDialog payDialog;


	public static final String RSA_PUBLIC = "";

	/**
	 * These are static, so values loaded by one page instance stay for later ones. pay reads them,
	 * so it depends on getAliPayData's response having filled them.
	 */
	public static String PARTNER = "";
	public static String SELLER = "";
	public static String RSA_PRIVATE = "";

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Created without a Looper, so it runs on the thread that constructs the page. The pay and
	 * check threads reach the UI only through it.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				AliPayResult payResult = new AliPayResult((String)msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 9000 takes the success path. 8000 and every other status only show different
				// toasts and leave the page open.
				if (TextUtils.equals(resultStatus, "9000")) {
					doToast("充值成功");
					payDialog.setMessage("充值成功");
					payDialog.setTimes(3);
					payDialog.show();
					// onClose removes this callback, so it cannot fire after the page is gone.
					handler.postDelayed(runnable, 3000);

					setResult(-1, null);
					close();
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						doToast("支付结果确认中");
					} else {
						doToast("支付失败");
					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				// msg.obj is the Boolean from checkAccountIfExist, appended as text.
				doToast("检查结果为：" + msg.obj);
				break;
			}
			default:
				break;
			}
		};
	};
	Runnable runnable = new Runnable() {
		@Override
		public void run() {}
	};
	Handler handler = new Handler();

	int pay_id;
	String pay_no;
	String amount;
	String title;
	String notify_url;
	TextView product_subject;
	TextView product_payNo;
	TextView product_price;
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.alipay_external);
		this.loadDialog = new LoadingDialog(this);
		this.payDialog = new PaySuccessDialog(this);
		pay_id=getExtras().getInt("pay_id");
		pay_no=getExtras().getString("pay_no");
		amount=getExtras().getString("amount");
		title=getExtras().getString("title");
		notify_url=getExtras().getString("notify_url");

		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		Button pay = (Button)findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});

		Button check = (Button)findViewById(R.id.check);
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check();
			}
		});

		product_subject =(TextView)findViewById(R.id.product_subject);
		product_payNo = (TextView)findViewById(R.id.product_payNo);
		product_price = (TextView)findViewById(R.id.product_price);
		product_subject.setText(title);
		product_payNo.setText(pay_no);
		product_price.setText(amount);

		getAliPayData();
	}

	@Override
	public void onClose() {
		super.onClose();
		handler.removeCallbacks(runnable);
	}



	public void pay() {
		// The title is passed as both subject and body.
		String orderInfo = getOrderInfo(title, title, amount);
		String sign = sign(orderInfo);
		try {
			/**
			 * 仅需对sign 做URL编码
			 */
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The result looks like ...&return_url="m.alipay.com"&sign="<encoded>"&sign_type="RSA". If
		// encoding threw, the raw signature is used.
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"+ getSignType();

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(getActivity());
				// pay returns its result string directly, which is why it runs on this separate
				// thread and the result is posted back to mHandler.
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	public void check() {
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask payTask = new PayTask(getActivity());
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};
		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();
	}

	public void getSDKVersion() {
		PayTask payTask = new PayTask(getActivity());
		String version = payTask.getVersion();
		doToast(version);
	}

	public String getOrderInfo(String subject, String body, String price) {
		// Each value is wrapped in double quotes, so a price of 9.99 yields total_fee="9.99". The
		// trade number is pay_no from the extras.
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		orderInfo += "&out_trade_no=" + "\"" + pay_no + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		orderInfo += "&notify_url=" + "\"" + notify_url + "\"";
		orderInfo += "&service=" + "\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		orderInfo += "&it_b_pay=\"30m\"";
		orderInfo += "&return_url=\"m.alipay.com\"";
		return orderInfo;
	}

	public String getOutTradeNo() {
		// Ten time digits plus the text of a random int, which may start with a minus sign, cut to
		// the first 15 characters.
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);
		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	public String sign(String content) {
		// Signs with whatever RSA_PRIVATE holds at call time.
		return AliSignUtils.sign(content, RSA_PRIVATE);
	}

	public String getSignType() {
		return "sign_type=\"RSA\"";
	}








	/* 获取支付宝配置数据 */
	private void getAliPayData() {
		this.loadDialog.show();
		HttpRequest.getInstance().executePost(
				"https://www.app-host.example/apisecond.php?c=Alipay&a=getPaysetting", null, 
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onDoRechargeResult(response);
					}
					@Override
					public void onErrorResult(String errorMsg) {
						onDoRechargeResult(null);
					}
				});
	}
	private void onDoRechargeResult(String response) {
		// Hidden first so the dialog closes on every outcome, including a failed request.
		this.loadDialog.hide();
		boolean success=false;
		int error_code=-1;
		String message="";

		try{
			// A failed request passes null, which makes this constructor throw and selects the
			// load_exception message. A reply that does not parse selects analytical_exception.
			JSONObject json=new JSONObject(response);
			String safejson=json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json=new JSONObject(safejson);
			success=json.getBoolean("success");
			error_code=json.getInt("error_code");

			if(success) {
				// Keys are replaced only when success is true and RegHelper.getJSONObjectText
				// accepts "setting". Otherwise the earlier static values are kept.
				if(RegHelper.getJSONObjectText(json, "setting")) {
					json = json.getJSONObject("setting");
					PARTNER = json.getString("partner");
					SELLER = json.getString("seller");
					RSA_PRIVATE = json.getString("private_key");
				}
			}
		}catch(Exception e){
			if(response==null) {
				message=getResources().getString(R.string.load_exception);
			}else{
				message=getResources().getString(R.string.analytical_exception);
			}
			success=false;
		}
		// Error code 2 suppresses the toast. An exception thrown before error_code is read leaves
		// it at -1, so the toast is shown.
		if(!success && error_code!=2) {
			doToast(message);
		}
	}
}
