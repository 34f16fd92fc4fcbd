/*
 * Lists the user's messages in an expandable list with three groups, built from the server's
 * today, lastweek and early arrays. onBuild calls getMessageData, which starts a loading animation
 * and posts the user id and token; onMessageResult rebuilds the lists and then shows either the
 * empty-state frame or a new MessageAdapter. Tapping a row opens MessageDetails and asks the
 * server, through getDelectData, to mark the message read; the delete button sends the same
 * request with another flag. onDelectResult edits the shared groups in place and hands them back
 * to the adapter. A token error opens UsrLogin, and a successful return from it reloads the list.
 */
package com.obvador.tianyuan.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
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
import com.obvador.tianyuan.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageList extends PageSingle{

	/**
	 * Passed to startPagementForResult when the token is rejected, and matched again in
	 * onPagementResult.
	 */
	final int REQUEST_LOGIN= 1;

	MessageAdapter adapter;
	LoadingDialog loadDialog;

	/**
	 * Rebuilt on every load. groups holds these same list objects, so any edit to them is what the
	 * adapter draws.
	 */
	List<Message> todaylist;
	List<Message> lastweeklist;
	List<Message> earlylist;
	List<MessageGroup> groups;

	FrameLayout noMessage;
	ExpandableListView listview;
	ImageView loadImage;

	@Override
	public void onBuild(){
		setContentView(R.layout.messagelist);

		loadDialog= new LoadingDialog(this);

		Button closeBttn= (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					close();
				}
			});

		noMessage= (FrameLayout)findViewById(R.id.noMessage);
		listview= (ExpandableListView)findViewById(R.id.listview);

		loadImage= (ImageView)findViewById(R.id.loadImage);

		getMessageData();
	}

	private void getMessageData(){
		// The animation runs until onMessageResult hides the view and clears its drawable.
		AnimationDrawable loadAnim= (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(loadAnim);
		loadAnim.start();
		
		App app= (App)getApplication();
		UserToken user= app.getUserToken();

		JSONObject obj= new JSONObject();
		try{
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		}catch(Exception e){
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Message&a=messageList", obj, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String result){
					onMessageResult(result);
				}

				@Override
				public void onErrorResult(String message){
					onMessageResult(null);
				}
			});
	}

	@Override
	public void close(){
		super.close();
		// The result is set after super.close(). Callers get -1, the same code this class accepts
		// from UsrLogin in onPagementResult.
		setResult(-1, null);
	}

	private void onMessageResult(String result){
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		int errorcode= -1;
		String message= "";
		boolean success= false;

		// Fresh lists are made on every call, but groups is filled only if parsing reaches the end
		// of the try block.
		groups= new ArrayList<MessageGroup>();
		todaylist= new ArrayList<MessageList.Message>();
		lastweeklist= new ArrayList<MessageList.Message>();
		earlylist= new ArrayList<MessageList.Message>();

		try{
			JSONObject json_1= new JSONObject(result);
			String safejson= json_1.getString("safejson");
			safejson= SafeEncode.decodeZhaocai(safejson);
			JSONObject json_2= new JSONObject(safejson);
			success= json_2.getBoolean("success");
			errorcode= json_2.getInt("error_code");
			message= json_2.getString("message");

			// Each group's array is fetched as text through RegHelper.getJSONArrayText and parsed
			// again. An entry missing any of the six fields throws, and the whole reply is then
			// treated as a parse failure.
			if(success && RegHelper.getJSONObjectText(json_2, "message")){
				JSONObject rp_message= json_2.getJSONObject("message");

				String todayString= RegHelper.getJSONArrayText(rp_message, "today");
				JSONArray todayArray= new JSONArray(todayString);
				int length= todayArray.length();
				for(int i= 0; i < length; i++){
					JSONObject data= todayArray.getJSONObject(i);
					Message msg= new Message(data.getInt("id"), data.getString("messagetype"), data.getString("title"), data.getString("content"), data.getInt("status"), data.getString("createtime"));
					todaylist.add(msg);
				}

				String lastweekString= RegHelper.getJSONArrayText(rp_message, "lastweek");
				JSONArray lastweekArray= new JSONArray(lastweekString);
				length= lastweekArray.length();
				for(int i= 0; i < length; i++){
					JSONObject data= lastweekArray.getJSONObject(i);
					Message msg= new Message(data.getInt("id"), data.getString("messagetype"), data.getString("title"), data.getString("content"), data.getInt("status"), data.getString("createtime"));
					lastweeklist.add(msg);
				}

				String earlyString= RegHelper.getJSONArrayText(rp_message, "early");
				JSONArray earlyArray= new JSONArray(earlyString);
				length= earlyArray.length();
				for(int i= 0; i < length; i++){
					JSONObject data= earlyArray.getJSONObject(i);
					Message msg= new Message(data.getInt("id"), data.getString("messagetype"), data.getString("title"), data.getString("content"), data.getInt("status"), data.getString("createtime"));
					earlylist.add(msg);
				}
			}

			// The groups are added in this fixed order, so index 0 is the today group, which is
			// the one expanded after binding.
			groups.add(new MessageGroup("今日", todaylist));
			groups.add(new MessageGroup("近一周", lastweeklist));
			groups.add(new MessageGroup("更早", earlylist));

		}catch(Exception e){
			success= false;
			if(result == null){
				message= getResources().getString(R.string.load_exception);
			}else{
				message= getResources().getString(R.string.analytical_exception);
			}
		}

		if(success){
			// The empty-state frame appears only when all three lists are empty; one message in
			// any group is enough to build the adapter.
			if(todaylist.size() == 0 && lastweeklist.size() == 0 && earlylist.size() == 0){
				noMessage.setVisibility(FrameLayout.VISIBLE);
			}else{
				adapter= new MessageAdapter(getLayoutInflater(), groups);
				listview.setAdapter(adapter);
				listview.expandGroup(0);
			}
		}else{
			// Error code 2 clears the token and opens UsrLogin for a result. The toast below still
			// runs for every failure, including this one.
			if(errorcode == 2){
				((App)getApplication()).setUserToken(null);

				PageIntent intent= new PageIntent(this, UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}

			doToast(message);
		}
	}
	
	// isStyle true: delete the message; false: mark it as read
	private void getDelectData(final int id, String flag, final boolean isStyle){
		// Only deletion shows the loading dialog, but onDelectResult hides it in both cases.
		if(isStyle){
			loadDialog.show();
		}

		App app= (App)getApplication();
		UserToken user= app.getUserToken();

		JSONObject obj= new JSONObject();
		try{
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("id", id);
			obj.put("flag", flag);
		}catch(Exception e){
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Message&a=changeStatus", obj, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String result){
					// id and isStyle are final so the listener can pass them on to onDelectResult,
					// which uses them to find and change the message.
					onDelectResult(result, id, isStyle);
				}

				@Override
				public void onErrorResult(String message){
					onDelectResult(null, id, isStyle);
				}
			});
	}
	
	private void onDelectResult(String result, int id, boolean isStyle){
		loadDialog.hide();

		int errorcode= -1;
		String message= "";
		boolean success= false;

		try{
			JSONObject json_1= new JSONObject(result);
			String safejson= json_1.getString("safejson");
			
			safejson= SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json_2= new JSONObject(safejson);
			success= json_2.getBoolean("success");
			errorcode= json_2.getInt("error_code");
			// For this action the toast text is read from data, not message; a reply without data
			// throws and is reported as a parse failure.
			message= json_2.getString("data");

		}catch(Exception e){
			success= false;
			if(result == null){
				message= getResources().getString(R.string.load_exception);
			}else{
				message= getResources().getString(R.string.analytical_exception);
			}
		}

		if(success){
			// Deletion removes entries whose id matches from the lists the adapter holds. Marking
			// as read sets status to 1, which getChildView draws in the lighter colour.
			if(isStyle){
				for(MessageGroup object: groups){
					List<Message> list= object.msglist;
					for(int i= 0; i < list.size(); i++){
						if(list.get(i).id == id){
							list.remove(i);
						}
					}
				}
				
				adapter.update(groups);
				doToast(message);
			}else{
				for(MessageGroup object: groups){
					List<Message> list= object.msglist;
					for(Message msg: list){
						if(msg.id == id){
							msg.status= 1;
						}
					}
				}
				
				adapter.update(groups);
			}
			
		}else{
			// Here UsrLogin is opened without a request code, so coming back from it does not
			// reload the list.
			if(errorcode == 2){
				((App)getApplication()).setUserToken(null);

				PageIntent intent= new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestcode, int resultcode, Bundle data){
		switch(requestcode){
			case REQUEST_LOGIN:
				// -1 from UsrLogin starts a fresh load with the new token; any other result leaves
				// the page as it is.
				if(resultcode == -1){
					getMessageData();
				}
				break;
		}
	}

	/**
	 * Each group row shows a header name and an expand indicator, and each child row shows one
	 * message with its own tap and delete handlers.
	 */
	class MessageAdapter extends BaseExpandableListAdapter{

		LayoutInflater inflater;
		List<MessageGroup> datalist;

		public MessageAdapter(LayoutInflater inflater, List<MessageGroup> datalist){
			this.inflater= inflater;
			this.datalist= datalist;
		}
		
		public void update(List<MessageGroup> newlist){
			datalist= newlist;
			notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition){
			return datalist.get(groupPosition).msglist.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition){
			// Both id methods return 0 and hasStableIds is false, so the list tracks rows by
			// position.
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition){
			return datalist.get(groupPosition).msglist.size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){

			// Rows are reused when convertView is given. The listeners are set again on every
			// call, so a reused row acts on the message now at its position.
			if(convertView == null){
				convertView= inflater.inflate(R.layout.item_messagechild, null);
			}

			final Message msg= datalist.get(groupPosition).msglist.get(childPosition);

			TextView text= (TextView)convertView.findViewById(R.id.text);
			TextView time= (TextView)convertView.findViewById(R.id.time);
			// Status 1 draws the title in light grey; any other status draws it in dark grey.
			text.setTextColor(msg.status == 1 ? 0xFFACACAC : 0xFF343434);
			text.setText(msg.title);
			time.setText(msg.createtime);

			convertView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						PageIntent intent= new PageIntent(MessageList.this, MessageDetails.class);
						Bundle bundle= new Bundle();
						bundle.putInt("id", msg.id);
						intent.setExtras(bundle);
						startPagement(intent);
						
						// The details page opens and the status request is sent from the same tap;
						// opening the page does not wait for the request.
						getDelectData(msg.id, "1002", false);
					}
				});

			Button delete= (Button)convertView.findViewById(R.id.delete);
			delete.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						
						// Deletion sends flag "1001" with isStyle true, while the row tap above
						// sends "1002" with isStyle false.
						getDelectData(msg.id, "1001", true);
					}
				});

			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition){
			return datalist.get(groupPosition);
		}

		@Override
		public int getGroupCount(){
			return datalist.size();
		}

		@Override
		public long getGroupId(int groupPosition){
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){

			if(convertView == null){
				convertView= inflater.inflate(R.layout.item_messagegroup, null);
			}

			MessageGroup child= datalist.get(groupPosition);

			TextView msgname= (TextView)convertView.findViewById(R.id.msgname);
			msgname.setText(child.msgname);

			ImageView indicator= (ImageView)convertView.findViewById(R.id.indicator);
			indicator.setImageResource(isExpanded ? R.drawable.ic_group_show : R.drawable.ic_group_hide);
			return convertView;
		}

		@Override
		public boolean hasStableIds(){
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition){
			// Taps are handled by the click listener set on each row in getChildView, not by the
			// list's child selection.
			return false;
		}
	}

	/**
	 * Pairs a header name with the list it shows. The list is kept by reference, so edits made
	 * through groups show up in the adapter.
	 */
	class MessageGroup{

		final String msgname;
		final List<Message> msglist;

		public MessageGroup(String title, List<Message> msglist){
			this.msgname= title;
			this.msglist= msglist;
		}
	}

	class Message{

		final int id;
		final String messagetype;
		final String title;
		final String content;
		/**
		 * The only mutable field; onDelectResult sets it to 1 when a message is marked read.
		 */
		int status;
		final String createtime;

		public Message(final int id, final String messagetype, final String title, final String content, final int status, final String createtime){

			this.id= id;
			this.messagetype= messagetype;
			this.title= title;
			this.content= content;
			this.status= status;
			this.createtime= createtime;
		}
	}
}
