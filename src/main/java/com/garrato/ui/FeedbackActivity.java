/*
 * Feedback form with an advice field and an optional contact field. The title bar's right button
 * hides the keyboard and validates the input. If the advice is non-empty and the network is
 * available, it sends both fields through AppListService in a background task while a popup is
 * shown. A sending flag blocks duplicate submissions until the task finishes, and a successful
 * reply clears both fields.
 */
package com.garrato.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallefen.framework.app.BottomTab;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.util.ImeUtil;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.util.PackageUtil;
import com.rallefen.framework.widget.EvtPopupWindow;
import com.garrato.R;
import com.garrato.service.AppListService;

public class FeedbackActivity extends PdwActivityBase {
  
  private EditText mEtAdviceContent;
  private EditText mEtContactInfo;
  private EvtPopupWindow mPopWindow;
  private boolean mIsSending = false;
  private Button mBtn;
  /**
   * Time of the last empty-content toast, so that toast is shown at most once every three seconds.
   */
  private long mTimestamp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feedback);
    
    // PopupWindow
    mPopWindow = new EvtPopupWindow(this);
    
    findViews();
		
  }
  /**
   * Find views
   */
  private void findViews() {
	
	mEtAdviceContent = (EditText)findViewById(R.id.more_advice_et_content);
	mEtContactInfo = (EditText)findViewById(R.id.more_advice_et_contact_info);
	
	RelativeLayout layout = (RelativeLayout)findViewById(R.id.tv_more_advice_topline);
	Button iv = (Button)layout.findViewById(R.id.title_with_back_title_btn_left);
	iv.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    TextView tvMind = (TextView)layout.findViewById(R.id.title_with_back_title_btn_mid);
    tvMind.setText(getResources().getString(R.string.more_advice_feedback));

    mBtn = (Button)layout.findViewById(R.id.title_with_back_title_btn_right);
    mBtn.setText(getResources().getString(R.string.more_advice_feedback_btn_text));
    mBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ImeUtil.hideSoftInput(FeedbackActivity.this);
        long curtimestamp = System.currentTimeMillis();
        
        // 建议内容
        String adviceContent = mEtAdviceContent.getText().toString().trim();
        // 联系方式
        String contactInfo = mEtContactInfo.getText().toString().trim();
        if ("".equals(adviceContent)) {
          // Starting from 0, the first empty click always shows the toast. For example, after a
          // toast at t=10000, a click at 12000 gives a difference of 2000, which is not over 3000,
          // so nothing is shown.
          if (curtimestamp - mTimestamp > 3000) {
            // 空内容，提示输入建议内容
            mTimestamp = curtimestamp;
            BottomTab.toast(getResources().getString(R.string.more_advice_feedback_send_fail_dlg_message));
            mTimestamp = System.currentTimeMillis();
          }
          
          return;
        } 
        
        if (!NetUtil.isNetworkAvailable()) {
          // 网络不可用
          BottomTab.toast(getResources().getString(R.string.network_is_available));
          return;
        }
        
        // mIsSending is set before the task starts and cleared in onPostExecute, so taps made
        // while a request is pending are ignored.
        if (mIsSending) {
          // prevent NetWork repeated send
          return;
        }
        mIsSending = true;
        mPopWindow.showPopup(getResources().getString(R.string.more_advice_feedback_send_prompt));
        // The argument order must match doInBackground: terminal sign, advice, contact, then
        // feedback type "1". Only the advice is checked, so the contact may be empty.
        new SendAdviceTask().execute(PackageUtil.getTerminalSign(), adviceContent, contactInfo, "1");
      }
    });
  }

  class SendAdviceTask extends AsyncTask<String, Void, JsonResult> {
    @Override
    protected JsonResult doInBackground(String... params) {
      String deviceID = params[0]; 
      String adviceContent = params[1];
      String contactInfo = params[2];
      String feedbackType = params[3];
      // Runs on AsyncTask's background thread, so the network call stays off the UI thread.
      return AppListService.instance().sendAdvice(deviceID, adviceContent, contactInfo, feedbackType);
    }

    @Override
    protected void onPostExecute(JsonResult result) {
      // The flag and popup are reset whatever the outcome. On a null or failed result, no message
      // is shown and the text stays for another try.
      mIsSending = false;
      mPopWindow.dismiss();
      // 发送成功，清空输入
      if (null != result && result.isOK()) {
        BottomTab.toast(getResources().getString(R.string.more_advice_feedback_send_success_dlg_message));
        mEtAdviceContent.setText("");
        mEtContactInfo.setText("");
      }
    }
  }

  
}
