/*
 * Builds an alphabetised list of the phone's contacts that have a phone number and opens a details
 * page for the one tapped. showListView queries the contacts provider, derives a one-letter
 * section key for each contact from CharacterParser.getSelling, sorts by that key and binds the
 * list to ContAdapter. The adapter shows a letter header on the first row of each section, and the
 * side bar jumps to that row. When the details page returns RESULT_OK, its bundle becomes this
 * page's result and the page closes.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.object.CharacterParser;
import com.obvador.tianyuan.view.SideBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactsList extends PageSingle implements AdapterView.OnItemClickListener {
	
	/**
	 * Request code that onPagementResult checks so that only the details page's answer is
	 * forwarded.
	 */
	final int REQUEST_PHONE = 2;
	SideBarView sidebar;
	ListView listview;
	ContAdapter mAdapter;
    Handler handler = new Handler();
	/**
	 * The same list instance is given to ContAdapter, so a list position is also an index into
	 * this list.
	 */
	List<PhoneObject> datalist;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.contacts_list);
		
		datalist = new ArrayList<PhoneObject>();
		
		TextView cancleBttn = (TextView)findViewById(R.id.cancleBttn);
		cancleBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		listview = (ListView)findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		// Runs before the side bar gets its listener; if loading fails, mAdapter stays null, which
		// the listener checks.
		showListView();
		
		sidebar = (SideBarView)findViewById(R.id.sidebar);
		sidebar.setOnTouchSelectListener(new SideBarView.OnTouchSelectListener() {
			@Override
			public void onTouchListener(String charname) {
				// The touched letter's char is widened to its code, e.g. "B" becomes 66, and
				// getPositionForSection returns the first row whose key is 'B', or -1 when no
				// contact starts with it.
				int position = mAdapter == null ? -1 : mAdapter.getPositionForSection(charname.charAt(0));
		         if(position != -1){
		        	 listview.setSelection(position);
		         }
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Valid because the adapter wraps datalist itself, in the same sorted order.
		PhoneObject data = datalist.get(position);
		Bundle bundle = new Bundle();
		bundle.putString("ID", data.phone_id);
		bundle.putString("NAME", data.contName);
		
		PageIntent intent = new PageIntent(this,ContactsDetails.class);
		intent.setExtras(bundle);
		startPagementForResult(intent, REQUEST_PHONE);
	}
	
	public void showListView() {
		try{
			ContentResolver contentResolver = getApplicationContext().getContentResolver();
	        Uri uri = ContactsContract.Contacts.CONTENT_URI;
	        
	        // Columns are read by index below: 0 is the id, 1 the display name and 2 the has-phone
	        // flag, so this order must match.
	        Cursor cursor = contentResolver.query(uri,
	        		new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null, null);
	        
	        CharacterParser characterParser = CharacterParser.getInstance();
	        
	        while(cursor.moveToNext()){
	        	String phone_id = cursor.getString(0);
	        	String displayName = cursor.getString(1);
	        	int hasPhone = cursor.getInt(2);
				
				String spell = characterParser.getSelling(displayName);
				// An empty spelling goes into the "#" bucket.
				String firstChar = spell.isEmpty() ? "#" : spell.substring(0, 1).toUpperCase(Locale.US);
				
				// Any key outside A to Z goes to "#"; e.g. a spelling "li" gives "L", while "3abc"
				// gives "#".
				if(firstChar.matches("[A-Z]"))  
				{  
					firstChar = firstChar.toUpperCase(Locale.US);  
				}else{  
					firstChar = "#";  
				}  
			
				// Contacts without a phone number still get a key computed but are not listed.
				if(hasPhone>0)
					datalist.add(new PhoneObject(phone_id,displayName,firstChar));
	        }
			cursor.close();
			
			// Sorting by key keeps each letter's contacts contiguous, which the header logic in
			// getView and the side bar's first-match search depend on.
			Collections.sort(datalist, new PinYinComparator());
			mAdapter = new ContAdapter(getLayoutInflater(),datalist);
			listview.setAdapter(mAdapter);
		}catch(Exception e){
			// Any failure, such as a refused permission or a failed query, ends in this toast, and
			// the list then gets no adapter.
			doToast("获取联系人失败，请打开允许应用获得手机号权限");
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle) {
		// The bundle built by the details page becomes this page's result unchanged.
		if(requestCode == REQUEST_PHONE && resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK,bundle);
			close();
		}
	}
	
	class ContAdapter extends BaseAdapter{
		
		List<PhoneObject> conlist; 
		LayoutInflater intflater;
		public ContAdapter(LayoutInflater inflater,List<PhoneObject> conlist){
			intflater = inflater;
			this.conlist = conlist;
		}
		public void updateList(List<PhoneObject> conlist){
			this.conlist = conlist;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return conlist.size();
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
				convertView = intflater.inflate(R.layout.item_contacts, null);
			}
			PhoneObject object = conlist.get(position);
			TextView contName = (TextView)convertView.findViewById(R.id.contName);
			TextView contChar = (TextView)convertView.findViewById(R.id.contChar);
			
			contName.setText(object.contName);
			
			// A header is shown only when this row is the first with its letter; e.g. keys A, A, B
			// show headers on rows 0 and 2.
			int section = getSectionForPosition(position);
			if(position == getPositionForSection(section)){
				contChar.setVisibility(View.VISIBLE);
				contChar.setText(object.firstChar);
			}else{
				contChar.setVisibility(View.GONE);
			}
			return convertView;
		}

        /**
         * Returns the key's first char as an int so it can be compared with the value that
         * getPositionForSection takes.
         */
        private int getSectionForPosition(int position) {  
            return  conlist.get(position).firstChar.charAt(0);  
        }
		/** 
         * 返回首字母为 section 的第一项位置，没有则返回 -1。 
         */  
        private int getPositionForSection(int section) {
            // Linear scan from the top; since the list is sorted, the first match is the start of
            // that letter's block.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = conlist.get(i).firstChar;
                char firstChar = sortStr.toUpperCase(Locale.US).charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }
	}
	
	public class PhoneObject{
		
		final String phone_id;
		final String contName;
		final String firstChar;

		public PhoneObject(String phone_id, String contName, String firstChar) {
			this.phone_id = phone_id;
			this.contName = contName;
			this.firstChar = firstChar;
		}
		
	}
	
	/** 
	 * 按照拼音字母进行排序 
	 */  
	private class PinYinComparator implements Comparator<PhoneObject> {  
	    /**
	     * Only the key is compared, so contacts with the same letter compare equal and, because
	     * Collections.sort is stable, keep the provider's order.
	     */
	    public int compare(PhoneObject o1, PhoneObject o2) {  
	        if (o1.firstChar.equals(o2.firstChar)) {
	            return 0;
	        }
	        // '#' has a lower char code than the letters, so a plain compareTo would put it first;
	        // this branch puts "#" last and "@" first.
	        if (o1.firstChar.equals("@")  
	                || o2.firstChar.equals("#")) {  
	            return -1;  
	        } else if (o1.firstChar.equals("#")  
	                || o2.firstChar.equals("@")) {  
	            return 1;  
	        } else {  
	            return o1.firstChar.compareTo(o2.firstChar);
	        }  
	    }  
	}
}
