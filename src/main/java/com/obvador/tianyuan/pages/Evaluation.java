/*
 * Lets the user rate and comment on each item of one order, then submits all the reviews in a
 * single request. onBuild reads the order id and calls getEvalData, which posts the user token and
 * order id; onEvalResult unwraps the reply into datalist and hands that list to EvalAdapter. Each
 * row's stars and text box write straight back into that row's EvaObject. The submit button reads
 * those objects, builds a JSON array and passes it to updateEvaluationData, whose reply goes to
 * onEvaluationResult. The reply either closes the page with result -1, opens the login page or
 * shows a toast.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Evaluation extends PageSingle {

	/**
	 * 登录请求码
	 */
	final int REQUEST_LOGIN = 1;
	
	/**
	 * 订单ID
	 */
	int order_id;
	
	/**
	 * Shown when a submission starts and hidden in onEvaluationResult, so it covers the whole
	 * round trip of the submit request.
	 */
	LoadingDialog loadDialog;
	
	ListView evaList;
	/**
	 * Replaced by a new list on every load rather than cleared, so the adapter must be rebuilt
	 * with the new reference, as onEvalResult does.
	 */
	List<EvaObject> datalist = new ArrayList<EvaObject>();
	EvalAdapter adapter;
	ImageView loadImage;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.market_evaluation);
		loadDialog = new LoadingDialog(this);
		order_id = getExtras().getInt("order_id");
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				close();
			}
		});
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		evaList = (ListView) findViewById(R.id.evaList);
		
		Button evaluationBttn = (Button) findViewById(R.id.evaluationBttn);
		evaluationBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// isAll stays true only if every row's comment is empty; with no rows at all it is
				// also true, so the toast is shown and nothing is sent.
				boolean isAll = true;
				for(EvaObject dat : datalist){
					/**
					 * 只要有一条评论就不算空数据
					 */
					if(!dat.contentValue.equals("")){
						isAll = false;
					}
				}
				if(isAll){
					doToast("请输入评论内容");
				}else{
					// Every row is sent, including those with empty comments, each carrying its
					// own score, which defaults to 5.
					JSONArray array = new JSONArray();
					try {
						for(int i=0,c=datalist.size(); i<c; i++){
							EvaObject data = datalist.get(i);
							JSONObject obj = new JSONObject();
							obj.put("id", data.id);
							obj.put("start", data.scoreValue);
							obj.put("comment", data.contentValue);
							array.put(obj);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateEvaluationData(array);
				}
			}
		});
		
		getEvalData();
	}
	
	
	/**
	 * The star at index i sets score i+1, so tapping the third star stores 3. notifyDataSetChanged
	 * then redraws the rows so the stars reflect the new value.
	 */
	public void bindScoreClick(View[] scoreViews,final EvaObject object){
		for(int i=0,c=scoreViews.length; i<c; i++){
			final int score = i + 1;
			scoreViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					object.scoreValue = score;
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	
	
	public void getEvalData(){
		// The animation is stopped by onEvalResult, which hides the view and clears its drawable
		// on both success and failure.
		AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(drawable);
		drawable.start();
		
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		JSONObject obj = new JSONObject(); 
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("order_id", order_id);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// Both callbacks go to onEvalResult; the error path passes null, which makes the JSON
		// parse throw so the catch picks the load-failure message.
		HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Myorder&a=reviewView", obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String data) {
				onEvalResult(data);
			}
			@Override
			public void onErrorResult(String msg) {
				onEvalResult(null);
			}
		});
	}
	
	public void onEvalResult(String data){
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		
		// A new list is built even when the reply fails, but it reaches the screen only on
		// success, because only then is a new adapter set.
		datalist = new ArrayList<EvaObject>();
		
		int error_code = -1;
		boolean success = false;
		String message = "";
		try {
			// The reply is wrapped: the outer object's "safejson" string is passed through
			// SafeEncode.decodeZhaocai and the result is parsed again as the real payload holding
			// success, error_code, message and orderdata.
			JSONObject json = new JSONObject(data);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			String orderdata = RegHelper.getJSONArrayText(json, "orderdata");
			JSONArray orderarray = new JSONArray(orderdata);
			for(int i=0,c=orderarray.length(); i<c; i++){
				JSONObject orderObj = orderarray.getJSONObject(i);
				//id,goods_name,goods_img_path,pay_amount,goods_price_format
				datalist.add(new EvaObject(orderObj.getInt("id"), orderObj.getString("goods_name"), orderObj.getString("goods_img_path"), Float.valueOf(orderObj.getString("pay_amount")), orderObj.getString("goods_price_format")));
			}
		} catch (Exception e) {
			// null data only comes from onErrorResult, so it separates network failure from a
			// reply that could not be parsed.
			if (data == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		
		if (success) {
			adapter = new EvalAdapter(getLayoutInflater(), datalist);
			evaList.setAdapter(adapter);
			
		} else if (error_code == 2) {
			App app = (App)getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			startPagementForResult(intent,REQUEST_LOGIN);
		} else {
			doToast(message);
		}
	}
	
	
	/**
	 * 评论提交
	 * @param content
	 */
	public void updateEvaluationData(JSONArray content){
		// The dialog stays visible until onEvaluationResult hides it, whichever callback fires.
		loadDialog.show();
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		JSONObject obj = new JSONObject(); 
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("content", content);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Myorder&a=addReview", obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String data) {
				onEvaluationResult(data);
			}
			@Override
			public void onErrorResult(String msg) {
				onEvaluationResult(null);
			}
		});
	}
	
	
	public void onEvaluationResult(String data){
		loadDialog.hide();
		
		int error_code = -1;
		boolean success = false;
		String message = "";
		try {
			JSONObject json = new JSONObject(data);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
		} catch (Exception e) {
			if (data == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		
		if (success) {
			// -1 is returned to the opening page before the page closes, so the caller can tell
			// the submission succeeded.
			setResult(-1, null);
			close();
		} else if (error_code == 2) {
			App app = (App)getApplication();
			app.setUserToken(null);
			//登录
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			// Unlike the load path, login here is opened without a request code, so
			// onPagementResult never resubmits; the user has to press submit again.
			startPagement(intent);
		} else {
			doToast(message);
		}
	}
	
	
	@Override
	public void onPagementResult(int id, int resultCode, Bundle data) {
		// Only a -1 result from the REQUEST_LOGIN page reloads the items; any other result leaves
		// the page as it is.
		if(id==REQUEST_LOGIN && resultCode == -1){
			getEvalData();
		}
	}
	
	
	/**
	 * Holds one ordered item: the server fields are fixed at construction, while contentValue and
	 * scoreValue are written by the row's views and read back when the reviews are submitted.
	 */
	class EvaObject{
		/**
		 * 评论ID编号
		 */
		int id;
		/**
		 * 商品名称
		 */
		String goods_name;
		/**
		 * 商品图片
		 */
		String goods_img_path;
		/**
		 * 商品支付金额
		 */
		float pay_amount;
		/**
		 * 多规格商品属性
		 */
		String goods_price_format;
		/**
		 * 评论内容
		 */
		String contentValue;
		/**
		 * 评分分数
		 */
		int scoreValue;
		public EvaObject(int id, String goods_name, String goods_img_path,
				float pay_amount, String goods_price_format) {
			super();
			this.id = id;
			this.goods_name = goods_name;
			this.goods_img_path = goods_img_path;
			this.pay_amount = pay_amount;
			this.goods_price_format = goods_price_format;
			contentValue = "";
			// New rows start with an empty comment and a score of 5, so a row the user never
			// touches is submitted as five stars with no text.
			scoreValue = 5;
		}
		
	}
	
	
	class EvalAdapter extends BaseAdapter{
		List<EvaObject> dataList;
		LayoutInflater inflater;
		
		public EvalAdapter(LayoutInflater inflater,List<EvaObject> dataList){
			this.dataList = dataList;
			this.inflater = inflater;
		}
		
		@Override
		public int getCount() {
			return dataList.size();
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
			View viewItem = convertView;
			if (viewItem == null) {
				// A recycled row view is reused as it is, so every view in it must be reset below
				// for the current position.
				viewItem = inflater.inflate(R.layout.item_evaluation, null);
			}
			final EvaObject object = dataList.get(position);

			/**
			 * 多星评分事件
			 */
			View[] scoreViews = new View[5];
			scoreViews[0] = viewItem.findViewById(R.id.scoreIcon1);
			scoreViews[1] = viewItem.findViewById(R.id.scoreIcon2);
			scoreViews[2] = viewItem.findViewById(R.id.scoreIcon3);
			scoreViews[3] = viewItem.findViewById(R.id.scoreIcon4);
			scoreViews[4] = viewItem.findViewById(R.id.scoreIcon5);
			for(int i=0,c=scoreViews.length; i<c; i++){
				// Star i is lit when i <= scoreValue-1; with scoreValue 3, stars 0, 1 and 2 are
				// lit and stars 3 and 4 are not.
				scoreViews[i].setSelected(i <= object.scoreValue-1);
			}
			// Listeners are rebound on every call so that a recycled row's stars write to the
			// object now shown, not the one shown before.
			bindScoreClick(scoreViews,object);
			
			ImageView iamgeIcn = (ImageView)viewItem.findViewById(R.id.iamgeIcn);
			
			TextView nameText = (TextView)viewItem.findViewById(R.id.nameText);
			TextView moneyText = (TextView)viewItem.findViewById(R.id.moneyText);
			TextView descriptionText = (TextView)viewItem.findViewById(R.id.descriptionText);
			
			final EditText contentEdit = (EditText)viewItem.findViewById(R.id.contentEdit);
			final TextView surplusText = (TextView)viewItem.findViewById(R.id.surplusText);
			
			ImagePool.getInstance().displayCloudImage(iamgeIcn, object.goods_img_path);
			nameText.setText(object.goods_name);
			moneyText.setText(MessageFormat.format("¥{0}", object.pay_amount));
			descriptionText.setText(object.goods_price_format);
			
			// The previous watcher is kept in the view's tag and removed before setText. Otherwise
			// setText on a recycled row would fire the old watcher and copy this row's text into
			// the previous row's object.
			if (contentEdit.getTag() instanceof TextWatcher) {
				contentEdit.removeTextChangedListener((TextWatcher) contentEdit.getTag());
			}
			contentEdit.setText(object.contentValue);
			// The counter shows 500 minus the comment length; a 120-character comment shows 380.
			surplusText.setText(MessageFormat.format("还剩{0}字", 500-object.contentValue.length()));
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// The text is trimmed before it is counted and stored, so a comment of only
					// spaces is kept as "" and counts as empty in the submit check.
					surplusText.setText(MessageFormat.format("还剩{0}字", 500-contentEdit.getText().toString().trim().length()));
					object.contentValue = contentEdit.getText().toString().trim();
				}
			};
			contentEdit.addTextChangedListener(watcher);
			contentEdit.setTag(watcher);
			
			return viewItem;
		}
		
	}
	
}
