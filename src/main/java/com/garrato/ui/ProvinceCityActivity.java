/*
 * Shows the cities of one province and lets the user pick one as the current city. onCreate
 * rebuilds the province as an AreaModel from the launching intent's extras and uses its name as
 * the title. A background task then loads that province's cities from local data into the list
 * behind CityAdapter. Tapping a city stores it through BaseDataService, broadcasts
 * ACTION_CITY_CHANGED and finishes with RESULT_OK. The title back button and the hardware back key
 * both finish with RESULT_CANCELED.
 */
package com.garrato.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.util.EvtLog;
import com.garrato.R;

import java.util.ArrayList;

public class ProvinceCityActivity extends PdwActivityBase {
	private static final String TAG = "CityListActivity";
	
	/**
	 * Action of the broadcast that setCurrentCity sends. The intent carries no extras, so a
	 * receiver learns the new city only through BaseDataService.
	 */
	public static final String ACTION_CITY_CHANGED = "CityListActivity.City_Changed";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.citylist_city_in_one_province);

        Intent intent = getIntent();
        AreaModel city = null;
        Bundle bundle = null;
        if(intent != null){
        	bundle = intent.getExtras();
        	// The intent's extras describe the province whose cities are listed, not a city to
        	// select.
        	city = bundlChangeToCity(bundle);
        }
        else
        	finish();
        
        TextView tv = (TextView)findViewById(R.id.title_with_back_title_btn_mid);
        tv.setVisibility(View.VISIBLE);
        tv.setText(bundle.getString("Area_Name"));
        
		findView();
		
		// The province model is the key for the task's local lookup. The list stays empty until
		// the task finishes.
		new GetProvinceCityTask().execute(city);
	}
	
	/**
	 * Copies the six keyed extras into a new AreaModel and expects a non-null bundle. By Bundle's
	 * defaults, a missing key gives null for the strings, 0 for the ints and 0.0 for Order_By.
	 */
	private AreaModel bundlChangeToCity(Bundle bundle)
	{
		AreaModel city = new AreaModel();
		city.AreaID = bundle.getString("Area_ID");
		city.AreaName = bundle.getString("Area_Name");
		city.AreaPinyin = bundle.getString("Area_Pinyin");
		city.IsHotCity = bundle.getInt("Is_Hot_City");
		city.OrderBy = bundle.getDouble("Order_By");
		city.StatusCode = bundle.getInt("Status_Code");
		
		return city;
	}
    
    @Override
	protected void onDestroy() {
    	EvtLog.d(TAG, "onDestroy");
		super.onDestroy();
	}
    
    private ListView mListviewCityInOneProvince;
    
    private CityAdapter mAdapterProvinceCity;
    /**
     * Backing list shared with mAdapterProvinceCity. The task replaces its contents in place, so
     * the adapter keeps the same reference.
     */
    private ArrayList<AreaModel> mProvinceCityList = new ArrayList<AreaModel>();
    private void findView(){
    	findViewForProvinceCity();
    	
    	findViewForCityInOneProvinceViewTitle();
    }
    private void findViewForCityInOneProvinceViewTitle(){
    	Button b = (Button)findViewById(R.id.title_with_back_title_btn_left);
    	b.setVisibility(View.VISIBLE);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProvinceCityActivity.this.setResult(RESULT_CANCELED);
				ProvinceCityActivity.this.finish();
			}
        });
        
        b = (Button)findViewById(R.id.title_with_back_title_btn_right);
    	// The right title button is INVISIBLE rather than GONE, so it still takes up its space and
    	// keeps the title centred.
    	b.setVisibility(View.INVISIBLE);
    }
    
    private void findViewForProvinceCity(){
    	mListviewCityInOneProvince = (ListView)findViewById(R.id.citylist_city_in_one_province_lv_city);
    	
    	mAdapterProvinceCity = new CityAdapter(this, R.layout.citylist_listitem, mProvinceCityList, false);
    	mListviewCityInOneProvince.setAdapter(mAdapterProvinceCity);
    	
    	mListviewCityInOneProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// position indexes mProvinceCityList directly. This works because the adapter is
    			// backed by that same list. The city is saved and broadcast before the activity
    			// finishes.
    			setCurrentCity(mProvinceCityList.get(position));
    			ProvinceCityActivity.this.setResult(RESULT_OK);
    			ProvinceCityActivity.this.finish();
    		}
		});
    }
    
    /**
     * Saves the chosen city through BaseDataService first and only then sends ACTION_CITY_CHANGED.
     * A receiver reading the current city on the broadcast therefore finds the new value.
     */
    private void setCurrentCity(AreaModel city) {
	    EvtLog.d(TAG, city.AreaName);
	    BaseDataService.instance().setCurrentCity(city);
	    EvtLog.d(TAG, "setCurrentCity: " + city.AreaName + " ok");
		Intent i = new Intent(ACTION_CITY_CHANGED);
		sendBroadcast(i);
    }
    
    /**
     * Runs the local lookup off the UI thread. params[0] is the province built from the intent.
     */
    class GetProvinceCityTask extends AsyncTask<AreaModel, Void, ArrayList<AreaModel>> {
		@Override
		protected ArrayList<AreaModel> doInBackground(AreaModel... params) {
			ArrayList<AreaModel> tmpList = BaseDataService.instance().getProvinceCityFromLocal(params[0]);
			EvtLog.d(TAG, "CityList Provinc tmpList : " + tmpList);
			return tmpList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AreaModel> result) {
			// A null result leaves the list as it was. Otherwise the list is cleared and refilled,
			// so it is replaced rather than appended, and the adapter is told to redraw.
			if(result!=null){
				mProvinceCityList.clear();
				mProvinceCityList.addAll(result);
				mAdapterProvinceCity.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Consumes the back key so that RESULT_CANCELED is set before finishing. Every other key goes
	 * to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			ProvinceCityActivity.this.setResult(RESULT_CANCELED);
			ProvinceCityActivity.this.finish();
			return true;
		}
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * ArrayAdapter over the same list the activity fills. getCount and getItem read mList
	 * directly, so they follow the activity's clear and addAll calls.
	 */
	class CityAdapter extends ArrayAdapter<AreaModel> {
		ArrayList<AreaModel> mList;
		int mResId;
		Activity mAct;
		boolean mShowRightArrow;
		public CityAdapter(Activity act, int textViewResourceId, ArrayList<AreaModel> objects, boolean bShowRightArrow) {
			super(act, textViewResourceId, objects);
			mList = objects;
			mResId = textViewResourceId;
			mAct = act;
			mShowRightArrow = bShowRightArrow;
		}
		public int getCount(){
			return mList.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given and inflates mResId only for new rows. The name
			// and the arrow visibility are set on every call, so a recycled row shows the current
			// item.
			View v = null;
			if (convertView == null) {
				LayoutInflater tmpInflater = LayoutInflater.from(ProvinceCityActivity.this);
				v = tmpInflater.inflate(mResId, null);
			} else {
				v = convertView;
			}
			
			TextView tvName = (TextView)v.findViewById(R.id.citylist_item_name);
			tvName.setText(this.getItem(position).AreaName);
			
			ImageView img = (ImageView)v.findViewById(R.id.citylist_item_rightarrow);
			
			// This activity creates the adapter with false, so the arrow is INVISIBLE and keeps
			// its space in the row.
			if(mShowRightArrow)
				img.setVisibility(View.VISIBLE);
			else
				img.setVisibility(View.INVISIBLE);
			
			return v;
		}
		
		public AreaModel getItem(int position) {
			return mList.get(position);
		}
		
	}
}
