/*
 * Lets a signed-in user top up their balance. It loads the account name and balance, takes a
 * payment method and an amount, and creates a recharge order on the server; for method 1 it then
 * fetches Alipay settings and runs the Alipay SDK. Each server reply is read the same way: an
 * outer JSON whose "safejson" string is decoded by SafeEncode.decodeZhaocai into the JSON that
 * holds success and error_code. An error_code of 2 clears the stored token and opens UsrLogin.
 * onDoRechargeResult stores the order fields, and these are read later when the Alipay order
 * string is built. The SDK runs on its own thread and reports back through mHandler.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PaySuccessDialog;
import com.obvador.tianyuan.object.AliPayResult;
import com.obvador.tianyuan.object.AliSignUtils;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import org.json.JSONObject;

public class InputAccount extends PageSingle
    {
    /**
     * These two labels are filled by onRechargeResult with the masked user name and the formatted
     * balance.
     */
    TextView accountText;
    TextView balanceText;
    /**
     * The amount field; its TextWatcher keeps at most two decimals and stops leading zeros before
     * digits.
     */
    EditText inputAccount;
    /**
     * Animated spinner shown while getRechargeData waits; onRechargeResult hides it whatever the
     * outcome.
     */
    ImageView loadImage;
    /**
     * Request code for the login page opened after error_code 2 on the balance request.
     * onPagementResult reloads on OK and closes the page on cancel.
     */
    final int REQUEST_LOGIN = 1;
    final int REQUEST_INPUT = 2;
    /**
     * 1 is zhiSelect, 2 is bankIcn and 3 is weiXinIcn. onBuild sets 1, and only 1 goes on to the
     * Alipay flow in onDoRechargeResult.
     */
    int pay_type = -1;
    /**
     * Used only to delay closing the page after a successful payment.
     */
    Handler handler = new Handler();
    // 充值订单信息   
    int pay_id;
    /**
     * Set from the server's payinfo object in onDoRechargeResult. pay_no and notify_url go into
     * the Alipay order string, and amount and title are passed to ZhiFuBao.
     */
    String pay_no;
    String amount;
    String title;
    String notify_url;
    // 弹出框   
    LoadingDialog loadDialog;
    /**
     * loadDialog covers the order and settings requests; payDialog is shown for two seconds after
     * a 9000 result, before the page closes.
     */
    PaySuccessDialog payDialog;
    // 阿里Pay   
    private static final int SDK_PAY_FLAG = 1;
    @Override
    public void onBuild()
        {
        // Views and listeners are bound before getRechargeData is called last, so its result
        // handler finds loadImage, accountText and balanceText already set.
        setContentView( R.layout.input_account );
        loadDialog = new LoadingDialog( this );
        payDialog = new PaySuccessDialog( this );
        Button closeBttn = (Button)findViewById( R.id.closeBttn );
        closeBttn.setOnClickListener( new View.OnClickListener()
            {
            @Override
            public void onClick( View v )
                {
                close();
                }
            });
        Button inputRecord = (Button)findViewById( R.id.inputRecord );
        inputRecord.setOnClickListener( new View.OnClickListener()
            {
            @Override
            public void onClick( View v )
                {
                PageIntent intent = new PageIntent( InputAccount.this, InputRecord.class );
                startPagement( intent );
                }
            });
        // 支付方式
        accountText = (TextView)findViewById( R.id.accountText );
        balanceText = (TextView)findViewById( R.id.balanceText );
        inputAccount = (EditText)findViewById( R.id.inputAccount );
        loadImage = (ImageView)findViewById( R.id.loadImage );
        final FrameLayout zhiSelect = (FrameLayout)findViewById( R.id.zhiSelect );
        final FrameLayout bankIcn = (FrameLayout)findViewById( R.id.bankIcn );
        final FrameLayout weiXinIcn = (FrameLayout)findViewById( R.id.weiXinIcn );
        // pay_type starts at 1 with the matching tile marked selected. Each tile listener below
        // sets its own code and clears the other two tiles, so only one tile looks selected at a
        // time.
        this.pay_type = 1;
        zhiSelect.setSelected( true );
        zhiSelect.setOnClickListener( new View.OnClickListener()
            {
            @Override
            public void onClick( View v )
                {
                InputAccount.this.pay_type = 1;
                zhiSelect.setSelected( true );
                bankIcn.setSelected( false );
                weiXinIcn.setSelected( false );
                }
            });
        bankIcn.setOnClickListener( new View.OnClickListener()
            {
            @Override
            public void onClick( View v )
                {
                InputAccount.this.pay_type = 2;
                zhiSelect.setSelected( false );
                bankIcn.setSelected( true );
                weiXinIcn.setSelected( false );
                }
            });
        weiXinIcn.setOnClickListener( new View.OnClickListener()
            {
            @Override
            public void onClick( View v )
                {
                InputAccount.this.pay_type = 3;
                zhiSelect.setSelected( false );
                bankIcn.setSelected( false );
                weiXinIcn.setSelected( true );
                }
            });
        // 输入框判断
        inputAccount.addTextChangedListener( new TextWatcher()
            {
            // Rewrites the text in place while typing. setText here fires this watcher again with
            // the new text, so each rule must leave text the others accept. For example, "12.345"
            // becomes "12.34", "." becomes "0." and "07" becomes "0".
            public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                if(s.toString().contains("."))
                    {   
                    // Counts the characters after the first dot; more than two cuts the text to
                    // the dot plus two digits and puts the cursor at the end.
                    if(s.length()-1-s.toString().indexOf(".")>2)
                        {   
                        s = s.toString().subSequence(0, s.toString().indexOf(".")+3);
                        inputAccount.setText(s);
                        inputAccount.setSelection(s.length());
                        }
                    }
                // 判断.   
             if(s.toString().trim().substring(0).equals("."))
                {   
                    // A lone dot gets a leading zero, and the cursor goes after the dot at
                    // position 2.
                    s = "0"+s;
                    inputAccount.setText(s);
                    inputAccount.setSelection(2);
                }
               // 判断0.0   
             if(s.toString().startsWith("0")
                     &&s.toString().trim().length()>1)
                {   
                    // A leading 0 may only be followed by a dot; otherwise the text is cut back to
                    // "0". "0.5" stays, while "00" and "05" both become "0".
                    if(!s.toString().substring(1, 2).equals("."))
                        {   
                            inputAccount.setText(s.subSequence(0, 1));
                            inputAccount.setSelection(1);
                            return;
                        }
                }
                }   
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }   
            public void afterTextChanged(Editable s)
                {
                }   
            });
        Button inputCommit = (Button)findViewById( R.id.inputCommit );
        inputCommit.setOnClickListener( new View.OnClickListener()
            {
            @Override
            public void onClick( View v )
                {
                // Checks run in order: empty, not positive, no method, no token. Only when all
                // pass does getDoRechargeData submit the parsed amount.
                String account = inputAccount.getText().toString().trim();
                if ( TextUtils.isEmpty( account ))
                    {
                    doToast( "请输入充值金额" );
                    }
                else if ( Float.valueOf( account ) <= 0 )
                    {
                    doToast( "充值金额必须大于0" );
                    }
                else if ( InputAccount.this.pay_type == -1 )
                    {
                    doToast( "请选择充值方式" );
                    }
                else
                    {
                    App app = (App)InputAccount.this.getApplication();
                    if ( app.getUserToken() == null )
                        {
                        PageIntent intent = new PageIntent( InputAccount.this, UsrLogin.class );
                        startPagement( intent );
                        }
                    else
                        {
                        getDoRechargeData( Float.valueOf( account ));
                        }
                    }
                }
            });
        // isShow true starts the spinner for the first load; a successful login in
        // onPagementResult reloads the same way.
        getRechargeData( true );
        }
        
    // 充值界面数据
    private void getRechargeData( boolean isShow )
        {
        // Starts the ui_loading animation inside loadImage; onRechargeResult stops showing it by
        // hiding the view and dropping the drawable.
        if ( isShow )
            {
            AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable( R.drawable.ui_loading );
            loadImage.setVisibility( View.VISIBLE );
            loadImage.setImageDrawable( drawable );
            drawable.start();
            }
        App app = (App)getApplication();
        UserToken user = app.getUserToken();
        // userid and token form the JSON body. A failure while filling it is only logged, and the
        // request is still sent.
        JSONObject obj = new JSONObject();
        try
            {
            obj.put( "userid", user.getUserid());
            obj.put( "token", user.getUsrToken());
            }
        catch ( Exception e )
            {
            e.printStackTrace();
            }
        // Both callbacks go to onRechargeResult, and null on error lets it tell a network failure
        // from a bad reply.
        HttpRequest.getInstance().executePost( "https://www.app-server.example/apisecond.php?c=Member&a=recharge" , obj ,
                new HttpRequest.ResultListener()
            {
            @Override
            public void onRightResult( String response )
                {
                onRechargeResult( response );
                }
                
            @Override
            public void onErrorResult( String errorMsg )
                {
                onRechargeResult( null );
                }
            });
        }
        
    private void onRechargeResult( String response )
        {
        loadImage.setVisibility( View.GONE );
        loadImage.setImageDrawable( null );
        boolean success = false;
        String message = "";
        String username = "";
        float balance = 0;
        int error_code = -1;
        try
            {
            // The outer reply must hold a "safejson" string; a missing key or bad format at any
            // step lands in the catch.
            JSONObject result = new JSONObject( response );
            String safejson = result.getString( "safejson" );
            safejson = SafeEncode.decodeZhaocai( safejson );
            JSONObject json = new JSONObject( safejson );
            success = json.getBoolean( "success" );
            error_code = json.getInt( "error_code" );
            if ( success )
                {
                username = json.getString( "username" );
                balance = Float.valueOf( json.getString( "balance" ));
                // The value is not kept, but a successful reply without buyer_email still throws
                // and is handled as a parse failure.
                json.getString( "buyer_email" );
                }
            }
        catch ( Exception e )
            {
            // A null response came from onErrorResult, so it gets the load message; any other
            // exception means the reply could not be parsed.
            if ( response == null )
                {
                message = getResources().getString( R.string.load_exception );
                }
            else
                {
                message = getResources().getString( R.string.analytical_exception );
                }
            success = false;
            }
        if ( success )
            {
            // 手机号码
              if ( username.length() == 11 )
                {
                // An 11-character name is masked to its first three and last four characters, e.g.
                // "12345678901" becomes "123****8901".
                StringBuilder builder = new StringBuilder();
                builder.append( username.substring( 0, 3 ));
                builder.append( "****" );
                builder.append( username.substring( username.length() - 4, username.length()));
                username = builder.toString();
                }
            accountText.setText( MessageFormat.format( "账户  :  {0}", username ));
            // Gives two decimals and at least one integer digit: 12.5 shows as "12.50" and 0 as
            // "0.00".
            DecimalFormat df = new DecimalFormat( "########0.00" );
            String result = df.format( balance );
            balanceText.setText( "余额(元) :  " + result );
            }
        else if ( error_code == 2 )
            {
            // The token is discarded and login opens with REQUEST_LOGIN, so onPagementResult then
            // either reloads this data or closes the page.
            App app = (App)getApplication();
            app.setUserToken( null );
            PageIntent intent = new PageIntent( this, UsrLogin.class );
            startPagementForResult( intent, REQUEST_LOGIN );
            }
        else
            {
            // message is only set in the catch, so a reply that parsed with success false and
            // another error code shows an empty toast text.
            doToast( message );
            }
        }
        
    
    
    // 提交充值
    private void getDoRechargeData( float amount )
        {
        // onDoRechargeResult hides this dialog, and getAliPayData shows it again when the Alipay
        // step follows.
        loadDialog.show();
        App app = (App)getApplication();
        UserToken user = app.getUserToken();
        JSONObject obj = new JSONObject();
        try
            {
            obj.put( "userid", user.getUserid());
            obj.put( "token", user.getUsrToken());
            // Going through Float.toString sends the decimal as typed rather than the float's
            // binary value widened: 0.1f goes out as 0.1, not 0.10000000149011612.
            obj.put( "amount", Double.parseDouble( Float.toString( amount )));
            obj.put( "pay_type", pay_type );
            obj.put( "phonetype", 2 );
            }
        catch ( Exception e )
            {
            e.printStackTrace();
            }
        // As with the balance request, a failure building the body is only logged, and both
        // callbacks feed one handler, with null on network error.
        HttpRequest.getInstance().executePost(
                "https://www.app-server.example/apisecond.php?c=Member&a=dorecharge" , obj ,new HttpRequest.ResultListener()
            {
            @Override
            public void onRightResult( String response )
                {
                onDoRechargeResult( response );
                }
                
            @Override
            public void onErrorResult( String errorMsg )
                {
                onDoRechargeResult( null );
                }
            });
        }
        
    private void onDoRechargeResult( String response )
        {
        loadDialog.hide();
        boolean success = false;
        String message = "";
        int error_code = -1;
        try
            {
            JSONObject result = new JSONObject( response );
            String safejson = result.getString( "safejson" );
            safejson = SafeEncode.decodeZhaocai( safejson );
            JSONObject json = new JSONObject( safejson );
            success = json.getBoolean( "success" );
            error_code = json.getInt( "error_code" );
            if ( success )
                {
                // The order fields are overwritten only when RegHelper.getJSONObjectText returns
                // true for payinfo; otherwise they keep their earlier values while success stays
                // true.
                if ( RegHelper.getJSONObjectText( json, "payinfo" ))
                    {
                    json = json.getJSONObject( "payinfo" );
                    this.pay_id = json.getInt( "pay_id" );
                    this.pay_no = json.getString( "pay_no" );
                    this.amount = json.getString( "amount" );
                    this.title = json.getString( "title" );
                    this.notify_url = json.getString( "notify_url" );
                    }
                }
            }
        catch ( Exception e )
            {
            if ( response == null )
                {
                message = getResources().getString( R.string.load_exception );
                }
            else
                {
                message = getResources().getString( R.string.analytical_exception );
                }
            success = false;
            }
        if ( success )
            {
            // Only pay_type 1 goes on to the Alipay settings request. For 2 and 3, a successful
            // order ends here with nothing more shown.
            if( this.pay_type == 1 )
                {   
                // 获取支付宝源
                getAliPayData();
                }   
            }
        else if ( error_code == 2 )
            {
            App app = (App)getApplication();
            app.setUserToken( null );
            // Here login opens through startPagement, not startPagementForResult with
            // REQUEST_LOGIN as in onRechargeResult.
            PageIntent intent = new PageIntent( this, UsrLogin.class );
            startPagement( intent );
            }
        else
            {
            doToast( message );
            }
        }
        
    //****************************** 支付宝 **********************************************************************************   
    private Handler mHandler = new Handler()
        {
        // A Handler created without a Looper binds to the thread that built the page object. It
        // gets the SDK result string that the pay thread posts under SDK_PAY_FLAG.
        public void handleMessage(Message msg)
            {
            switch (msg.what)
                {
                case SDK_PAY_FLAG:
                    {
                    AliPayResult payResult = new AliPayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签   
                      payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档   
                      if ( TextUtils.equals(resultStatus, "9000"))
                        {
                        payDialog.setMessage( "充值成功" );
                        payDialog.setTimes( 2 );
                        payDialog.show();
                        // Closing waits 2000 ms, matching setTimes(2) on the dialog, then sets
                        // RESULT_OK with no data.
                        handler.postDelayed( new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                setResult( Activity.RESULT_OK, null );
                                close();
                                }
                            }, 2000 );
                        }
                    else
                        {
                        // 判断resultStatus 为非“9000”则代表可能支付失败   
                          // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）   
                          if ( TextUtils.equals(resultStatus, "8000"))
                            {
                            doToast( "支付结果确认中" );
                            }
                        else
                            {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误   
                              doToast( "支付失败" );
                            }
                        }
                    break;
                    }
                default:
                    break;
                }
            };
        };
        /**
         * Builds the order string, signs it with the key from the settings reply, URL-encodes only
         * the signature and joins it with the sign type into payInfo. title serves as both subject
         * and body. out_trade_no and notify_url are read from the fields set in
         * onDoRechargeResult, not from the arguments.
         */
        private void ZhiFuBao( int pay_id , String pay_no, String amount, String title , String notify_url
            , String PARTNER , String SELLER , String RSA_PRIVATE)
            {
              String orderInfo = getOrderInfo( title, title, amount, PARTNER , SELLER);
              // 对订单做RSA 签名   
              String sign = sign(orderInfo, RSA_PRIVATE );
              try
                  {
                  // 仅需对sign 做URL编码   
                  sign = URLEncoder.encode(sign, "UTF-8");
                  }
              catch (UnsupportedEncodingException e)
                  {
                  e.printStackTrace();
                  }
              // 完整的符合支付宝参数规范的订单信息   
              final String payInfo = orderInfo + "&sign=\"" + sign + "\"" + "&" + getSignType();
              Runnable payRunnable = new Runnable()
                  {
                  @Override
                  public void run()
                      {
                      // 构造PayTask 对象   
                      PayTask alipay = new PayTask(getActivity());
                      // 调用支付接口，获取支付结果   
                      String result = alipay.pay(payInfo);
                      // The SDK result goes to mHandler so no view is touched from this worker
                      // thread.
                      Message msg = new Message();
                      msg.what = SDK_PAY_FLAG;
                      msg.obj = result;
                      mHandler.sendMessage(msg);
                      }
                  };
              // 必须异步调用   
              Thread payThread = new Thread(payRunnable);
              payThread.start();
              }
          /**
           * Joins key="value" pairs with &, each value placed as given between double quotes.
           * sign() signs exactly this text, so changing any key, value, order or quoting changes
           * the signed content.
           */
          public String getOrderInfo( String subject, String body, String price
                  , String PARTNER , String SELLER)
              {
              // 签约合作者身份ID   
              String orderInfo = "partner=" + "\"" + PARTNER + "\"";
              // 签约卖家支付宝账号   
              orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
              // 商户网站唯一订单号   
              orderInfo += "&out_trade_no=" + "\"" + this.pay_no + "\"";
              // 商品名称   
              orderInfo += "&subject=" + "\"" + subject + "\"";
              // 商品详情   
              orderInfo += "&body=" + "\"" + body + "\"";
              // 商品金额   
              orderInfo += "&total_fee=" + "\"" + price + "\"";
              // 服务器异步通知页面路径   
              orderInfo += "&notify_url=" + "\"" + this.notify_url + "\"";
                  // 服务接口名称， 固定值   
                  orderInfo += "&service=\"mobile.securitypay.pay\"";
              // 支付类型， 固定值   
              orderInfo += "&payment_type=\"1\"";
              // 参数编码， 固定值   
              orderInfo += "&_input_charset=\"utf-8\"";
              // 设置未付款交易的超时时间   
              // 默认30 分钟，一旦超时，该笔交易就会自动被关闭。   
              // 取值范围：1m～15d。   
              // m-分钟， h-小时， d-天，1c-当天（无论交易何时创建，都在0 点关闭）。   
              // 该参数数值不接受小数点，如1.5h，可转换为90m。   
              orderInfo += "&it_b_pay=\"30m\"";
              // 支付宝处理完请求后， 当前页面跳转到商户指定页面的路径， 可空   
              orderInfo += "&return_url=\"m.alipay.com\"";
              return orderInfo;
              }
          public String sign(String content, String RSA_PRIVATE )
              {
              // payInfo pairs this signature with getSignType, which declares RSA.
              return AliSignUtils.sign(content, RSA_PRIVATE );
              }
          public String getSignType()
              {
              return "sign_type=\"RSA\"";
              }
          private void getAliPayData()
              {
              // Requests partner, seller and key with no body. A network error goes to
              // onDoRechargeResult(null), which hides the dialog and shows the load-failure
              // message.
              loadDialog.show();
              HttpRequest.getInstance().executePost(
                      "https://www.app-server.example/apisecond.php?c=Alipay&a=getPaysetting" , null ,new HttpRequest.ResultListener()
                  {
                  @Override
                  public void onRightResult( String response )
                      {
                      onAliPayResult( response );
                      }
                      
                  @Override
                  public void onErrorResult( String errorMsg )
                      {
                      onDoRechargeResult( null );
                      }
                  });
              }
          private void onAliPayResult( String response )
              {
              loadDialog.hide();
                boolean success = false;
              String message = "";
              int error_code = -1;
              String PARTNER = "";
              String SELLER = "";
              String RSA_PRIVATE = "";
              try
                  {
                  // Uses the same safejson decoding as the other replies; partner, seller and
                  // private_key are read only when RegHelper.getJSONObjectText returns true for
                  // setting.
                  JSONObject result = new JSONObject( response );
                  String safejson = result.getString( "safejson" );
                  safejson = SafeEncode.decodeZhaocai( safejson );
                  JSONObject json = new JSONObject( safejson );
                  success = json.getBoolean( "success" );
                  error_code = json.getInt( "error_code" );
                  if ( success )
                      {
                      if ( RegHelper.getJSONObjectText( json, "setting" ))
                          {
                          json = json.getJSONObject( "setting" );
                          PARTNER = json.getString( "partner" );
                          SELLER = json.getString( "seller" );
                          RSA_PRIVATE = json.getString( "private_key" );
                          }
                      }
                  }
              catch ( Exception e )
                  {
                  if ( response == null )
                      {
                      message = getResources().getString( R.string.load_exception );
                      }
                  else
                      {
                      message = getResources().getString( R.string.analytical_exception );
                      }
                  success = false;
                  }
              if ( success )
                  {
                  // 发起支付宝支付
                  ZhiFuBao( this.pay_id , this.pay_no, this.amount, this.title , this.notify_url
                      , PARTNER , SELLER , RSA_PRIVATE);
                  }
              else if ( error_code == 2 )
                  {
                  App app = (App)getApplication();
                  app.setUserToken( null );
                  PageIntent intent = new PageIntent( this, UsrLogin.class );
                  startPagement( intent );
                  }
              else
                  {
                  doToast( message );
                  }
              }
              
          // 返回结果处理   
          @Override
          public void onPagementResult( int requestCode, int resultCode, Bundle data )
            {
            // Only REQUEST_LOGIN results are handled: a successful login reloads the account data
            // with the spinner, and a cancelled one closes this page.
            if ( requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK )
                {
                getRechargeData( true );
                }
            if ( requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_CANCELED )
                {
                close();
                }
            }
    }
