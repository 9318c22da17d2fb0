package cn.aldavel.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.fragment.DMCommentFragmentActivity.TabInfo;

import java.util.List;

/**
 * 多页面的标题栏：每页一个标题，点击切换页面，选中页标题下画一条线
 */
public class TitleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager mPager;
	private int mSelected;
	private int mTextColor;
	private int mSelectedColor;
	private float mTextSizeNormal;
	private float mTextSizeSelected;
	private float mFooterLineHeight;
	private Paint mFooterPaint = new Paint();

	public TitleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleIndicator);
		mTextColor = a.getColor(R.styleable.TitleIndicator_textColor, 0xff858585);
		mSelectedColor = a.getColor(R.styleable.TitleIndicator_footerColor, 0xff46bc61);
		mTextSizeNormal = a.getDimension(R.styleable.TitleIndicator_textSizeNormal, 16);
		mTextSizeSelected = a.getDimension(R.styleable.TitleIndicator_textSizeSelected, 16);
		mFooterLineHeight = a.getDimension(R.styleable.TitleIndicator_footerLineHeight, 4);
		a.recycle();
		mFooterPaint.setColor(mSelectedColor);
	}

	public void init(List<TabInfo> tabs, ViewPager pager) {
		mPager = pager;
		removeAllViews();
		for (int i = 0; i < tabs.size(); i++) {
			View tab = inflate(getContext(), R.layout.title_flow_indicator, null);
			((TextView) tab.findViewById(R.id.tab_title)).setText(tabs.get(i).name);
			tab.setTag(i);
			tab.setOnClickListener(this);
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		pager.setOnPageChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		mPager.setCurrentItem((Integer) v.getTag());
	}

	@Override
	public void onPageSelected(int position) {
		mSelected = position;
		for (int i = 0; i < getChildCount(); i++) {
			TextView title = (TextView) getChildAt(i).findViewById(R.id.tab_title);
			title.setTextColor(i == position ? mSelectedColor : mTextColor);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, i == position ? mTextSizeSelected : mTextSizeNormal);
		}
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = getChildAt(mSelected);
		if (tab != null) {
			canvas.drawRect(tab.getLeft(), getHeight() - mFooterLineHeight, tab.getRight(), getHeight(), mFooterPaint);
		}
	}
}
