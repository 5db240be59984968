/*
 * Shows three pages of NovelFragment children in a ViewPager and keeps them in step with a SubMenu
 * tab bar, two count labels and a sort ComboBox. Tapping a tab moves the pager, and selecting a
 * page selects the tab, records cur_position, reapplies the sort filter and shows that page's
 * caption and cached count. Children report their counts through onSetCount, which caches them in
 * contentCount so a count is ready when its page is selected later. Choosing a sort option stores
 * a 1-based _filter and pushes it to every child the adapter has created so far.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NovelPagerFragment extends Fragment implements NovelFragment.ContentsCountListener {
	
	/**
	 * Stays "1" unless newInstance replaces it; the constructor runs before that assignment, so
	 * the replacement holds.
	 */
	String comicsType = "1";
	int cur_position;
	private ViewPager viewPager;
	CustomViewPagerAdapter pagerAdapter;
	
	int _filter;
	
	TextView preCountLabel;
	TextView countLabel;
	
	SubMenu tab;
	
	int fragmentCount = 3;
	/**
	 * Filled by the adapter's getItem; a slot is null until its page has been created, which is
	 * why each use checks for null.
	 */
	public NovelFragment[] fragments = new NovelFragment[fragmentCount]; 
	int[] contentCount = {0 , 0, 0};
	String[] captions  = {"전체(", "추천(", "완결("};
	
	
	public static NovelPagerFragment newInstance(String comicsType) {
		NovelPagerFragment frag= new NovelPagerFragment() ;
		frag.comicsType = comicsType;
		return frag;
	}
	
	public NovelPagerFragment() {
		comicsType = "1";
		cur_position = 0;
		_filter = 1;
	}
	
	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
	}
	
	/**
	 * Position indexes contentCount and captions (0 to 2); the label only changes when the report
	 * is for the page now shown.
	 */
	public void onSetCount(int position, int cnt) {
		contentCount[position] = cnt;
		if (position == cur_position)  countLabel.setText(Integer.toString(cnt));
	}	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		D2Util.debug("NovelPagerFragment - onCreateView");

		View view = inflater.inflate(R.layout.fragment_novel_pager, container, false);
		
		try {
			
			countLabel = (TextView)view.findViewById(R.id.count);
			preCountLabel = (TextView)view.findViewById(R.id.pre_count);
			
			viewPager = (ViewPager)view.findViewById(R.id.pager);
			viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// With three pages this keeps the neighbours of the shown page alive, so switching
			// between adjacent pages need not recreate them.
			viewPager.setOffscreenPageLimit(1);

			pagerAdapter = new CustomViewPagerAdapter(this);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageSelected(int position) {
					tab.select(position);
					
					cur_position = position;
					
					NovelFragment fragment = fragments[cur_position];
					if (fragment != null) {
						// Gives the newly shown page the current sort choice, if the adapter has
						// built it.
						fragment.setFilter(_filter);
					}
					
					countLabel.setText(Integer.toString(contentCount[position]));
					preCountLabel.setText(captions[cur_position]);
					
					D2Util.debug("------------------------->  novel onPageSelected:" + position);
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
			
			
	        SubMenu.SubMenuItemClickListener  subMenuItemClickListener = new SubMenu.SubMenuItemClickListener() {
				@Override
				public void onItemClick(int position) {
					// Without animation, ViewPager calls onPageSelected at once when the page
					// changes, so cur_position is already updated when the caption is set below.
					viewPager.setCurrentItem(position, false);
					preCountLabel.setText(captions[cur_position]);
				}
	        	
	        };	        
			
			
			tab = (SubMenu)view.findViewById(R.id.tab);
			tab.addTab("전체", subMenuItemClickListener);
			tab.addTab("추천", subMenuItemClickListener);
			tab.addTab("완결", subMenuItemClickListener);

			tab.existNew(0, false);
			tab.existNew(1, false);
			tab.existNew(2, false);
			
			// Restores the last shown page when the view is rebuilt, because cur_position outlives
			// the view.
			tab.select(cur_position);

	        viewPager.setCurrentItem(cur_position, false);
			
			countLabel.setText(Integer.toString(contentCount[cur_position]));
			// A comicsType that is not a number throws here, skipping the ComboBox setup and
			// ending in the alert below.
			int cType = Integer.parseInt(comicsType);
			preCountLabel.setText(captions[cur_position]);
			
			
			String[] combo_strings = {"인기순", "최신순", "조회순"};
			ComboBox cb = (ComboBox)view.findViewById(R.id.ComboBox);
			// The ComboBox is 0-based and _filter is 1-based: _filter 1 selects option 0, and
			// choosing option 2 sets _filter to 3.
			cb.setup(_filter-1, combo_strings, new ComboBox.ComboBoxItemClickListener() {
				@Override
				public void onItemClick(int position, String text) {
					D2Util.debug("=======combo box========" + position + " - " + text);
					_filter = position + 1;
					
					for (int i=0 ; i<fragmentCount ; i++) {
						NovelFragment fragment = fragments[i];
						if (fragment != null) {
							fragment.setFilter(_filter);
						}
					}
					
				}
			});
		}
		catch (Exception e) {
			// Any failure during setup only shows its message in an alert; the view is still
			// returned with whatever was wired before the failure.
			D2App exampleBaseApplication = (D2App) getActivity().getApplicationContext();
			exampleBaseApplication.showAlert(getActivity(), "Exception", e.getMessage());
		}
        return view;
    }
	
	@Override
    public void onResume() {
		super.onResume();
    }
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
    }	
	
	class CustomViewPagerAdapter extends FragmentPagerAdapter {
	    
		NovelFragment.ContentsCountListener listener;
		
	    public CustomViewPagerAdapter(NovelFragment.ContentsCountListener _listener){
	        // Uses the child fragment manager, so the pages belong to this fragment rather than to
	        // the activity.
	        super(getChildFragmentManager());
	        listener = _listener;
	    }

	    @Override
	    public int getCount() {
	        return fragmentCount; // number of views
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	// Called only when the pager needs a page it has not created, so each child starts
	    	// with the _filter current at that time.
	    	NovelFragment fragment = NovelFragment.newInstance(comicsType, position, _filter, position, listener);
	    	fragments[position] = fragment;
	        return fragment; 
	    }	    
	    	    
	}
	
	
}
