/*
 * Drives one paged, sortable product list on a market page. Pull-to-refresh, load-more, first
 * display and order changes all go through request_list, which posts page number, page size and
 * sort settings and routes the reply to onDataResult. onDataResult drops stale replies, decodes
 * the payload, appends MarketObject rows to datalist and either rebuilds or updates MarketAdapter.
 * Row clicks start a 240 ms progress animation, advanced by FoldListView's onAnimation ticks, that
 * moves one row from 1.0 to 0.0 while the previously opened row moves back to 1.0.
 */
package com.obvador.tianyuan.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.dialog.PickerOption;
import com.obvador.tianyuan.dialog.SowAreaDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FoldListView;
import com.obvador.tianyuan.view.FolderLayout;
import com.obvador.tianyuan.view.FreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MarketModel implements FreshLayout.RefreshOrLoadListener,AdapterView.OnItemClickListener,FoldListView.OnAnimationListener{

    /**
     * Lock shared by request_list, changeOrder and both result callbacks, so load_page, httpTask
     * and datalist change under one monitor.
     */
    Object syncObject = new Object();
    MainMarket attachPage;
    FreshLayout freshLayout;
    FoldListView marketList;
    
    /**
     * True until onShowFront first runs, so the initial load happens once.
     */
    boolean firstFront;
    
    List<MarketObject> datalist;
    MarketAdapter mAdapter;
    
    /**
     * First page number sent to the server; a successful reply for this page clears and rebuilds
     * the list.
     */
    final int PAGE_FROM = 1;
    
    /**
     * Rows requested per page; a successful page with fewer rows marks the list as fully loaded.
     */
    final int PAGE_SIZE = 10;
    
    final String sort_string;
    
    /**
     * load_page is the page last requested and the id a reply must match; curr_page is the last
     * page that loaded successfully, so load-more asks for curr_page+1.
     */
    int load_page = 0;
    int curr_page = 0;

    /**
     * "ASC" or "DESC", sent as sort_type and changed by changeOrder.
     */
    String type_string;
    
    HttpSubtask httpTask;
    
    /**
     * State for the row being opened: it moves from showFromProgress to showStopProgress, and
     * showCurrProgress holds the value at the latest tick.
     */
    float showCurrProgress = 0.0f;
    float showFromProgress = 0.0f;
    float showStopProgress = 0.0f;

    /**
     * Same for the row being closed; all three at 1.0 means no close animation is running.
     */
    float hideCurrProgress = 1.0f;
    float hideFromProgress = 1.0f;
    float hideStopProgress = 1.0f;
    
    MarketObject showAnimObject;
    MarketObject hideAnimObject;
    
    /**
     * Start time in ms of the current animation; computeAnimation measures elapsed time from it.
     */
    long animationFromTime;
    
    public MarketModel(MainMarket attachPage, FreshLayout freshLayout, 
    		FoldListView marketList,String sort_string){
        this.firstFront = true;
        this.attachPage = attachPage;
        this.freshLayout = freshLayout;
        this.marketList = marketList;
        this.sort_string = sort_string;
        // Price sorting starts ascending, any other sort field starts descending.
        if (sort_string.equals("goods_price")) {
            this.type_string = "ASC";
		}else {
			this.type_string = "DESC";
		}
        this.datalist = new ArrayList<MarketModel.MarketObject>();
        
        // Registers this model for refresh/load-more, animation ticks and row clicks, so
        // constructing it wires the list.
        freshLayout.setRefreshOrLoadListener(this);
        marketList.setOnAnimationListener(this);
        marketList.setOnItemClickListener(this);
    }
    
    @Override
	public void onRefresh() {
    	request_list(true);
	}

	@Override
	public void onGetmore() {
		request_list(false);
	}

	/**
	 * Called when the page comes to the front; the first call loads page 1, later calls leave the
	 * list as is.
	 */
	public void onShowFront(){
	    if (firstFront ) {
            firstFront = false;
            request_list(true);
        }
	}
	
	/**
	 * true selects ascending. Cancels the running request, resets both page counters and reloads
	 * from page 1; the nested lock taken in request_list is fine because Java monitors are
	 * reentrant.
	 */
	public void changeOrder(boolean isProductToUserOrder) {
        synchronized (syncObject) {
            this.type_string = isProductToUserOrder?"ASC":"DESC";
            if (httpTask!=null) {
                httpTask.cancle();
            }
            load_page = curr_page = 0;
            request_list(true);
        }
    }

	@Override
	public void onAnimation() {
		// Redraws only while computeAnimation reports movement, so idle ticks cause no redraw.
		if(computeAnimation()){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Cancels the previous task first. Refresh asks for page 1; load-more asks for curr_page+1,
	 * e.g. after pages 1 and 2 loaded it asks for page 3.
	 */
	public void request_list(final boolean isRefresh){
        synchronized (syncObject) {
            if (httpTask!=null) {
                httpTask.cancle();
            }
            
            final JSONObject slaveObject;
            load_page = isRefresh?PAGE_FROM:curr_page+1;
            slaveObject = new JSONObject();
            try {
                slaveObject.put("p",load_page);
                slaveObject.put("list_row",PAGE_SIZE);
                slaveObject.put("sort",sort_string);
                slaveObject.put("sort_type",type_string);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The page number doubles as the request id; onDataResult compares it with load_page
            // to ignore replies to superseded requests.
            final int taskid = load_page;
            httpTask = HttpRequest.getInstance().executePost(
                    "https://www.farm-market.example/api.php?c=Shop&a=goods_list", 
                    slaveObject,
                    new HttpRequest.ResultListener() {
                        @Override
                        public void onRightResult(String safejson) {
                            synchronized (syncObject) {
                                onDataResult(safejson, taskid);
                            }
                        }
                        
                        @Override
                        public void onErrorResult(String msg) {
                            synchronized (syncObject) {
                                // A transport error is passed on as a null body, which makes
                                // parsing fail and selects the load-failure message.
                                onDataResult(null, taskid);
                            }
                        }
                    }
                );
        }

    }
	
	/**
	 * Called under syncObject from the result callbacks. Parses the reply, fills datalist, then
	 * reports the outcome to FreshLayout and either shows the rows or toasts an error.
	 */
	public void onDataResult(String safejson,final int taskid){
	    // A newer request has changed load_page since this one was sent, so the reply is dropped
	    // without touching the list or FreshLayout.
	    if (taskid!=load_page) {
            return;
        }
	    
	    String errmsg = "";
	    int error_code = -1;
	    boolean success = false;
	    int datasize = 0;
	    try {
			JSONObject json = new JSONObject(safejson);
			// The reply carries its content as an encoded string under "safejson", decoded by
			// SafeEncode before the inner JSON is read.
			String zhaocai=json.getString("safejson");
			String codejson = SafeEncode.decodeZhaocai(zhaocai);
			JSONObject result = new JSONObject(codejson);
			success = result.getBoolean("success");
			error_code =result.getInt("error_code");
			if(success){
			    // Old rows are cleared only when page 1 succeeded, so a failed refresh keeps the
			    // previous list.
			    if (taskid == PAGE_FROM) {
                    datalist.clear();
                }
			}
			
			String dataString = RegHelper.getJSONArrayText(result, "data");
			JSONArray datajson = new JSONArray(dataString);
			datasize = datajson.length();

			JSONObject jobject;
			for (int index = 0; index < datasize; index++) {
				jobject = datajson.getJSONObject(index);
				// Price arrives as a string and is parsed to float; a bad value throws and the
				// whole page is treated as failed.
				datalist.add(new MarketObject(
				        jobject.getInt("id"),
				        jobject.getString("goods_name"),
				        Float.parseFloat(jobject.getString("goods_price")),
				        jobject.getString("goods_img_path"),
				        jobject.getString("goods_intro"),
				        jobject.getInt("max_num")
                    ));
			}
		} catch (Exception e) {
		    // A null body means the request itself failed; a body that could not be parsed gets
		    // the analysis message instead.
		    if (safejson == null) {
                errmsg = attachPage.getResources().getString(R.string.load_exception);
            }else {
                errmsg = attachPage.getResources().getString(R.string.analytical_exception);
            }
		    success = false;
		}
		// Both done-notices are sent whatever the request type, so FreshLayout ends whichever
		// indicator is active.
		freshLayout.noticeGetmoreDone(success);
        freshLayout.noticeRefreshDone(success);
        // E.g. a successful page with 7 rows (fewer than 10) tells FreshLayout there is nothing
        // more to load.
        freshLayout.noticeDataAllLoad(success && datasize<PAGE_SIZE);
        if (success) {
            // Load-more with an existing adapter just redraws it; page 1 or the first load builds
            // a new adapter, which clears the opened row, and then opens the first row.
            if (mAdapter != null && taskid != PAGE_FROM) {
                mAdapter.update(datalist);
            } else {
                LayoutInflater inflater = attachPage.getLayoutInflater();
                mAdapter = new MarketAdapter(inflater, datalist);
                marketList.setAdapter(mAdapter);
                if (datalist.size()>0) {
                    startShowAnimation(datalist.get(0));
                }
            }
            // Advanced only on success, so a failed load-more requests the same page next time.
            curr_page = load_page;
        }else {
            attachPage.doToast(errmsg);
            // Error code 2 from the server clears the stored user token in App.
            if (error_code == 2) {
                ((App)attachPage.getApplication()).setUserToken(null);
            }
        }
	}
	
	/**
	 * Renders datalist rows as FolderLayout items whose fold progress comes from each
	 * MarketObject, overridden by the live values for the rows being opened and closed.
	 */
	class MarketAdapter extends BaseAdapter{

	    LayoutInflater inflater;
	    List<MarketObject> datalist;
	    
	    public MarketAdapter(LayoutInflater inflater, List<MarketObject> datalist) {
	        // A new adapter starts with no opened row, so the following startShowAnimation has
	        // nothing to close.
	        showAnimObject = null;
	        this.inflater = inflater;
	        this.datalist = datalist;
        }
	    
	    /**
	     * Receives the same list instance onDataResult appends to, then redraws.
	     */
	    public void update(List<MarketObject> datalist){
	        this.datalist = datalist;
	        notifyDataSetChanged();
	    }
	    
        @Override
        public int getCount() {
            return datalist.size();
        }
        
        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_marketlist, null);
            }
            
            // Image height is a third of the list width, e.g. 900 px gives 300 px, a folded height
            // of 198 px and a white-title bottom margin of 50 px.
            int parentWidth = parent.getMeasuredWidth();
            int imageHeight = parentWidth/3;
            
            FolderLayout folder = (FolderLayout) convertView;
            folder.setFoldedHeight((int)(0.66f*imageHeight));
            
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imageHeight);
            image.setLayoutParams(params);
            
            final MarketObject data = datalist.get(position);
            ImagePool.getInstance().displayCloudImage(image, data.image);
            // Matching is by id, so the animated row is found even after a reload created new
            // instances.
            if (data.equals(showAnimObject)) {
                data.currProgress = showCurrProgress;
            }
                
            if (data.equals(hideAnimObject)) {
                data.currProgress = hideCurrProgress;
            }

            folder.setFoldProgress(data.currProgress);
            TextView titleWhite = (TextView) convertView.findViewById(R.id.titleWhite);
            // The white title shows only at progress exactly 1.0, the value rows start with.
            titleWhite.setVisibility(data.currProgress==1.0f?View.VISIBLE:View.GONE);
            titleWhite.setText(data.title);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleWhite.getLayoutParams();
            lp.bottomMargin = imageHeight/6;
            TextView titlBlack = (TextView) convertView.findViewById(R.id.titlBlack);
            titlBlack.setText(data.title);
            
            TextView brief = (TextView) convertView.findViewById(R.id.brief);
            brief.setText(data.brief);
            
           
            TextView price = (TextView) convertView.findViewById(R.id.price);
            price.setText("¥"+data.price+"/份");
            
            FrameLayout briefLayout = (FrameLayout) convertView.findViewById(R.id.briefLayout);
            briefLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the description area opens the detail for this row's id.
					attachPage.openVegetable(data.id);
				}
			});
            Button buyNow = (Button) convertView.findViewById(R.id.buyNow);
            buyNow.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    SowAreaDialog dialog = new SowAreaDialog(attachPage);
                    List<PickerOption> picklist = new ArrayList<PickerOption>();
                    // One option per quantity from 1 to max_num, e.g. max_num 3 gives "1份", "2份",
                    // "3份"; max_num 0 or less gives an empty picker.
                    for (int index = 1; index <= data.max_num; index++) {
						picklist.add(new PickerOption(String.valueOf(index), index+"份"));
					}
                    dialog.setOnPickerListener(new SowAreaDialog.OnPickerListener() {
						@Override
						public void onPickerOption(PickerOption option) {
							// The picked key is the quantity as a string; it is passed with true,
							// unlike the join-car button, which passes false and 0.
							attachPage.appendToCar(data.id,true,Integer.valueOf(option.pickerKey));
						}
					});
                    dialog.setOptionData("份", picklist, data.price, -1.0f, -1.0f);
                    dialog.setCloseTouchOutSide(true);
                    dialog.show();
                }
            });
            Button jionCar = (Button) convertView.findViewById(R.id.jionCar);
            jionCar.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    attachPage.appendToCar(data.id,false,0);
                }
            });
            return convertView;
        }
	}
	
	/**
	 * True when both progress values have reached their targets; clicks are ignored until then.
	 */
	public boolean animationFinish(){
	    return showCurrProgress==showStopProgress && hideCurrProgress==hideStopProgress;
	}
	
    /**
     * Linear interpolation over 240 ms from animationFromTime. E.g. 120 ms in, percent is 0.5, so
     * an opening row going 1.0 to 0.0 sits at 0.5; from 240 ms percent is clamped to 1, values
     * land exactly on their targets and the next tick returns false.
     */
    public boolean computeAnimation() {
        boolean isAnimation = false;
        if (showCurrProgress!=showStopProgress || hideCurrProgress!=hideStopProgress) {
            isAnimation = true;
            int timespend = (int) (System.currentTimeMillis()-animationFromTime);
            float percent = timespend/240.0f;
            percent = Math.min(1, percent);
            
            showCurrProgress = showFromProgress+(showStopProgress-showFromProgress)*percent;
            hideCurrProgress = hideFromProgress+(hideStopProgress-hideFromProgress)*percent;
            if (showAnimObject!=null) showAnimObject.currProgress = showCurrProgress;
            if (hideAnimObject!=null) hideAnimObject.currProgress = hideCurrProgress;
        }
        return isAnimation;
    }
	
    /**
     * Moves the currently opened row, if any, into the close slot to go 0.0 to 1.0 while the new
     * row goes 1.0 to 0.0, so opening a row closes the previous one. Needs mAdapter already set.
     */
    public void startShowAnimation(MarketObject show){
        animationFromTime = System.currentTimeMillis();
        if (showAnimObject!=null) {
            hideAnimObject = showAnimObject;
            hideFromProgress = 0.0f;
            hideCurrProgress = 0.0f;
            hideStopProgress = 1.0f;
        }else {
            hideAnimObject = null;
            hideFromProgress = 1.0f;
            hideCurrProgress = 1.0f;
            hideStopProgress = 1.0f;
        }
        
        showAnimObject = show;
        showFromProgress = 1.0f;
        showCurrProgress = 1.0f;
        showStopProgress = 0.0f;

        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Stops any open animation and moves the given row from 0.0 back to 1.0.
     */
    public void startHideAnimation(MarketObject hide){
        animationFromTime = System.currentTimeMillis();
        if (showAnimObject!=null) {
            showAnimObject = null;
            showCurrProgress = 0.0f;
            showFromProgress = 0.0f;
            showStopProgress = 0.0f;
        }
        
        hideAnimObject = hide;
        hideFromProgress = 0.0f;
        hideCurrProgress = 0.0f;
        hideStopProgress = 1.0f;

        mAdapter.notifyDataSetChanged();
    }
    
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!animationFinish()) {
            return;
        }
        final MarketObject data = datalist.get(position);
        // A row at 1.0 is closed and gets opened; any other value means it is open and gets
        // closed.
        if (data.currProgress==1.0f) {
            startShowAnimation(data);
        }else {
            startHideAnimation(data);
        }
	}
	
	/**
	 * One product row from the list reply; currProgress starts at 1.0 and is written by the
	 * animation and by getView.
	 */
	class MarketObject{
        final int id;
	    final String title;
        final float price;
        final String image;
        final String brief;
        final int max_num;
        float currProgress;
        
        public MarketObject(int id,String title,float price,String image,String brief,int maxnum) {
            this.id = id;
            this.title = title;
            this.price = price;
            this.image = image;
            this.brief = brief;
            this.max_num = maxnum;
            currProgress = 1.0f;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof MarketObject) {
                MarketObject that = (MarketObject) o;
                return (that.id == this.id);
            }
            return false;
        }
    }
}
