/*
 * Shows the user's feedback thread and lets them post a new message. onBuild loads the list with
 * the inline animation (isnew true). Sending shows the loading dialog and posts the text; on
 * success the list reloads with isnew false, which hides the dialog and clears the input box. Both
 * requests send the stored user id and token, and each reply is an envelope whose "safejson" field
 * SafeEncode.decodeZhaocai decodes. The adapter is created on the first successful load and then
 * just given each new list.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feedback extends PageSingle {

    /**
     * Shown while a post is pending; it is hidden in onAddFeedResult when the post fails, or in
     * onFeedDtaResult after the reload that follows a successful post.
     */
    LoadingDialog loadDialog = null;

    ImageView loadImage;
    ListView feedlistView;
    EditText feedMessage;
    Button feedSend;

    /**
     * Rebuilt on each load, but handed to the adapter only on success, so a failed reload leaves
     * the previous entries on screen.
     */
    List<FeedEntity> datalist = null;
    FeedAdapter feedAdapter = null;

    public void onBuild() {
        setContentView(R.layout.feedback);
        loadDialog = new LoadingDialog(this);

        //关闭按钮
        Button closeBttn = (Button) findViewById(R.id.closeBttn);
        closeBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        //加载控件
        loadImage = (ImageView) findViewById(R.id.loadImage);
        feedlistView = (ListView) findViewById(R.id.feedlistView);
        //提交控件
        feedMessage = (EditText) findViewById(R.id.feedMessage);
        feedSend = (Button) findViewById(R.id.feedSend);
        feedSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden before the trimmed text is sent; an empty message is
                // still posted.
                hideInputMethod();
                getAddFeed(feedMessage.getText().toString().trim());
            }
        });
        //获取数据
        getFeedDta(true);
    }

    /**
     * 获得反馈的数据信息
     */
    private void getFeedDta(final boolean isnew) {
        // isnew true is the first load, with the inline animation; false is the reload after a
        // post, when the dialog is already up.
        if (isnew) {
            AnimationDrawable animation = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
            loadImage.setVisibility(View.VISIBLE);
            loadImage.setImageDrawable(animation);
            animation.start();
        }

        App app = (App) getApplication();
        UserToken utoken = app.getUserToken();

        JSONObject send = new JSONObject();
        try {
            send.put("userid", utoken.getUserid());
            send.put("token", utoken.getUsrToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both outcomes go to onFeedDtaResult with the same isnew; a failure passes null, so
        // parsing fails and the load-error text is chosen.
        HttpRequest.getInstance().executePost("https://www.farmapp.example/apisecond.php?c=Member&a=myFeedback", send,
                new HttpRequest.ResultListener() {
            public void onRightResult(String result) {
                onFeedDtaResult(result, isnew);
            }

            public void onErrorResult(String errorMsg) {
                onFeedDtaResult(null, isnew);
            }
        });
    }

    //获得反馈的数据信息 处理结果
    private void onFeedDtaResult(String result, boolean isnew) {
        //重置信息
        if (isnew) {
            // Removes whichever indicator the caller started. After a post, the input is cleared
            // when the reload answers, whether that reload succeeded or not.
            loadImage.setVisibility(View.GONE);
            loadImage.setImageDrawable(null);
        } else {
            loadDialog.hide();
            feedMessage.setText("");
        }

        //数据获取
        boolean bSuccess = false;
        int error_code = -1;
        String message = "";

        datalist = new ArrayList<FeedEntity>();

        try {
            JSONObject response = new JSONObject(result);
            String encrypText = response.getString("safejson");
            String dText = SafeEncode.decodeZhaocai(encrypText);
            JSONObject json = new JSONObject(dText);
            bSuccess = json.getBoolean("success");
            error_code = json.getInt("error_code");
            message = json.getString("message");
            if (bSuccess) {
                // Each array entry becomes one FeedEntity, in the order the server sent them.
                String datas = RegHelper.getJSONArrayText(json, "datalist");
                JSONArray array = new JSONArray(datas);

                int l = array.length();
                for (int i = 0; i < l; i++) {
                    JSONObject dat = array.getJSONObject(i);
                    FeedEntity entity = new FeedEntity(
                            RegHelper.getJSONInt(dat, "id"),
                            RegHelper.getJSONString(dat, "content"),
                            RegHelper.getJSONString(dat, "addtime"),
                            RegHelper.getJSONInt(dat, "isreply"),
                            RegHelper.getJSONString(dat, "reply"),
                            RegHelper.getJSONString(dat, "replytime")
                    );
                    datalist.add(entity);
                }
            }
        } catch (Exception exception) {
            // A null result means the request failed; otherwise the reply could not be parsed.
            if (result == null) {
                message = getResources().getString(R.string.load_exception);
            } else {
                message = getResources().getString(R.string.analytical_exception);
            }
            bSuccess = false;
        }
        //数据更新
        if (bSuccess) {
            // The adapter is created once; later loads swap its list and notify it, so the
            // ListView keeps the same adapter.
            if (feedAdapter == null) {
                feedAdapter = new FeedAdapter(getLayoutInflater(), datalist);
                feedlistView.setAdapter(feedAdapter);
            } else {
                feedAdapter.updateAdapter(datalist);
            }
        } else {
            // Error code 2 clears the stored token, but unlike a failed post this load opens no
            // login; the message is shown either way.
            if (error_code == 2) {
                App app = (App) getApplication();
                app.setUserToken(null);
            }
            doToast(message);
        }
    }

    /**
     * 加入反馈的数据信息
     */
    private void getAddFeed(final String message) {
        // On success the dialog stays up through the reload that follows.
        loadDialog.show();
        App app = (App) getApplication();
        UserToken utoken = app.getUserToken();
        JSONObject send = new JSONObject();
        try {
            send.put("userid", utoken.getUserid());
            send.put("token", utoken.getUsrToken());
            send.put("content", message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost("https://www.farmapp.example/apisecond.php?c=Member&a=addFeedback", send,
                new HttpRequest.ResultListener() {
            public void onRightResult(String result) {
                onAddFeedResult(result);
            }

            public void onErrorResult(String errorMsg) {
                onAddFeedResult(null);
            }
        });
    }

    /**
     * 加入反馈的数据信息 处理结果
     */
    private void onAddFeedResult(String result) {
        //数据获取
        boolean bSuccess = false;
        int error_code = -1;
        String message = "";

        try {
            JSONObject response = new JSONObject(result);
            String encrypText = response.getString("safejson");
            String dText = SafeEncode.decodeZhaocai(encrypText);
            JSONObject json = new JSONObject(dText);
            bSuccess = json.getBoolean("success");
            error_code = json.getInt("error_code");
            message = json.getString("message");
        } catch (Exception exception) {
            if (result == null) {
                message = getResources().getString(R.string.load_exception);
            } else {
                message = getResources().getString(R.string.analytical_exception);
            }
            bSuccess = false;
        }
        // Success starts the reload, which hides the dialog and clears the input; on failure the
        // dialog is hidden here first.
        if (bSuccess) {
            getFeedDta(false);
        } else {
            loadDialog.hide();
            if (error_code == 2) {
                App app = (App) getApplication();
                app.setUserToken(null);
                // Login is opened without a result, so nothing here reloads after it returns.
                PageIntent intent = new PageIntent(this, UsrLogin.class);
                startPagement(intent);
            } else {
                doToast(message);
            }
        }
    }

    class FeedAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<FeedEntity> feedlist;

        public FeedAdapter(LayoutInflater inflater, List<FeedEntity> feedlist) {
            this.inflater = inflater;
            this.feedlist = feedlist;
        }

        /**
         * Replaces the held list and redraws the rows from it.
         */
        public void updateAdapter(List<FeedEntity> feedlist) {
            this.feedlist = feedlist;
            notifyDataSetChanged();
        }

        public int getCount() {
            return feedlist.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep old content; the reply text is set only when isreply is 1, and
            // its frame is hidden otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_feed, null);
            }

            FeedEntity feed = feedlist.get(position);

            FrameLayout FrameLeft = (FrameLayout) convertView.findViewById(R.id.FrameLeft);
            TextView leftContent = (TextView) convertView.findViewById(R.id.leftContent);
            TextView leftTime = (TextView) convertView.findViewById(R.id.leftTime);
            ImageView rightIcn = (ImageView) convertView.findViewById(R.id.rightIcn);
            TextView rightContent = (TextView) convertView.findViewById(R.id.rightContent);
            TextView rightTime = (TextView) convertView.findViewById(R.id.rightTime);
            //设置回答信息
            FrameLeft.setVisibility(feed.isreply == 1 ? View.VISIBLE : View.GONE);
            //设置用户信息
            App app = (App) getApplication();
            // Every row shows the current user's avatar on the right; without a token the image
            // view is left unchanged.
            UserToken token = app.getUserToken();
            if (token != null) {
                ImagePool.getInstance().displayCloudImage(rightIcn, token.getUsrImage());
            }
            rightContent.setText(feed.content);
            // The time label is hidden when the server sent an empty string.
            rightTime.setVisibility(feed.addtime.equals("") ? View.GONE : View.VISIBLE);
            rightTime.setText(feed.addtime);
            //设置回复信息
            if (feed.isreply == 1) {
                leftContent.setText(feed.reply);
                leftTime.setVisibility(feed.replytime.equals("") ? View.GONE : View.VISIBLE);
                leftTime.setText(feed.replytime);
            }

            return convertView;
        }
    }

    /**
     * One feedback message; isreply 1 means a reply exists, and reply and replytime are then shown
     * on the left.
     */
    class FeedEntity {
        int id;
        String content;
        String addtime;
        int isreply;
        String reply;
        String replytime;

        public FeedEntity(int id, String content, String addtime, int isreply, String reply, String replytime) {
            this.id = id;
            this.content = content;
            this.addtime = addtime;
            this.isreply = isreply;
            this.reply = reply;
            this.replytime = replytime;
        }
    }
}
