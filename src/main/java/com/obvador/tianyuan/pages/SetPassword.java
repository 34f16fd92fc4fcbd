/*
 * Sets the user's trade password. The page shows the stored username masked as a phone number and
 * requests a verification code for that user. It then runs a 60-second countdown on the code
 * button, validates the two password fields and the code, and posts them. Each request carries the
 * stored user token; a server error_code 2 on submit clears the token and opens login. On success
 * the page sets RESULT_OK and closes, and onClose cancels any pending countdown or code request.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;

import org.json.JSONObject;

/**
 * 交易密码类
 */
public class SetPassword extends PageSingle {
    EditText tradPassword;

    EditText againTradPassword;

    TextView Phone;
    EditText Verify;
    Button Complete;
    Button verifyBttn;
    /**
     * Running countdown, set back to null when it finishes; onClose cancels it if it is still set.
     */
    CountDownTimer countTimer;
    /**
     * Handle of the pending code request, kept so onClose can cancel it.
     */
    HttpSubtask verifyTask;
    LoadingDialog loadDialog;

    @Override
    public void onBuild() {
        setContentView(R.layout.set_password);
        loadDialog = new LoadingDialog(this);

        tradPassword = (EditText) this.findViewById(R.id.tradPassword);
        againTradPassword = (EditText) this.findViewById(R.id.againTradPassword);

        Phone = (TextView) this.findViewById(R.id.tradPhone);
        Verify = (EditText) this.findViewById(R.id.tradVerify);


        verifyBttn = (Button) this.findViewById(R.id.tradVerifyBttn);
        // The code button starts in its enabled colours, the same pair that is restored after a
        // countdown or a failure.
        verifyBttn.setBackgroundColor(0xB0ee9b00);
        verifyBttn.setTextColor(0xffffffff);

        App app = (App) getApplication();
        UserToken user = app.getUserToken();

        // Keeps the first and last three characters of the username around five asterisks, so
        // "abcdefghijk" becomes "abc*****ijk". A user token must already be stored.
        String phones = user.getUsername().substring(0, 3) + "*****" + user.getUsername().substring(user.getUsername().length()- 3, user.getUsername().length());
        Phone.setText(Html.fromHtml("请输入手机号<font color='#ee9b00'>" + phones + "</font>收到的验证码"));



        Button closeBttn = (Button) this.findViewById(R.id.closeBttn);
        closeBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        // Hides the keyboard before asking for a code.
        verifyBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideInputOnEnter(againTradPassword);

                requestVerify();
            }
        });

        Complete = (Button) this.findViewById(R.id.tradComplete);
        Complete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideInputOnEnter(Verify);

                onClickCheck();
            }
        });
    }

    @Override
    public void onClose() {
        if (countTimer != null) {
            countTimer.cancel();
        }

        if (verifyTask != null) {
            verifyTask.cancle();
            verifyTask = null;
        }
    }

    //点击校验
    private void onClickCheck() {
        // Inputs are trimmed and then checked in a fixed order; only the first failing rule is
        // toasted.
        String password = tradPassword.getText().toString().trim();
        String repssword = againTradPassword.getText().toString().trim();
        String messagecode = Verify.getText().toString().trim();


        // Passwords under six characters are rejected and longer ones pass. The code must be
        // exactly four characters, so "123" and "12345" both fail.
        if (TextUtils.isEmpty(password)) {
            this.doToast("请填写交易密码");
        }else
            if (password.length() < 6)
            {
                this.doToast("请填写六位交易密码");
            }else
                if (TextUtils.isEmpty(repssword)) {
                this.doToast("请填写确认交易密码");
            }else
                if (repssword.length() <6)
                {
                    this.doToast("请填写六位确认交易密码");
                }else
                if (TextUtils.isEmpty(messagecode))
                {
                    this.doToast("请填写验证码");
                }else
                if (messagecode.length() != 4)
                {
                    this.doToast("请填写四位验证码");
                }else
                if (!password.equals(repssword))
                {
                    // On a mismatch both password fields are cleared so they are entered again
                    // together; the code field is kept.
                    this.doToast("交易密码与确认交易密码不一致");
                    tradPassword.setText("");
                    againTradPassword.setText("");
                }else
                {
                  // Both password copies are sent, so the server also receives the repeated entry.
                  getSetPasswordData(password, repssword, messagecode);
                }
    }


    /**
     * 请求设置交易密码
     */
    private void getSetPasswordData(String password, String repssword, String messagecode) {
        // onSetPasswordResult hides the loading dialog again for both outcomes.
        loadDialog.show();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        JSONObject obj = new JSONObject();

        try {
            obj.put("userid", user.getUserid());
            obj.put("token", user.getUsrToken());
            obj.put("password", password);
            obj.put("repssword", repssword);
            obj.put("messagecode", messagecode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A transport error is passed as null, which makes the parse fail and selects the
        // load-failure message.
        HttpRequest.getInstance().executePost("https://www.farmapp.example/apisecond.php?c=Member&a=SetTraderPassword", obj, new HttpRequest.ResultListener() {
            public void onRightResult(String response) {
                onSetPasswordResult(response);
            }

            public void onErrorResult(String errorMsg) {
                onSetPasswordResult(null);
            }
        });
    }

    private void onSetPasswordResult(String response) {
        loadDialog.hide();

        boolean success;
        int error_code = -1;
        String message = null;
        try {
            JSONObject json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = SafeEncode.decodeZhaocai(safejson);

            JSONObject tempJson = new JSONObject(safejson);
            // getBoolean, getInt and getString throw when a key is missing, so an incomplete reply
            // is reported as a parse failure.
            success = tempJson.getBoolean("success");
            error_code = tempJson.getInt("error_code");
            message = tempJson.getString("message");

        } catch (Exception e) {
            if (response == null) {
                message = getResources().getString(com.obvador.tianyuan.R.string.load_exception);
            } else {
                message = getResources().getString(com.obvador.tianyuan.R.string.analytical_exception);
            }
            success = false;
        }

           // The result is set before close(), so the caller sees RESULT_OK; the server message is
           // still toasted.
           if (success ){
               setResult(Activity.RESULT_OK, null);
               close();
                doToast(message);
            } else
        if (error_code == 2) {
            App app = (App) getApplication();
            app.setUserToken(null);
            PageIntent intent = new PageIntent(this, UsrLogin.class);
            startPagement(intent);
        } else {
            this.doToast(message);
        }

    }
     /////////////////////////////////////获得验证码////////////////////////////////////////////////////

    /**
     * 请求默认验证码
     */
    public void requestVerify() {
        // The button is disabled while the request runs; only a failed reply or the end of the
        // countdown enables it again.
        verifyBttn.setBackgroundColor(0xB0ee9b00);
        verifyBttn.setTextColor(0xffffffff);
        verifyBttn.setText("获取中...");
        verifyBttn.setEnabled(false);

        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        JSONObject obj = new JSONObject();
        try {
            obj.put("userid", user.getUserid());
            obj.put("token", user.getUsrToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The returned task is stored so that closing the page can cancel the request.
        verifyTask = HttpRequest.getInstance().executePost("https://www.farmapp.example/apisecond.php?c=Member&a=sendMessageCode", obj, new HttpRequest.ResultListener() {
            public void onRightResult(String response) {
                onVerifyResult(response);
            }

            public void onErrorResult(String errorMsg) {
                onVerifyResult(null);
            }
        });
    }

    /**
     * 请求验证码返回
     *
     * @param response
     */
    public void onVerifyResult(String response) {
        boolean success;
        String message = null;

        try {
            JSONObject json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = SafeEncode.decodeZhaocai(safejson);

            JSONObject tempJson = new JSONObject(safejson);
            // No error_code is read here, and any failure restores the button. A reply that cannot
            // be parsed shows a fixed protocol-error text instead of a resource string.
            success = tempJson.getBoolean("success");
             message = tempJson.getString("message");

        } catch (Exception e) {

            if (response == null) {
                message = getResources().getString(com.obvador.tianyuan.R.string.load_exception);
            } else {
                message = "协议错误";
            }
            success = false;
        }

        if (success) {
            // Counts down 60 s with a tick every second; a tick at 59,800 ms left shows "59s". The
            // button stays disabled the whole time.
            countTimer = new CountDownTimer(60 * 1000, 1000) {
                public void onFinish() {
                    // Clearing the field tells onClose there is nothing left to cancel.
                    countTimer = null;
                    verifyBttn.setBackgroundColor(0xB0ee9b00);
                    verifyBttn.setTextColor(0xffffffff);
                    verifyBttn.setEnabled(true);
                    verifyBttn.setText("获取验证码");
                }

                public void onTick(long millisUntilFinished) {
                    int count = (int) (millisUntilFinished / 1000);
                    verifyBttn.setBackgroundColor(0xffcccccc);
                    verifyBttn.setTextColor(0xffee9b00);
                    verifyBttn.setText(count + "s");
                }
            };
            countTimer.start();
        } else {
            verifyBttn.setBackgroundColor(0xB0ee9b00);
            verifyBttn.setTextColor(0xffffffff);
            verifyBttn.setText("获取验证码");
            verifyBttn.setEnabled(true);
            doToast(message);
        }
    }
}
