/*
 * Shows the farm home page, with one pager page per item the server returns. onBuild binds the
 * views and buttons, then posts the stored user id and token to the farm index endpoint.
 * onFarmDefaultResult decodes the reply and shows one of three states: the banner, title and
 * pager; an empty-state message when there are no items; or, on error code 2, a cleared token and
 * a login page opened for a result. onPagementResult reloads the data when that login returns -1.
 * Paging copies the visible item's guide URL and planted flag into planexplain and havedones,
 * which the guide button reads.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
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
import com.obvador.tianyuan.view.UiPagerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FarmDefault extends PageSingle implements UiPagerView.PositionListener {

    /**
     * Request code passed to startPagementForResult when the server reports error code 2, and
     * matched in onPagementResult to reload after login.
     */
    final int REQUEST_LOGIN = 1;

    LoadingDialog loadDialog = null;

    /**
     * Banner container; its close button detaches it from its parent rather than hiding it.
     */
    FrameLayout bannerView;
    ImageView bannerImg;
    Button exitBanner;

    TextView farmTitle;
    UiPagerView pagerView;

    FruitAdapter adapter;

    FrameLayout messageFrame;
    ImageView messageBg;
    TextView messageTitle;
    TextView messageMessage;
    ImageView loadImage;

    /**
     * Optional item name from the extras; when set, the pager is moved to the page whose salename
     * equals it.
     */
    String salename = null;

    /**
     * Replaced by a new list on every response, and left empty when loading fails; the adapter,
     * the "<n/total>" label and onPositionChange all index into it.
     */
    List<FruitInfo> fruitlist;

    String farmname, bannerimg, bannerurl, tmpoutside, tmpinside, backimg;

    int bannerid;

    /**
     * Guide URL of the page now shown, set in onPositionChange and opened by the guide button.
     */
    String planexplain;

    /**
     * Planted flag of the page now shown; it starts at -1, so the guide button only shows its
     * toast until the pager reports a position.
     */
    int havedones = -1;

    //页面初始化
    public void onBuild() {
        // setContentView must run before the findViewById calls below, or they find nothing.
        setContentView(R.layout.farm_default);
        loadDialog = new LoadingDialog(this);

        //Bundle数据获取
        Bundle bundle = getExtras();
        // Extras may be absent; salename then stays null and no page is preselected.
        if (bundle != null) {
            salename = bundle.getString("salename");
        }
        //关闭按钮
        Button closeBttn = (Button) findViewById(R.id.closeBttn);
        closeBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                close();
            }
        });
        //农场标题
        farmTitle = (TextView) findViewById(R.id.farmTitle);
        //分页控件
        pagerView = (UiPagerView) findViewById(R.id.pagerView);
        // Registers this page so onPositionChange keeps planexplain and havedones in step with the
        // visible page.
        pagerView.setPositionListener(this);
        //轮播图片
        bannerView = (FrameLayout) findViewById(R.id.bannerView);
        bannerImg = (ImageView) findViewById(R.id.bannerImg);
        exitBanner = (Button) findViewById(R.id.exitBanner);
        exitBanner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removing the view from its parent keeps it off screen even when a later
                // successful load sets it VISIBLE again.
                ViewGroup vg = (ViewGroup) bannerView.getParent();
                vg.removeView(bannerView);
            }
        });
        bannerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the banner link in WebViewPage with sharing on, using bannerurl and
                // bannerid from the last successful load.
                PageIntent intent = new PageIntent(FarmDefault.this, WebViewPage.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "有机蔬菜");
                bundle.putString("url", bannerurl);
                bundle.putInt("id", bannerid);
                bundle.putBoolean("isShare", true);
                intent.setExtras(bundle);
                startPagement(intent);

            }
        });
        //信息框
        messageFrame = (FrameLayout) findViewById(R.id.messageFrame);
        messageBg = (ImageView) findViewById(R.id.messageBg);
        messageTitle = (TextView) findViewById(R.id.messageTitle);
        messageMessage = (TextView) findViewById(R.id.messageMessage);
        //加载动画
        loadImage = (ImageView) findViewById(R.id.loadImage);

        //查看种植指南按钮
        View sow_help = findViewById(R.id.sow_help);
        sow_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a planted item (havedone 1) has a guide; any other value, including the
                // initial -1, shows a toast instead.
                if (havedones == 1) {
                    PageIntent intent = new PageIntent(FarmDefault.this, WebViewPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "种植指南");
                    bundle.putString("url", planexplain);
                    bundle.putBoolean("isShare", false);
                    intent.setExtras(bundle);
                    startPagement(intent);

                    //百度统计
                    StatService.onEvent(getApplicationContext(), "zhongzhizhinan", "eventLabel", 1);
                } else {
                    doToast("未种植，无种植指南");
                }
            }
        });

        //buy_seed 再播一期
        View buy_seed = findViewById(R.id.buy_seed);
        buy_seed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens seed selection with the footer flag set and records a statistics event for
                // it.
                PageIntent intent = new PageIntent(FarmDefault.this, SeedSelect.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("footer", true);
                intent.setExtras(bundle);
                startPagement(intent);

                //百度统计
                StatService.onEvent(getApplicationContext(), "seedselect", "eventLabel", 1);
            }
        });

        // The first load starts only after every view is bound, because the result handler writes
        // to them.
        getFarmDefaultData();
    }

    //页面关闭
    public void onClose() {
        super.onClose();
        // Reports result code -1 to the opening page, the same code onPagementResult here treats
        // as a finished login.
        setResult(-1, null);
    }

    //分页位置变化事件
    public void onPositionChange(int position) {
        // Called by the pager with the index now shown; copies that item's guide URL and planted
        // flag for the guide button.
        planexplain = fruitlist.size() > 0 ? fruitlist.get(position).planexplain : "";
        havedones = fruitlist.get(position).havedone;
    }

    /**
     * Called from a page click. Without a stored token it opens login, not for a result, so no
     * reload follows. With a token, a planted item opens FruitDetails with its planid and
     * salename, and any other item shows a toast.
     */
    public void openFruitInfo(FruitInfo data) {
        App app = (App) getApplication();
        UserToken token = app.getUserToken();
        if (token == null) {
            PageIntent intent = new PageIntent(this, UsrLogin.class);
            startPagement(intent);
            return;
        }
        if (data.havedone == 1) {
            PageIntent intent = new PageIntent(this, FruitDetails.class);
            Bundle bundle = new Bundle();
            bundle.putInt("planid", data.planid);
            bundle.putString("title", data.salename);
            intent.setExtras(bundle);
            startPagement(intent);
        } else {
            doToast("还未种植，请等待");
        }
    }

    /**
     * 获得纵向文本
     */
    public String getVerticalText(String value) {
        // Puts a newline between characters so a TextView shows the name one character per line,
        // e.g. "abc" becomes "a\nb\nc"; an empty string stays empty.
        StringBuilder sbd = new StringBuilder();
        int length = value.length();
        for (int i = 0; i < length; i++) {
            sbd.append(value.charAt(i));
            if (i < length - 1) {
                sbd.append("\n");
            }
        }
        return sbd.toString();
    }

    //获取开始数据
    private void getFarmDefaultData() {
        //开启加载动画
        AnimationDrawable animation = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
        // The looping animation stays up until onFarmDefaultResult clears it.
        loadImage.setVisibility(View.VISIBLE);
        loadImage.setImageDrawable(animation);
        animation.start();

        //数据准备
        JSONObject send = new JSONObject();
        App app = (App) getApplication();
        UserToken utoken = app.getUserToken();
        try {
            // The id and token are sent only when logged in; otherwise an empty object is posted.
            if (utoken != null) {
                send.put("Userid", utoken.getUserid());
                send.put("token", utoken.getUsrToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both outcomes go to onFarmDefaultResult; a failure passes null, so parsing throws and
        // the load-error text is chosen.
        HttpRequest.getInstance().executePost("https://www.farmapp.example/apisecond.php?c=farm&a=index", send,
                new HttpRequest.ResultListener() {
            public void onRightResult(String result) {
                onFarmDefaultResult(result);
            }

            public void onErrorResult(String errorMsg) {
                onFarmDefaultResult(null);
            }
        });
    }

    //获得开始数据结果
    private void onFarmDefaultResult(String result) {
        //关闭加载动画
        loadImage.setImageDrawable(null);
        // The animation is cleared before any result handling, on success and failure alike.
        loadImage.setVisibility(View.GONE);

        //数据重置
        boolean bSuccess = false;
        int error_code = -1;
        String message = "";

        String nontitle = "";
        String noncontent = "";

        // A fresh list per response, so a reload never duplicates pages.
        fruitlist = new ArrayList<FruitInfo>();

        try {
            // The reply is an envelope whose "safejson" string SafeEncode.decodeZhaocai turns into
            // the real JSON; any missing key or bad format falls to the catch below.
            JSONObject response = new JSONObject(result);
            String encrypText = response.getString("safejson");
            String dText = SafeEncode.decodeZhaocai(encrypText);
            JSONObject json = new JSONObject(dText);
            bSuccess = json.getBoolean("success");
            error_code = json.getInt("error_code");
            message = json.getString("message");
            // The banner and empty-state fields are read only on success, with strict getters, so
            // one missing key fails the whole load.
            if (bSuccess) {
                //banner数据
                farmname = json.getString("farmname");
                bannerid = RegHelper.getJSONInt(json, "bannerid");
                bannerimg = json.getString("bannerimg");
                bannerurl = json.getString("bannerurl");
                tmpoutside = json.getString("tmpoutside");
                tmpinside = json.getString("tmpinside");

                backimg = json.getString("backimg");
                nontitle = json.getString("nontitle");
                noncontent = json.getString("noncontent");

                String foodlist = RegHelper.getJSONArrayText(json, "foodlist");
                JSONArray fjson = new JSONArray(foodlist);

                int flen = fjson.length();
                for (int i = 0; i < flen; i++) {
                    JSONObject dat = fjson.getJSONObject(i);
                    FruitInfo default_info = new FruitInfo(i, foodlist, foodlist, foodlist, foodlist, foodlist, i, foodlist, foodlist, foodlist);
                    // Each entry is read with strict getters, so one incomplete entry aborts the
                    // parse and shows the parse-error message.
                    FruitInfo fruitinfo = new FruitInfo(dat.getInt("planid"),
                            dat.getString("salename"),
                            dat.getString("defalutpic"),
                            dat.getString("span"),
                            dat.getString("plantdate"),
                            dat.getString("planexplain"),
                            dat.getInt("havedone"),
                            dat.getString("title"),
                            dat.getString("content"),
                            dat.getString("eachimg")
                    );

                    fruitlist.add(fruitinfo);
                }

            }
        } catch (Exception exception) {
            // A null result means the request itself failed, so the load-error text is used;
            // otherwise the reply could not be parsed.
            if (result == null) {
                message = getResources().getString(R.string.load_exception);
            } else {
                message = getResources().getString(R.string.analytical_exception);
            }
            bSuccess = false;
        }

        // The banner is made visible only after a successful load.
        bannerView.setVisibility(bSuccess ? View.VISIBLE : View.GONE);
        if (bSuccess) {
            //设置文本
            farmTitle.setText(farmname);
            //设置信息
            messageFrame.setVisibility(fruitlist.size() == 0 ? View.VISIBLE : View.GONE);

            // With no items, the message frame shows the server's empty-state background, title
            // and text. Otherwise a new adapter is set on each load.
            if (fruitlist.size() == 0) {
                ImagePool.getInstance().displayCloudImage(messageBg, backimg);
                messageTitle.setText(nontitle);
                messageMessage.setText(noncontent);
            } else {
                adapter = new FruitAdapter(getLayoutInflater(), fruitlist);
                pagerView.setAdapter(adapter);
            }

            // Every item is scanned, so with duplicate names the last match wins; fpos stays -1
            // when none matches.
            if (salename != null) {
                int l = fruitlist.size();
                int fpos = -1;
                for (int i = 0; i < l; i++) {
                    FruitInfo item = fruitlist.get(i);
                    String redName = salename;
                    String dataName = item.salename;
                    if (redName.equals(dataName)) {
                        fpos = i;
                    }
                }
                pagerView.setPageIndex(fpos);
            }
            //轮播的图片
            ImagePool.getInstance().displayCloudImage(bannerImg, bannerimg);
        } else {
            // Error code 2 clears the stored token and opens login for a result, so this page
            // reloads after a successful login; other errors just show the message.
            if (error_code == 2) {
                App app = (App) getApplication();
                app.setUserToken(null);
                PageIntent intent = new PageIntent(this, UsrLogin.class);
                startPagementForResult(intent, REQUEST_LOGIN);
            } else {
                doToast(message);
            }
        }
    }


    //页面返回事件
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        // Reloads only when the login page returns with result -1.
        if (requestCode == REQUEST_LOGIN && resultCode == -1) {
            getFarmDefaultData();
        }
    }

    //适配器
    class FruitAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<FruitInfo> datalist;

        /**
         * Keeps the given list by reference; since this is fruitlist, the total in getView's
         * label, read from fruitlist.size(), agrees with getCount.
         */
        public FruitAdapter(LayoutInflater inflater, List<FruitInfo> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public int getCount() {
            return datalist.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so every field below is set on each call to avoid showing
            // another item's data.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_farmpager, null);
            }

            final FruitInfo info = datalist.get(position);
            ImageView background = (ImageView) convertView.findViewById(R.id.background);
            ImagePool.getInstance().displayCloudImage(background, info.eachimg);

            //设置图片
            ImageView fruitImage = (ImageView) convertView.findViewById(R.id.fruitImage);
            ImagePool.getInstance().displayCloudImage(fruitImage, info.defalutpic);

            //生长信息(未种植 信息框)
            LinearLayout goodLayout = (LinearLayout) convertView.findViewById(R.id.goodLayout);
            LinearLayout seedLayout = (LinearLayout) convertView.findViewById(R.id.seedLayout);
            // Exactly one of the two layouts shows for havedone 1 or 0; any other value hides
            // both.
            goodLayout.setVisibility(info.havedone == 1 ? View.VISIBLE : View.GONE);
            seedLayout.setVisibility(info.havedone == 0 ? View.VISIBLE : View.GONE);

            //生长信息(已种植 信息框)
            TextView growPeriod = (TextView) convertView.findViewById(R.id.growPeriod);
            TextView currPeriod = (TextView) convertView.findViewById(R.id.currPeriod);
            TextView growStatus = (TextView) convertView.findViewById(R.id.growStatus);
            //计算周期  生长周期计算
            int spanp = info.span.lastIndexOf("/");
            growPeriod.setText("生长周期：@num周".replace("@num", info.span.substring(spanp + 1, info.span.length())));
            //已生长计算
            currPeriod.setText("已生长：@num周".replace("@num", info.span.substring(0, spanp)));
            //生长状态计算
            growStatus.setText("生长状态：良好");

            //席位信息
            TextView seedMTitle = (TextView) convertView.findViewById(R.id.seedMTitle);
            TextView seedMContent = (TextView) convertView.findViewById(R.id.seedMContent);
            seedMTitle.setText(info.title);
            seedMContent.setText(info.content);

            //文本设置
            TextView fruitName = (TextView) convertView.findViewById(R.id.fruitName);
            TextView fruitItem = (TextView) convertView.findViewById(R.id.fruitItem);
            fruitName.setText(getVerticalText(info.salename));
            // Position is shown one-based, e.g. position 0 of 5 items reads "<1/5>".
            fruitItem.setText(MessageFormat.format("<{0}/{1}>", position + 1, fruitlist.size()));

            //点击查看详情
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openFruitInfo(info);
                }
            });

            return convertView;
        }
    }


    //数据集合
    class FruitInfo {
        /**
         * One foodlist entry as read from the reply; havedone 1 marks a planted item and 0 an
         * unplanted one, which is what getView and openFruitInfo test.
         */
        int planid;
        String salename;
        String defalutpic;
        String span;
        String plantdate;
        String planexplain;
        int havedone;
        String title;
        String content;
        String eachimg;

        public FruitInfo(int planid,
                         String salename,
                         String defalutpic,
                         String span,
                         String plantdate,
                         String planexplain,
                         int havedone,
                         String title,
                         String content,
                         String eachimg) {
            this.planid = planid;
            this.salename = salename;
            this.defalutpic = defalutpic;
            this.span = span;
            this.plantdate = plantdate;
            this.planexplain = planexplain;
            this.havedone = havedone;

            this.title = title;
            this.content = content;
            this.eachimg = eachimg;
        }
    }
}
