/*
 * Binds a grid cell with a square thumbnail for a comic. setupSize clears texts and tags, then
 * sizes the thumbnail, placeholder, frame and container from one cell size. It also stores the
 * thumbnail size in an ImageViewTag on the image view. setup fills the text, age and novel badges,
 * rebuilds the up and coupon tags and loads the thumbnail with Picasso, reading that ImageViewTag.
 * setupSize must therefore run before setup, and both only after inflation. The coupon check
 * prunes D2App's shared couponMap and coupons just as TenCellCustomLayout.setup does.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UpdateItemLayout extends RelativeLayout {

	/**
	 * ListCell에서 사용될 Custom layout의 컨테이너.
	 */
    RelativeLayout _container;
    RelativeLayout _image_container;
    ImageView _imageView;
    LinearLayout _tag_container;
    TextView _title;
    TextView _author;
    ImageView _tag_age;
    ImageView _tag_novel;
	/**
	 * Set to -1 by init after inflation.
	 */
	public int index;

    /**
     * Clears the old content first, so a reused cell shows nothing stale before setup binds it.
     */
    public void setupSize(int cellSize, Activity activity) {
        _title.setText("");
        _author.setText("");
        _tag_age.setVisibility(View.INVISIBLE);
        _tag_novel.setVisibility(View.INVISIBLE);
        _tag_container.removeAllViews();

        // 썸네일 fixed image 로 처리.
        int image_size = cellSize - (int)D2Util.dipToPixels(activity,7);
        // The thumbnail is cellSize minus 7 dp square, and the noimage placeholder below gets the
        // same LayoutParams instance, so both are the same size.
        LayoutParams params = new LayoutParams(image_size, image_size);
        _imageView.setLayoutParams(params);

        ImageView noimage = (ImageView)findViewById(R.id.noimage);
        noimage.setLayoutParams(params);

        // The tag is attached first and filled afterwards. The view holds the same instance, so
        // setup sees these sizes through getTag.
        ImageViewTag tag = new ImageViewTag();
        _imageView.setTag(tag);
        tag.width = image_size;
        tag.height = image_size;

        // The frame is 2 dp larger than the thumbnail on each side and offset 3 dp from the left
        // and 5 dp from the top.
        int size1 = image_size + (int)D2Util.dipToPixels(activity,2);
        RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(size1, size1);
        imageContainerParams.setMargins((int) D2Util.dipToPixels(activity, 3),
        						 (int) D2Util.dipToPixels(activity, 5),
                				 0,
                				 0);
        
        _image_container.setLayoutParams(imageContainerParams);

        int textWidth = size1 + (int)D2Util.dipToPixels(activity, 48);
        
        int containerWidth = cellSize;
        // The container height is the frame size times 1.3675214, e.g. frame 100 gives
        // (int)(136.75214) = 136.
        int containerHeight = (int)(size1 * 1.3675214f);
        
        RelativeLayout.LayoutParams imageContainerRelativeParams = new RelativeLayout.LayoutParams(containerWidth, containerHeight);
        
        _container.setLayoutParams(imageContainerRelativeParams);

    }
        
    public void setup(Handler handler, Activity activity, Comic comic){

 
        _title.setText(comic.comicTitle);

        String authorText = comic.writer;
        if(comic.artist != null){
            authorText += " | " + comic.artist;
        }
        _author.setText(authorText);

        // 연령 tag 처리.
        if(comic.age >= 15){
        	
        	_tag_age.setVisibility(View.VISIBLE);
        	
            if(comic.age >= 19){
            	_tag_age.setImageResource(R.drawable.tag_19_2);
            }else{
            	_tag_age.setImageResource(R.drawable.tag_15_2);
            }
                        
        }else{
        	_tag_age.setVisibility(View.INVISIBLE);   	
        }
        // 소설 tag 처리
        if(comic.type == 3){
        	_tag_novel.setVisibility(View.VISIBLE); 	
        }else{
        	_tag_novel.setVisibility(View.INVISIBLE); 	
        }

        // 태그 처리.
        _tag_container.removeAllViews();

        // 새로나옴.
        boolean exist_up_tag = false;
        // Same up-tag rule as the ten-day cell: alarm 2 or 3, or now within 48 hours after
        // reg_date.
        if (comic.alarm == 2 || comic.alarm == 3) {
            exist_up_tag = true;
        } else {
            if (comic.reg_date != null) {
                Calendar rightNow = Calendar.getInstance();
                Calendar scheduled = Calendar.getInstance();
                scheduled.setTime(comic.reg_date );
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
        String keyString = "" + comic.index;
        Coupon coupon = ((D2App)activity.getApplicationContext()).couponMap.get(keyString);
        // Used entries are skipped; containers are pruned of expired coupons and collapsed to one
        // coupon or removed when few remain.
        if(coupon != null && coupon.used == false){
            if(coupon.is_container == true){
                List<Coupon> temp = new ArrayList<Coupon>();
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
                for(Coupon c : temp){
                    coupon.list.remove(c);
                    ((D2App)activity.getApplicationContext()).coupons.remove(c);
                    D2Util.debug( "==================쿠폰 만료================ ");
                }
                temp.clear();
                if(coupon.list.size() == 0){
                    ((D2App)activity.getApplicationContext()).couponMap.remove(keyString);
                }else if(coupon.list.size() == 1){
                    Coupon c = coupon.list.get(0);
                    ((D2App)activity.getApplicationContext()).couponMap.remove(keyString);
                    ((D2App)activity.getApplicationContext()).couponMap.put(keyString, c);
                }
            }else{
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

        // When thumbnailRank is null, any pending load is cancelled and the image view is cleared.
        if(comic.thumbnailRank != null) {
            String imageUrl = comic.thumbnailRank;
            // The cast expects the ImageViewTag that setupSize attached; the URL is passed to it
            // before the load starts.
            ImageViewTag tag = (ImageViewTag) _imageView.getTag();
            tag.setLoadUrl( imageUrl );
            _imageView.setVisibility(View.VISIBLE);
            // Picasso loads in the background; a new into() on the same ImageView replaces any
            // earlier request still pending for it.
            Picasso.with(activity).load(imageUrl).into(_imageView);
        } else {
            Picasso.with(activity).cancelRequest(_imageView);
            _imageView.setImageDrawable(null);
        }

    }


    /**
     * Resolves every child by id once, and resets index to -1.
     */
    void init() {
        index = -1;

        _container = (RelativeLayout)findViewById(R.id.container);
        _image_container = (RelativeLayout)findViewById(R.id.image_container);
        _imageView = (ImageView)findViewById(R.id.imageView);
        _tag_container = (LinearLayout)findViewById(R.id.tag_container);
        _title = (TextView)findViewById(R.id.Title);
        _author = (TextView)findViewById(R.id.Author);
        _tag_age = (ImageView)findViewById(R.id.tag_age);
        _tag_novel = (ImageView)findViewById(R.id.tag_novel);
    }

    /**
     * Runs init once the XML children are inflated, which setup and setupSize depend on.
     */
    public void onFinishInflate(){
        super.onFinishInflate();

        init();
    }

	/**
	 * None of the constructors sets up the children, so the cached fields stay null until
	 * onFinishInflate.
	 */
	public UpdateItemLayout(Context context) {
		super(context);
	}


	public UpdateItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public UpdateItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
