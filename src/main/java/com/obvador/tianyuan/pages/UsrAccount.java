/*
 * Shows the signed-in user's account ledger: the available and frozen balance, plus a paged list
 * of balance changes loaded from the server. getAccountData posts the user's credentials and a
 * page number, and onAccountResult parses the reply into datalist, which AccountAdapter renders in
 * accountList. FreshLayout drives loading through onRefresh, which reloads from page 1, and
 * onGetmore, which asks for the next page. load_page, curr_page and mRequest are guarded by
 * syncObject so that only the latest request's result is applied. The withdraw, InputAccount and
 * login pages are opened for a result, and a -1 result code reloads from the first page.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FreshLayout;
import com.obvador.tianyuan.view.SwipeListView;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsrAccount extends PageSingle implements FreshLayout.RefreshOrLoadListener {
    /**
     * Bundle key that onClose sets to true in the result this page hands back when it closes.
     */
    public final static String FRESH_BALANCE = "FRESH_BALANCE";

    Button  inputAccount;
    TextView balanceText,freezAmount;

    FreshLayout    account_freshLayout;
    SwipeListView  accountList;
    FrameLayout    noMessage;
    ImageView      loadImage;
    /**
     * Lock shared by getAccountData and both response callbacks, so swapping the request and
     * checking the page number in onAccountResult never interleave.
     */
    Object         syncObject;
    HttpSubtask    mRequest;

    List<AccountObject> datalist;
    AccountAdapter      adapter;

    /**
     * load_page is the page most recently requested and curr_page is the last page that loaded
     * successfully. Both start one below PAGE_FROM, so a get-more before any load would ask for
     * page 1. PAGE_SIZE is the row count of a full page and is used to detect the end of the list.
     */
    int REQUEST_INPUT = 1,
            REQUEST_OUTPUT = 2,
            REQUEST_LOGIN = 3,
            PAGE_FROM = 1,
            load_page = PAGE_FROM - 1,
            curr_page = PAGE_FROM - 1,
            PAGE_SIZE = 10;


    @Override
    public void onBuild() {
        setContentView(R.layout.usr_account);
        syncObject = new Object();
        datalist = new ArrayList<AccountObject>();
        // Records a StatService event each time the page is built.
        StatService.onEvent(getApplicationContext(), "click_account", "eventLabel", 1);
        Button closeBttn = (Button) findViewById(R.id.closeBttn);
        closeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        TextView withdraw  = (TextView )findViewById(R.id.withdraw);
        withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets paging before opening the withdraw page; a -1 result from it then reloads
                // from page 1 in onPagementResult.
                PAGE_FROM = 1;
                load_page = PAGE_FROM - 1;
                curr_page = PAGE_FROM - 1;
                PageIntent intent = new PageIntent(UsrAccount.this, WithdrawPage.class);
                startPagementForResult(intent, REQUEST_OUTPUT);
            }
        });
        inputAccount = (Button) findViewById(R.id.inputAccount);
        balanceText = (TextView) findViewById(R.id.balanceText);
        freezAmount = (TextView) findViewById(R.id.freezAmount);
        inputAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same paging reset as the withdraw button, then the InputAccount page is opened
                // with REQUEST_INPUT.
                PAGE_FROM = 1;
                load_page = PAGE_FROM - 1;
                curr_page = PAGE_FROM - 1;
                PageIntent intent = new PageIntent(UsrAccount.this, InputAccount.class);
                startPagementForResult(intent, REQUEST_INPUT);
            }
        });

        account_freshLayout = (FreshLayout) findViewById(R.id.account_freshLayout);
        account_freshLayout.setRefreshOrLoadListener(this);
        accountList = (SwipeListView) findViewById(R.id.accountList);
        noMessage = (FrameLayout) findViewById(R.id.noMessage);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        // First load runs in refresh mode, so the loading animation shows and page 1 is requested.
        getAccountData(true);
    }

    @Override
    public void onFocus() {
        super.onFocus();
        // StatService resume and pause are paired with this page gaining focus and pausing.
        StatService.onResume(getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(getApplicationContext());
    }

    @Override
    public void onClose() {
        Bundle data = new Bundle();
        data.putBoolean(FRESH_BALANCE, true);
        // -1 is the success code that pages here check for, so the caller receives FRESH_BALANCE
        // true whenever this page closes.
        setResult(-1, data);
    }

    @Override
    public void onRefresh() {
        getAccountData(true);
    }

    @Override
    public void onGetmore() {
        getAccountData(false);
    }


    /**
     * Starts loading one page. Refresh requests PAGE_FROM and shows the spinner; otherwise the
     * page is curr_page + 1, e.g. after pages 1 and 2 have loaded, a get-more requests page 3. Any
     * request still tracked in mRequest is cancelled first. The page number is captured as taskid
     * so the reply can be matched against load_page later.
     */
    private void getAccountData(boolean refresh) {
        if (refresh) {
            AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
            loadImage.setVisibility(View.VISIBLE);
            loadImage.setImageDrawable(drawable);
            drawable.start();
        }


        synchronized (syncObject) {
            if (mRequest != null) mRequest.cancle();
            load_page = refresh ? PAGE_FROM : curr_page + 1;

            App app = (App) getApplication();
            final UserToken user = app.getUserToken();

            JSONObject obj = new JSONObject();
            try {
                obj.put("userid", user.getUserid());
                obj.put("token", user.getUsrToken());
                obj.put("p", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int taskid = load_page;
            mRequest = HttpRequest.getInstance().executePost("https://www.app-server.example/apisecond.php?c=Member&a=accountChange", obj, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String response) {
                    // Callbacks take the same lock, so they compare against the load_page set by
                    // the newest call.
                    synchronized (syncObject) {
                        onAccountResult(response, taskid);
                    }
                }

                @Override
                public void onErrorResult(String errorMsg) {
                    synchronized (syncObject) {
                        onAccountResult(null, taskid);
                    }
                }
            });
        }

    }

    /**
     * Handles one page reply, or null after a network error. On success it fills the list and
     * labels and records curr_page. On failure it either sends the user to login or shows a toast
     * with the network or parse message.
     */
    private void onAccountResult(String response,int taskid ) {
        loadImage.setVisibility(View.GONE);
        loadImage.setImageDrawable(null);

        // results of superseded requests are ignored
        if(taskid == load_page ) {
            boolean success = false;
            int error_code = -1;
            int dataSize = 0;
            float balance = 0.0f,dongjiejine=0.0f;
            String message = "";
            try {
                JSONObject json = new JSONObject(response);
                // The real payload is carried in the safejson string and decoded by SafeEncode
                // before a second parse; a null or malformed response throws here and ends in the
                // catch.
                String safejson = SafeEncode.decodeZhaocai(json.getString("safejson"));
                JSONObject json1 = new JSONObject(safejson);
                success = json1.getBoolean("success");
                error_code = json1.getInt("error_code");
                if (success) {
                    // Only a successful first-page reply clears the list, so get-more pages append
                    // to it and a failed refresh keeps the old rows.
                    if (taskid == PAGE_FROM) datalist.clear();
                    balance = Float.valueOf(json1.getString("balance"));
                    dongjiejine = Float.valueOf(json1.getString("dongjiejine"));
                    String data = RegHelper.getJSONArrayText(json1, "datainfo");
                    JSONArray array = new JSONArray(data);
                    dataSize = array.length();
                    for (int i = 0; i < dataSize; i++) {
                        JSONObject child = array.getJSONObject(i);
                        AccountObject object = new AccountObject(child.getInt("id"), child.getInt("paytype"),
                                Float.valueOf(child.getString("amount")),
                                Float.valueOf(child.getString("balance")),
                                child.getString("content"),
                                child.getInt("is_read"),
                                child.getString("changetime"));
                        datalist.add(object);
                    }
                }
            } catch (Exception e) {
                if (response == null)
                    message = getResources().getString(R.string.load_exception);
                else
                    message = getResources().getString(R.string.analytical_exception);
                success = false;
            }
            // Both completion notices are sent whichever action started the load, so FreshLayout
            // can end either state.
            account_freshLayout.noticeRefreshDone(success);
            account_freshLayout.noticeGetmoreDone(success);
            // Marks the end of the data when a successful page has fewer than PAGE_SIZE rows, e.g.
            // 7 rows stops get-more, while exactly 10 allows another request.
            account_freshLayout.noticeDataAllLoad( success && dataSize < PAGE_SIZE);

            if (success) {
                if (taskid == PAGE_FROM) {
                    // Balances are shown only from page-1 replies. The pattern gives at least one
                    // integer digit and two decimals, e.g. 0.5 becomes 0.50.
                    balanceText.setText(new DecimalFormat("#########0.00").format(balance));
                    freezAmount.setText(MessageFormat.format("冻结金额：{0}元",new DecimalFormat("#########0.00").format(dongjiejine)));
                }
                // The empty placeholder shows only when no rows exist after this reply.
                noMessage.setVisibility(datalist.size() == 0 ? View.VISIBLE : View.GONE);
                // The adapter is created on the first success and refreshed on later ones; it
                // holds this same datalist instance.
                if (adapter == null) {
                    adapter = new AccountAdapter(getLayoutInflater(), datalist);
                    accountList.setAdapter(adapter);
                } else {
                    adapter.update(datalist);
                    adapter.notifyDataSetChanged();
                }
                // curr_page advances only on success, so a failed get-more retries the same page
                // next time.
                curr_page = load_page;
            } else {
                // Error code 2 clears the stored token and opens the login page; a -1 result from
                // that page reloads page 1.
                if (error_code == 2) {
                    ((App) getApplication()).setUserToken(null);
                    PageIntent intent = new PageIntent(this, UsrLogin.class);
                    startPagementForResult(intent, REQUEST_LOGIN);
                } else {
                    doToast(message);
                }
            }
        }
    }




    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode == REQUEST_INPUT && resultCode == -1) {
            getAccountData(true);
        }
        if (requestCode == REQUEST_OUTPUT && resultCode == -1) {
            getAccountData(true);
        }

        if (requestCode == REQUEST_LOGIN && resultCode == -1) {
            getAccountData(true);
        }
    }

    /**
     * List adapter over the page's datalist; each row is read by position straight from that list.
     */
    class AccountAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<AccountObject> datalist;

        public AccountAdapter(LayoutInflater inflater, List<AccountObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        public void update(List<AccountObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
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
            // Reuses a recycled row view when one is given, so every field below must be set on
            // each call.
            if (convertView == null) convertView = inflater.inflate(R.layout.item_account, null);
            AccountObject data = datalist.get(position);
            ImageView bankIcn = (ImageView) convertView.findViewById(R.id.bankIcn);
            TextView project = (TextView) convertView.findViewById(R.id.project), time = (TextView) convertView.findViewById(R.id.time),
                    account = (TextView) convertView.findViewById(R.id.account);
            project.setText(data.content);
            time.setText(data.changetime);
            // Positive amounts are orange with a leading plus; zero and negative amounts are grey
            // without it. For example, 12.5 shows +12.50 and -3 shows -3.00.
            account.setTextColor(data.amount > 0 ? 0xFFEE9B00 : 0xFF333333);
            account.setText(data.amount > 0 ? "+" + new DecimalFormat("########0.00").format(data.amount) : new DecimalFormat("########0.00").format(data.amount));
            // paytype 1, 2 and 3 each choose their own icon; any other value keeps ico_tianyuan.
            int Icn = R.drawable.ico_tianyuan;
            if (data.paytype == 1) Icn = R.drawable.ico_zhifubao;
            else if (data.paytype == 2) Icn = R.drawable.ico_bank;
            else if (data.paytype == 3) Icn = R.drawable.ico_weixin;

            bankIcn.setBackgroundResource(Icn);
            return convertView;
        }
    }


    /**
     * One ledger row as parsed from a datainfo entry, with amount and balance converted from
     * strings.
     */
    class AccountObject {
        int id, paytype, is_read;
        float amount, balance;
        String content, changetime;

        public AccountObject(int id, int paytype, float amount, float balance, String content, int is_read, String changetime) {
            this.id = id;
            this.paytype = paytype;
            this.amount = amount;
            this.balance = balance;
            this.content = content;
            this.is_read = is_read;
            this.changetime = changetime;
        }
    }

}
