/*
 * Fills a list cell for a comic. setup writes the title and a "writer | artist" line and picks one
 * of five drawables from update_date10Color. The overload that takes an index also rebuilds a row
 * of tag images: one for newly registered or alarmed comics and one for unused coupons. The coupon
 * check reads and prunes the couponMap and coupons held by D2App, so binding a cell can remove
 * expired coupons from state shared by the whole app. init runs from onFinishInflate and caches
 * the views that setupSize and setup use, so those methods must only be called after inflation.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TenCellCustomLayout extends LinearLayout {

	/**
	 * ListCell에서 사용될 Custom layout의 컨테이너.
	 */
    RelativeLayout _container;
	ImageView _imageView;
	TextView _title;
	TextView _author;
	/**
	 * Assigned only inside the index overload of setup.
	 */
	LinearLayout _tag_container;

    /**
     * Assigned only by the four-argument setupSize.
     */
    RelativeLayout image_container;


    public TenCellCustomLayout(Context context) {
        super(context);
        initView();
    }

    public TenCellCustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TenCellCustomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(); }

    private void initView() {
	}


    /**
     * Caches the children by id after inflation; _tag_container and image_container are looked up
     * later, in the methods that use them.
     */
    void init() {
        _container = (RelativeLayout)findViewById(R.id.container);
        _imageView = (ImageView)findViewById(R.id.ten_imageView);
        _title = (TextView)findViewById(R.id.Title);
        _author = (TextView)findViewById(R.id.Author);
    }

    public void setupSize(int width, int height, int columnWidth, Activity activity) {

        // When _title and _author are direct children, bringChildToFront moves each to the end of
        // the child list, leaving the author last.
        bringChildToFront(_title);
        bringChildToFront(_author);

        int image_size = width - (int)D2Util.dipToPixels(activity,7);
        int size1 = image_size + (int)D2Util.dipToPixels(activity,2);
        int textWidth = size1 + (int)D2Util.dipToPixels(activity, 48);

        int containerWidth = (int)(width * 1.1357143f);
        int containerHeight = (int)(height * 0.98571426f);

        // The container keeps the full given width; its height is scaled down, e.g. height 100
        // gives (int)(98.571426) = 98.
        LinearLayout.LayoutParams imageContainerParams = new LinearLayout.LayoutParams(width, containerHeight);
        _container.setLayoutParams(imageContainerParams);

        image_container = (RelativeLayout)findViewById(R.id.image_container);

        // The image frame is a square of columnWidth on each side, independent of width and
        // height.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(columnWidth, columnWidth);
        image_container.setLayoutParams(imageParams);

    }

    /**
     * Unlike the four-argument form, this leaves image_container alone and scales the height up,
     * e.g. height 100 gives (int)(102.14286) = 102.
     */
    public void setupSize(int width, int height, Activity activity) {

        bringChildToFront(_title);
        bringChildToFront(_author);

        int image_size = width - (int)D2Util.dipToPixels(activity,7);
        int size1 = image_size + (int)D2Util.dipToPixels(activity,2);
        int textWidth = size1 + (int)D2Util.dipToPixels(activity, 48);

        int containerWidth = (int)(width * 1.1357143f);
        int containerHeight = (int)(height * 1.0214286f);

        LinearLayout.LayoutParams imageContainerParams = new LinearLayout.LayoutParams(width,  containerHeight);
        _container.setLayoutParams(imageContainerParams);

    }

    /**
     * Binds text and the ten-day image only; no tag images are built here.
     */
    public void setup(Activity activity, Comic comic) {

        _title.setText(comic.comicTitle);

        // artist is appended after " | " only when non-null, e.g. writer A and artist B give "A |
        // B", and a null artist gives just "A".
        String authorText = comic.writer;
        if(comic.artist != null){
            authorText += " | " + comic.artist;
        }
        _author.setText(authorText);

        final float scale = this.getResources().getDisplayMetrics().density;

        // A value outside 1 to 5 sets no image, so a reused cell keeps whatever image it showed
        // before.
        if(comic.update_date10Color == 1){
            _imageView.setImageResource(R.drawable.tenday_01);
        }
        else if(comic.update_date10Color == 2){
            _imageView.setImageResource(R.drawable.tenday_02);
        }
        else if(comic.update_date10Color == 3){
            _imageView.setImageResource(R.drawable.tenday_03);
        }
        else if(comic.update_date10Color == 4){
            _imageView.setImageResource(R.drawable.tenday_04);
        }
        else if(comic.update_date10Color == 5){
            _imageView.setImageResource(R.drawable.tenday_05);
        }
    }


    /**
     * The same text and image binding as the two-argument setup, followed by the tag row.
     */
    public void setup(Activity activity, Comic comic, int index) {

        _title.setText(comic.comicTitle);

        String authorText = comic.writer;
        if(comic.artist != null){
            authorText += " | " + comic.artist;
        }
        _author.setText(authorText);

        final float scale = this.getResources().getDisplayMetrics().density;

        if(comic.update_date10Color == 1){
            _imageView.setImageResource(R.drawable.tenday_01);
        }
        else if(comic.update_date10Color == 2){
            _imageView.setImageResource(R.drawable.tenday_02);
        }
        else if(comic.update_date10Color == 3){
            _imageView.setImageResource(R.drawable.tenday_03);
        }
        else if(comic.update_date10Color == 4){
            _imageView.setImageResource(R.drawable.tenday_04);
        }
        else if(comic.update_date10Color == 5){
            _imageView.setImageResource(R.drawable.tenday_05);
        }

        // 태그 처리.
        _tag_container = (LinearLayout) findViewById(R.id.tag_container);
        // Cleared on every bind so that tags from an earlier comic do not pile up in a reused
        // cell.
        _tag_container.removeAllViews();

        // 새로나옴.
        boolean exist_up_tag = false;
        // An alarm of 2 or 3 forces the up tag whatever reg_date says.
        if (comic.alarm == 2 || comic.alarm == 3) {
            exist_up_tag = true;
        } else {
            // Otherwise the tag shows only while reg_date ≤ now ≤ reg_date + 48 hours, e.g.
            // registered at hour 0, it shows from hour 0 through hour 48 and not at hour 49. A
            // null reg_date means no tag.
            if (comic.reg_date != null) {
                Calendar rightNow = Calendar.getInstance();
                Calendar scheduled = Calendar.getInstance();
                scheduled.setTime(comic.reg_date );
                // Adding to HOUR_OF_DAY adds 48 real hours, carrying into the day, month and year
                // fields as needed.
                scheduled.add( Calendar.HOUR_OF_DAY, 48);

                Calendar start = Calendar.getInstance();
                start.setTime(comic.reg_date );
                if(scheduled.compareTo(rightNow) >= 0 && // 종료일이 오늘보다 같거나 크고
                        rightNow.compareTo(start) >= 0 //시작일이 오늘보다 같거나 작다.
                       ) {
                    exist_up_tag = true;
                }
            }
        }

        if(exist_up_tag){

            ImageView tag_up = new ImageView(activity);
            tag_up.setImageResource(R.drawable.tag_up02);

            _tag_container.addView(tag_up);
        }
        // 보유 쿠폰 검색.
        boolean exist_coupon_tag = false;
        // The map key is the comic index written as a decimal string, e.g. 42 becomes "42".
        String keyString = "" + comic.index;
        Coupon coupon = ((D2App)activity.getApplicationContext()).couponMap.get(keyString);
        // An entry already marked used gets no tag and no pruning. A container entry holds several
        // coupons in list; any other entry is a single coupon.
        if(coupon != null && coupon.used == false){
            if(coupon.is_container == true){
                List<Coupon> temp = new ArrayList<Coupon>();
                // Expired coupons are collected until the first coupon that is unexpired and
                // unused; the scan stops there, so later expired entries are pruned on a later
                // bind.
                for(Coupon c : coupon.list){
                    if(D2Util.isExpired(c.expired_date)){
                        temp.add(c);
                    }else{
                        if(c.used == false){
                            exist_coupon_tag = true;
                            break;
                        }
                    }
                }
                // Removal happens after the scan, because changing coupon.list while a for-each
                // walks it makes standard Java lists throw ConcurrentModificationException.
                for(Coupon c : temp){
                    coupon.list.remove(c);
                    ((D2App)activity.getApplicationContext()).coupons.remove(c);
                    D2Util.debug( "==================쿠폰 만료================ ");
                }
                temp.clear();
                // An emptied container is dropped from the map. A container with one coupon left
                // is replaced by that coupon, so the next lookup takes the single-coupon branch.
                if(coupon.list.size() == 0){
                    ((D2App)activity.getApplicationContext()).couponMap.remove(keyString);
                }else if(coupon.list.size() == 1){
                    Coupon c = coupon.list.get(0);
                    ((D2App)activity.getApplicationContext()).couponMap.remove(keyString);
                    ((D2App)activity.getApplicationContext()).couponMap.put(keyString, c);
                }
            }else{
                // An expired single coupon is removed from both shared collections and gives no
                // tag.
                if( D2Util.isExpired(coupon.expired_date) )  // 만료되면.
                {
                    ((D2App)activity.getApplicationContext()).coupons.remove(coupon);
                    ((D2App)activity.getApplicationContext()).couponMap.remove(keyString);
                    D2Util.debug("==================쿠폰 만료================ ");

                }else{
                    if(coupon.used == false){
                        exist_coupon_tag = true;
                    }
                }
            }
        }
        // 쿠폰.
        if(exist_coupon_tag){

            ImageView tag_coupon = new ImageView(activity);
            tag_coupon.setImageResource(R.drawable.tag_coupon);

            _tag_container.addView(tag_coupon);
        }
    }

    /**
     * Caches the child views once the XML children exist; setupSize and setup rely on it.
     */
    public void onFinishInflate(){
        super.onFinishInflate();

        init();
    }

    private void getAttrs(AttributeSet attributeSet) {
    }

    private void getAttrs(AttributeSet attributeSet, int defStyle) {
    }

    private void setTypeArray(TypedArray typedArray) {
    }
}
