/*
 * Shows one image full-size and centered in a NetworkImageView, loaded from a URL through the
 * shared Volley image loader. A bundled default drawable is shown until the image arrives. The URL
 * comes from the constructor or, after recreation, from the saved bundle.
 */
package com.jalvatia.recommend;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Lint flags the URL constructor because recreation goes through the no-argument one; the URL is
 * kept in the saved bundle instead.
 */
@SuppressLint("ValidFragment")
public class FullScreenImageFragment extends Fragment{
	
	private String mUrl = null;
	private NetworkImageView mImage = null;
	public FullScreenImageFragment() {
		
	}
	
	public FullScreenImageFragment(String url) {
		mUrl = url;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout  relativeLayout = new RelativeLayout (getActivity());
		RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(params);
		
		mImage = new NetworkImageView(getActivity());
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mImage.setLayoutParams(params);
		// Set first so the placeholder shows until setImageUrl delivers the remote image.
		mImage.setImageDrawable(RecommendUtils.getDrawable(getActivity(), "jalvatia_rec_detail_default.png"));
		// Falls back to the saved bundle when the framework recreated the fragment without a URL.
		if (mUrl == null) {
			mUrl = savedInstanceState.getString("url");
		}
		if (mUrl != null) {
			mImage.setImageUrl(mUrl, VolleyRequestQueue.getImageLoader(getActivity()));
		}
		
		relativeLayout.addView(mImage);
		return relativeLayout;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view reference once the view hierarchy is destroyed.
		mImage = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a known URL is saved, so the "url" key may be absent.
		if (mUrl != null) {
			outState.putString("url", mUrl);
		}
		super.onSaveInstanceState(outState);
	}
	
}
