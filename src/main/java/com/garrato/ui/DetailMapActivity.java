/*
 * Shows one shop's position on a map and then tries to locate the user's own city. onCreate reads
 * the shop data from the launching intent and builds the title bar. It also creates the map and
 * data helpers once. locateShopAddress then places the shop on the map and starts city location
 * through a listener. That listener stores the located city globally and, on the UI thread, gives
 * the user's coordinates to the map helper, or shows a toast when location fails.
 */
package com.garrato.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mapbar.android.maps.MapView;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.LocationService;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.util.EvtLog;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.model.MapShowDataModel;
import com.garrato.util.DataUtil;
import com.garrato.util.MapUtil;

/**
 * 商家详细地图类
 */
public class DetailMapActivity extends ActivityMapBase {
  private final static String TAG = "DetailMapActivity";
  /**
   * Message code checked in mHandler. The handler is given to DataUtil in setVariable, and a
   * message whose what is 3 shows the network-error toast.
   */
  public static final int NETWORK_ERROR = 3;
  private MapView mMapView = null;
  private Resources mRes;
  private MapUtil mMapUtil;
  private DataUtil mDataUtil;
  private MapShowDataModel mMapShowData;
  private LocationService.ReceiveCityListener mReceiveCityListener;
  
  /**
   * Handle UI and message
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      EvtLog.d(TAG, "handleMessage, " + msg.what);
      switch (msg.what) {
        case NETWORK_ERROR:
          EvtLog.d(TAG, "msg: NETWORK_ERROR");
          toastNetWorkError();
          break;
        default:
          EvtLog.d(TAG, "msg: default");
          // Any other code goes to the base Handler implementation, which does nothing with it.
          super.handleMessage(msg);
      }
    }
  };
  
  /**
   * show network error Toast
   */
  private void toastNetWorkError() {
    PYHActivity.toast(this.getResources().getString(R.string.network_is_not_available));
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_layout);
   
    // init must run first, because locateShopAddress uses mMapUtil, mDataUtil and
    // mReceiveCityListener, which setVariable creates.
    init();
    locateShopAddress();
   
  }
  
  private void init() {
    findMapAddressViews();
    setVariable();
  }
  
  /**
   * found map views
   */
  private void findMapAddressViews() {
    // found intent
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    // The launching intent must carry a serialized MapShowDataModel under the key MapShowData. The
    // log line below dereferences it at once, so a missing extra fails here.
    mMapShowData = (MapShowDataModel) bundle.getSerializable("MapShowData");
    EvtLog.d(TAG, "mMapShowData: " + mMapShowData.ShopName+ mMapShowData.Latitude+ mMapShowData.Longitude);
    
    // found title btn left
    Button btnLeft = (Button) findViewById(R.id.title_with_back_title_btn_left);
    btnLeft.setText(R.string.back);
    btnLeft.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        finish();
      }
    });
    btnLeft.setVisibility(View.VISIBLE);
    
    // found title text
    TextView tvMid = (TextView) findViewById(R.id.title_with_back_title_btn_mid);
    tvMid.setText(mMapShowData.ShopName);
    tvMid.setVisibility(View.VISIBLE);
    tvMid.requestFocus();
    
    // found title btn right
    Button btnList = (Button) findViewById(R.id.title_with_back_title_btn_right);
    btnList.setBackgroundResource(R.drawable.locate_btn_bk);
    btnList.setVisibility(View.VISIBLE);
    btnList.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Exceptions from the map helper are caught and logged, so a tap cannot throw out of the
        // click handler.
        try {
          mMapUtil.setMyTap();
        } catch (Exception e) {
          EvtLog.e(TAG, e);
        }
      }
    });
  }
  
  
  
  /**
   * Set variables
   */
  private void setVariable() {
    // The null check means the helpers and the listener are built only once per activity instance.
    if (null == mMapUtil) {
      mRes = getResources();
      mMapView = (MapView) findViewById(R.id.mapViewDemo);
      mMapUtil = new MapUtil(mMapView, DetailMapActivity.this, true, null);
      mDataUtil = new DataUtil(DetailMapActivity.this, mHandler);
      mReceiveCityListener = new LocationService.ReceiveCityListener() {

        @Override
        public void onReceiveCity(final AreaModel city, final Address address, String cityName) {
          mDataUtil.changeLocateState(false);
          
          // A null city leaves the previous global city in place. saveCurrLocation below is still
          // called with whatever values arrived.
          if(null != city)
          {
            GlobalApplication.mCurrCity=city;
          }
          
          // runOnUiThread runs the map and toast work at once if already on the UI thread, and
          // queues it otherwise.
          runOnUiThread(new Runnable(){

            @Override
            public void run() {
              GlobalApplication.saveCurrLocation(city, address);
              // Both values are needed. The coordinates come from address, and an address without
              // a city is treated the same as a failed location.
              if (null != address && null != city) {
                // 已定位到用户位置
                mMapUtil.setCurrCoorder(address.getLatitude(), address.getLongitude());
                mMapUtil.setMyTap(false);
                
              }else {
                // 定位失败
                PYHActivity.toast(mRes.getString(R.string.citylist_title_no_result));
                
              }
            }
          });
        }
      };
    }
  }
  
  /**
   * Locate shop address
   */
  public void locateShopAddress() {
    // Reads the intent extras again and rebinds the title bar, so mMapShowData is set before
    // setMapTap uses it.
    findMapAddressViews();
    
    mMapUtil.clearMapTap();
    mMapUtil.setMapTap(mMapShowData);
    
    // Results come back through mReceiveCityListener, which setVariable built.
    mDataUtil.locateCity(mReceiveCityListener);
  }
  
}
