/*
 * Lays out DoubleBoardItemView cards side by side in equal-width weighted columns; each
 * addLayoutView call appends a left and a right column.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;

public class DoubleBoardView extends LinearLayout {
	private Context mContext;
	private int mDefaultMargin;
	public DoubleBoardView(Context context){
		super(context);
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		mDefaultMargin =(int)(mContext.getResources().getDisplayMetrics().density * 6);
	}
	
	private void addItemView(RecommendAppItem item,boolean isLeft){
		LinearLayout itemViewLayout = new LinearLayout(mContext);
		LayoutParams params = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		// Outer edges get the full margin and inner edges half each, so two neighbours leave a gap
		// equal to the edge margin; at density 2 that is 12 px throughout.
		params.setMargins(isLeft?mDefaultMargin:mDefaultMargin/2,
				mDefaultMargin,isLeft?mDefaultMargin/2:mDefaultMargin, 0);
		itemViewLayout.setLayoutParams(params);
		DoubleBoardItemView itemView = new DoubleBoardItemView(mContext);
		if(item != null){
			itemView.initItemView(item);
		}
		itemViewLayout.addView(itemView);
		addView(itemViewLayout);
	}
	
	public void addLayoutView(RecommendAppItem leftItem,
			RecommendAppItem rightItem) {
		addItemView(leftItem,true);
		addItemView(rightItem,false);
		// A missing right item still gets an empty column, hidden but keeping its space, so the
		// left card stays half width. Child 1 is the right column of the first call.
		if(rightItem == null){
			getChildAt(1).setVisibility(INVISIBLE);
		}
	}
}
