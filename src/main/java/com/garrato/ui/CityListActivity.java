/*
 * Lets the user pick a city from a hot-city list or a province list, or take the city found by
 * location. On create, two AsyncTasks read hot cities and provinces from the locally stored base
 * data, a thread reads the stored current city, and locating starts. If both lists come back
 * empty, the base data is downloaded and the Refresh tasks reload the lists. The locate TextView's
 * text and tag double as state: the text marks waiting, no result or a located city, and the tag
 * marks missing base data or an unsupported city. A pick is saved through setCurrentCity and the
 * screen finishes, first opening PYHActivity in select mode.
 */
package com.garrato.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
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
import android.widget.Toast;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.LocationService;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.util.UIUtil;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.util.ConstantSet;

import java.util.ArrayList;

public class CityListActivity extends PdwActivityBase {
    private static final String TAG ="CityListActivity";

    private TextView mTvLocate , mTvHotCity,mTvProvince;
    private ListView mListviewHot ,mListviewProvince;

    private CityAdapter mAdapterHot;
    private CityAdapter mAdapterProvince;

    /**
     * Read from the "KEY_CITYLIST_INTENT" extra, default false. When true, the left title button
     * refreshes, back asks for confirmation, setCity always saves, and every pick opens
     * PYHActivity.
     */
    private boolean mIsSelectCity;// 是选择城市，还是选择定位城市
    private ArrayList<AreaModel> mHotList = new ArrayList<AreaModel>();
    private ArrayList<AreaModel> mProvinceList = new ArrayList<AreaModel>();
    private AreaModel mLocateCity;
    /**
     * Written by the worker thread in getCurrentCity and read on the UI thread in setCity. It is
     * still null if the user taps before that thread finishes, and setCity then treats it as no
     * stored city.
     */
    private volatile AreaModel mCurrCity;

    /**
     * Tag value for a located city that base data does not support. clickForLocate ignores taps
     * while this tag is set.
     */
    private int mTagKey = 1; //标志选择定位城市时是定位成功但是不支持城市
    /**
     * Tag value for a city name located while base data was missing. A tap on the locate view then
     * retries the lookup by the displayed name.
     */
    private int mNoBasicTagKey = 2; //标志没有获得基础数据的时候选择定位成功的城市
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.citylist);

        // Must be read before findView, because findViewForCityViewTitle branches on it.
        mIsSelectCity =getIntent().getBooleanExtra("KEY_CITYLIST_INTENT", false);

        // Looked up here rather than in findViewForHot, which needs it already set. It stays
        // hidden until a task delivers rows.
        mListviewHot = (ListView) findViewById(R.id.citylist_list_hot);
        mListviewHot.setVisibility(View.GONE);
        // Also starts locating, through findViewForLocate, before the list tasks are queued.
        findView();

        // Under the serial executor that AsyncTask.execute uses on newer platforms, the hot task
        // finishes first, so GetProvinceTask sees the filled mHotList when it decides whether to
        // download base data.
        new GetHotCityTask().execute();
        new GetProvinceTask().execute();
        //获取当前城市
        getCurrentCity();
    }
    
    //获得当前城市
    private void getCurrentCity() {
        new Thread() {
            public void run() {
                mCurrCity = BaseDataService.instance().getCurrentCity(false);
            }
        }.start();
    }
    
    //定位城市的监听器
    private LocationService.ReceiveCityListener mCityListener =
        new LocationService.ReceiveCityListener() {
        // May be called off the UI thread, so all the work is posted to it with runOnUiThread,
        // since it touches views.
        public void onReceiveCity(final AreaModel city ,final Address address ,final String cityName) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {

                    // The location is saved before any check, even when city is null.
                    GlobalApplication.saveCurrLocation(city, address);
                    mLocateCity = city;//定位出来的城市
                    // 定位结果没有城市信息时，按城市名重新取一次
                    if(mLocateCity == null || mLocateCity.AreaName == null){
                        //根据定位返回的城市名匹配基础数据里得到的城市数据
                         mLocateCity = BaseDataService.instance().getCityFromCityName(cityName);
                    }

                    EvtLog.d(TAG, "获得基础数据完成   ");

                    // Hot cities serve as the test for whether base data is present. If the list
                    // is empty, the name is shown bare with mNoBasicTagKey; otherwise it is
                    // matched against base data.
                    ArrayList<AreaModel> tmpList = BaseDataService.instance().getHotCity();

                    EvtLog.d(TAG, "tmpList  :    "+ tmpList.size());

                    // 热门城市获得不到，则界面上不显示热门城市列表
                    if (tmpList.size()==0) {

                        setAddressWithoutBasicData(cityName);
                        
                    } else {
                        // 热门城市能够获得到，刷新界面信息
                        setAddressWithBasicData(cityName);
                    }
                }
            });
        }
    };
    @Override
    protected void onDestroy() {
        EvtLog.d(TAG, "onDestroy");

        // Stops locating and detaches the listener so a late result does not update the views of a
        // destroyed activity.
        LocationService.instance().stopLocate();
        LocationService.instance().removeCeceiveCityListener(mCityListener);
        super.onDestroy();
    }

    /**
     * Downloads base data in the background. A MessageException is only logged, and onPostExecute
     * still starts both Refresh tasks, which show the load-fail texts if the lists are still
     * empty.
     */
    private void getBaseData() {
        new AsyncTask<Void, Void, Void>(){
    
            @Override
            protected Void doInBackground(Void... params) {

                EvtLog.d(TAG, "CityList getBaseData");

                try {

                    BaseDataService.instance().getBaseDataFromServer();

                } catch (MessageException e) {
                    EvtLog.e(TAG,e);
                }
                return null;
            }
    
            protected void onPostExecute(Void result){
              EvtLog.d(TAG, "CityList getBaseData  postExecute");
              new RefreshHotCityTask().execute();
              new RefreshProvinceTask().execute();
    
            };
    
        }.execute();
    }

    /**
     * Order matters: the title setup reads mIsSelectCity, and findViewForHot uses mListviewHot set
     * in onCreate.
     */
    private void findView() {
        findViewForCityViewTitle();
        findViewForLocate();
        findViewForHot();
        findViewForProvince();
    }
    
    //处理定位城市点击事件
    private void clickForLocate() {
        //判断标志

        //如果没有获得基础数据,且定位出来的城市还可以在基础数据里面找到
        if (mTvLocate.getTag()!=null) {
            // With mNoBasicTagKey set and both lists still empty, only a toast is shown. Otherwise
            // the name is looked up again; if it is found, setAddressWithBasicData clears the tag
            // and shows AreaName, and setCity saves it. A tag of mTagKey falls through and does
            // nothing.
            if ((Integer)mTvLocate.getTag() == mNoBasicTagKey) {
                if (mHotList.size() <= 0 && mProvinceList.size() <= 0) {

                    // 如果热门城市字母下面的内容为空
                    //并且省份下面字母也为空
                    //则 提示 网络不可用
                    Toast.makeText(CityListActivity.this, getString(R.string.network_is_not_available), Toast.LENGTH_SHORT).show();

                } else {
                    // setAddressWithoutBasicData showed the bare name with no suffix, so it can be
                    // matched again here.
                    String cityName = mTvLocate.getText().toString();
                
                    //从基础数据里得到城市数据
                    mLocateCity = BaseDataService.instance().getCityFromCityName(cityName);
                    // When the lookup fails, mLocateCity is null, so this marks the name
                    // unsupported with mTagKey and a suffix, and setCity is skipped.
                    setAddressWithBasicData(cityName);
                    
                    if (mLocateCity != null) {
                        setCity();
                    }
                }
                
            }
        } else {
            // No tag means a supported city is shown or locating has not yet settled, and setCity
            // decides which.
            setCity();
        }

    }
    
    //定位
    private void setCity() {
        //判断定位城市是否是自由模式
        if (isFreeMode()) {
            // The stored city is replaced when there is none or the located city differs by name,
            // and always in select mode, even if the names match.
            if ((mLocateCity != null && (mCurrCity == null || !mCurrCity.AreaName
                    .equals(mLocateCity.AreaName)))||mIsSelectCity) {

                setCurrentCity(mLocateCity);
                mCurrCity = mLocateCity;
            }

            // In select mode PYHActivity opens next. Otherwise finishing just returns to the
            // caller. setCurrentCity ignores a null city, so nothing is saved when mLocateCity is
            // null.
            if(mIsSelectCity){
                Intent intent = new Intent();
                intent.setClass(CityListActivity.this, PYHActivity.class);
                startActivity(intent);
            }
            finish();
        }else{//在定位之前点击了定位城市,重新定位
            // Not in free mode: a tap relocates only after a failed locate. While the text reads
            // "wait", taps are ignored.
            if(mTvLocate.getText().toString().equals(getString(R.string.citylist_title_no_result))){
                startLoacteCity();
            }
        }
    }
    
    //初始化定位城市视图，并开始定位
    private void findViewForLocate() {
        mTvLocate = (TextView) findViewById(R.id.citylist_tv_locate);
        mTvLocate.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                clickForLocate();
            }
        });

        // Calls locateCity directly, so at startup there is no network check and the text is not
        // switched to the wait string.
        locateCity();
        
    }
    
    @Override
    protected void ProcessBroadReceiver(String action, String data) {
        super.ProcessBroadReceiver(action, data);
        // Only a connectivity change with the network up is handled. If both lists are empty, they
        // show loading text and base data and location are fetched again.
        boolean bAvailable = NetUtil.isNetworkAvailable();
        
        //网络变动广播
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && bAvailable) {
            //如果网络连接成功,并且基础数据为空，则进行获取基础数据
            if (mHotList.size() <= 0 && mProvinceList.size() <= 0) {

                mTvHotCity.setText(R.string.citylist_hotcity_loading);
                mTvProvince.setText(R.string.citylist_Province_loading);
                getBaseData();
                startLoacteCity();
            }
            //如果网络变动之前是没有定位到城市
            if(mTvLocate.getText().toString().equals(getString(R.string.citylist_title_no_result))) {
                startLoacteCity();
            }
        }
    }
    
    /**
     * True only when the locate text shows a city rather than the no-result or wait string.
     */
    private boolean isFreeMode(){
        String currentMode = mTvLocate.getText().toString();
        return !currentMode.equals(getString(R.string.citylist_title_no_result))
                && !currentMode.equals(getString(R.string.citylist_title_wait));
    }
    
    private void startLoacteCity() {
        // 网络不可用直接提示，而不是去加载对话框
        if (!NetUtil.isNetworkAvailable()) {
            Toast.makeText(CityListActivity.this,getString(R.string.network_is_not_available), Toast.LENGTH_SHORT).show();
        } else {
            String cityName = (String) mTvLocate.getText();

            // Skipped while the text already reads "wait", so repeated taps on the locate button
            // issue one request until a result arrives.
            if (cityName == null || !cityName.equals(getResources().getString(R.string.citylist_title_wait))) {
                Resources res = getResources();
                mTvLocate.setText(res.getString(R.string.citylist_title_wait));
                locateCity();
            }
        }
    }
    
    private void locateCity() {
        LocationService.instance().locateCurrentCity(mCityListener);
    }

    /**
     * 没有获得基础数据的时候进行定位成功的城市
     * @param cityName 定位出来的城市
     */
    private void setAddressWithoutBasicData(String cityName) {
        EvtLog.d(TAG, "没有获得基础数据");
        if (cityName != null && !cityName.equals("")) {
            mTvLocate.setText(cityName);
            mTvLocate.setTag(mNoBasicTagKey);
        } else {
            //定位失败
            mTvLocate.setText(getString(R.string.citylist_title_no_result));
        }
    }

    /**
     * 有获得基础数据
     * @param cityName 定位出来的城市
     */
    private void setAddressWithBasicData(String cityName){
        
        // The support check looks up cityName, not mLocateCity.AreaName. For example, if located
        // model "X" exists but the lookup of cityName returns null, the view shows "X(" plus the
        // unsupported string plus ")" and is tagged with mTagKey.
        if (mLocateCity != null && mLocateCity.AreaName != null) {
            //根据定位返回的城市名匹配基础数据里得到的城市数据
            AreaModel mCity = BaseDataService.instance().getCityFromCityName(cityName);
            //定位成功，并且支持该城市
            if (mCity != null) {
                
                EvtLog.d(TAG, "定位成功");
                
                // Clearing the tag is what lets clickForLocate reach setCity.
                mTvLocate.setTag(null);
                mTvLocate.setText(mLocateCity.AreaName);
            } else {
                //定位成功，不支持城市

                EvtLog.d(TAG, "这是定位成功,但不支持城市  ");
                
                mTvLocate.setTag(mTagKey);
                mTvLocate.setText(mLocateCity.AreaName + "("
                        + getResources().getString(R.string.citylist_no_support_current_city) + ")");

            }
        } else if (cityName != null && !cityName.equals("")) {

            EvtLog.d(TAG, "这是定位成功，但不支持定位城市");
            
            //定位成功，不支持定位城市
            mTvLocate.setTag(mTagKey);

            mTvLocate.setText(cityName + "("
                    + getResources().getString(R.string.citylist_no_support_current_city) + ")");

        } else {

            EvtLog.d(TAG, "定位失败");
            
            //定位失败
            mTvLocate.setText(getResources().getString(R.string.citylist_title_no_result));
        }
    }
    
    private void findViewForHot() {
        mTvHotCity = (TextView) findViewById(R.id.citylist_tv_hot);
        mAdapterHot = new CityAdapter(this, R.layout.citylist_listitem, mHotList,false);
        mListviewHot.setAdapter(mAdapterHot);
        mListviewHot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // A hot city is saved at once. Province rows instead open a second screen.
                    setCurrentCity(mHotList.get(position));
                    if(mIsSelectCity){
                       Intent intent = new Intent();
                       intent.setClass(CityListActivity.this, PYHActivity.class);
                       startActivity(intent);
                    }
                    
                    finish();
                }
            });
    }
    
    private void findViewForCityViewTitle() {
        Button titleLeft = (Button) findViewById(R.id.title_with_back_title_btn_left);
        // In select mode the left button becomes a refresh button.
        if(mIsSelectCity){
            titleLeft.setText(getString(R.string.refresh));
            titleLeft.setBackgroundResource(R.drawable.green_btn_bk);
            titleLeft.setPadding(0, 0, 0, 0);
            //刷新按钮：网络可用时重新获取基础数据
            titleLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetUtil.isNetworkAvailable()) {
                        String str = getResources().getString(R.string.citylist_hotcity_load_fail);
                        // The refresh refetches only when the hot label shows its fail text or is
                        // hidden because the lists loaded. While "loading" is shown it does
                        // nothing, which avoids a duplicate download. Only the hot label's text is
                        // checked, not the province label's.
                        if(mTvHotCity.getText().toString().equals(str) || mTvHotCity.getVisibility()!= View.VISIBLE){
                            mTvHotCity.setVisibility(View.VISIBLE);
                            mTvHotCity.setText(R.string.citylist_hotcity_loading);
                            mTvProvince.setVisibility(View.VISIBLE);
                            mTvProvince.setText(R.string.citylist_Province_loading);
                            getBaseData();
                            // Both lists stay hidden until a Refresh task gets a non-empty result.
                            // After a failed fetch they stay hidden under the fail text.
                            mListviewHot.setVisibility(View.GONE);
                            mListviewProvince.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(CityListActivity.this, getString(R.string.network_is_not_available), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            titleLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        // Outside select mode the left button simply closes the screen.
                        finish(); 
                }
            });
        }
        
        TextView titleMid = (TextView) findViewById(R.id.title_with_back_title_btn_mid);
        titleMid.setVisibility(View.VISIBLE);
        if(mIsSelectCity){
            titleMid.setText(getResources().getString(R.string.citylist_title_select));        
        }else{
            titleMid.setText(getResources().getString(R.string.citylist_title));
        }
        
        Button titleRight = (Button) findViewById(R.id.title_with_back_title_btn_right);
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setBackgroundResource(R.drawable.locate_btn_bk);
        // The right button relocates on demand, subject to the network and wait checks in
        // startLoacteCity.
        titleRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startLoacteCity();
                }
            });
        
    }

    private void findViewForProvince() {
        mTvProvince = (TextView) findViewById(R.id.citylist_tv_province);
        mListviewProvince = (ListView) findViewById(R.id.citylist_list_province);
        mAdapterProvince = new CityAdapter(this, R.layout.citylist_listitem, mProvinceList,true);
        mListviewProvince.setAdapter(mAdapterProvince);
        mListviewProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen province travels as a Bundle, and the outcome comes back through
                    // onActivityResult.
                    Intent intent = new Intent(CityListActivity.this, ProvinceCityActivity.class);
                    
                    Bundle bundle = cityChangeToBundle(mProvinceList.get(position));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                }
            });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK matters, and the requestCode is ignored. No city is read from data here;
        // on OK this screen only navigates on and finishes.
        switch (resultCode) {
        case Activity.RESULT_OK:
            if (mIsSelectCity) {
                Intent intent = new Intent();
                intent.setClass(CityListActivity.this, PYHActivity.class);
                startActivity(intent);
            }
            finish();
            break;

        default:
            break;
        }
    }
    
    //把基础数据里面的城市数据存到Bundle
    private Bundle cityChangeToBundle(AreaModel city) {
        // Copies six fields under fixed key strings. Anyone reading the Bundle must use exactly
        // these keys.
        Bundle bundle = new Bundle();
        bundle.putString("Area_ID", city.AreaID);
        bundle.putString("Area_Name", city.AreaName);
        bundle.putString("Area_Pinyin", city.AreaPinyin);
        bundle.putInt("Is_Hot_City", city.IsHotCity);
        bundle.putDouble("Order_By", city.OrderBy);
        bundle.putInt("Status_Code", city.StatusCode);
        
        return bundle;
    }
    
    //设置当前的城市
    private void setCurrentCity(AreaModel city) {
        // Saves only a city with an AreaID that differs by ID from the stored one, and updates
        // both BaseDataService and GlobalApplication.mCurrCity. For example, if the stored ID
        // equals city.AreaID, nothing is written. Any exception is only logged, so callers still
        // go on to finish.
        try {
            AreaModel curryCity = BaseDataService.instance().getCurrentCity();

            if (city != null && city.AreaID != null) {
                if(curryCity == null || !city.AreaID.equals(curryCity.AreaID)){
                    BaseDataService.instance().setCurrentCity(city);
                    GlobalApplication.mCurrCity = city;
                }
            }
        } catch (Exception e) {
            EvtLog.e(TAG, e);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so true is returned. Other keys go to the superclass.
        boolean bHandle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In select mode, back asks for confirmation instead of closing at once.
                if (mIsSelectCity) {
                    // Under the showDialog/onCreateDialog pattern the dialog is built once through
                    // onCreateDialog and reused on later calls.
                    showDialog(ConstantSet.DIALOG_ID_CONFIRM_QUIT);
                } else {
                    finish();
                }
                break;

            default:
                bHandle = super.onKeyDown(keyCode, event);
                break;
        }
        return bHandle;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case ConstantSet.DIALOG_ID_CONFIRM_QUIT:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dialog_title))
                    .setMessage(getResources().getString(R.string.ensure_exit))
                    .setCancelable(true)
                    .setNegativeButton(getResources().getString(R.string.btn_txt_no),
                        new DialogInterface.OnClickListener() {
                            // Left empty because an AlertDialog button already dismisses the
                            // dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                    .setPositiveButton(getResources().getString(R.string.btn_txt_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                               finish();
                            }
                        })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    //city list 的适配器
    class CityAdapter extends ArrayAdapter<AreaModel> {
        /**
         * The same list passed to super is kept here, so getCount and getItem read mHotList or
         * mProvinceList directly. The tasks change those lists in place and then call
         * notifyDataSetChanged.
         */
        ArrayList<AreaModel> mList;
        int mResId;
        Activity mAct;
        boolean mShowRightArrow;

        public CityAdapter(Activity act, int textViewResourceId, ArrayList<AreaModel> objects , boolean bShowRightArrow) {
            super(act, textViewResourceId, objects);
            mList = objects;
            mResId = textViewResourceId;
            mAct = act;
            mShowRightArrow = bShowRightArrow;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public AreaModel getItem(int position) {
            return mList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused. Only a new row is inflated, with no parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(CityListActivity.this).inflate(mResId, null);

            }

            TextView tvName = (TextView) convertView.findViewById(R.id.citylist_item_name);
            tvName.setText(this.getItem(position).AreaName);

            ImageView img = (ImageView) convertView.findViewById(R.id.citylist_item_rightarrow);
            // The arrow shows only in the province adapter. INVISIBLE keeps its space, so rows
            // stay aligned.
            if (mShowRightArrow) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

    }
    
    //页面加载时候获取热门城市
    class GetHotCityTask extends AsyncTask<Void, Void, ArrayList<AreaModel>> {

        @Override
        protected ArrayList<AreaModel> doInBackground(Void... params) {
            //从基础数据中获取热门城市
            return BaseDataService.instance().getHotCity();
        }

        @Override
        protected void onPostExecute(ArrayList<AreaModel> result) {
            EvtLog.d(TAG, "GetHotCityTask, result: "+result);
            // A null result leaves the views as they were. An empty result keeps the label shown
            // and the list hidden, but still clears and refreshes the adapter.
            if (result != null) {
                EvtLog.d(TAG, "GetHotCityTask, result  size: "+result.size());
                if (result.size() > 0) {
                    mTvHotCity.setVisibility(View.GONE);
                    mListviewHot.setVisibility(View.VISIBLE);
                }

                mHotList.clear();
                mHotList.addAll(result);
                mAdapterHot.notifyDataSetChanged();
                UIUtil.setListViewHeightMatchContent(mListviewHot);
            }
        }
    }

    //页面加载时候获得省份
    class GetProvinceTask extends AsyncTask<Void, Void, ArrayList<AreaModel>> {

        @Override
        protected ArrayList<AreaModel> doInBackground(Void... params) {
            // 从本地获取省份
            return BaseDataService.instance().getProvinceFromLocal();
        }

        @Override
        protected void onPostExecute(ArrayList<AreaModel> result) {
            EvtLog.d(TAG, "GetProvinceTask, result : "+result);
            if (result != null) {
                EvtLog.d(TAG, "GetProvinceTask, result size: "+result.size());
                if (result.size() > 0) {
                    mTvProvince.setVisibility(View.GONE);
                    mListviewProvince.setVisibility(View.VISIBLE);
                }

                mProvinceList.clear();
                mProvinceList.addAll(result);
                mAdapterProvince.notifyDataSetChanged();
                UIUtil.setListViewHeightMatchContent(mListviewProvince);
            }
            //本地的省份和热门城市都为空，则重新获取基础数据
            if ((mProvinceList == null || mProvinceList.size() == 0) 
                    && (mHotList == null || mHotList.size() == 0)) {
                getBaseData();
            }
        }
    }
    
    //下载完基础数据后获得热门城市
    class RefreshHotCityTask extends AsyncTask<Void, Void, ArrayList<AreaModel>> {

        @Override
        protected ArrayList<AreaModel> doInBackground(Void... params) {
            //从基础数据获得热门城市
            return BaseDataService.instance().getHotCity();
        }

        @Override
        protected void onPostExecute(ArrayList<AreaModel> result) {
            EvtLog.d(TAG, "RefreshHotCityTask, result: "+result);
            // Unlike GetHotCityTask, a null or empty result here sets the fail text, which the
            // refresh button checks for.
            if (result != null && result.size() > 0) {
                
                EvtLog.d(TAG, "RefreshHotCityTask, result  size: "+result.size());
                mTvHotCity.setVisibility(View.GONE);
                mListviewHot.setVisibility(View.VISIBLE);
                mHotList.clear();
                mHotList.addAll(result);
                mAdapterHot.notifyDataSetChanged();
                UIUtil.setListViewHeightMatchContent(mListviewHot);
                
            } else {

                mTvHotCity.setText(getResources().getString(R.string.citylist_hotcity_load_fail));
            }
        }
    }

    //下载完基础数据后获取省份
    class RefreshProvinceTask extends AsyncTask<Void, Void, ArrayList<AreaModel>> {


        @Override
        protected  ArrayList<AreaModel> doInBackground(Void... params) {
            //从本地获取省份
            return BaseDataService.instance().getProvinceFromLocal();
        }

        @Override
        protected void onPostExecute(ArrayList<AreaModel> result) {
            EvtLog.d(TAG, "RefreshProvinceTask, result : "+result);
            // A null or empty result shows the province fail text and leaves the province list as
            // it was.
            if (result != null && result.size() > 0) {
                
                EvtLog.d(TAG, "RefreshProvinceTask, result  size: "+result.size());
                mTvProvince.setVisibility(View.GONE);
                mListviewProvince.setVisibility(View.VISIBLE);
                
                mProvinceList.clear();
                mProvinceList.addAll(result);
                mAdapterProvince.notifyDataSetChanged();
                UIUtil.setListViewHeightMatchContent(mListviewProvince);
                
            } else {

                mTvProvince.setText(getResources().getString(R.string.citylist_Province_load_fail));
            }

        }
    }

}
