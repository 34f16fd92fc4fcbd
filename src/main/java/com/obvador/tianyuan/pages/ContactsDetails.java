/*
 * Lists the phone numbers of one contact and returns the tapped one to the caller. onBuild takes
 * the contact ID and name from the extras and queries the contacts phone table for that ID. It
 * fills two parallel lists, numbers and their types, indexed by row, and DetaAdapter shows both. A
 * tap cleans the number with cleanPhone, returns it under "number" with result -1 and closes the
 * page.
 */
package com.obvador.tianyuan.pages;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsDetails extends PageSingle {

	List<String> phonelist;
	/**
	 * Uses the same positions as phonelist. DetaAdapter reads it from the outer page by row index.
	 */
	List<Integer> phonetypes;
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.contacts_details);
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		TextView phoneName = (TextView)findViewById(R.id.phoneName);
		ListView contdlist= (ListView)findViewById(R.id.contdlist);
		String phone_id=getExtras().getString("ID");
		String userName=getExtras().getString("NAME");
		phoneName.setText(userName);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		phonelist = new ArrayList<String>();
		phonetypes = new ArrayList<Integer>();
		// The projection order fixes the cursor columns: index 0 is the number and index 1 the
		// type, as read below. The contact ID is bound to the ? placeholder in the selection.
		Cursor cursor = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?", new String[]{String.valueOf(phone_id)}, null);
		while(cursor.moveToNext()){
			phonelist.add(cursor.getString(0));
			phonetypes.add(cursor.getInt(1));
		}
		cursor.close();
		contdlist.setAdapter(new DetaAdapter(getLayoutInflater(), phonelist));
		contdlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String phonenumber=phonelist.get(position);
				phonenumber=cleanPhone(phonenumber);
				Bundle bundle=new Bundle();
				bundle.putString("number", phonenumber);
				setResult(-1, bundle);
				close();
			}
		});
	}


	class DetaAdapter extends BaseAdapter{

		LayoutInflater inflater;
		List<String> phonelist;
		public DetaAdapter(LayoutInflater inflater, List<String> phonelist) {
			this.inflater = inflater;
			// Holds the same list object as the page's phonelist field, so both see the same rows.
			this.phonelist=phonelist;
		}

		@Override
		public int getCount() {
			return phonelist.size();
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
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_contdetail, null);
			}
			TextView phoneTitle = (TextView)convertView.findViewById(R.id.phoneTitle);
			TextView phoneNumber= (TextView)convertView.findViewById(R.id.phoneNumber);
			String title="";
			int type=phonetypes.get(position);
			// Mobile, home and work types get their own labels. Every other type value shares a
			// fallback label.
			if(type==ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){title="手机";}
			else if(type==ContactsContract.CommonDataKinds.Phone.TYPE_HOME){title="住宅";}
			else if(type==ContactsContract.CommonDataKinds.Phone.TYPE_WORK){title="单位";}
			else {title="其他";}
			phoneTitle.setText(title);
			phoneNumber.setText(phonelist.get(position));
			return convertView;
		}
		
	}
	
	/**
	 * Keeps only the digits 0 to 9, then at most the last 11. "+86 138 0000 0000" becomes
	 * 8613800000000 and then 13800000000. Shorter results are returned as they are, possibly
	 * empty.
	 */
	public String cleanPhone(String text) {
	    StringBuilder builder = new StringBuilder();
	    for (int i = 0, len = text.length(); i < len; i++) {
	        char c = text.charAt(i);
	        if (c >= '0' && c <= '9') {
	            builder.append(c);
	        }
	    }
	    text=builder.toString();
	    int lenth=text.length();
	    if(lenth>11) {
	    	text=text.substring(lenth-11, lenth);
	    }
	    return text;
	}
}
