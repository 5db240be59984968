/*
 * Shows a ranking of up to ten comics in ten fixed slots, each made of views found by id once the
 * layout has been inflated. onFinishInflate runs init, which fills parallel lists where index i
 * holds slot i's views and wires the ten row clicks to the listener. setupTab chooses the
 * rank-number images and one up/down indicator image for a tab. setup(handler, list) then clears
 * every slot and fills slots from the list in order. Both setup methods index the lists, so they
 * can only run after inflation has finished.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SubRankLayout extends LinearLayout {

	/**
	 * Rank-number images for slots 1 to 10 under tab 0; setupTab puts res[i] on slot i. res2
	 * through res8 below play the same role for tabs 1 through 7.
	 */
	int res[] = {
		R.drawable.sub_new_no1,
		R.drawable.sub_new_no2,
		R.drawable.sub_new_no3,
		R.drawable.sub_new_no4,
		R.drawable.sub_new_no5,
		R.drawable.sub_new_no6,
		R.drawable.sub_new_no7,
		R.drawable.sub_new_no8,
		R.drawable.sub_new_no9,
		R.drawable.sub_new_no10
	};
	
	int res2[] = {
		R.drawable.sub_best_no1,
		R.drawable.sub_best_no2,
		R.drawable.sub_best_no3,
		R.drawable.sub_best_no4,
		R.drawable.sub_best_no5,
		R.drawable.sub_best_no6,
		R.drawable.sub_best_no7,
		R.drawable.sub_best_no8,
		R.drawable.sub_best_no9,
		R.drawable.sub_best_no10
	};
	
	int res3[] = {
		R.drawable.sub_rcomm_no1,
		R.drawable.sub_rcomm_no2,
		R.drawable.sub_rcomm_no3,
		R.drawable.sub_rcomm_no4,
		R.drawable.sub_rcomm_no5,
		R.drawable.sub_rcomm_no6,
		R.drawable.sub_rcomm_no7,
		R.drawable.sub_rcomm_no8,
		R.drawable.sub_rcomm_no9,
		R.drawable.sub_rcomm_no10
	};
	
	int res4[] = {
		R.drawable.sub_novel_no1,
		R.drawable.sub_novel_no2,
		R.drawable.sub_novel_no3,
		R.drawable.sub_novel_no4,
		R.drawable.sub_novel_no5,
		R.drawable.sub_novel_no6,
		R.drawable.sub_novel_no7,
		R.drawable.sub_novel_no8,
		R.drawable.sub_novel_no9,
		R.drawable.sub_novel_no10
	};
	
	int res5[] = {
		R.drawable.sub_action_no01,
		R.drawable.sub_action_no02,
		R.drawable.sub_action_no03,
		R.drawable.sub_action_no04,
		R.drawable.sub_action_no05,
		R.drawable.sub_action_no06,
		R.drawable.sub_action_no07,
		R.drawable.sub_action_no08,
		R.drawable.sub_action_no09,
		R.drawable.sub_action_no10
	};
	
	int res6[] = {
		R.drawable.sub_romance_no1,
		R.drawable.sub_romance_no2,
		R.drawable.sub_romance_no3,
		R.drawable.sub_romance_no4,
		R.drawable.sub_romance_no5,
		R.drawable.sub_romance_no6,
		R.drawable.sub_romance_no7,
		R.drawable.sub_romance_no8,
		R.drawable.sub_romance_no9,
		R.drawable.sub_romance_no10
	};
	
	int res7[] = {
		R.drawable.sub_humor_no1,
		R.drawable.sub_humor_no2,
		R.drawable.sub_humor_no3,
		R.drawable.sub_humor_no4,
		R.drawable.sub_humor_no5,
		R.drawable.sub_humor_no6,
		R.drawable.sub_humor_no7,
		R.drawable.sub_humor_no8,
		R.drawable.sub_humor_no9,
		R.drawable.sub_humor_no10
	};
	
	int res8[] = {
		R.drawable.sub_complete_no1,
		R.drawable.sub_complete_no2,
		R.drawable.sub_complete_no3,
		R.drawable.sub_complete_no4,
		R.drawable.sub_complete_no5,
		R.drawable.sub_complete_no6,
		R.drawable.sub_complete_no7,
		R.drawable.sub_complete_no8,
		R.drawable.sub_complete_no9,
		R.drawable.sub_complete_no10
	};
	
	/**
	 * Each list below holds one view per slot, with index i meaning slot i, and every loop in this
	 * class assumes ten entries.
	 */
	List<ImageView> no = new ArrayList<ImageView>();
	List<ImageView> imageViews = new ArrayList<ImageView>();
	List<ImageView> ageTags = new ArrayList<ImageView>();
	List<ImageView> updowns = new ArrayList<ImageView>();
	List<TextView> titles = new ArrayList<TextView>();
	List<TextView> authors = new ArrayList<TextView>();
	List<ImageView> novels = new ArrayList<ImageView>();
	/**
	 * Receives the index 0 to 9 of the clicked ranking row; while null, clicks are ignored.
	 */
	RankOnClickListener listener = null;
	/**
	 * Indexed by a comic's updown value 0, 1 or 2. Entry 1 is overwritten by setupTab for each
	 * tab, while entries 0 and 2 never change.
	 */
	int res_updown[] = {
		R.drawable.sub_ranking_up,
		R.drawable.sub_ranking_same_01,
		R.drawable.sub_ranking_down
	};
	
	public interface RankOnClickListener
	{	
		public void onClickRankLayout(int rankIndex);
	}
	
	/**
	 * None of the constructors call init; the view lists are filled only in onFinishInflate, so a
	 * view not built from a layout holding all ten slots leaves them empty.
	 */
	public SubRankLayout(Context context) {
		super(context);
	}
	
	public SubRankLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SubRankLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setRankOnClickListener(RankOnClickListener l)
	{
		listener = l;
	}
	
	/**
	 * Resets all ten slots: every image is hidden and both texts are emptied, so slots that the
	 * data-filled setup does not reach stay blank.
	 */
	void setup()
	{
		// Relies on all five image lists and both text lists holding ten views; fewer would throw
		// IndexOutOfBoundsException.
		for( int i=0; i<10; i++){
			ImageView imageView = novels.get(i);
			imageView.setVisibility(View.INVISIBLE);
			
			imageView = imageViews.get(i);
			imageView.setVisibility(View.INVISIBLE);
			
			imageView = no.get(i);
			imageView.setVisibility(View.INVISIBLE);
			
			imageView =  ageTags.get(i);
			imageView.setVisibility(View.INVISIBLE);
			
			imageView =  updowns.get(i);
			imageView.setVisibility(View.INVISIBLE);
			
			TextView textView = titles.get(i);
			textView.setText("");
			
			textView = authors.get(i);
			textView.setText("");
		}
		
	}
	/**
	 * Tabs 0 to 7 each set their own entry 1 of res_updown and their own rank-number set, e.g. tab
	 * 2 uses res3. Any other value keeps entry 1 from the previous call and falls back to res for
	 * the numbers.
	 */
	public void setupTab( int indexTab )
	{
		if( indexTab == 0 )
			res_updown[1] = R.drawable.sub_ranking_same_01;
		else if( indexTab == 1 )
			res_updown[1] = R.drawable.sub_ranking_same_02;
		else if( indexTab == 2 )
			res_updown[1] = R.drawable.sub_ranking_same_03;
		else if( indexTab == 3 )
			res_updown[1] = R.drawable.sub_ranking_same_04;
		else if( indexTab == 4 )
			res_updown[1] = R.drawable.sub_ranking_same_05;
		else if( indexTab == 5 )
			res_updown[1] = R.drawable.sub_ranking_same_06;
		else if( indexTab == 6 )
			res_updown[1] = R.drawable.sub_ranking_same_07;
		else if( indexTab == 7 )
			res_updown[1] = R.drawable.sub_ranking_same_08;
		
		// Only image resources change here; whether a rank number is visible is decided by setup.
		for( int i=0; i<10; i++){
			ImageView imageView = no.get(i);
			if( indexTab == 0 )
				imageView.setImageResource(res[i]);
			else if( indexTab == 1 )
				imageView.setImageResource(res2[i]);
			else if( indexTab == 2 )
				imageView.setImageResource(res3[i]);
			else if( indexTab == 3 )
				imageView.setImageResource(res4[i]);
			else if( indexTab == 4 )
				imageView.setImageResource(res5[i]);
			else if( indexTab == 5 )
				imageView.setImageResource(res6[i]);
			else if( indexTab == 6 )
				imageView.setImageResource(res7[i]);
			else if( indexTab == 7 )
				imageView.setImageResource(res8[i]);
			else
				imageView.setImageResource(res[i]);
		}
	}
	
	/**
	 * Slot 0 gets the larger age tag images and the thumbnailRank1 picture, and its up/down
	 * indicator stays hidden. Slots 1 to 9 get the smaller tag images, thumbnailRank and an
	 * indicator.
	 */
	public void setup(Handler handler, List<Comic> list)
	{
		setup();
		
		// Stops at the shorter of the list and the ten slots: a 4-item list fills slots 0 to 3, a
		// 15-item list fills 0 to 9.
		for( int i=0; i<list.size() && i<=9 ; i++){
			Comic comic = list.get(i);
			// A null entry ends filling, leaving it and every later slot blank from the reset.
			if(comic == null){
				break;
			}
			
			TextView textView = titles.get(i);
			textView.setText(comic.comicTitle);
			
			ImageView imageView = no.get(i);
			imageView.setVisibility(View.VISIBLE);
			
			textView = authors.get(i);
			String author = comic.writer;
			// With writer "A" and artist "B" the text becomes "A | B"; with a null artist it is
			// just the writer.
			if( comic.artist != null )
			{
				author += " | " + comic.artist;
			}
			textView.setText(author);
			
			//novel
			imageView =  novels.get(i);
			// Type 3 shows the slot's novel marker; any other type hides it.
			if( comic.type ==  3 ){
				imageView.setVisibility(View.VISIBLE);
			}
			else{
				imageView.setVisibility(View.INVISIBLE);
			}
			
			if( 0 == i ){
				//age tag
				ImageView iv = ageTags.get(i);
				// Ages 19 and up show the 19 tag, 15 to 18 the 15 tag, and below 15 no tag; e.g.
				// age 17 gets sub_tag_15_2.
				if( comic.age >= 15 ){
					iv.setVisibility(View.VISIBLE);
					if( comic.age >= 19 ){
						iv.setImageResource(R.drawable.sub_tag_19_2);
					}
					else{
						iv.setImageResource(R.drawable.sub_tag_15_2);
					}
				}
				else{
					iv.setVisibility(View.INVISIBLE);
				}
				
				// Without a thumbnail URL the picture stays hidden from the reset.
				if( comic.thumbnailRank1 != null ){
					ImageView iv1 = imageViews.get(i);
					String thumb = comic.thumbnailRank1;
					// init gave every picture view an ImageViewTag, which is why this cast holds.
					// The tag records the URL and the view's current size for the download;
					// getWidth and getHeight return 0 if the view has not been laid out yet.
					ImageViewTag tag = (ImageViewTag)iv1.getTag();
					tag.setLoadUrl(thumb);
					tag.width = iv1.getWidth();
					tag.height = iv1.getHeight();
					
					// The picture is hidden and fully transparent before the download is
					// requested; this class never shows it again after this point.
					iv1.setVisibility(View.INVISIBLE);
					iv1.setAlpha(0.0F);
					DownloadManager.doDownload(handler, thumb, iv1, true);
				}
			}
			else{
				// up down
				imageView = updowns.get(i);
				// The range check keeps comic.updown a valid index into the three entries of
				// res_updown; other values hide the indicator.
				if( comic.updown >= 0 && comic.updown <= 2 ){
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageResource(res_updown[ comic.updown  ]);
				}
				else{
					imageView.setVisibility(View.INVISIBLE);
				}
				//age tag
				ImageView iv = ageTags.get(i);
				// Same age thresholds as slot 0, but with the smaller _s tag images.
				if( comic.age >= 15 ){
					iv.setVisibility(View.VISIBLE);
					if( comic.age >= 19 ){
						iv.setImageResource(R.drawable.sub_tag_19_2_s);
					}
					else{
						iv.setImageResource(R.drawable.sub_tag_15_2_s);
					}
				}
				else{
					iv.setVisibility(View.INVISIBLE);
				}
				
				
				// Slots 1 to 9 load thumbnailRank the same way slot 0 loads thumbnailRank1.
				if( comic.thumbnailRank != null ){
					ImageView iv1 = imageViews.get(i);
					String thumb = comic.thumbnailRank;
					ImageViewTag tag = (ImageViewTag)iv1.getTag();
					tag.setLoadUrl(thumb);
					tag.width = iv1.getWidth();
					tag.height = iv1.getHeight();
					
					iv1.setVisibility(View.INVISIBLE);
					iv1.setAlpha(0.0F);
					DownloadManager.doDownload(handler, thumb, iv1, true);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// This method automatically gets called once the View is created
	/////////////////////////////////////////////////////////////////////////////////////////////
	void init(){
		// Each of the ten picture views gets a fresh ImageViewTag here, which setup later reads
		// back by cast.
		ImageView imageView01 = (ImageView)findViewById(R.id.a_rank_img01);
		ImageViewTag tag01 = new ImageViewTag();
		imageView01.setTag(tag01);
		imageViews.add(imageView01);
		
		ImageView imageView02 = (ImageView)findViewById(R.id.a_rank_img02);
		ImageViewTag tag02 = new ImageViewTag();
		imageView02.setTag(tag02);
		imageViews.add(imageView02);
		
		ImageView imageView03 = (ImageView)findViewById(R.id.a_rank_img03);
		ImageViewTag tag03 = new ImageViewTag();
		imageView03.setTag(tag03);
		imageViews.add(imageView03);
		
		ImageView imageView04 = (ImageView)findViewById(R.id.a_rank_img04);
		ImageViewTag tag04 = new ImageViewTag();
		imageView04.setTag(tag04);
		imageViews.add(imageView04);
		
		ImageView imageView05 = (ImageView)findViewById(R.id.a_rank_img05);
		ImageViewTag tag05 = new ImageViewTag();
		imageView05.setTag(tag05);
		imageViews.add(imageView05);
		
		ImageView imageView06 = (ImageView)findViewById(R.id.a_rank_img06);
		ImageViewTag tag06 = new ImageViewTag();
		imageView06.setTag(tag06);
		imageViews.add(imageView06);
		
		ImageView imageView07 = (ImageView)findViewById(R.id.a_rank_img07);
		ImageViewTag tag07 = new ImageViewTag();
		imageView07.setTag(tag07);
		imageViews.add(imageView07);
		
		ImageView imageView08 = (ImageView)findViewById(R.id.a_rank_img08);
		ImageViewTag tag08 = new ImageViewTag();
		imageView08.setTag(tag08);
		imageViews.add(imageView08);
		
		ImageView imageView09 = (ImageView)findViewById(R.id.a_rank_img09);
		ImageViewTag tag09 = new ImageViewTag();
		imageView09.setTag(tag09);
		imageViews.add(imageView09);
		
		ImageView imageView10 = (ImageView)findViewById(R.id.a_rank_img10);
		ImageViewTag tag10 = new ImageViewTag();
		imageView10.setTag(tag10);
		imageViews.add(imageView10);
		
		///age tag
		ImageView tagAge01 = (ImageView)findViewById(R.id.tag_age01) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age02) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age03) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age04) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age05) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age06) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age07) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age08) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age09) ;
		ageTags.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.tag_age10) ;
		ageTags.add(tagAge01);
		
		// updown
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown02) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown02) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown03) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown04) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown05) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown06) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown07) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown08) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown09) ;
		updowns.add(tagAge01);
		
		tagAge01 = (ImageView)findViewById(R.id.a_rank_updown10) ;
		updowns.add(tagAge01);
		
		///////// NO
		ImageView node = (ImageView)findViewById(R.id.no1_img) ;
		// setupTab sets the images of these rank-number views, and setup makes them visible for
		// filled slots.
		no.add(node);
		node = (ImageView)findViewById(R.id.no2_img) ;
		no.add(node);
		node = (ImageView)findViewById(R.id.no3_img) ;
		no.add(node);
		node = (ImageView)findViewById(R.id.no4_img) ;
		no.add(node);
		node = (ImageView)findViewById(R.id.no5_img) ;
		no.add(node);
		node = (ImageView)findViewById(R.id.no6_img) ;
		no.add(node);
		node = (ImageView)findViewById(R.id.no7_img) ;
		no.add(node);
		node = (ImageView)findViewById(R.id.no8_img) ;
		no.add(node);
		node = (ImageView)findViewById(R.id.no9_img) ;
		no.add(node);
		node = (ImageView)findViewById(R.id.no10_img) ;
		no.add(node);
		
		
		// setup shows these novel markers only for type 3 comics.
		ImageView novel01 = (ImageView)findViewById(R.id.tag_novel01) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel02) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel03) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel04) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel05) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel06) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel07) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel08) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel09) ;
		novels.add(novel01);
		
		novel01 = (ImageView)findViewById(R.id.tag_novel10) ;
		novels.add(novel01);
				
///////// TITLE
		TextView title = (TextView)findViewById(R.id.a_rank_title01) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title02) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title03) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title04) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title05) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title06) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title07) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title08) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title09) ;
		titles.add(title);
		
		title = (TextView)findViewById(R.id.a_rank_title10) ;
		titles.add(title);
		
///////// AUTHOR
		TextView author= (TextView)findViewById(R.id.a_rank_author01);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author02);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author03);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author04);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author05);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author06);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author07);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author08);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author09);
		authors.add(author);
		
		author = (TextView)findViewById(R.id.a_rank_author10);
		authors.add(author);
		
		// Rows rank01 to rank10 report indexes 0 to 9, the same order setup uses for the list, so
		// index i is the comic at position i of that list.
		View v = findViewById(R.id.rank01);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(0);
				}				
			}
		});
		
		v = findViewById(R.id.rank02);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(1);
				}				
			}
		});
		
		v = findViewById(R.id.rank03);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(2);
				}				
			}
		});
		
		v = findViewById(R.id.rank04);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(3);
				}				
			}
		});
		
		v = findViewById(R.id.rank05);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(4);
				}				
			}
		});
		
		v = findViewById(R.id.rank06);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(5);
				}				
			}
		});
		
		v = findViewById(R.id.rank07);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(6);
				}				
			}
		});
		
		v = findViewById(R.id.rank08);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(7);
				}				
			}
		});
		
		v = findViewById(R.id.rank09);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(8);
				}				
			}
		});
		
		v = findViewById(R.id.rank10);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener!= null){
					listener.onClickRankLayout(9);
				}				
			}
		});
	}
	
	@Override
	public void onFinishInflate () {
		super.onFinishInflate();
		init();
	}
}
