/*
 * Lets the user type feedback and optional contact details and send them to the server. The submit
 * click trims both fields, rejects empty feedback with a throttled toast and checks the network.
 * It then sends at most one request at a time, guarded by mIsSending. SubmitInfoTask calls
 * AppListService.sendAdvice in the background; on completion it clears the flag and hides the
 * progress popup, and on an OK result it shows a success toast and closes the screen.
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
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.ImeUtil;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.util.PackageUtil;
import com.rallefen.framework.widget.EvtPopupWindow;
import com.garrato.R;
import com.garrato.service.AppListService;

/**
 * @Description 用户发表意见，即吐槽类.<br />
 *              提交之后上传至服务器.
 */
public class CustomerWantedActivity extends PdwActivityBase {

    private static final String TAG = "CustomerWantedActivity";

    /** 吐槽内容 */
    private EditText mEtCustomerContent;

    /** 联系方式 */
    private EditText mEtContactWay;

    /** 提交按钮 */
    private Button mBtnSubmit;

    /**
     * Stays true from the moment a request is queued until onPostExecute runs, so repeated taps do
     * not send duplicates.
     */
    private boolean mIsSending = false;

    private EvtPopupWindow mPopWindow;

    /**
     * Time of the last toast about empty feedback, used to show that toast at most once every 3
     * seconds; it starts at 0, so the first empty submit always shows it.
     */
    private long mTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_wanted);

        // Created before findViews because the submit handler shows this popup while a request is
        // running.
        mPopWindow = new EvtPopupWindow(this);
        findViews();
    }

    /**
     * @Description 初始化当前Activity中的控件
     */
    private void findViews() {
        RelativeLayout layout =
                (RelativeLayout)findViewById(R.id.tv_customer_wanted_topline);
        Button iv = (Button)layout.findViewById(R.id.title_with_back_title_btn_left);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvMind =
                (TextView)layout.findViewById(R.id.title_with_back_title_btn_mid);
        tvMind.setText(getResources().getString(
                R.string.customer_wanted_topline_text));

        mEtCustomerContent =
                (EditText)findViewById(R.id.customer_wanted_et_content);
        mEtContactWay =
                (EditText)findViewById(R.id.customer_wanted_et_contact_way);

        // The submit action is the right-hand button of the title bar, not a button in the form.
        mBtnSubmit =
                (Button)layout.findViewById(R.id.title_with_back_title_btn_right);
        mBtnSubmit.setText(getResources().getString(
                R.string.customer_wanted_topline_btn_text));
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImeUtil.hideSoftInput(CustomerWantedActivity.this);
                long curtimestamp = System.currentTimeMillis();
                String customerContent =
                        mEtCustomerContent.getText().toString().trim();
                String contactWay = mEtContactWay.getText().toString().trim();

                // Feedback made only of spaces counts as empty; for example, taps at 10000 ms and
                // 12000 ms show one toast, and a tap at 13500 ms shows another.
                if ("".equals(customerContent)) {
                    if (curtimestamp - mTimestamp > 3000) {
                        mTimestamp = curtimestamp;
                        BottomTab.toast(getResources().getString(
                                R.string.customer_wanted_send_fail_dlg_message));
                        mTimestamp = System.currentTimeMillis();
                    }
                } else if (!NetUtil.isNetworkAvailable()) {
                    BottomTab.toast(getResources().getString(
                            R.string.network_is_available));
                } else if (!mIsSending) {
                    mIsSending = true;
                    EvtLog.d(TAG, "发送信息开始");
                    mPopWindow.showPopup(getResources().getString(
                            R.string.more_advice_feedback_send_prompt));
                    // The parameter order is terminal sign, content, contact and feedback type
                    // "2"; doInBackground reads them back by these indexes.
                    new SubmitInfoTask()
                            .execute(PackageUtil.getTerminalSign(),
                                    customerContent, contactWay, "2");
                    EvtLog.d(TAG, "发送信息成功");
                }
            }
        });
    }

    /**
     * @Description 异步提交意见
     */
    class SubmitInfoTask extends AsyncTask<String, Void, JsonResult> {

        @Override
        protected JsonResult doInBackground(String... params) {
            String deviceID = params[0];
            String customerContent = params[1];
            String contactInfo = params[2];
            String feedbackType = params[3];
            // Runs on the AsyncTask worker thread, so the network call does not block the UI.
            return AppListService.instance().sendAdvice(deviceID,
                            customerContent, contactInfo, feedbackType);
        }

        /**
         * Runs on the UI thread and always resets the flag and popup; a null or failed result
         * leaves the screen open with the text intact, so the user can tap submit again.
         */
        protected void onPostExecute(JsonResult result) {
            mIsSending = false;
            mPopWindow.dismiss();
            if (result != null && result.isOK())// 成功后提示成功
            {
                BottomTab.toast(getResources().getString(
                        R.string.more_advice_feedback_send_success_dlg_message));
                finish();
            }
        }
    }
}
