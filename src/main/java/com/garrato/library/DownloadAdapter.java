/*
 * Shows downloadable customers in a GridView with a checked or unchecked mark on each logo. It
 * keeps one Boolean flag per list entry, by index, in mCheckData. checkData toggles one flag,
 * selectAll and cancleSelectAll set them all, and getCheckData gathers the entries whose flag is
 * true. getView resets every flag to false when the flag count no longer equals the list size.
 * Each bitmap the loader returns redraws the grid through a Handler.
 */
package com.garrato.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.util.EvtLog;
import com.garrato.R;
import com.garrato.model.CustomerModel;

import java.util.ArrayList;

/** 可下载客户Adapter */
public class DownloadAdapter extends BaseAdapter {

    private final static String    TAG = "MerchantAdapter";
    private ArrayList<CustomerModel> mList;
    private LayoutInflater      mLayoutInflater;
    private final int mItemResId = R.layout.download_listitem;
    /**
     * Parallel to mList: flag i marks whether mList.get(i) is selected. getCheckData and getView
     * index both lists with the same position.
     */
    private ArrayList<Boolean>  mCheckData;
    private GridView            mGridElectronic;

    public DownloadAdapter(Context context, ArrayList<CustomerModel> cusomterList, GridView view) {
        mList = cusomterList;
        mGridElectronic = view;
        mLayoutInflater = LayoutInflater.from(context);

        mCheckData = new ArrayList<Boolean>();
        // A null list leaves mCheckData empty, and getCount then returns 0.
        if (mList == null) {
            return;
        }
        // 把数据初始为false
        for (int i = 0; i < mList.size(); i++) {
            mCheckData.add(false);
        }
    }

    @Override
    public int getCount() {
        if (mList == null || mList.size() <= 0) {
            return 0;
        } else {
            return mList.size();
        }

    }

    @Override
    public CustomerModel getItem(int position) {
        return mList.get(position);
    }

    /**
     * Walks the flags, not the list, and collects each entry whose flag is true, skipping null
     * entries. The result is a new list, empty when nothing is selected.
     */
    public ArrayList<CustomerModel> getCheckData() {
        ArrayList<CustomerModel> temp = new ArrayList<CustomerModel>();
        CustomerModel md = new CustomerModel();
        for (int i = 0; i < mCheckData.size(); i++) {
            if (mCheckData.get(i) && mList != null) {
                md = mList.get(i);
                if (md != null) {
                    temp.add(md);
                }
            }
        }
        return temp;
    }

    /**
     * Builds the full selection list just to count it, so each call costs one pass over the flags.
     */
    public int getCheckDataSize() {
        ArrayList<CustomerModel> temp = getCheckData();
        if (temp == null || temp.size() <= 0) {
            return 0;
        } else {
            return temp.size();
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final customerHolder viewHolder;
        if (convertView == null) {

            convertView = mLayoutInflater.inflate(mItemResId, null);
            viewHolder = new customerHolder();

            viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
            viewHolder.mChecked = (ImageView) convertView.findViewById(R.id.im_checked);
            viewHolder.mNoChecked = (ImageView) convertView.findViewById(R.id.im_nochecked);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (customerHolder) convertView.getTag();
        }
        viewHolder.logo.setBackgroundResource(R.drawable.image_thumb_businiss_background);
        final CustomerModel customer = getItem(position);

        // 数据改变时。
        if (mCheckData == null || mCheckData.size() != mList.size()) {
            // The list size has changed, so all earlier selections are dropped. For example, going
            // from 3 to 5 entries leaves 5 false flags, and this row shows as unchecked.
            mCheckData.removeAll(mCheckData);
            // 把数据初始为false
            for (int i = 0; i < mList.size(); i++) {
                mCheckData.add(false);
            }
            viewHolder.mChecked.setVisibility(View.INVISIBLE);
            viewHolder.mNoChecked.setVisibility(View.VISIBLE);

        } else { // 利用holder避免ui控件重复出现的问题。
            // The flags match the list, so the marks follow this position's flag; a recycled row
            // would otherwise keep the marks of its previous position.
            if (mCheckData.size() > 0) {
                if (mCheckData.get(position)) {
                    viewHolder.mChecked.setVisibility(View.VISIBLE);
                    viewHolder.mNoChecked.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.mChecked.setVisibility(View.INVISIBLE);
                    viewHolder.mNoChecked.setVisibility(View.VISIBLE);
                }
            }
        }

        // The loader tag here is "DownloadAdapter", not TAG.
        ImageLoader.instance(GlobalApplication.CONTEXT).displaySmallImage(position, viewHolder.logo, null, customer.MobileLogoPath,
                android.R.color.transparent, "DownloadAdapter", mListener);

        return convertView;
    }

    class customerHolder {
        ImageView logo;
        ImageView mChecked;
        ImageView mNoChecked;
    }

    /**
     * This Handler is created when the adapter's fields are set up, so the posted redraws run on
     * the thread that built the adapter.
     */
    CachedImageLoader.GetImageListener mListener = new CachedImageLoader.GetImageListener() {
        Handler mHandler = new Handler();

        @Override
        public void onGetImage(final String url, final Bitmap bmp) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bmp != null) {
                        mGridElectronic.invalidateViews();
                    } else {
                        EvtLog.e("ImageLoader", "getView, listener, bmp == null, " + url, false);
                    }
                }
            });
        }
    };

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * view must be the row for position, because its marks are switched directly before the
     * redraw. When the flag list is empty, the flags are left unchanged.
     */
    public void checkData(View view, int position) {

        ImageView imChecked = (ImageView) view.findViewById(R.id.im_checked);
        ImageView imNoChecked = (ImageView) view.findViewById(R.id.im_nochecked);

        if (mCheckData == null) {
            for (int i = 0; i < mList.size(); i++) {
                if (i == position) {
                    mCheckData.add(true);
                } else {
                    mCheckData.add(false);
                }
            }
            imChecked.setVisibility(View.VISIBLE);
            imNoChecked.setVisibility(View.INVISIBLE);
        } else {
            EvtLog.d(TAG, "mList: " + mList.size() + " ,mCheck: " + mCheckData.size());
            // Toggles a single flag: true becomes false and false becomes true, with the matching
            // mark shown.
            if (mCheckData.size() > 0) {
                if (mCheckData.get(position)) {
                    mCheckData.set(position, false);
                    imChecked.setVisibility(View.INVISIBLE);
                    imNoChecked.setVisibility(View.VISIBLE);
                } else {
                    mCheckData.set(position, true);
                    imChecked.setVisibility(View.VISIBLE);
                    imNoChecked.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Triggers a rebind, and getView then redraws the marks from the updated flags.
        notifyDataSetChanged();
    }

    /* 把数据初始为true */
    public void selectAll() {
        // If flags exist, each is set to true. If none exist, one true flag is added per entry so
        // flags and list line up; a null list adds none.
        if (mCheckData.size() > 0) {
            for (int m = 0; m < mCheckData.size(); m++) {
                mCheckData.set(m, true);
            }
        } else if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                mCheckData.add(true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The same as selectAll, but every flag is set to false, or false flags are added when none
     * exist.
     */
    public void cancleSelectAll() {
        if (mCheckData.size() > 0) {
            for (int m = 0; m < mCheckData.size(); m++) {
                mCheckData.set(m, false);
            }
        } else if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                mCheckData.add(false);
            }
        }
        notifyDataSetChanged();
    }
}
