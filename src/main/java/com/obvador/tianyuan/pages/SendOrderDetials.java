/*
 * Shows one delivery order. It posts the user's id, token and the delivery id from the page
 * extras, decodes the wrapped reply, and fills the header, the consignee block and a list of
 * delivered crops. The loaded status decides whether the confirm-receipt button stays active or
 * shows as done. Confirming posts a second request and records a "logist" flag in extras, which
 * onClose always hands back with RESULT_OK. The calling page can therefore tell whether receipt
 * was confirmed here or the logistics payment page reported logist=true. Login, recharge and
 * logistics-payment results reload the details.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.ScrollLayout;
import com.obvador.tianyuan.view.WrapListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendOrderDetials extends PageSingle {
    TextView sendText;
    TextView sendCode;
    ImageView sendImage;
    TextView userName;
    TextView userPhone;
    TextView userAddress;
    WrapListView sendlistview;
    /**
     * Adapter for the crop rows; a new one is built on every successful load.
     */
    SendDetailsAdapter adapter;
    /**
     * Replaced by a new list at the start of each parse, so a reload never appends to old rows.
     */
    List<SendDetalis> sendlist;
    Button loigistBttn;
    Button getBttn;
    /**
     * Result bundle for onClose. It stays null until receipt is confirmed or the payment page
     * returns logist=true; if it is still null, onClose fills in logist=false.
     */
    Bundle extras = null;


    /**
     * Read from the extras at build time and sent with each request, then overwritten by the
     * distributid in a successful reply.
     */
    int distributid; //配送单号
    float Logisticscosts; //物流费用
    float balance; //用户余额


    /**
     * Request codes that onPagementResult matches to decide whether to reload.
     */
    final int REQUEST_LOGIN = 1;
    final int REQUEST_RECHARGE_CODE = 4;
    final int REQUEST_LOGISTICS_CODE = 5;
    /**
     * Order status from the last successful load. A value of 2 is rendered as received, and the
     * confirm button only sends a request for 1 or 3. It starts at 0, so a tap before the first
     * load finishes does nothing.
     */
    int status;
    LoadingDialog loadDialog;
    ImageView loadImage;
    ScrollLayout scrollLayout;
    Button logistPay;

    @Override
    public void onBuild() {
        setContentView(R.layout.send_orderdetials);
        loadDialog = new LoadingDialog(this);
        Button closeBttn = (Button) this.findViewById(R.id.closeBttn);
        closeBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        // getExtras() must carry an int "distributid"; until the first reply arrives, the page has
        // no other source for the order id.
        distributid = this.getExtras().getInt("distributid");

        scrollLayout = (ScrollLayout) this.findViewById(R.id.scrollLayout);
        sendlistview = (WrapListView) this.findViewById(R.id.sendlistview);


        sendCode = (TextView) this.findViewById(R.id.sendCode);
        sendImage = (ImageView) this.findViewById(R.id.sendImage);
        sendText = (TextView) this.findViewById(R.id.sendText);

        userName = (TextView) this.findViewById(R.id.userName);
        userPhone = (TextView) this.findViewById(R.id.userPhone);
        userAddress = (TextView) this.findViewById(R.id.userAddress);

        loadImage = (ImageView) this.findViewById(R.id.loadImage);

        logistPay =(Button) this.findViewById(R.id.logistPay);
        loigistBttn = (Button) this.findViewById(R.id.logistBttn);
        getBttn = (Button) this.findViewById(R.id.getBttn);

        // Opens the logistics page for the same delivery id; its result is not awaited.
        loigistBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                PageIntent intent = new PageIntent(SendOrderDetials.this, SendLogistics.class);
                Bundle bundle = new Bundle();
                bundle.putInt("distributid", distributid);
                intent.setExtras(bundle);
                startPagement(intent);

            }
        });

        getBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (status == 1||status==3) {
                    getHasDoneData(distributid);
                }

            }
        });
        // Started for result, so that a payment page returning logist=true triggers a reload and
        // its bundle is passed on by onClose.
        logistPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIntent intent = new PageIntent(SendOrderDetials.this, LogisticsPayment.class);
                Bundle bundle = new Bundle();
                bundle.putInt("distributid", distributid);
                intent.setExtras(bundle);
                startPagementForResult(intent, REQUEST_LOGISTICS_CODE);
            }
        });

        // Loading starts only after every view is bound, because the reply handler writes into
        // them.
        getSeedDetailsData();
    }


    @Override
    public void onClose() {

        // If nothing was confirmed or paid, the caller still gets a bundle with logist=false, so
        // it can read the flag unconditionally.
        if (extras == null) {
            extras = new Bundle();
            extras.putBoolean("logist", false);

        }
        this.setResult(Activity.RESULT_OK, extras);
    }




    /**
     * 请求配送单详细信息
     */
    private void getSeedDetailsData() {

        // Spinner animation shown in place of the content until onSeedDetailsResult hides it.
        AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
        loadImage.setVisibility(View.VISIBLE);
        loadImage.setImageDrawable(drawable);
        drawable.start();

        JSONObject obj = new JSONObject();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        // A failed put is only logged; the request is still sent with whatever keys were added.
        try {
            obj.put("userid", user.getUserid());
            obj.put("token", user.getUsrToken());
            obj.put("distributid", distributid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go to one handler. A transport error passes null, which the parser
        // rejects and reports as a load failure.
        HttpRequest.getInstance().executePost("https://www.farmapp.example/apisecond.php?c=Distributorder&a=myDistributOrderInfo", obj, new HttpRequest.ResultListener() {
            public void onRightResult(String response) {
                onSeedDetailsResult(response);
            }

            public void onErrorResult(String errorMsg) {
                onSeedDetailsResult(null);
            }
        });
    }

    /**
     * 返回配送单详细信息
     *
     * @param response
     */
    private void onSeedDetailsResult(String response) {
        loadImage.setVisibility(View.GONE);
        loadImage.setImageDrawable(null);

        // These defaults hold when the reply lacks fields. error_code -1 keeps a parse failure out
        // of the relogin branch, and paystatus -1 leaves the pay button untouched.
        boolean success;
        int error_code = -1;
        String deliverysn = "", consignee = "", addressinfo = "", mobile = "";
        String message;
        int paystatus = -1;

        sendlist = new ArrayList<SendDetalis>();
        try {
            // The reply is an envelope whose "safejson" string is decoded by SafeEncode and parsed
            // again; success, error_code and message come from the inner object.
            JSONObject json = new JSONObject(response);
            String safejson = SafeEncode.decodeZhaocai(json.getString("safejson"));
            JSONObject json1 =new JSONObject(safejson);
            success = RegHelper.getJSONBoolean(json1, "success");
            error_code = RegHelper.getJSONInt(json1, "error_code");
            message = RegHelper.getJSONString(json1, "message");
            if (success) {
                 // If success is true but no orderdata object is present, the list stays empty and
                 // the text fields keep their empty defaults, which are still displayed below.
                 if (RegHelper.getJSONObjectText(json1, "orderdata"))
                {
                    json1 = json1.getJSONObject("orderdata");
                    distributid = RegHelper.getJSONInt(json1,"distributid");
                    addressinfo = RegHelper.getJSONString(json1, "addressinfo");
                    String  distributtime = RegHelper.getJSONString(json1, "distributtime");
                    RegHelper.getJSONString(json1,"waybillnumber");
                    deliverysn = RegHelper.getJSONString(json1, "deliverysn");
                    consignee = RegHelper.getJSONString(json1, "consignee");
                    mobile = RegHelper.getJSONString(json1, "mobile");
                     balance = RegHelper.getJSONFloat(json1, "balance");
                     Logisticscosts = RegHelper.getJSONFloat(json1, "Logisticscosts");
                     status =RegHelper.getJSONInt(json1,"status");
                     paystatus =RegHelper.getJSONInt(json1,"paystatus");
                    // The orderinfo array comes back as text from RegHelper and is parsed again.
                    // Each element becomes one row, and the order-level distributtime is copied
                    // into every row.
                    String data = RegHelper.getJSONArrayText(json1, "orderinfo");
                    int cropid;
                    String cropname,allocateweight,imgurl;
                    JSONArray array = new JSONArray(data);
                    int length = array.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject child = array.getJSONObject(i);
                        cropid=RegHelper.getJSONInt(child, "cropid");
                        cropname = RegHelper.getJSONString(child, "cropname");
                        allocateweight = RegHelper.getJSONString(child, "allocateweight");
                        imgurl = RegHelper.getJSONString(child,"imgurl");
                        SendDetalis send=new SendDetalis(cropid,cropname,allocateweight,imgurl,distributtime);
                        sendlist.add(send);
                    }
                }
            }

        }  catch (Exception e) {
            // A null response means the request itself failed; any other exception means the reply
            // could not be parsed, so the two get different resource messages.
            if (response == null) {
                message = getResources().getString(com.obvador.tianyuan.R.string.load_exception);
            } else {
                message = getResources().getString(com.obvador.tianyuan.R.string.analytical_exception);
            }
            success = false;
        }
        if (success) {
            scrollLayout.setVisibility(View.VISIBLE);
            // A fresh adapter over the newly built list replaces the previous one on each load.
            adapter = new SendDetailsAdapter(getLayoutInflater(), sendlist);
            sendlistview.setAdapter(adapter);
            sendCode.setText(MessageFormat.format("订单号{0}", deliverysn));
            // Status 2 switches the icon, the header text and the confirm button to the received
            // look; any other value shows the in-delivery look.
            sendImage.setBackgroundResource(status==2?R.drawable.ic_logist_done:R.drawable.ic_logist_move);
            sendText.setText(status==2?"已收货":"配送中");
            if (status==2){
                getBttn.setText("已收货");
                getBttn.setSelected(true);
                getBttn.setTextColor(0xFFd2d2d2);
            }else
            {
                getBttn.setText("确认收货");
            }
            // paystatus 1 greys the pay button by selecting it; the button keeps its click
            // listener.
            if (paystatus == 1)
            {
                logistPay.setSelected(true);
                logistPay.setTextColor(0xFFd2d2d2);
            }

            userName.setText(MessageFormat.format("姓名：{0}",consignee));
            userPhone.setText(mobile);
            userAddress.setText(MessageFormat.format("地址：{0}",addressinfo));
        } else {
            // error_code 2 drops the stored token and opens login for result; a successful login
            // then reloads the details through onPagementResult.
            if (error_code == 2) {
                App app = (App) getApplication();
                app.setUserToken(null);
                PageIntent intent = new PageIntent(this, UsrLogin.class);
                startPagementForResult(intent, REQUEST_LOGIN);

            } else
            {
                this.doToast(message);
            }
        }
    }

    /**
     * 点击确认收货
     */

    private void getHasDoneData(int distributid) {
        // The loading dialog stays up until onHasDoneResult hides it. The parameter shadows the
        // field but carries the same id.
        loadDialog.show();
        JSONObject obj = new JSONObject();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        try {
            obj.put("userid", user.getUserid());
            obj.put("token", user.getUsrToken());
            obj.put("distributid", distributid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posts the same user id, token and delivery id to the confirm-receipt endpoint; a
        // transport error arrives as null.
        HttpRequest.getInstance().executePost("https://www.farmapp.example/apisecond.php?c=Distributorder&a=confirmReceive", obj, new HttpRequest.ResultListener() {
            public void onRightResult(String response) {
                onHasDoneResult(response);
            }

            public void onErrorResult(String errorMsg) {
                onHasDoneResult(null);
            }
        });
    }

    /**
     * 返回确认收货结果
     *
     * @param response
     */
    private void onHasDoneResult(String response) {
        loadDialog.hide();
        boolean success;
        int error_code = -1;
        String message = null;
        try {
            // Only the success flag, error code and message of the decoded reply are used; the
            // order data is not reloaded here.
            JSONObject json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = SafeEncode.decodeZhaocai(safejson);
            JSONObject tempJson = new JSONObject(safejson);

            success = RegHelper.getJSONBoolean(tempJson, "success");
            error_code = RegHelper.getJSONInt(tempJson, "error_code");
            message = RegHelper.getJSONString(tempJson, "message");

        } catch (Exception e) {
            if (response == null) {
                message = getResources().getString(com.obvador.tianyuan.R.string.load_exception);
            } else {
                message = getResources().getString(com.obvador.tianyuan.R.string.analytical_exception);
            }
            success = false;
        }

        // The button reflects this attempt: the received look on success, a red confirm label on
        // any failure.
        getBttn.setSelected(success);
        getBttn.setText(success?"已收货":"确认收货");
        getBttn.setTextColor(success?0xFFd2d2d2:0xFFf15353);
        // Recording logist=true in extras lets onClose report the confirmation to the calling
        // page.
        if (success){
            extras = new Bundle();
            extras.putBoolean("logist", true);

        }

        // error_code 2 clears the stored token without opening login and suppresses the toast. A
        // parse or load failure keeps error_code at -1 and is toasted.
        if (!success&&error_code == 2) {
            App app = (App) getApplication();
            app.setUserToken(null);
        }

        if (error_code != 2) {
            this.doToast(message);
        }
    }



    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        // Recharge and login results reload the details when they come back with RESULT_OK.
        if (requestCode == REQUEST_RECHARGE_CODE && resultCode == Activity.RESULT_OK) {
            getSeedDetailsData();
        }

        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            getSeedDetailsData();
        }

        if (requestCode == REQUEST_LOGISTICS_CODE && resultCode == Activity.RESULT_OK) {

            // The payment page's bundle replaces extras only when it says logist=true, so onClose
            // forwards that bundle instead of the default.
            if (data !=null&&data.getBoolean("logist"))
            {
                extras = data;
                getSeedDetailsData();
            }

        }
    }



    /**
     * Binds each SendDetalis to a row layout, looked up by position in the list it was built with.
     */
    class SendDetailsAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<SendDetalis> seedlist;

        public SendDetailsAdapter(LayoutInflater inflater, List<SendDetalis> seedlist) {
            this.inflater = inflater;
            this.seedlist = seedlist;
        }

        @Override
        public int getCount() {
            return seedlist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, but their child views are looked up again on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sendorderdetail, null);
            }
            SendDetalis data = seedlist.get(position);
            ImageView itemSendIcn = (ImageView) convertView.findViewById(R.id.itemSendIcn);
            TextView itemSendName = (TextView) convertView.findViewById(R.id.itemSendName);
            TextView itemSendWeight = (TextView) convertView.findViewById(R.id.itemSendWeight);
            TextView itemSendTime = (TextView) convertView.findViewById(R.id.itemSendTime);

            // The image is loaded through ImagePool; the texts are formatted with MessageFormat,
            // and the weight is shown in jin.
            ImagePool.getInstance().displayCloudImage(itemSendIcn, data.imgurl);
            itemSendName.setText(MessageFormat.format("配送蔬菜名称:{0}", data.cropname));
            itemSendWeight.setText(MessageFormat.format("配送重量:{0}斤", data.allocateweight));
            itemSendTime.setText(MessageFormat.format("配送日期:{0}", data.distributtime));
            return convertView;
        }
    }

    /**
     * One crop line of the delivery; distributtime is the order-level time repeated on each row.
     */
    class SendDetalis {
        int cropid;
        String cropname;
        String allocateweight;
        String imgurl;
        String distributtime;

        public SendDetalis(int cropid, String cropname, String allocateweight, String imgurl,String distributtime) {
            super();
            this.cropid = cropid;
            this.cropname = cropname;
            this.allocateweight = allocateweight;
            this.imgurl = imgurl;
            this.distributtime = distributtime;
        }
    }
}
