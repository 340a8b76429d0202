/*
 * Shows a startup advertisement image, then hands control back to the host activity or opens the
 * ad's target. onResume fetches the ad fields into the advertisement map. A timer thread started
 * in onCreateView waits 2 s, clears startAds and pokes downLoad. downLoad loads the image only
 * when both the wait has passed and the image URL is present, so the image appears at whichever of
 * the two events comes last. After 2 more seconds the thread either signals the host handler with
 * 0 or, once a tap has cleared flag, opens MainActivity itself.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.ActActivity;
import com.talsanor.app.android.cn.dskoubei.activity.CompanyActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MainActivity;
import com.talsanor.app.android.cn.dskoubei.activity.PostDetailActivity;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdsFragment extends Fragment implements View.OnClickListener
{
	ImageView img;
	/**
	 * Stays true until a tap launches an ad target; the timer thread reads it to choose between
	 * signalling the host and opening MainActivity.
	 */
	boolean flag = true;
	Handler handler;
	/**
	 * While true, downLoad ignores requests, so the image is never loaded during the first 2
	 * seconds.
	 */
	boolean startAds = true;// 开始广告页面
	ImageLoader imageLoader;
	DisplayImageOptions options;

	/**
	 * Filled by getAds with the keys objectId, objectType, outerUrl and advImageUrl.
	 */
	Map<String, String> advertisement;
	Map<String, SoftReference<Bitmap>> cacheList;
	/**
	 * Acts only on message 0 and needs both startAds cleared and an advImageUrl entry, so the
	 * timer thread and the HTTP callback can each send 0 without loading the image too early.
	 */
	Handler downLoad = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				if (!startAds && advertisement != null)
				{
					// 开始下载图片
					if (advertisement.containsKey("advImageUrl"))
					{
						try
						{
							imageLoader.displayImage(
									advertisement.get("advImageUrl"), img,
									options);
						} catch (Exception e)
						{
							// A failure to start the image load sends 0 to the host handler, the
							// same signal the timer sends when display time ends.
							handler.sendEmptyMessage(0);
						}
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Leaves handler and both maps null; getAds creates the map on demand, and onClick returns
	 * early while it is null.
	 */
	public AdsFragment()
	{
	}

	/**
	 * The host handler receives 0 when the ad display ends and 2 after a tap has launched a
	 * target.
	 */
	@SuppressLint("ValidFragment")
	public AdsFragment(Handler handler)
	{
		super();
		this.handler = handler;
		advertisement = new HashMap<String, String>();
		cacheList = new HashMap<String, SoftReference<Bitmap>>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_ads, null);
		img = (ImageView) view.findViewById(R.id.ads_img);
		img.setOnClickListener(this);
		img.setClickable(true);
		// The start drawable is shown while loading, for an empty URL and on failure, and loaded
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()

				.showStubImage(R.drawable.start)

				.showImageForEmptyUri(R.drawable.start)

				.showImageOnFail(R.drawable.start)

				.cacheInMemory(true)

				.cacheOnDisc(true)

				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		// Timeline: at 2 s the image may load, and at 4 s control leaves the ad screen.
		new Thread()
		{
			public void run()
			{

				try
				{
					sleep(2000);
					startAds = false;

					if (AdsFragment.this.downLoad != null)
					{
						downLoad.sendEmptyMessage(0);
					}

					sleep(2000);

					if (flag && handler != null)
					{
						handler.sendEmptyMessage(0);
					} else
					{
						// 如果是点击的最后，主动跳转
						getActivity().startActivity(
								new Intent(getActivity(), MainActivity.class));
						getActivity().finish();

					}

				} catch (Exception e)
				{
					e.printStackTrace();
					if (flag && handler != null)
					{
						handler.sendEmptyMessage(0);
					}

				}

			}
		}.start();
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so returning to the fragment fetches again and overwrites the same
		// four keys.
		getAds();
	}

	private void getAds()
	{
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("token", ""));

		new ConnectionPostThread("https://www.reviews-host.example/api/common/adv", list,
				true, new HttpComplete()
		{
			public void clientOk(String str)
			{
				try
				{
					if (advertisement == null)
					{
						advertisement = new HashMap<String, String>();
					}
					// Expects a data object with four string fields; a missing field throws,
					// leaving the keys before it stored and sending no image request.
					JSONObject object = new JSONObject(str)
							.getJSONObject("data");
					advertisement.put("objectId", object.getString("objectId"));
					advertisement.put("objectType",
							object.getString("objectType"));
					advertisement
							.put("outerUrl", object.getString("outerUrl"));
					advertisement.put("advImageUrl",
							object.getString("advImageUrl"));
					if (AdsFragment.this.downLoad != null)
					{
						downLoad.sendEmptyMessage(0);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}

			public void clientError()
			{

			}

			public void clientFailed()
			{

			}
		}).start();
	}

	public void onClick(View view)
	{
		// Taps that arrive before any ad data has been stored are ignored.
		if (advertisement == null || advertisement.isEmpty()
				|| advertisement.size() == 0)
		{
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("goMain", true);
		// Cleared before the switch so the timer thread will not also signal the host; the
		// unsupported cases below restore it.
		flag = false;
		// For example, objectType "2" opens CompanyActivity with companyId set to objectId.
		switch (Integer.parseInt(advertisement.get("objectType")))
		{
		case 0:
			// Opens outerUrl in an external viewer, or a fixed fallback address when that key is
			// absent.
			intent.setAction(Intent.ACTION_VIEW);
			Uri url = Uri.parse("http://www.baidu.com");
			if (advertisement.containsKey("outerUrl"))
			{
				url = Uri.parse(advertisement.get("outerUrl"));
			}
			intent.setData(url);
			break;
		case 1:
			intent.putExtra("commentId", advertisement.get("objectId"));
			intent.setClass(getActivity(), PostDetailActivity.class);
			break;

		case 2:
			intent.putExtra("companyId", advertisement.get("objectId"));
			intent.setClass(getActivity(), CompanyActivity.class);
			break;
		case 3:
			if (advertisement.containsKey("outerUrl"))
			{
				intent.putExtra("url", advertisement.get("outerUrl"));
			} else
			{
				intent.putExtra("url", "https://www.reviews-host.example/fyb/guide");
			}

			intent.setClass(getActivity(), ActActivity.class);
			break;
		// Codes 9 and unknown values open nothing, so the timer still signals the host at 4 s.
		case 9:
			flag = true;
			return;
		default:
			flag = true;
			return;
		}
		// After launching the target, the host activity is finished and the host handler is told
		// with message 2.
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		getActivity().finish();
		if (handler != null)
		{
			handler.sendEmptyMessage(2);
		}
	}
}
