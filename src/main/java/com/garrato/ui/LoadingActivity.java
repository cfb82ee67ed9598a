/*
 * Loading screen that starts a background base-data fetch and then chooses the next screen. If a
 * current city is already stored, a Timer opens PYHActivity after three seconds. Otherwise,
 * LocationService is asked for the current city. A found city is saved and leads to PYHActivity,
 * while a failure opens CityListActivity. The back key is ignored, and onDestroy cancels any
 * pending timer.
 */
package com.garrato.ui;

import android.content.Intent;
import android.os.Bundle;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.LocationService;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.MessageException;
import com.garrato.R;
import com.garrato.library.GlobalApplication;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends PdwActivityBase {
  private static final String TAG = "LoadingActivity";
  private AreaModel mModel;
  private Timer mTimer;
  
  /**
   * Left empty, so the back key cannot leave the loading screen.
   */
  public void onBackPressed() {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.loading);
    getBaseData();
    findUserChooseCity();
    EvtLog.d(TAG, "onCreate");
  }
  
  /**
   * 在m秒后退出启动界面
   * 
   * @param iSec
   *          进入下一个界面的时间，以秒为单位
   */
  private void finishAfterSeconds(float iSec) {
    mTimer = new Timer();

    TimerTask task = new TimerTask() {

      @Override
      public void run() {
        // 进入下一个页面
        jumpToMainActivity();
      }
    };

    // A value of 3.0 becomes a 3000 ms delay. The task runs on the Timer's own thread and starts
    // PYHActivity from there.
    mTimer.schedule(task, (int) (1000 * iSec));
  }

  private void jumpToMainActivity() {
    Intent intent = new Intent();
    intent.setClass(LoadingActivity.this, PYHActivity.class);
    startActivity(intent);
    finish();
  }
  
  private void getBaseData(){
	// Base data is fetched in parallel with choosing the city. A MessageException is only logged
	// and does not stop navigation.
	new Thread(){  
		public void run() {
			try {
				BaseDataService.instance().getBaseDataFromServer();
			} catch (MessageException e) {
				EvtLog.e(TAG, e);
			}  
		}
	}.start();
	
  }
  
  private void findUserChooseCity() {
    mModel = BaseDataService.instance().getCurrentCity(false);
    // With no stored city, location decides the next screen; 5000 is passed to locateCurrentCity
    // along with the listener.
    if(mModel == null) {
      // 获取当前所在城市
      LocationService.instance().locateCurrentCity(new LocationService.ReceiveCityListener() {
        
        @Override
        public void onReceiveCity(AreaModel city, Address address, String cityName) {
           
          GlobalApplication.saveCurrLocation(city, address);
          
          // 进入下一个界面
          Intent intent = new Intent();
          
          // A located city becomes the current city and leads to PYHActivity. Otherwise
          // CityListActivity opens with KEY_CITYLIST_INTENT set to true.
          if (null != city) {
            EvtLog.d(TAG, "onReceiveCity, " + city.AreaID + ", " + city.AreaName);
            BaseDataService.instance().setCurrentCity(city);
            intent.setClass(LoadingActivity.this, PYHActivity.class);
          } 
          else {
            // 定位失败时，手动选择城市
            intent.setClass(LoadingActivity.this, CityListActivity.class);
            intent.putExtra("KEY_CITYLIST_INTENT", true);
          }
          
          startActivity(intent);
          finish();
        }
      }, 5000);
    } else {
      new Thread(){
        public void run() {
          finishAfterSeconds(3.0f);
        }
      }.start();
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling the timer stops a pending jump if the activity is destroyed before the delay
    // ends.
    if (mTimer != null) {
      mTimer.cancel();
    }
    EvtLog.d(TAG, "onDestroy");
  }
  
}
