/*
 * Shows a two-page welcome pager that moves forward on its own and then opens login. Selecting
 * page 0, or resuming on any page other than 1, schedules AUTO1 two seconds later, which moves the
 * pager to page 1. Selecting page 1 sets canStart and schedules START two seconds later, which
 * opens LoginActivity with goMain, plays the zoom transition and finishes the host activity.
 * Example: resume on page 0 at t=0, AUTO1 at 2 s fires onPageSelected(1), and START at 4 s opens
 * login. canStart is the shared guard: it makes AUTO1 a no-op once page 1 is reached and blocks
 * START after a swipe back or a stop.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class NewUserFragment extends Fragment implements ViewPager.OnPageChangeListener{
	
	@SuppressLint("ValidFragment")
	public NewUserFragment(Handler handler){
		this.handler = handler;
	}
	
	public NewUserFragment(){
		
	}
	
	ViewPager viewPager;
	Handler handler;
	List<Fragment> list;
	final int START = 2, AUTO1 = 1, BACK0 = 0;
	/**
	 * Set to true only by selecting page 1, and set back to false by page 0 and by onStop.
	 */
	boolean canStart = false;
		
	@Override
	public void onResume() {
		super.onResume();
		// Back on the second page after a stop, login starts again 2 s after it shows.
		if (viewPager.getCurrentItem() == 1) {
			onPageSelected(1);
		} else {
			mhandler.sendEmptyMessageDelayed(AUTO1, 2000);
		}
	}
	
	@Override
	public void onStop() {
		// Drops a pending auto-advance and START, so nothing moves on or launches login after the
		// screen is gone; onResume schedules them again.
		canStart = false;
		mhandler.removeCallbacksAndMessages(null);
		super.onStop();
	}
		
	private void getList(){
		if (list == null) {
			list = new ArrayList<Fragment>();
		}
		// The adapter's page count follows the size of this list, so the pager has exactly these
		// pages in order.
		list.add(new StartFragment(R.drawable.start, false));
		list.add(new StartFragment(R.drawable.start_1, false));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_user, null);
		viewPager = (ViewPager) view.findViewById(R.id.welcome_viewpage);
		getList();
		viewPager.setAdapter(new WelcomeAdapter(getChildFragmentManager()));
		viewPager.setOnPageChangeListener(this);
		return view;
	}
	
	class WelcomeAdapter extends FragmentPagerAdapter{

		public WelcomeAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return list == null?0:list.size();
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Only positions 0 and 1 are handled; setCurrentItem(1) from AUTO1 also lands here, which
		// chains the auto-advance into START.
		switch (position) {
		case 0:
			canStart = false;
			mhandler.sendEmptyMessageDelayed(AUTO1, 2000);
			break;
		case 1:
			canStart = true;
			mhandler.sendEmptyMessageDelayed(START, 2000);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	Handler mhandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AUTO1:
				// Skipped when the user has already swiped to page 1, so the pager is not pushed
				// again.
				if (!canStart) {
					viewPager.setCurrentItem(1);
				}
				break;
			case START:
				// The getActivity check keeps a START message that is delivered after detach from
				// touching a null activity.
				if (canStart && getActivity() != null) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("goMain", true);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					getActivity().finish();
				}
				break;

			default:
				break;
			}
		};
	};

}
