/*
 * Shows a paged goods market as a pull-to-refresh list with two goods per row, a banner carousel
 * header and a basket count badge. onBuild requests banners and the first goods page, and
 * FreshLayout's refresh and load-more callbacks call getMarketData, whose POST result reaches
 * onMarketResult. onMarketResult merges the new page with the rows already shown, re-pairs
 * everything into MarketObject rows and feeds MarketAdapter. requestBanner fills bannerlist and
 * the badge, and it runs again when the basket or details pages return. Add-to-basket taps go
 * through addBasket and appendResult, which update the static basketNumber badge through
 * setMarketCart. Each server response is a JSON object whose "safejson" string is passed through
 * SafeEncode.decodeZhaocai and then parsed as JSON again.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FreshLayout;
import com.obvador.tianyuan.view.PageIndicator;
import com.obvador.tianyuan.view.RotTextView;
import com.obvador.tianyuan.view.UiPagerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FreshLayout calls onRefresh for a pull-down and onGetmore for a load-more, and both funnel into
 * getMarketData.
 */
public class MainMarket extends PageSingle implements FreshLayout.RefreshOrLoadListener
{
    
    /**
     * Request code for the basket page; onPagementResult matches it when that page returns.
     */
    final int REQUEST_CARTBACK = 2;
	FreshLayout freshLayout;
	ListView listView;
	ImageView loadImage;
	/**
	 * Handle to the latest goods-list request; getMarketData cancels it before starting another,
	 * so at most one page request is live from this page.
	 */
	HttpSubtask mRequest;
	LoadingDialog loadDialog;
    /**
     * Lock shared by getMarketData and the goods-list result callbacks, so load_page is written
     * and compared under the same monitor.
     */
    Object syncObjec;
	
	//头部
	View headerView = null;
	/**
	 * Carousel inside the header view; its page changes drive indicator.
	 */
	UiPagerView pageView = null;
	PageIndicator indicator = null;
	/**
	 * One list instance, cleared and refilled on each banner response and handed by reference to
	 * BannerAdapter.
	 */
	List<BannerObject> bannerlist = new ArrayList<BannerObject>();
	BannerAdapter bannerAdapter = null;
	/**
	 * One carousel entry; img is loaded into the slide and name, url and id are passed to
	 * WebViewPage on tap.
	 */
	private class BannerObject
	{
		int id;
		String img;
		String name;
		String url;
		
		public BannerObject(int id, String img, String name, String url)
		{
			this.id = id;
			this.img = img;
			this.name = name;
			this.url = url;
		}
	}
	
	//数据项
	List<MarketObject> datalist = new ArrayList<MarketObject>();
	/**
	 * addlist holds only the items parsed from the newest page; newlist is the flat list rebuilt
	 * from all rows before re-pairing.
	 */
	List<ItemObject> addlist = null;
	List<ItemObject> newlist = null;
	MarketAdapter marketAdapter = null;
	/**
	 * One list row. After onMarketResult, list holds two entries: the left item, then the right
	 * item or null when the total item count is odd.
	 */
	class MarketObject
	{
		List<ItemObject> list;
		
		public MarketObject()
		{
			this.list = new ArrayList<ItemObject>();
		}
	}
	
	
	/**
	 * Goods record built from the JSON fields of the same names in the goods-list response.
	 */
	class ItemObject
	{
		final int id;
		final String goods_name;
		final float goods_price;
		final String goods_img_path;
		final String goods_intro;
		final int stock;
		final int coupon;
		final String goods_mark;
		final String business;
		final String maturetime;
		final int max_num;
		final String is_have;
		final String goods_list_title;
		
		public ItemObject(int id, String goods_name, float goods_price, String goods_img_path, String goods_intro, int stock, int coupon, String goods_mark, String business,
				String maturetime, int max_num, String is_have, String goods_list_title)
		{
			this.id = id;
			this.goods_name = goods_name;
			this.goods_price = goods_price;
			this.goods_img_path = goods_img_path;
			this.goods_intro = goods_intro;
			this.stock = stock;
			this.coupon = coupon;
			this.goods_mark = goods_mark;
			this.business = business;
			this.maturetime = maturetime;
			this.max_num = max_num;
			this.is_have = is_have;
			this.goods_list_title = goods_list_title;
		}
		
	}
	
	
	
	//菜篮子
	static TextView basketNumber;
	/**
	 * Request code for the goods details page, checked in onPagementResult.
	 */
	private final static int REQUEST_DEATILS = 3;

	@Override
	public void onBuild()
	{
		setContentView(R.layout.main_market);
		loadDialog = new LoadingDialog(this);
		syncObjec = new Object();
		requestBanner();
		freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
		freshLayout.setRefreshOrLoadListener(this);	
		listView = (ListView) findViewById(R.id.listView);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		View basketBttn = findViewById(R.id.basketBttn);
		basketNumber = (TextView) findViewById(R.id.basketNumber);
		
		//菜篮子按钮
		basketBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				App app = (App) getApplication();
				if (app.getUserToken() == null)
				{
					PageIntent intent = new PageIntent(MainMarket.this, UsrLogin.class);
					startPagement(intent);
				} 
				else
				{
					PageIntent intent = new PageIntent(MainMarket.this, VegetableBasket.class);
					startPagementForResult(intent, REQUEST_CARTBACK);
				}
			}
		});
		
		getMarketData(true);
	}
	
	/**
	 * Reads the count back from the badge; setMarketCart writes "" for zero, so an empty text is
	 * mapped to "0" before parsing. The goods id and that count go to the details page.
	 */
	private void clickToDetalis(ItemObject object)
	{
		String number = basketNumber.getText().toString().trim();
		number = number.equals("") ? "0" : number;
		int basNumber = Integer.valueOf(number);

		PageIntent intent = new PageIntent(MainMarket.this, VegetableDetails.class);
		Bundle extras = new Bundle();
		extras.putInt("id", object.id);
		extras.putInt("basNumber", basNumber);
		intent.setExtras(extras);
		startPagementForResult(intent, REQUEST_DEATILS);
	}
	
	
	/**
	 * Needs a logged-in user, or it opens the login page. Goods with stock of zero or below only
	 * show a sold-out toast; otherwise the id is posted to the cart and an add_shopcar event is
	 * logged.
	 */
	private void addToBasket(ItemObject object)
	{
		App app = (App) getApplication();
		if (app.getUserToken() != null)
		{
			if( object.stock > 0 )
			{
				addBasket(object.id);
				StatService.onEvent( getApplicationContext(), "add_shopcar", "eventLabel", 1 ); 
			}
			else
			{
				doToast( "商品已售罄" );
			}
		}
		else
		{
			PageIntent intent = new PageIntent(MainMarket.this, UsrLogin.class);
			startPagement(intent);
		}
	}
	
    @Override
    public void onFocus() {
        super.onFocus();
        StatService.onResume(getApplicationContext());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(getApplicationContext());
    }

	@Override
	public void onMessage(int message)
	{
		if (1 == message)
		{
			requestBanner();
		}
	}
	
	@Override
	public void onRefresh()
	{
		getMarketData(true);
	}

	@Override
	public void onGetmore()
	{
		getMarketData(false);
	}
	
	/**
	 * Inflates the header once and adds it to the ListView; later calls reuse it. onMarketResult
	 * calls this before setAdapter on page 1. The carousel height is width*8/25, e.g. 1080 px
	 * gives 8640/25 = 345 px after integer division. The header is hidden while there are no
	 * banners, and the indicator count follows the list size.
	 */
	private void addHeaderView(List<BannerObject> bannerlist)
	{
		if (headerView == null)
		{
			headerView = getLayoutInflater().inflate(R.layout.ui_header_market, null);
			pageView = (UiPagerView) headerView.findViewById(R.id.pagerView);
			indicator = (PageIndicator) headerView.findViewById(R.id.indicator);

			int widthPixel = getResources().getDisplayMetrics().widthPixels;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, widthPixel * 8 / 25);
			pageView.setLayoutParams(params);

			listView.addHeaderView(headerView);
		}
		headerView.setVisibility(bannerlist.size() == 0 ? View.GONE : View.VISIBLE);

		pageView.setPositionListener(new UiPagerView.PositionListener()
		{
			@Override
			public void onPositionChange(int position)
			{
				indicator.setPageIndex(position);
			}
		});
		indicator.setPageCount(bannerlist.size());

		// The adapter is made once; later calls only hand it the list again and notify, since
		// bannerlist is the same instance.
		if (bannerAdapter == null)
		{
			bannerAdapter = new BannerAdapter(getLayoutInflater(), bannerlist);
			pageView.setAdapter(bannerAdapter);
		}
		else
		{
			bannerAdapter.update(bannerlist);
		}
	}
	
	/**
	 * Carousel adapter; only getCount and getView carry data.
	 */
	private class BannerAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<BannerObject> datalist;
		
		public BannerAdapter(LayoutInflater inflater, List<BannerObject> datalist)
		{
			this.inflater = inflater;
			this.datalist = datalist;
		}

		/**
		 * Swaps in the given list and redraws the carousel.
		 */
		public void update(List<BannerObject> datalist)
		{
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return datalist.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_forumbanner, null);
			}
			
			final BannerObject data = datalist.get(position);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
			ImagePool.getInstance().displayCloudImage(imageView, data.img);
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PageIntent intent = new PageIntent(MainMarket.this, WebViewPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", data.name);
					bundle.putString("url", data.url);
					bundle.putInt("id", data.id);
					// The web page is opened with isShare true, along with the banner title, url
					// and id.
					bundle.putBoolean("isShare", true);
					intent.setExtras(bundle);
					startPagement(intent);
					StatService.onEvent( getApplicationContext(), "banner_shopmarket", "eventLabel", 1 ); 
				}
				
			});
			
			return convertView;
		}
		
	}
	
	
    /**
     * Logged-out users send empty strings for userid and token. Both the success and error
     * callbacks go to onBannerResult, and errors pass null so the parse fails into its catch.
     */
    public void requestBanner()
	{
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		JSONObject params = new JSONObject();
		try
		{
			params.put("userid", user == null ? "" : user.getUserid());
			params.put("token", user == null ? "" : user.getUsrToken());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost("https://www.market-api.example/apisecond.php?c=Shoporder&a=cartsAndBanner", params,
				new HttpRequest.ResultListener()
		{
			@Override
			public void onRightResult(String response)
			{
				onBannerResult(response);
			}

			@Override
			public void onErrorResult(String errorMsg)
			{
				onBannerResult(null);
			}
		});
	}

	/**
	 * Clears bannerlist first, so any failure leaves it empty and the next header update hides the
	 * header.
	 */
	public void onBannerResult(String response)
	{
		bannerlist.clear();

		try
		{
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject json = new JSONObject(safejson);

			boolean success = json.getBoolean("success");
			// getInt throws when error_code is missing, which sends the whole response to the
			// catch.
			json.getInt("error_code");

			if (success)
			{
				// The server count of cart items from cart_nums updates the badge before the
				// banners are parsed.
				setMarketCart(json.getInt("cart_nums"));
				String data = RegHelper.getJSONArrayText(json, "banner");
				JSONArray array = new JSONArray(data);
				int length = array.length();
				for (int index = 0; index < length; index++)
				{
					JSONObject child = array.getJSONObject(index);
					bannerlist.add(new BannerObject(RegHelper.getJSONInt(child, "id"), RegHelper.getJSONString(child, "img"), RegHelper.getJSONString(child, "name"), RegHelper
							.getJSONString(child, "url")));
				}
				// Before the first goods page the list has no adapter, and onMarketResult attaches
				// the header instead.
				if (marketAdapter != null)
				{
					addHeaderView(bannerlist);
				}
			}

		}
		catch (Exception e)
		{
			String message = "";
			if (response == null)
			{
				message = getResources().getString(R.string.load_exception);
			}
			else
			{
				message = getResources().getString(R.string.analytical_exception);
			}
		}
	}
    
    /**
     * A refresh shows the loading animation. The previous request is cancelled and load_page is
     * set to 1, or to curr_page + 1 for load-more (curr_page 3 gives 4). The page number is
     * captured as taskid so onMarketResult can drop answers to superseded requests.
     */
    private void getMarketData(boolean refresh)
    {
        synchronized (syncObjec)
        {
            if (refresh)
            {
                AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
                loadImage.setImageDrawable(drawable);
                loadImage.setVisibility(View.VISIBLE);
                drawable.start();
            }
            
            if (mRequest != null)
            {
                mRequest.cancle();
            }
            
            load_page = refresh ? 1 : (curr_page + 1);
            App app = (App) getApplication();
            JSONObject params = new JSONObject();
            try
            {
                params.put("p", load_page);
                params.put("list_row", PAGE_SIZE);
                // Province and city come from the App, alongside the page number and PAGE_SIZE
                // rows.
                params.put("provinces", app.getBDProvince());
                params.put("city", app.getBDCity());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            final int taskid = load_page;
            mRequest = HttpRequest.getInstance().executePost("https://www.market-api.example/apisecond.php?c=Shop&a=goods_list", params, new HttpRequest.ResultListener()
            {
                
                @Override
                public void onRightResult(String response)
                {
                    // Takes the same lock as getMarketData so the check of taskid against
                    // load_page does not interleave with a new request being set up.
                    synchronized (syncObjec)
                    {
                        onMarketResult(response, taskid);
                    }
                }
                
                @Override
                public void onErrorResult(String errorMsg)
                {
                    synchronized (syncObjec)
                    {
                        onMarketResult(null, taskid);
                    }
                }
            });
        }
    }
	
	/**
	 * load_page is the page most recently requested; curr_page is the last page merged into the
	 * list.
	 */
	int load_page = 0;
    int curr_page = 0;
    final int PAGE_FROM = 1;
    /**
     * Items requested per page; a page shorter than this marks the list fully loaded.
     */
    final int PAGE_SIZE = 5;
    int oldLength = 0;
    /**
     * Hides the loading image for every result, stale or not. A result is applied only when taskid
     * still equals load_page. For example, after a refresh sets load_page to 1, a late page-3
     * answer has taskid 3 and is ignored.
     */
    public void onMarketResult(String response, int taskid)
    {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        if (taskid == load_page)
        {
            boolean success = false;
            int erroe_code = -1;
            String message = "";
            int dataLength = 0;
            addlist = new ArrayList<ItemObject>();
            
            try
            {
                JSONObject json = new JSONObject(response);
                String safejson = json.getString("safejson");
                safejson = SafeEncode.decodeZhaocai(safejson);
                json = new JSONObject(safejson);
                
                success = RegHelper.getJSONBoolean(json, "success");
                erroe_code = RegHelper.getJSONInt(json, "error_code");
                if (success)
                {
                    // Page 1 replaces everything, so existing rows are dropped before the merge
                    // below.
                    if (taskid == PAGE_FROM)
                    {
                        datalist.clear();
                    }
                    
                    String data = RegHelper.getJSONArrayText(json, "data");
                    JSONArray array = new JSONArray(data);
                    int length = array.length();
                    dataLength = length;
                    
                    for (int index = 0; index < length; index++)
                    {
                        JSONObject child = array.getJSONObject(index);
                        addlist.add(new ItemObject(RegHelper.getJSONInt(child, "id"), RegHelper.getJSONString(child, "goods_name"), RegHelper.getJSONFloat(child, "goods_price"),
                                RegHelper.getJSONString(child, "goods_img_path"), RegHelper.getJSONString(child, "goods_intro"), 
                                RegHelper.getJSONInt(child, "stock"), RegHelper.getJSONInt(child, "coupon"),
                                RegHelper.getJSONString(child, "goods_mark"), RegHelper.getJSONString(child, "business"), 
                                RegHelper.getJSONString(child, "maturetime"), RegHelper.getJSONInt(child, "max_num"),
                                RegHelper.getJSONString(child, "is_have"), RegHelper.getJSONString(child, "goods_list_title")));
                    }
                }
            }
            catch (Exception e)
            {
                success = false;
                if (response == null)
                {
                    message = getResources().getString(R.string.load_exception);
                }
                else
                {
                    message = getResources().getString(R.string.analytical_exception);
                }

            }
            
            // Both refresh and load-more states are ended on each applied result.
            freshLayout.noticeRefreshDone(success);
            freshLayout.noticeGetmoreDone(success);
            // A successful page with fewer than PAGE_SIZE items, say 3 of 5, tells FreshLayout
            // there is nothing more to load.
            freshLayout.noticeDataAllLoad(success && dataLength < PAGE_SIZE);
            
            if (success)
            {
            	// Attaches or updates the banner header before the list adapter is set.
            	addHeaderView(bannerlist);
                    
            	    // Flattens the rows already shown back into single items, both slots per row,
            	    // so they can be re-paired with the new page.
            	    newlist = new ArrayList<ItemObject>();
            	    for ( int index = 0; index < datalist.size(); index++ )
            	    {
            	        newlist.add( datalist.get( index ).list.get( 0 ) );
            	        newlist.add( datalist.get( index ).list.get( 1 ) );
            	    }
            	    datalist.clear();
            	    
            	    // Removes the null right slot of a half-filled last row so the next item can
            	    // move into that gap.
            	    for ( Iterator<ItemObject> iterator = newlist.iterator(); iterator.hasNext(); )
            	    {
            	        if ( iterator.next() == null )
            	        {
            	            iterator.remove();
            	        }
            	    }
            	    
            	    // Example: rows [a,b] and [c,null] flatten to a,b,c; adding a page d..h gives
            	    // 8 items, which are re-paired as [a,b], [c,d], [e,f], [g,h].
            	    newlist.addAll( addlist );
                	//每行两个商品，数量为奇数时最后一行右侧为空
                	MarketObject object = null;
                	// Never reassigned, so it stays null and fills the right slot of an odd last
                	// item.
                	ItemObject itemObject = null;
                	int newlength = newlist.size();
                	for( int index = 0; index < newlength; index ++ )
                	{
                		if( index % 2 == 0)
                		{
                			object = new MarketObject();
                			object.list.add( newlist.get( index ) );
                			
                			// The last item at an even index would otherwise be lost, because only
                			// odd indexes add a row.
                			if( index + 1 == newlength )
                    		{
                				object.list.add( itemObject );
                				datalist.add( object );
                    		}
                		}
                		else
                		{
                			object.list.add( newlist.get( index ) );
            				datalist.add( object );
                		}
                	}
               
                // Page 1 gets a fresh adapter; later pages hand the same datalist to the existing
                // one.
                if (taskid == PAGE_FROM)
                {
                	marketAdapter = new MarketAdapter(getLayoutInflater(), datalist);
                    listView.setAdapter( marketAdapter );
                }
                else
                {
                	marketAdapter.update( datalist );
                }
                
                // curr_page moves only on success, so a failed load-more asks for the same page
                // again.
                curr_page = load_page;
            }
            else
            {
                // Error code 2 clears the stored user token without a toast; every other failure
                // shows message.
                if (erroe_code == 2)
                {
                    App app = (App) getApplication();
                    app.setUserToken( null );
                }
                else
                {
                    doToast( message );
                }
            }
        }
    }
	
	/**
	 * Adapter for two-cell rows; the right cell is hidden when a row's second entry is null.
	 */
	private class MarketAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<MarketObject> datalist;
		ViewHolder viewholder = null;

		public MarketAdapter(LayoutInflater inflater, List<MarketObject> datalist)
		{
			this.inflater = inflater;
			this.datalist = datalist;
		}

		public void update(List<MarketObject> datalist)
		{
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return datalist.size();
		}

		@Override
		public Object getItem(int position)
		{
			return datalist.get( position );
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			// Builds the holder once per new row view and caches it in the view tag. Image width
			// is screen width*35/72 and height is width*60/73; for 1080 px that is 525 by 431
			// after integer division.
			if (convertView == null)
			{
				viewholder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_marketlist, null);
				viewholder.itemLayoutL = (LinearLayout) convertView.findViewById(R.id.itemLayoutL);
				viewholder.labelL = (RotTextView) convertView.findViewById(R.id.labelL);
				viewholder.imagePicL = (ImageView) convertView.findViewById(R.id.imagePicL);
				viewholder.nameTitleL = (TextView) convertView.findViewById(R.id.nameTitleL);
				viewholder.standardL = (TextView) convertView.findViewById(R.id.standardL);
				viewholder.moneyL = (TextView) convertView.findViewById(R.id.moneyL);
				viewholder.addCarL = (ImageView) convertView.findViewById(R.id.addCarL);
				viewholder.timeStatuL = (TextView) convertView.findViewById(R.id.timeStatuL);
				
				viewholder.itemLayoutR = (LinearLayout) convertView.findViewById(R.id.itemLayoutR);
				viewholder.labelR = (RotTextView) convertView.findViewById(R.id.labelR);
				viewholder.imagePicR = (ImageView) convertView.findViewById(R.id.imagePicR);
				viewholder.nameTitleR = (TextView) convertView.findViewById(R.id.nameTitleR);
				viewholder.standardR = (TextView) convertView.findViewById(R.id.standardR);
				viewholder.moneyR = (TextView) convertView.findViewById(R.id.moneyR);
				viewholder.addCarR = (ImageView) convertView.findViewById(R.id.addCarR);
				viewholder.timeStatuR = (TextView) convertView.findViewById(R.id.timeStatuR);
					

				int itemWidth = getResources().getDisplayMetrics().widthPixels * 35 / 72;
				FrameLayout.LayoutParams paramsL = new FrameLayout.LayoutParams(itemWidth, itemWidth * 60 / 73 );
				viewholder.imagePicL.setLayoutParams( paramsL );
				FrameLayout.LayoutParams paramsR = new FrameLayout.LayoutParams(itemWidth, itemWidth * 60 / 73 );
				viewholder.imagePicR.setLayoutParams( paramsR );
				
				convertView.setTag( viewholder );
			}
			
			else
				{
					viewholder = (ViewHolder) convertView.getTag();
				}

			final MarketObject object = datalist.get( position );
			final ItemObject leftObject = object.list.get( 0 );
			// The corner label is shown only when goods_mark is non-empty.
			viewholder.labelL.setVisibility( leftObject.goods_mark.length() > 0 ? View.VISIBLE : View.GONE);
			viewholder.labelL.setText( leftObject.goods_mark );
			ImagePool.getInstance().displayCloudImage(viewholder.imagePicL, leftObject.goods_img_path );
			viewholder.nameTitleL.setText( leftObject.goods_name );
			viewholder.standardL.setText( leftObject.is_have );
	    	DecimalFormat df = new DecimalFormat("########0.00");
			viewholder.moneyL.setText( "\u00A5" + df.format( leftObject.goods_price ) );
			viewholder.timeStatuL.setText( leftObject.goods_list_title );
			
			final ItemObject rightObject = object.list.get( 1 );
			// The right cell is INVISIBLE rather than GONE when empty, so it keeps its space and
			// the left cell stays the same width.
			if( rightObject != null )
			{
				viewholder.itemLayoutR.setVisibility( View.VISIBLE );
				viewholder.labelR.setVisibility( rightObject.goods_mark.length() > 0 ? View.VISIBLE : View.GONE);
				viewholder.labelR.setText( rightObject.goods_mark );
				ImagePool.getInstance().displayCloudImage(viewholder.imagePicR, rightObject.goods_img_path );
				viewholder.nameTitleR.setText( rightObject.goods_name );
				viewholder.standardR.setText( rightObject.is_have );
				viewholder.moneyR.setText( "\u00A5" + df.format( rightObject.goods_price ) );
				viewholder.timeStatuR.setText( rightObject.goods_list_title );
			}
			else
			{
				viewholder.itemLayoutR.setVisibility(View.INVISIBLE);
			}
			
			// The listeners are set again on every bind because row views are recycled, and each
			// captures this row's items.
			viewholder.addCarL.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					addToBasket( leftObject );
				}
			});

			viewholder.addCarR.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					addToBasket( rightObject );
				}
			});

			viewholder.itemLayoutL.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickToDetalis(leftObject);
				}	

			});

			viewholder.itemLayoutR.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickToDetalis(rightObject);
				}	

			});
			
			
			return convertView;
		}
		
		private class ViewHolder
		{
			LinearLayout itemLayoutL;
			RotTextView labelL;
			ImageView imagePicL;
			TextView nameTitleL;
			TextView standardL;
			TextView moneyL;
			ImageView addCarL;
			TextView timeStatuL;
			
			LinearLayout itemLayoutR;
			RotTextView labelR;
			ImageView imagePicR;
			TextView nameTitleR;
			TextView standardR;
			TextView moneyR;
			ImageView addCarR;
			TextView timeStatuR;
		}
		
	}
	
    /**
     * Shows the loading dialog and posts the goods id with is_buy 0 and an empty num, using the
     * current user's id and token. Both callbacks end in appendResult, which hides the dialog.
     */
    public void addBasket(final int goodid)
	{
		loadDialog.show();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		JSONObject params = new JSONObject();
		try
		{
			params.put("userid", user.getUserid());
			params.put("token", user.getUsrToken());
			params.put("goods_id", goodid);
			params.put("is_buy", 0 );
			params.put("num", "");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost("https://www.market-api.example/apisecond.php?c=Shoporder&a=addCart", params,
				new HttpRequest.ResultListener()
		{
			@Override
			public void onRightResult(String response)
			{
				appendResult(response, goodid);
			}

			@Override
			public void onErrorResult(String errorMsg)
			{
				appendResult(null, goodid);
			}
		});
	}

	/**
	 * Hides the dialog first on every path. success, error_code and message must all be present,
	 * or the parse falls into the catch. On success the badge takes cartnums and the server
	 * message is shown. Error code 2 clears the token and opens the login page; any other failure
	 * is shown as a toast.
	 */
	public void appendResult(String response, int goodid)
	{
		loadDialog.hide();
		
		int error_code = -1;
		boolean success = false;
		String message = "";
		int cartnums = -1;
		try
		{
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject json = new JSONObject(safejson);

			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			
			if (success)
			{
				cartnums = RegHelper.getJSONInt(json, "cartnums");
			}
		}
		catch (Exception e)
		{
			success = false;	
			if (response == null)
			{
				message = getResources().getString(R.string.load_exception);
			}
			else
			{
				message = getResources().getString(R.string.analytical_exception);
			}

		}
		
		if (success)
		{
			setMarketCart(cartnums);
			doToast(message);	

		}
		else
		{
			if (error_code == 2)
			{
				App app = (App) getApplication();
				app.setUserToken( null );
							
				PageIntent intent = new PageIntent(MainMarket.this, UsrLogin.class);
				startPagement(intent);
			}
			else
			{
				doToast(message);
			}
		}
		
	}
	
	/**
	 * Zero hides the badge and blanks its text; clickToDetalis reads that blank back as 0.
	 */
	public static void setMarketCart(int nums)
	{
		basketNumber.setVisibility( nums == 0 ? View.GONE : View.VISIBLE);
		if( nums == 0 )
		{
			basketNumber.setText( "" );
		}
		else
		{
			basketNumber.setText( nums + "" );
		}
	}
	
    @Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) 
	{
		if (requestCode == REQUEST_CARTBACK && resultCode == -1)
		{
			requestBanner();
		}

		if (requestCode == REQUEST_DEATILS && resultCode == -1)
		{
			if (data != null)
			{
				if (data.getBoolean("confirm"))
				{
					requestBanner();
				}

				if (data.getBoolean("continus"))
				{
					requestBanner();
				}
				else
				{
					requestBanner();
				}
			}
			else
			{
				requestBanner();
			}
		}
	}

}
