/*
 * Shows one info bubble above a map point on a Mapbar map, with wrapped title lines, a truncated
 * gray snippet and, once an item has been added, a route arrow image with an icon on the bubble's
 * right edge. addOverlay measures the text with a Paint, sizes the shared marker drawable to the
 * bubble rectangle, and appends the item, its shop ID and its title lines to three lists that
 * clean empties together. draw renders from those lists and stops after the first item that draws
 * without an exception. With showTap set, a touch released on the bubble sends the first shop ID
 * to the TapClickDown listener. Other touches go to a GestureDetector whose long press is reported
 * to the listener, and a map tap clears the bubble.
 */
package com.garrato.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.ItemizedOverlay;
import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.OverlayItem;
import com.mapbar.android.maps.Projection;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.UIUtil;
import com.garrato.R;

import java.util.ArrayList;

/**
 * 底部气泡覆盖物
 * 
 */
public class TipItemizedOverlay extends ItemizedOverlay<OverlayItem> implements GestureDetector.OnGestureListener
{
    
    private static final String TAG = "TipItemizedOverlay";
    
    /**
     * 手机适配中，page对应marker 状态 ITEM_STATE_TO_STATE_SET[page][state]
     */
    private static final int[][] ITEM_STATE_TO_STATE_SET = {
        {-android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed},
        {-android.R.attr.state_focused, -android.R.attr.state_selected, +android.R.attr.state_pressed},
        {-android.R.attr.state_focused, +android.R.attr.state_selected, -android.R.attr.state_pressed},
        {-android.R.attr.state_focused, +android.R.attr.state_selected, +android.R.attr.state_pressed},
        {android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed},
        {+android.R.attr.state_focused, -android.R.attr.state_selected, +android.R.attr.state_pressed},
        {android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed},
        {+android.R.attr.state_focused, +android.R.attr.state_selected, +android.R.attr.state_pressed}};
    
    // 气泡 最大宽度dp
    private static final int TIP_MAX_WIDTH_DP = 200;
    /**
     * Pixel sizes are static and are rewritten by every constructor from its Context's density, so
     * they stay 0 until the first instance is built.
     */
    private static int TIP_MAX_WIDTH_PX       = 0;
    // title-字体大小dp
    private static final int TITLE_FONT_SIZE_DP   = 16;
    private static int       TITLE_FONT_SIZE_PX   = 0;
    private static final int ADDRESS_FONT_SIZE_DP = 14;
    private static int       ADDRESS_FONT_SIZE_PX = 0;
    /**
     * Items, shop IDs and title lines are kept in step: addOverlay appends to all three and clean
     * clears all three, and index 0 is treated as the current bubble.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    // 气泡显示的店铺信息的集合
    private ArrayList<String> mShopIDlist = new ArrayList<String>();
    private Context mContext;
    
    /**
     * When true, an ACTION_UP inside the bubble is handled as a bubble tap in onTouchEvent instead
     * of going to the gesture detector.
     */
    private boolean isShowTap; // 是否显示tap效果
    
    /**
     * When true, draw uses marker state page 1 instead of 0; addOverlay resets it to false.
     */
    private boolean mInTheTip      = false;
    // title-文字大小
    private Paint   mPaint;
    private Drawable mRouteImg;
    private Drawable mRouteImgIcon;
    
    /**
     * Holds the title split into lines no wider than TIP_MAX_WIDTH_PX. draw paints every entry
     * under the first item, so lines from earlier adds stay until clean.
     */
    private ArrayList<String> mTitles     = new ArrayList<String>();
    /**
     * Set by addOverlay; enables the sizing and drawing of the route arrow and its icon.
     */
    private boolean           mIsDetailTip = false;
  //点击和按住事件
    private TapClickDown mTapClickDownListener;
    /**
     * Bubble rectangle relative to the item's projected point, where negative y means above it; it
     * also becomes mMarker's bounds.
     */
    private Rect mTipRect;
    /**
     * Recomputed on each draw; its center positions the route icon.
     */
    private Rect mRouteIconRect;
    /**
     * Every added item uses this same drawable, so the latest addOverlay sets the bounds used for
     * all of them.
     */
    private Drawable mMarker;
    // 用gestureDetector处理气泡外的手势
    private GestureDetector mGestureDetector = new GestureDetector(this);
    private Paint mCallPaint;
    
   
    /**
     * @param context
     * @param defaultMarker
     */
    public TipItemizedOverlay(Context context, Drawable defaultMarker,boolean showTap,TapClickDown tapClickDownListener)
    {
        super(defaultMarker);
        mContext = context;
        mMarker = defaultMarker;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        isShowTap = showTap;
        mTapClickDownListener=tapClickDownListener;
        // Converts the dp constants to pixels for this screen; addOverlay, draw and hitTest all
        // rely on them.
        TIP_MAX_WIDTH_PX = UIUtil.dip2px(mContext, TIP_MAX_WIDTH_DP);
        TITLE_FONT_SIZE_PX = UIUtil.dip2px(mContext, TITLE_FONT_SIZE_DP);
        ADDRESS_FONT_SIZE_PX = UIUtil.dip2px(mContext, ADDRESS_FONT_SIZE_DP);
        
        // Called while the list is still empty, so the base class starts with zero items.
        populate();
        
        mRouteImg = context.getResources().getDrawable(R.drawable.tip_pointer_right);
        mRouteImgIcon = context.getResources().getDrawable(R.drawable.bubble_directions);
        // Bounds centered on the origin make drawAt put the icon's center at the given point,
        // which draw sets to the route rectangle's center.
        int tmpW = mRouteImgIcon.getIntrinsicWidth()/2;
        int tmpH = mRouteImgIcon.getIntrinsicHeight()/2;
        mRouteImgIcon.setBounds(-tmpW, -tmpH, tmpW, tmpH);
        
        mCallPaint = new Paint();
        mCallPaint.setStyle(Paint.Style.FILL);
        mCallPaint.setColor(Color.parseColor("#FEE68D"));
    }
    
    /**
     * 每次只有一个
     */
    @Override
    protected OverlayItem createItem(int i)
    {
        // populate asks for indices 0 to size()-1 over mOverlays.
        return mOverlays.get(i);
    }
    
    @Override
    public int size()
    {
        return mOverlays.size();
    }
   
    /**
     * 获取气泡显示的标题
     * @param overlay
     * @param mShopID
     */
    public void addOverlay(OverlayItem overlay, String mShopID)
    {
        // A null item is ignored. A non-null item must have a non-null title, because its length
        // is read.
        if (overlay != null)
        {
            mInTheTip = false;
            mIsDetailTip = true;
            String title = "";
            String snippet = "";
            String name = overlay.getTitle();
            // 计算字体长度,截取字符串
            mPaint.setTextSize(TITLE_FONT_SIZE_PX);
            title = name;
            int len = title.length();
            float wTmp = 0, wTitle = 0;
            // h grows more negative as lines are added: two title-heights of padding, then one per
            // title line and one for a snippet. At 2x density (title 32px, address 28px), two
            // title lines and a snippet give -64-32-32-28 = -156.
            int h = (-2) * TITLE_FONT_SIZE_PX;
            wTitle = mPaint.measureText(title, 0, len);
            if (wTitle <= TIP_MAX_WIDTH_PX)
            {
                wTmp = wTitle;
                mTitles.add(title);
                h += (-1) * TITLE_FONT_SIZE_PX;
            }
            else
            {
                // Drops one character at a time from the end until the prefix fits and stores it
                // as a line, then measures the remainder. If the remainder fits it becomes the
                // last line; otherwise trimming goes on over the remainder. A 600px name with a
                // 400px limit becomes a prefix just under 400px plus one line for the rest.
                while (wTitle > TIP_MAX_WIDTH_PX)
                {
                    len--;
                    title = name.substring(0, len);
                    wTitle = mPaint.measureText(title, 0, title.length());
                    if (wTitle <= TIP_MAX_WIDTH_PX)
                    {
                        wTmp = Math.max(wTmp, wTitle);
                        mTitles.add(title);
                        h += (-1) * TITLE_FONT_SIZE_PX;
                        name = name.substring(len);
                        title = name;
                        len = title.length();
                        wTitle = mPaint.measureText(title, 0, len);
                        if (wTitle <= TIP_MAX_WIDTH_PX)
                        {
                            wTmp = Math.max(wTmp, wTitle);
                            mTitles.add(title);
                            h += (-1) * TITLE_FONT_SIZE_PX;
                            break;
                        }
                    }
                }
            }
            // wTitle now holds the widest stored line, which sets the bubble width.
            wTitle = wTmp;
            float wSnippet = 0;
            String address = "";
            address = overlay.getSnippet();
            snippet = address;
            // 计算字体长度,截取字符串
            if (address != null)
            {
                mPaint.setTextSize(ADDRESS_FONT_SIZE_PX);
                // The count starts from the trimmed length, but each cut is taken from the
                // untrimmed address with "..." appended, so cutting repeats until the text with
                // its ellipsis fits.
                snippet = snippet.trim();
                len = snippet.length();
                wSnippet = mPaint.measureText(snippet, 0, len);
                
                while (wSnippet > TIP_MAX_WIDTH_PX)
                {
                    len--;
                    snippet = address.substring(0, len);
                    snippet = snippet + "...";
                    wSnippet = mPaint.measureText(snippet, 0, snippet.length());
                }
            }
            
            if (snippet != null && snippet.length() > 0)
            {
                h += (-1) * ADDRESS_FONT_SIZE_PX;
            }
            
            // Keeps the bubble at least as tall as the route icon plus two address heights.
            if(Math.abs(h)<mRouteImgIcon.getIntrinsicHeight()+ADDRESS_FONT_SIZE_PX*2){
                h = (mRouteImgIcon.getIntrinsicHeight()+ADDRESS_FONT_SIZE_PX*2)*-1;
            }
            // Bubble width is the wider text plus 5dp, and at least 33dp. A 380px title at 2x
            // density gives 390, so the rectangle spans -195 to 195 around the point.
            int i = 0;
            if (wTitle > wSnippet)
            {
                i = (int) wTitle + UIUtil.dip2px(mContext, 5);
            }
            else
            {
                i = (int) wSnippet + UIUtil.dip2px(mContext, 5);
            }
            
            if (i < UIUtil.dip2px(mContext, 33))
            {
                i = UIUtil.dip2px(mContext, 33);
            }
            EvtLog.d(TAG, "width:" + mMarker.getIntrinsicWidth() + "  Height:" + mMarker.getIntrinsicHeight());
            //设置气泡文字区域界限
            mTipRect = new Rect(-i / 2, h - UIUtil.dip2px(mContext,12) - mMarker.getIntrinsicHeight() / 2, i / 2, -UIUtil.dip2px(mContext,16) - mMarker.getIntrinsicHeight() / 2 - UIUtil.dip2px(mContext,6));
            if(mIsDetailTip) {
                 // The arrow's width is its intrinsic width plus 16.6dp. Its height is 3.7dp plus
                 // |h| minus half the marker height, and draw uses these sizes to place it.
                 mRouteImg.setBounds(0, 0, mRouteImg.getIntrinsicWidth()+UIUtil.dip2px(mContext, 16.6f), UIUtil.dip2px(mContext, 3.7f)-h - mMarker.getIntrinsicHeight() / 2);
            }
            // mTipRect's top lies |h| plus 12dp plus half the marker height above the point, and
            // its bottom lies 22dp plus half the marker height above it. Applying it to mMarker
            // makes drawAt paint the bubble there.
            mMarker.setBounds(mTipRect);
            // The new item carries the last title piece and the truncated snippet. draw reads the
            // snippet from it but takes the titles from mTitles.
            overlay = new OverlayItem(overlay.getPoint(), title, snippet);
            /*
             * 设定自定义marker
             */
            overlay.setMarker(mMarker);
            mOverlays.add(overlay);
            mShopIDlist.add(mShopID);
            // Makes the base class re-read the list through size and createItem.
            populate();
        }
    }
    
    /**
     * 绘制气泡上的文字
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        // 计算显示位置
        if (size() != 0)
        {
            Projection projection = mapView.getProjection();
            EvtLog.d(TAG, "中间的宽度:  " + mMarker.getIntrinsicWidth() + "   用rect计算的:  "+mMarker.getBounds().width());
            
            // Only one bubble is shown: the loop breaks after the first successful draw, and the
            // catch moves on to the next item.
            for (OverlayItem marker : mOverlays)
            {
                try
                {
                    String snippet = marker.getSnippet();
                    Point point = projection.toPixels(marker.getPoint(), null);
                    Rect _rect = marker.getMarker(0).getBounds();
                    // page picks a row of the state table, whose index bits are pressed (1),
                    // selected (2) and focused (4), so page 0 is the plain state and page 1 the
                    // pressed one.
                    int page = mInTheTip ? 1 : 0;
                    drawAt(canvas, marker.getMarker(page), point.x, point.y, false);
                    if(mIsDetailTip){
                        mRouteImg.setState(ITEM_STATE_TO_STATE_SET[page]);

                        Rect _rect2 = mRouteImg.getBounds();
                        // The arrow's left edge sits 3.3dp inside the bubble's right edge and its
                        // top is level with the bubble's top. The icon rectangle insets the arrow
                        // by 2dp on each side and 3.3dp from the top, and the icon is centered in
                        // it.
                        int left = point.x+_rect.right-UIUtil.dip2px(mContext, 3.3f);
                        int right = left + (_rect2.right - _rect2.left);
                        int top = point.y + _rect.top;
                        int bottom =top + (_rect2.bottom - _rect2.top);
                        
                        mRouteIconRect = new Rect(left + UIUtil.dip2px(mContext, 2), top+UIUtil.dip2px(mContext, 3.3f) , right- UIUtil.dip2px(mContext, 2), bottom);
                        int routeX = (mRouteIconRect.left + mRouteIconRect.right)/2;
                        int routeY = (mRouteIconRect.top + mRouteIconRect.bottom)/2;
                        drawAt(canvas, mRouteImg, point.x+_rect.right-UIUtil.dip2px(mContext, 3.3f), point.y+_rect.top, false);
                        drawAt(canvas, mRouteImgIcon, routeX, routeY, false);
    
                    }
                    
                    Rect tmpRect = marker.getMarker(0).getBounds();
                    // Moves the text origin to the bubble's top-left corner plus a 6.6dp by 6dp
                    // inset.
                    point.x += (tmpRect.left + UIUtil.dip2px(mContext, 6.6f));
                    point.y += (tmpRect.top + UIUtil.dip2px(mContext, 6));
                    
                    // 绘制文本
                    mPaint.setTextSize(TITLE_FONT_SIZE_PX);
                    mPaint.setColor(Color.WHITE);
                    int size = mTitles.size();
                    // Title width is estimated as character count times font size, not measured,
                    // and the padding is half its gap to the bubble width. For example, 5
                    // characters at 32px give 160, so in a 390px bubble the padding is 115.
                    float titleWidth = mTitles.get(0).length() * TITLE_FONT_SIZE_PX;
                    float containerPadding = Math.abs((marker.getMarker(0).getBounds().width() - titleWidth)/2);
                    EvtLog.d(TAG, "容器长度为:   " + marker.getMarker(0).getBounds().width()+"   title长度为：   "+ titleWidth +"   containerPadding长度:  " +containerPadding);
                    float titlePointX = point.x + containerPadding;
                    for (int i = 0; i < size; i++)
                    {
                        // Each line's baseline is one title-height below the previous one.
                        point.y += TITLE_FONT_SIZE_PX;
                        canvas.drawText(mTitles.get(i), titlePointX, point.y, mPaint);
                    }
                    if (snippet != null && !"".equals(snippet))
                    {
                        drawTextGravity(canvas, snippet, point, marker);
                    }
                    break;
                }
                catch (Exception e)
                {
                    // 绘制失败时尝试下一个气泡
                }
            }
        }
    }
    
    /**
     * Draws the snippet in gray one title-height below the last title line. Its estimated width is
     * characters times address size, capped at TIP_MAX_WIDTH_PX, and it is offset from point.x by
     * half its difference from the bubble width: left when wider, right when narrower. For
     * example, 10 characters at 28px give 280 in a 390px bubble, so it starts 55px right of
     * point.x.
     */
    private void drawTextGravity(Canvas canvas, String snippet, Point point, OverlayItem marker)
    {
        point.y += TITLE_FONT_SIZE_PX;
        mPaint.setTextSize(ADDRESS_FONT_SIZE_PX);
        mPaint.setColor(Color.GRAY);
        float titleWidth = marker.getMarker(0).getBounds().width();
        float snippetWidth = snippet.length() * ADDRESS_FONT_SIZE_PX;
        
        if (snippetWidth > TIP_MAX_WIDTH_PX)
        {
            snippetWidth = TIP_MAX_WIDTH_PX;
        }
        float padding = Math.abs((titleWidth - snippetWidth)/2);
        EvtLog.d(TAG, "容器长度为:   " + titleWidth +"   snippet长度为：   "+ snippetWidth +"   pading长度:  " +padding);
        if (snippetWidth > titleWidth)
        {   
            canvas.drawText(snippet, point.x - padding, point.y, mPaint);
        }
        else
        {   
            canvas.drawText(snippet, point.x + padding, point.y, mPaint);
        }
    }
    
    /**
     * 气泡清除文字
     */
    public void clean()
    {
        // Empties the three lists together and drops the base class focus, then calls populate so
        // the base class sees zero items.
        mShopIDlist.clear();
        mOverlays.clear();
        mTitles.clear();
        super.setLastFocusedIndex(-1);
        populate();
    }

    /**
     * 地图点击
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView)
    {
        // Any tap on the map clears the bubble before the base handling runs.
        EvtLog.d(TAG, "onTap. clean!");
        clean();
        return super.onTap(p, mapView);
    }
    
    /**
     * 气泡点击
     */
    @Override
    protected boolean onTap(int index)
    {
        EvtLog.d(TAG, "onTap intent!");
        // The index is not used: the first shop ID is reported, and nothing is sent when there is
        // no ID or no listener.
        String shopID = TipItemizedOverlay.this.getCurrentShopID();
        EvtLog.d(TAG, "MshopId :" + shopID);
        if (mTapClickDownListener != null&&shopID!=null)
        {
            mTapClickDownListener.clickdown(shopID);
        }
        return super.onTap(index);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView)
    {
        EvtLog.d(TAG, isShowTap+":"+hitTest(mapView, mMarker, (int) e.getX(), (int) e.getY()));
        EvtLog.d(TAG, e.getY()+":"+e.getX());
        
        
        // Only an ACTION_UP inside the bubble, with showTap set, counts as a bubble tap, and the
        // event is consumed. Every other event goes to the gesture detector, whose result is
        // returned, so a long press reaches onLongPress.
        if (isShowTap && MotionEvent.ACTION_UP == e.getAction() && hitTest(mapView, mMarker, (int) e.getX(), (int) e.getY()))
        {   
            TipItemizedOverlay.this.onTap(0);
        }
        else
        {
            return mGestureDetector.onTouchEvent(e);
        }
        return true;
    }
    
    /**
     * 判定气泡被是否被点击
     * @param mapView 当前地图mapView
     * @param botoomTip 需要判定的气泡
     * @param x 精确的X点
     * @param y 精确的Y点
     * @return 是否在气泡范围内点击
     */
    public boolean hitTest(MapView mapView, Drawable botoomTip, int x, int y)
    {
        boolean hit = false;
        // The hit area has the drawable's size, is centered horizontally on the item's projected
        // point and sits t (40dp) above it. At 2x density, a point at (300, 800) with t = 80 and
        // bounds of 390 by 200 accepts x from 105 to 495 and y from 520 to 720. With no item it
        // returns false.
        int t = UIUtil.dip2px(mContext, 40);
        OverlayItem itme = TipItemizedOverlay.this.getCurrentMarker();
        if (itme != null)
        {
            Projection pro = mapView.getProjection();
            Point point = pro.toPixels(itme.getPoint(), null);
            Rect mrect = botoomTip.getBounds();
            EvtLog.d(TAG, " mrect.width():" + mrect.width() + " mrect.height():" + mrect.height());
            
            EvtLog.d(TAG, " point.x:" + point.x + " point.y" + point.y);
            EvtLog.d(TAG, " x:" + x + " y" + y);
            if (Math.abs(point.x - x) <= (mrect.width() / 2) && point.y - t - y <= mrect.height() && point.y - t - y >= 0)
            {
                hit = true;
            }
        }
        return hit;
    }
    
    /**
     * 获取当前气泡的商铺id
     * @return 商铺id,或者为空
     */
    public String getCurrentShopID()
    {
        String shopID = null;
        if (mShopIDlist != null && mShopIDlist.size() > 0)
        {
            try
            {
                // Index 0 pairs with the item that getCurrentMarker returns.
                shopID = TipItemizedOverlay.this.mShopIDlist.get(0);
            }
            catch (Exception e)
            {
                
            }
        }
        return shopID;
    }
    
    /**
     * 获取当前气泡
     * @return 气泡，或者为空
     */
    public OverlayItem getCurrentMarker()
    {
        OverlayItem marker = null;
        if (TipItemizedOverlay.this.size() > 0)
        {
            try
            {
                // Returns the first item, or null when the overlay is empty.
                marker = TipItemizedOverlay.this.mOverlays.get(0);
            }
            catch (Exception e)
            {
                
            }
        }
        return marker;
    }
    
   
    @Override
    public boolean onDown(MotionEvent e)
    {
        // These gesture callbacks return false and do no work; only the long press is acted on.
        return false;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e)
    {
        EvtLog.d(TAG,e.getX()+"   "+e.getY());
        if (mTapClickDownListener!=null) {
            // Passes the touch position from the event to the listener, if one was given.
            mTapClickDownListener.longClick(e.getX(),e.getY());
        }
        
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }
    
    @Override
    public void onShowPress(MotionEvent e)
    {
        
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
    /**
     * 回调点击和长按
     */
    public interface TapClickDown {
        /**
         * Receives the current bubble's shop ID when the bubble is tapped.
         */
        void clickdown(String shopId);
        /**
         * Receives the touch coordinates of a long press found by the gesture detector.
         */
        void longClick(float x,float y);
    }
}
