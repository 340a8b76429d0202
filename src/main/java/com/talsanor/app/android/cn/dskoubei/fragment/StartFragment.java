/*
 * Builds one page from the fragment_start layout: the image comes from a drawable resource id, and
 * the start button is shown or hidden. The button's click is not wired here.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * One welcome page: the image full screen, and the start button only when showButton is true.
 */
public class StartFragment extends Fragment {

	int drawable;
	boolean showButton;

	@SuppressLint("ValidFragment")
	public StartFragment(int drawable, boolean showButton) {
		this.drawable = drawable;
		this.showButton = showButton;
	}

	/**
	 * The platform re-creates fragments through this constructor, which leaves drawable at 0 and
	 * showButton false.
	 */
	public StartFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_start, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.start_imageView);
		imageView.setImageResource(drawable);
		view.findViewById(R.id.start_button).setVisibility(showButton ? View.VISIBLE : View.GONE);
		return view;
	}
}
