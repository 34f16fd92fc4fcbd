/*
 * Shows one forum topic with its paginated comments, and handles likes, new comments and sharing
 * for it. Pull-to-refresh and load-more from FreshLayout both go through getForumsDetailsData,
 * which tags each request with its page number so onForumsDetailsResult can drop replies that are
 * out of date. A page-1 reply also refills the list header through showHeaderView, and comments
 * from every page collect in one list that the inner adapter draws. Each action posts to its own
 * endpoint and handles the reply in a matching on...Result method; these unwrap a "safejson"
 * payload, update counts, and clear the login token when error_code is 2.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.ComitDialog;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumDetails extends PageUMSingle implements FreshLayout.RefreshOrLoadListener {
    /**
     * onPagementResult checks for this request code, which is passed when opening NewPublishWord.
     */
    private static final int REQUEST_NEW_WORD = 2;  //发布新发现页

    /**
     * Image URLs of the topic. Only a page-1 load fills them, and showHeaderView reads them to
     * fill up to three thumbnails.
     */
    List<String> imgslist;                                 //当前页的列表       
    /**
     * Comments from every page loaded so far, in order. A refresh clears them and a load-more
     * appends to them. The adapter gets this same list object, so changes here show after a
     * notifyDataSetChanged.
     */
    List<Message> messageslist;                     //当前页的列表
    ForumAdapter mAdapter;
    /**
     * Handle of the latest topic-detail request. The next fetch calls cancle on it before
     * replacing it.
     */
    HttpSubtask mRequest;
    FreshLayout freshLayout;
    ListView listview;
    ImageView loadImage;        //加载动画
    /**
     * Lock around mRequest and load_page while a new detail request is set up.
     */
    Object syncObjec;                        //同步锁
    /**
     * A refresh always asks for this page, and onForumsDetailsResult checks for the literal 1 to
     * detect a refresh, so the two must stay equal.
     */
    final int PAGE_FROM = 1;            //第一页 从1开始
    /**
     * Comments asked for per page. A page that returns fewer than this marks the list as fully
     * loaded.
     */
    final int PAGE_SIZE = 5;            //页面一页大小
    /**
     * Last page that loaded without error. Load-more asks for the page after it.
     */
    int curr_page = 0;                              //当前加载页
    /**
     * Page of the newest request. Only the reply whose taskid matches it is applied.
     */
    int load_page = 0;                            //正在加载页
    /**
     * Keeps the loading animation to the very first fetch. It is cleared once any detail reply
     * arrives.
     */
    boolean isFrist = true;                    //页面第一次进入
    /**
     * Inflated and added to the list once. Later refreshes only rebind its views.
     */
    View headerView;                     // listview 头部界面
    LinearLayout zanLayout  = null;      //点赞     
    LinearLayout pingLayout  = null;   //评论
    /**
     * Topic id read from the page extras. It is sent with each detail request and used when
     * sharing.
     */
    int id;                                               //发现的ID号
    /**
     * Starts at -1 until the header has loaded. After that it is set from the server by each
     * page-1 reply and each theme-like reply.
     */
    int praisecount = -1;                         //主题点赞数
    /**
     * Starts at -1 until the header has loaded. It goes up by one locally after a comment posts,
     * then the refresh that follows overwrites it with the server value.
     */
    int commentcount = -1;                      //主题评论数
    LoadingDialog loadDialog;                //操作加载框
    ComitDialog comitDialog;                //用户输入评论

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.forum_details);
        loadDialog = new LoadingDialog(this);
        comitDialog = new ComitDialog(this);
        Button closeBttn = (Button) findViewById(R.id.closeBttn);
        closeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Everything below needs this id, so it is read before the first request is sent.
        id = getExtras().getInt("id");
        syncObjec = new Object();
        imgslist = new ArrayList<String>();
        messageslist = new ArrayList<Message>();
        freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
        freshLayout.setRefreshOrLoadListener(this);
        listview = (ListView) findViewById(R.id.listview);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        // 用户发布新的信息
        ImageView publicWord = (ImageView )findViewById(R.id.publicWord);
        // Publishing needs a login token. Without one the user goes to the login page; with one,
        // the publish page opens for a result so onPagementResult can capture what it returns.
        publicWord.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App)getApplication();
                UserToken user = app.getUserToken();
                if(user==null){
                    PageIntent intent = new PageIntent(ForumDetails.this, UsrLogin.class);
                    startPagement( intent ); 
                } else{
                    PageIntent intent = new PageIntent(ForumDetails.this, NewPublishWord.class);
                    startPagementForResult( intent , REQUEST_NEW_WORD); 
                }
            }
        });
        // The first load runs as a refresh of page 1. That also builds the header and starts the
        // loading animation.
        getForumsDetailsData(true);
    }
    
    //关闭页面的处理事件
    Bundle bundle = null;
    @Override
    public void onClose() {
        super.onClose();
        // If no publish happened, the caller gets update=false by default.
        if(bundle==null){
            bundle = new Bundle();
            bundle.putBoolean("update", false); 
        }
        // Result code -1 is sent whether the bundle came from the publish page or from the
        // default.
        setResult(-1, bundle);
    }
    
    @Override
    public void onRefresh() {
        getForumsDetailsData( true);
    }

    @Override
    public void onGetmore() {
        // Asks for curr_page + 1. A failed load-more leaves curr_page as it was, so the next
        // attempt asks for the same page again.
        getForumsDetailsData(false);
    }

    /**
     * Binds the topic's data object to the list header. It is called only after a page-1 reply
     * succeeds, and it runs before the adapter is first set, so the header is added before
     * setAdapter.
     */
    private void showHeaderView(JSONObject json) {
        ImageView userIcn = null ;
        TextView userName = null;
        ImageView userJing = null;
        TextView contentText = null;
        LinearLayout imageLayout = null;
        ImageView item_img1 =null;
        ImageView item_img2 =null;
        ImageView item_img3 =null;
        TextView timeText = null;
        FrameLayout shareFrame = null;
        // Inflation and addHeaderView happen once. On later refreshes the same header is found
        // again and only its contents and listeners are reset.
        if (headerView == null) {
            LayoutInflater inflater = getLayoutInflater();
            headerView = inflater.inflate(R.layout.forum_details_header, null);
            listview.addHeaderView( headerView);
        }
        userIcn = (ImageView )headerView.findViewById(R.id.userIcn);
        userName = (TextView)headerView.findViewById(R.id.userName);
        userJing = (ImageView )headerView.findViewById(R.id.userJing);
        contentText = (TextView)headerView.findViewById(R.id.contentText);
        imageLayout = (LinearLayout) headerView.findViewById(R.id.imageLayout);
        item_img1 =(ImageView )headerView.findViewById(R.id.item_img1);
        item_img2 =(ImageView )headerView.findViewById(R.id.item_img2);
        item_img3 =(ImageView )headerView.findViewById(R.id.item_img3);
        timeText = (TextView) headerView.findViewById(R.id.time);
        zanLayout = (LinearLayout) headerView.findViewById(R.id.zanLayout);
        pingLayout = (LinearLayout) headerView.findViewById(R.id.pingLayout);
        shareFrame = (FrameLayout) headerView.findViewById(R.id.shareFrame);
        try {
            // Kept final so the like and comment listeners below can capture the topic id from
            // this reply.
            final int Itemid = RegHelper.getJSONInt( json, "id");
            String title= RegHelper.getJSONString( json, "title");
            String yinyan= RegHelper.getJSONString( json, "yinyan");
            String content= RegHelper.getJSONString( json, "content");
            String shows= RegHelper.getJSONString( json, "shows");
            String top= RegHelper.getJSONString( json, "top");
            String viewcount= RegHelper.getJSONString( json, "viewcount");
            String adminid= RegHelper.getJSONString( json, "adminid");
            String fabutime= RegHelper.getJSONString( json, "fabutime");
            String dingshi= RegHelper.getJSONString( json, "dingshi");
            final int fine= RegHelper.getJSONInt( json, "fine");
            String name= RegHelper.getJSONString( json, "name");
            String logo = RegHelper.getJSONString( json, "logo");
           final int is_admin=RegHelper.getJSONInt( json, "is_admin");
            // Both counters are overwritten from the server on every page-1 reply, replacing any
            // local change made by the action handlers.
            praisecount=RegHelper.getJSONInt( json, "praisecount");
            commentcount = RegHelper.getJSONInt( json, "commentcount");
            //1.显示用户的头像
            if( is_admin==0)
                ImagePool.getInstance().displayCloudImage( userIcn,  logo);
            else if( is_admin==1){  //是管理员
                userIcn.setImageResource(R.drawable.ic_launcher);
            }
            //2.用户的名字（是否是管理员）
            userName.setText( is_admin==0?name:"田园说");
            //3.显示加精与否
            userJing.setVisibility(fine==1?View.VISIBLE:View.INVISIBLE);
            //4.显示沟通内容
            contentText.setText( content);
            //5.显示图片数组
            int length = imgslist.size();
            // The thumbnail row is hidden when there are no images. One or two images show that
            // many slots, and the rest stay invisible but keep their space. With three or more,
            // only the first three are shown, so five URLs give three thumbnails.
            imageLayout.setVisibility(length==0?View.GONE:View.VISIBLE);
            if( length==1){
                item_img1.setVisibility(View.VISIBLE);
                item_img2.setVisibility(View.INVISIBLE);
                item_img3.setVisibility(View.INVISIBLE);
                ImagePool.getInstance().displayCloudImage( item_img1, imgslist.get(0));
            }else if( length==2){
                item_img1.setVisibility(View.VISIBLE);
                item_img2.setVisibility(View.VISIBLE);
                item_img3.setVisibility(View.INVISIBLE);
                ImagePool.getInstance().displayCloudImage( item_img1, imgslist.get(0));
                ImagePool.getInstance().displayCloudImage( item_img2, imgslist.get(1));
            }else if( length>2){
                item_img1.setVisibility(View.VISIBLE);
                item_img2.setVisibility(View.VISIBLE);
                item_img3.setVisibility(View.VISIBLE);
                ImagePool.getInstance().displayCloudImage( item_img1, imgslist.get(0));
                ImagePool.getInstance().displayCloudImage( item_img2, imgslist.get(1));
                ImagePool.getInstance().displayCloudImage( item_img3, imgslist.get(2));
            }
            
            //6.发表的时间
            timeText.setText(fabutime);
            
            //7.点赞
            TextView zanText = (TextView)zanLayout.getChildAt(1);
            // A count of zero shows the word label instead of a number; a count of 12 shows "12".
            // The same rule applies to the comment count below and in every handler that updates
            // these labels.
            zanText.setText( praisecount==0?"点赞":praisecount+"");
            
            //8评论
            TextView pingText = (TextView)pingLayout.getChildAt(1);
            pingText.setText( commentcount==0?"评论":commentcount+"");
            
            // Listeners are set again on each refresh, replacing the earlier ones, so they always
            // capture the latest Itemid.
            zanLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App app = (App)getApplication();
                    if(app.getUserToken()==null){
                        PageIntent intent = new PageIntent(ForumDetails.this, UsrLogin.class);
                        startPagement(intent);
                    } else{
                        // Only reached with a token present. getThemeZanData reads the user id and
                        // token from it without a null check.
                        getThemeZanData(Itemid);
                        StatService.onEvent(getApplicationContext(), "click_forumzan", "eventLabel", 1);
                    }
                }
            });
            
            // Opens the comment dialog for this topic id. The callback set below takes the text
            // the user enters.
            pingLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App app = (App)getApplication();
                    if(app.getUserToken()==null){
                        PageIntent intent = new PageIntent(ForumDetails.this, UsrLogin.class);
                        startPagement(intent);
                    } else{
                        comitDialog.setHitEdit("发表评论");
                        comitDialog.setCommitId( Itemid);
                        comitDialog.show();
                    }
                }
            });
         // The dialog returns the id given to setCommitId along with the text. The comment is
         // posted with score 0.
         comitDialog.setCallback( new ComitDialog.Callback() {
            @Override
            public void onInputResult(int id, String value) {
              getThemePingData(id, value,0);
              StatService.onEvent(getApplicationContext(), "click_forumping", "eventLabel", 1);
            }
        });
         // Sharing passes type 1 and the page's id field, not Itemid from the reply, and needs a
         // login the same way the other actions do.
         shareFrame.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 App app = (App)getApplication();
                 if(app.getUserToken()==null){
                     PageIntent intent = new PageIntent(ForumDetails.this, UsrLogin.class);
                     startPagement(intent);
                 } else{
                   UMSharedInterface( 1, id);
                   StatService.onEvent(getApplicationContext(), "share_forumdetails", "eventLabel", 1);
                 }
             }
         });
        } catch( Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a detail request for page 1 when refresh is true, otherwise for the page after
     * curr_page. The reply, or a null on network error, goes to onForumsDetailsResult along with
     * the page number.
     */
    private void getForumsDetailsData(boolean refresh) {
        if (isFrist) {
            // The animated drawable is started by hand, because an AnimationDrawable does not
            // start on its own when set on a view.
            AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
            loadImage.setImageDrawable(drawable);
            loadImage.setVisibility(View.VISIBLE);
            drawable.start();
        }
        synchronized(syncObjec) {
            // The earlier subtask is cancelled first, so a slow older page is less likely to come
            // back after a newer request.
            if (mRequest != null)
                mRequest.cancle();

            // A refresh gives 1. A load-more after curr_page 2 gives 3.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject obj = new JSONObject();
            try {
                obj.put( "id", id);
                obj.put( "pageno", load_page);
                obj.put( "countperpage", PAGE_SIZE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Captures the page at send time. load_page may change before the reply arrives, and
            // this copy is what lets the reply be checked.
            final int taskid = load_page;
            mRequest = HttpRequest.getInstance().executePost( "https://api.example/apisecond.php?c=community&a=detail", obj, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String result) {
                    onForumsDetailsResult(result, taskid);
                }

                @Override
                public void onErrorResult(String errorMsg) {
                    // Passes null, so parsing below throws and the user sees the network-error
                    // message rather than the parse-error one.
                    onForumsDetailsResult(null, taskid);
                }
            });
        }
    }

    /**
     * Applies one detail reply if it still matches the latest request. It fills imgslist and
     * messageslist, tells FreshLayout how the load ended, rebuilds the header on page 1, and shows
     * the list.
     */
    private void onForumsDetailsResult(String result, int taskid) {
        // The loader is hidden even for a stale reply, because the first reply of any kind means
        // the initial load is over.
        isFrist = false;
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        // Out-of-date replies are dropped. For example, if a page-3 load-more is still pending
        // when a refresh sets load_page to 1, the page-3 reply has taskid 3 and is ignored.
        if (taskid == load_page) {
            boolean success = false;
            int datasize = 0;
            String message = null;
            int error_code = -1;
            JSONObject json = null;
            try {
                json = new JSONObject( result);
                // The real payload is a string in "safejson" that SafeEncode.decodeZhaocai
                // decodes. The result is then parsed again as JSON.
                String safejson = SafeEncode.decodeZhaocai(json.getString( "safejson"));
                json = new JSONObject( safejson);
                   success =  RegHelper.getJSONBoolean( json, "success");
                   error_code = RegHelper.getJSONInt( json, "error_code");
                   message = RegHelper.getJSONString( json, "message");
                if (success) {
                    //Data
                    if( RegHelper.getJSONObjectText( json, "data")){
                      json =json.getJSONObject( "data");
                      //如果是刷新，那么需要处理的结果
                      if( taskid == 1){
                          imgslist.clear();
                          messageslist.clear();
                          //imgs
                           String content= RegHelper.getJSONArrayText( json, "imgs");
                           JSONArray array = new JSONArray( content);
                            int size = array.length();
                            for( int i=0; i<size; i++){
                                String string = array.getString(i);
                                imgslist.add( string);
                            }
                      }
                    //comtent 评论
                    String content= RegHelper.getJSONArrayText( json, "comment");
                    JSONArray array = new JSONArray( content);
                    // This page's comment count. It decides below whether more pages may exist.
                    datasize = array.length();
                    for( int i=0; i<datasize; i++){
                        JSONObject child = array.getJSONObject(i);
                        String id= RegHelper.getJSONString( child, "id");
                        String communitythemeid= RegHelper.getJSONString( child, "communitythemeid");
                        String commentcontent= RegHelper.getJSONString( child, "content");
                        String score= RegHelper.getJSONString( child, "score");
                        String fabutime= RegHelper.getJSONString( child, "fabutime");
                        String memberid= RegHelper.getJSONString( child, "memberid");
                        String huifu= RegHelper.getJSONString( child, "huifu");
                        String username= RegHelper.getJSONString( child, "username");
                        String farmname= RegHelper.getJSONString( child, "farmname");
                        String picurl= RegHelper.getJSONString( child, "picurl");
                        int commentpraisecount= RegHelper.getJSONInt( child, "commentpraisecount");
                        String replyid= RegHelper.getJSONString( child, "replyid");
                        String reply= RegHelper.getJSONString( child, "reply");
                        String replytime= RegHelper.getJSONString( child, "replytime");
                        int replypraisecount= RegHelper.getJSONInt( child, "replypraisecount");
                        Message item = new Message(id,communitythemeid,commentcontent,score,fabutime,memberid,huifu,
                                                   username,farmname,picurl, commentpraisecount,
                                                   replyid, reply,replytime,replypraisecount);
                        messageslist.add(item);
                    }
                    }
                }
            } catch (Exception e) {
                // A null result means the request failed. Anything else that throws is treated as
                // a bad response, and both cases count as failure.
                e.printStackTrace();
                if (result == null)
                    message = getResources().getString( R.string.load_exception);   //网络异常
                else
                    message = getResources().getString( R.string.analytical_exception);  //数据解析异常
                success = false;
            }
            // Both notices are sent whichever gesture started the load, so FreshLayout can end
            // whichever indicator is running.
            freshLayout.noticeRefreshDone( success);
            freshLayout.noticeGetmoreDone( success);
            // A full page of 5 leaves load-more on, while a page of 2 marks everything loaded. A
            // failure never marks the list as fully loaded.
            freshLayout.noticeDataAllLoad( success ? (datasize < PAGE_SIZE) : false);
            if (success) {
                if( taskid==1)
                    showHeaderView(json);
                // The adapter is made on the first success. Later it gets the same list again and
                // just redraws.
                if (mAdapter == null) {
                    mAdapter = new ForumAdapter( getLayoutInflater(), messageslist);
                    listview.setAdapter(mAdapter);
                } else
                    mAdapter.update( messageslist);
                // Only a successful reply moves curr_page on, so a failed load-more asks for the
                // same page next time.
                curr_page = load_page;
            } else if (error_code == 2) {
                App app = (App)getApplication();
                app.setUserToken(null);
            } else
                doToast(message);
        }
    }
    //发表主题评论
    public void getThemePingData(int ids,String content,final int score) {
        // The dialog stays up until onCommentsResult hides it, whatever the outcome.
        loadDialog.show();
        JSONObject obj = new JSONObject();
        App app = (App)getApplication();
        UserToken user =app.getUserToken();
        try {
            obj.put("userid", user.getUserid());
            obj.put("token", user.getUsrToken());
            obj.put("id", ids);
            obj.put("content", content);
            obj.put("score", score);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost( "https://api.example/apisecond.php?c=community&a=comment", obj, new HttpRequest.ResultListener() {
            @Override
            public void onRightResult(String result) {
                onCommentsResult(result);
            }
            @Override
            public void onErrorResult(String errorMsg) {
                onCommentsResult(null);
            }
        });
    }
    /**
     * Handles the reply to posting a comment. On success it adds one to the shown count, then
     * refreshes from page 1 so the new comment appears. A failed parse or request counts as
     * failure.
     */
    public void onCommentsResult(String result) {
        loadDialog.hide();
        boolean success = false;
        String message = null;
        int error_code = -1;
        try {
            JSONObject json = new JSONObject(result);
            String content = json.getString("safejson");
            content = SafeEncode.decodeZhaocai(content);
            json = new JSONObject(content);
            success = json.getBoolean("success");
            error_code = json.getInt("error_code"); // 2，登陆（令牌过期）
            message = json.getString("message");
        } catch (Exception e) {
            if (result == null)
                message = getResources().getString(R.string.load_exception); // 网络异常
            else
                message = getResources().getString(R.string.analytical_exception); // 数据解析异常
            success = false;
        }
        // For example, 4 becomes 5 on success. On failure the count is unchanged and only the
        // label is redrawn.
        commentcount = success?commentcount+1:commentcount;
        TextView pingText = (TextView)pingLayout.getChildAt(1);
        pingText.setText( commentcount==0?"评论":commentcount+"");
        if (success) {
            // The refresh rebuilds the header from the server, so the count set just above lasts
            // only until that reply arrives.
            getForumsDetailsData(true);
            doToast(message);
        }else if (error_code == 2) {
            App app = (App)getApplication();
            app.setUserToken(null);
            // Unlike the detail load, an expired token here also sends the user straight to the
            // login page.
            PageIntent intent = new PageIntent(this, UsrLogin.class);
            startPagement(intent);
        } else
            doToast(message);
    }
    //对某个主题点赞
     private void getThemeZanData(int ids) {
         loadDialog.show();
         JSONObject obj = new JSONObject();
         App app = (App)getApplication();
         UserToken user =app.getUserToken();
         try {
             obj.put("userid", user.getUserid());
             obj.put("token", user.getUsrToken());
             obj.put("themeid", ids);
         } catch (Exception e) {
             e.printStackTrace();
         }
         HttpRequest.getInstance().executePost( "https://api.example/apisecond.php?c=community&a=themepraise", obj, new HttpRequest.ResultListener() {
             @Override
             public void onRightResult(String result) {
                 onThemePraiseResult(result);
             }
             @Override
             public void onErrorResult(String errorMsg) {
                 onThemePraiseResult(null);
             }
         });
     }
     /**
      * Handles the like reply. The server sends the new total in "data". The local praisecount
      * hides the field, so the field changes only at the assignment below.
      */
     private void onThemePraiseResult(String result) {
         loadDialog.hide();
         boolean success = false;
         String message = null;
         int praisecount = -1;
         int error_code = -1;
         try {
             JSONObject json = new JSONObject(result);
             String content = json.getString("safejson");
             content = SafeEncode.decodeZhaocai(content);
             json = new JSONObject(content);
             success = json.getBoolean("success");
             error_code = json.getInt("error_code"); // 2，登陆（令牌过期）
             message = json.getString("message");
             if (success) {
             praisecount = json.getInt("data");
         }
         } catch (Exception e) {
             if (result == null)
                 message = getResources().getString(R.string.load_exception); // 网络异常
             else
                 message = getResources().getString(R.string.analytical_exception); // 数据解析异常
             success = false;
         }
         // On success the field takes the server total. Otherwise it keeps its old value, so the
         // label is redrawn unchanged.
         this.praisecount = success?praisecount:this.praisecount;
         TextView zanText = (TextView)zanLayout.getChildAt(1);
         zanText.setText(this.praisecount==0?"点赞":this.praisecount+"");
         if (success) {
             doToast(message);
         } else if (!success && error_code == 2) {
             App app = (App)getApplication();
             app.setUserToken(null);
             PageIntent intent = new PageIntent(this, UsrLogin.class);
             startPagement(intent);
         } else {
             doToast(message);
         }
     }
     //点赞 主题下面的某个评论
    private void getCommentPraiseData(String ids, final Message msg) {
        loadDialog.show();
        JSONObject obj = new JSONObject();
        App app = (App)getApplication();
        UserToken user =app.getUserToken();
        try {
            obj.put("userid", user.getUserid());
            obj.put("token", user.getUsrToken());
            obj.put("commentid", ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost( "https://api.example/apisecond.php?c=community&a=commentpraise", obj, new HttpRequest.ResultListener() {
            @Override
            public void onRightResult(String result) {
                onCommentPraiseResult(result, msg);
            }

            @Override
            public void onErrorResult(String errorMsg) {
                onCommentPraiseResult(null, msg);
            }
        });
    }

    /**
     * Handles a comment-like reply. On success it writes the server's new total into the list and
     * redraws the rows.
     */
    private void onCommentPraiseResult(String result, Message msg) {
        loadDialog.hide();
        boolean success = false;
        String message = null;
        int error_code = -1;
        int count = -1;
        try {
            JSONObject json = new JSONObject(result);
            String content = json.getString("safejson");
            content = SafeEncode.decodeZhaocai(content);
            json = new JSONObject(content);
            success = json.getBoolean("success");
            error_code = json.getInt("error_code"); // 2，登陆（令牌过期）
            message = json.getString("message");
            if (success) {
                count = json.getInt( "data");
            }
        } catch (Exception e) {
            if (result == null)
                message = getResources().getString(R.string.load_exception); // 网络异常
            else
                message = getResources().getString(R.string.analytical_exception); // 数据解析异常
            success = false;
        }
        if (success) {
            for (Message ms : messageslist) {
                // Only entries whose id compares equal to msg.id with == get the new count; msg
                // itself always does. All other entries keep their count.
                ms.commentpraisecount = ms.id== msg.id? count : ms.commentpraisecount;
            }
            // mAdapter exists at this point, because msg came from a row that the adapter drew.
            mAdapter.notifyDataSetChanged();
            doToast(message);
        } else if (!success && error_code == 2) {
            App app = (App)getApplication();
            app.setUserToken(null);
            PageIntent intent = new PageIntent(this, UsrLogin.class);
            startPagement(intent);
        } else {
            doToast(message);
        }
    }
     //点赞 某个评论下面的某个回复
   private void getCommentReplyData(String ids, final Message msg) {
       loadDialog.show();
       JSONObject obj = new JSONObject();
       App app = (App)getApplication();
       UserToken user =app.getUserToken();
       try {
           obj.put("userid", user.getUserid());
           obj.put("token", user.getUsrToken());
           obj.put("replyid", ids);
       } catch (Exception e) {
           e.printStackTrace();
       }
       HttpRequest.getInstance().executePost( "https://api.example/apisecond.php?c=community&a=replypraise", obj, new HttpRequest.ResultListener() {
           @Override
           public void onRightResult(String result) {
               onCommentReplyResult(result, msg);
           }

           @Override
           public void onErrorResult(String errorMsg) {
               onCommentReplyResult(null, msg);
           }
       });
   }
     /**
      * Handles a reply-like response. On success it stores the server total in replypraisecount
      * for the matching entries and redraws.
      */
     private void onCommentReplyResult(String result, Message msg) {
         loadDialog.hide();
         boolean success = false;
         String message = null;
         int error_code = -1;
         int count = -1;
         try {
             JSONObject json = new JSONObject(result);
             String content = json.getString("safejson");
             content = SafeEncode.decodeZhaocai(content);
             json = new JSONObject(content);
             success = json.getBoolean("success");
             error_code = json.getInt("error_code"); // 2，登陆（令牌过期）
             message = json.getString("message");
             if (success) {
                 count = json.getInt( "data");
             }
         } catch (Exception e) {
             if (result == null)
                 message = getResources().getString(R.string.load_exception); // 网络异常
             else
                 message = getResources().getString(R.string.analytical_exception); // 数据解析异常
             success = false;
         }
         if (success) {
             for (Message ms : messageslist) {
                 // Matching uses == on replyid, so msg always gets the new count. Entries whose
                 // replyid differs keep theirs.
                 ms.replypraisecount = ms.replyid== msg.replyid? count : ms.replypraisecount;
             }
             mAdapter.notifyDataSetChanged();
             doToast(message);
         } else if (!success && error_code == 2) {
             App app = (App)getApplication();
             app.setUserToken(null);
             PageIntent intent = new PageIntent(this, UsrLogin.class);
             startPagement(intent);
         } else {
             doToast(message);
         }
     }

    /**
     * Keeps the publish page's bundle only when that page returns -1. onClose then forwards it to
     * this page's caller instead of the default.
     */
    @Override
    public void onPagementResult(int requestCode,int resultCode, Bundle data){
        if( requestCode==REQUEST_NEW_WORD ){
            if( resultCode==-1){ //用户发表了新的主题内容
                bundle = data;
            }
        }
    }
    
    /**
     * Draws one row per comment: the poster's avatar, name and text with the name styled apart, a
     * like count, and an optional admin reply with its own like count. Each row wires its like
     * buttons to this page's request methods.
     */
    class ForumAdapter extends BaseAdapter {
        List<Message> datalist;
        LayoutInflater inflater;

        public ForumAdapter(LayoutInflater inflater, List<Message> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        /**
         * With the same list object passed in, this only triggers a redraw.
         */
        public void update(List<Message> datalist) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. Every view below is set again, so no content from
            // its earlier position stays behind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_forum_detail, null);
            }
            final Message msg = datalist.get(position);
          ImageView usrIcon= (ImageView )convertView.findViewById(R.id.usrIcon);
          TextView Content=(TextView )convertView.findViewById(R.id.Content);
          TextView Time=(TextView )convertView.findViewById(R.id.Time);
          LinearLayout commentPraise = (LinearLayout )convertView.findViewById(R.id.commentPraise);
          TextView  commentNumber= (TextView )convertView.findViewById(R.id.commentNumber);
          FrameLayout  replyFrame= (FrameLayout) convertView.findViewById(R.id.replyFrame);
          TextView  replyContent = (TextView)convertView.findViewById(R.id.replyContent);
          TextView  replyTime =(TextView)convertView.findViewById(R.id.replyTime);
          LinearLayout  replyPraise =(LinearLayout )convertView.findViewById(R.id.replyPraise);
          TextView  replyNumber =(TextView)convertView.findViewById(R.id.replyNumber);
        // 评论区
          // 显示用户头像
          ImagePool.getInstance().displayCloudImage( usrIcon, msg.picurl);
          // 评论内容样式修正
          String msgs = msg.username + ":" + msg.content;
          SpannableString content = new SpannableString(msgs);
          // For username "ab" and content "cd" the text is "ab:cd". style0 covers 0 to 3, which is
          // "ab:", and style1 covers 3 to 5, which is "cd".
          content.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.style0), 0, msg.username.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          content.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.style1), msg.username.length() + 1, msgs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          Content.setText(content, TextView.BufferType.SPANNABLE);
          // 显示时间字段
          Time.setText(msg.fabutime);
         // 显示点赞数量
          commentNumber.setText( msg.commentpraisecount+"");
          //  对评论的点击
          commentPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App)getApplication();
                if(app.getUserToken()==null){
                    PageIntent intent = new PageIntent(ForumDetails.this, UsrLogin.class);
                    startPagement(intent);
                } else{
                    getCommentPraiseData(msg.id,msg);
                }
            }
        });
         
        //回复区
          replyFrame.setVisibility( msg.reply.equals("")?View.GONE :View.VISIBLE);
          String replyName = "田园说：";
          // This reads as the fixed admin label, an @ mention of the commenter, two spaces, then
          // the reply. style0 covers only the label and style1 covers the rest.
          String replyCon = replyName+"@"+msg.username+"  "+msg.reply;
          SpannableString reply = new SpannableString( replyCon );
          reply.setSpan( new TextAppearanceSpan(getApplicationContext(), R.style.style0), 0, replyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          reply.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.style1), replyName.length(), replyCon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          replyContent.setText(reply, TextView.BufferType.SPANNABLE);
          //  回复的发表时间
          replyTime.setText( msg.replytime);
          //  设置回赞的数量
          replyNumber.setText( msg.replypraisecount+"");
          replyPraise.setOnClickListener( new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  App app = (App)getApplication();
                  if(app.getUserToken()==null){
                      PageIntent intent = new PageIntent(ForumDetails.this, UsrLogin.class);
                      startPagement(intent);
                  } else{
                     // Needs a login like the comment like. It sends this row's replyid, and msg
                     // lets the reply be matched back to its entry.
                     getCommentReplyData( msg.replyid, msg);
                  }
              }
          });
            return convertView;
        }

    }
    /**
     * One comment row as parsed from the detail reply, holding the comment and the single reply
     * under it. Most fields are kept as strings from RegHelper.getJSONString. The two like counts
     * are ints that the like handlers update in place.
     */
    class Message {
        String id;
        String communitythemeid;
        String content;
        String score;
        String fabutime;
        String memberid;
        String huifu;
        String username;
        String farmname;
        String picurl;    //评论头像
        int commentpraisecount;
        String replyid;
        String reply;
        String replytime;
        int replypraisecount;
        /**
         * Copies each parsed value as given, with no checks. The adapter later uses username and
         * reply directly, so those are expected to be non-null strings.
         */
        public Message(String id, String communitythemeid, String content,
                String score, String fabutime, String memberid,
                String huifu, String username, String farmname,
                String picurl,int commentpraisecount,String replyid,String reply,String replytime,int replypraisecount  ) {
            super();
            this.id = id;
            this.communitythemeid = communitythemeid;
            this.content = content;
            this.score = score;
            this.fabutime = fabutime;
            this.memberid = memberid;
            this.huifu = huifu;
            this.username = username;
            this.farmname = farmname;
            this.picurl = picurl;
            this.commentpraisecount =commentpraisecount;
            this.replyid = replyid;
            this.reply = reply;
            this.replytime = replytime;
            this.replypraisecount = replypraisecount;
        }
        
    }
}
