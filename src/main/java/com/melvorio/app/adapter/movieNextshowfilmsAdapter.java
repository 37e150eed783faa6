/*
 * Fills a list in which each row is one JSON object whose "films" string is parsed into an array
 * of month groups. getView inflates one block per group into the row's m_nextshow container.
 * Inside each block it lays out the group's "info" films three to a TableRow, each cell showing a
 * poster, a name and a start time. Tapping a film cell opens filmdetail with that film's film_id.
 * Views are rebuilt from the JSON on each getView call, and nothing is cached between calls.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.movie.filmdetail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class movieNextshowfilmsAdapter extends BaseAdapter{	
	private Context _self;
	private Typeface typeFace ;
	private ArrayList<JSONObject> _jo;

	public movieNextshowfilmsAdapter(ArrayList<JSONObject> jo, Context self) { 
		_self = self; 
		_jo = jo;
		init();
	}

	public void init(){
		
		
	}
	
	@Override
	public int getCount() {
		return _jo.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Rows are never selectable as a whole; taps reach only the per-film click listeners attached
	 * in getView.
	 */
	@Override  
    public boolean isEnabled(int position) {  
        return false;  
    } 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) { 
            LayoutInflater inflater = LayoutInflater.from( this._self ); 
            convertView = inflater.inflate(R.layout.m_nextshowfilms_list, null); 
        }

		try{
			
			
			JSONObject no = _jo.get(position);
			
			// "films" holds a JSON array stored as a string, so it is parsed again here, and each
			// element is re-parsed as an object below.
			JSONArray nextshowfilmsArray = new JSONArray(no.getString("films"));
			
			LinearLayout m_nextshow = (LinearLayout)convertView.findViewById(R.id.m_nextshow);  
			
			// A recycled convertView still holds the month blocks of the row it showed before, so
			// they are cleared before new ones are added.
			m_nextshow.removeAllViews();
			
			//外层for循环
			for (int k = 0;k<nextshowfilmsArray.length();k++) {
				
				 LayoutInflater inflater = LayoutInflater.from(_self); 
				 View nextshow = inflater.inflate(R.layout.m_nextshowfilms_list_item, null);
				
				JSONObject nextshowfilmsArray_key =  new JSONObject(nextshowfilmsArray.getString(k)); 
				
				TableLayout m_nextshowfilms_pic_list = (TableLayout)nextshow.findViewById(R.id.m_nextshowfilms_pic_list); 
				
				JSONArray list_info = nextshowfilmsArray_key.getJSONArray("info");
				
				TextView m_nextshowfilms_month = (TextView)nextshow.findViewById(R.id.m_nextshowfilms_month);
				TextView m_nextshowfilms_listnum = (TextView)nextshow.findViewById(R.id.m_nextshowfilms_listnum);
			
				m_nextshowfilms_month.setText(nextshowfilmsArray_key.getString("month")+"月");
				m_nextshowfilms_listnum.setText("/共"+list_info.length()+"部");
				//移除所有
				m_nextshowfilms_pic_list.removeAllViews();
				TableRow m_nextshowfilms_pic_list_tr  = null;
				int listnum = 0;
				
				
				
				//动态添加图片+汉字+控件
				if(list_info.length() !=0){
			
					// Padding to three cells happens only when there are fewer than three films,
					// so a single film still takes a third of the width. With 4 films listnum is 4
					// and the second row holds one cell.
					if(list_info.length() < 3){
						listnum = 3;
					}else{
						listnum = list_info.length();
					}
					for (int i = 0;i< listnum;i++) {
						
		            	// A new TableRow starts at i = 0, 3, 6 and so on. It is added to the table
		            	// at the i%3 check below, in the same pass, and the next two cells are
		            	// appended to that row object after it is already attached.
		            	if(i%3 == 0){
		            		m_nextshowfilms_pic_list_tr = new TableRow(_self);
		            	}
		            	
		                LayoutInflater nextshowfilms = LayoutInflater.from( this._self ); 
		                View nextshowfilms_list = nextshowfilms.inflate( R.layout.m_nextshowfilms_list_pic_item, null );
		                
		                RelativeLayout m_nextshowfilms_RelativeLayout = (RelativeLayout)nextshowfilms_list.findViewById(R.id.m_nextshowfilms_RelativeLayout);
		                ImageView m_nextshowfilms_ImageView = (ImageView)nextshowfilms_list.findViewById(R.id.m_nextshowfilms_ImageView);
		                TextView m_nextshowfilms_textView = (TextView) nextshowfilms_list.findViewById(R.id.m_nextshowfilms_textView);
		                TextView m_nextshowfilms_textView_timer = (TextView) nextshowfilms_list.findViewById(R.id.m_nextshowfilms_textView_timer);
		                
		                // Indices at or past the real film count occur only in the padding case.
		                // Those cells stay in the row to keep their width but are made invisible.
		                if(i<list_info.length()){
		                	// listKey is final so the listener can read it later. A tap starts
		                	// filmdetail with film_id as the "id" extra; if film_id is missing,
		                	// the stack trace is only printed.
		                	final JSONObject listKey =  new JSONObject(list_info.getString(i));
		                	//单独给每部影片加点击事件
		                	nextshowfilms_list.setOnClickListener(new View.OnClickListener() {

			    				@Override
			    				public void onClick(View v) {
			    					try {
			    						Intent intent = new Intent(_self, filmdetail.class);
			    						intent.putExtra("id",listKey.getString("film_id"));
			    						_self.startActivity(intent);
			    					} catch (JSONException e) {
			    						e.printStackTrace();
			    					}
			    					
			    				}
			    			});
		                	
		                	Assist.loadMovieImage( m_nextshowfilms_ImageView, listKey.getString("film_poster_url"));
		                	m_nextshowfilms_textView.setText(listKey.getString("film_name"));
		                	m_nextshowfilms_textView_timer.setText(listKey.getString("film_startshow_time"));
		                	
		                	
		                }else{
		                	//对于不足三列的进行隐藏
		                	m_nextshowfilms_RelativeLayout.setVisibility(View.INVISIBLE);
		                	m_nextshowfilms_ImageView.setVisibility(View.INVISIBLE);
		                	m_nextshowfilms_textView.setVisibility(View.INVISIBLE);
		                	m_nextshowfilms_textView_timer.setVisibility(View.INVISIBLE);
		                }
		                
		                m_nextshowfilms_pic_list_tr.addView(nextshowfilms_list);
		                
		                //换行
		                if(i%3 == 0){
		                    	m_nextshowfilms_pic_list.addView(m_nextshowfilms_pic_list_tr);
		                 }
					   	
				    	
					}
				}
				
				 m_nextshow.addView(nextshow);
					
				 
			}
			

        }catch (Exception e) {
        	// Any JSON error stops the build at that point, and the row is returned with whatever
        	// blocks were added before the failure.
        	e.printStackTrace();
        }
	
		
		
        return convertView; 
	}
	
	 
}
