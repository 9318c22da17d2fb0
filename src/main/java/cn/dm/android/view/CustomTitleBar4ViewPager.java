/*
 * Builds a tab title bar for a ViewPager: a row of title TextViews in equal-weight cells, with a
 * coloured bar along the bottom that slides under the selected tab. Page changes reach it through
 * onPageSelected, which queues target indexes so that only one slide animation runs at a time.
 * When each slide ends, the tab colours swap and currentIndex moves on. With more than five titles
 * the bar hides itself and shows a PagerTabStrip inside the pager instead. Call
 * setTitleTextPaddind and then setViewPagerTitleNames before pages are selected or the dot is
 * toggled.
 */
package cn.dm.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dm.android.tools.UiUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * @Description menubar
 */
public class CustomTitleBar4ViewPager extends RelativeLayout implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private Activity activity = null;

	private ViewPager viewPager = null;

	private PagerTabStrip pagerTabStrip = null;

	private LinearLayout titleContainer = null;

	private ImageView indicator = null;

	private boolean usingDefaultTitle = false;

	private int normalColor = Color.RED;

	private int selectColor = Color.RED;

	private float tabWidth = 0f;

	private TextView previousTab;

	private TextView nextTab;

	private int currentIndex = 0;
	
	private int paddingLeft=0;
	
	private int paddingTop=0;
	
	private int paddingRight=0;
	
	private int paddingBottom=0;

	/**
	 * Holds target tab indexes in arrival order. The head is the animation now running, and an
	 * empty queue means the indicator is idle.
	 */
	private Queue<Integer> pendingQueue = null;
	
	
	private List<TextView> titleViews = null;
	
	/**
	 * Exists only once setViewPagerTitleNames has built at least two custom tabs. It sits beside
	 * the second tab's title.
	 */
	private TextView dotView;
	
	

	private PageSelectListener pageSelectListener = null;

	public CustomTitleBar4ViewPager(Context context, ViewPager viewPager) {
		super(context);
		// The context must be an Activity, because window metrics are read from it. It is assigned
		// before initViews, which creates its child views with this activity.
		this.activity = (Activity) context;
		initViews();
		pendingQueue = new LinkedList<Integer>();
		this.viewPager = viewPager;
		// This hidden strip is the fallback title bar that setUsingDefaultTitle reveals. It is
		// attached to the top of the pager itself.
		pagerTabStrip = new PagerTabStrip(context);
		pagerTabStrip.setVisibility(View.GONE);
		ViewPager.LayoutParams stripParams = new ViewPager.LayoutParams();
		stripParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
		stripParams.gravity = Gravity.TOP;
		this.viewPager.addView(pagerTabStrip, stripParams);
		titleViews = new ArrayList<TextView>();
		// setOnPageChangeListener keeps a single listener, so this replaces any listener set on
		// the pager earlier.
		this.viewPager.setOnPageChangeListener(this);
	}

	private void initViews() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				UiUtils.dpToPx(getContext(), 42.0F));
		setLayoutParams(layoutParams);

		// The indicator starts full width and is narrowed to one tab's width once the titles are
		// known.
		indicator = new ImageView(activity);

		RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(
						getContext(), 4.0F));
		indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		indicator.setLayoutParams(indicatorParams);
		indicator.setScaleType(ImageView.ScaleType.FIT_XY);
		indicator.setBackgroundColor(selectColor);
		// The indicator is added before the title row, so the titles draw above it where they
		// overlap.
		this.addView(indicator);

		titleContainer = new LinearLayout(activity);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		titleContainer.setLayoutParams(containerParams);
		titleContainer.setOrientation(LinearLayout.HORIZONTAL);
		titleContainer.setGravity(Gravity.CENTER_VERTICAL);
		this.addView(titleContainer);
	}
	
	private void resetQueue(){
		pendingQueue = new LinkedList<Integer>();
	}

	private ViewPager getViewPager() {
		return viewPager;
	}

	public void setViewPagerAdapter() {
	}
	
	public final void setDotVisibility(int visibility){
		dotView.setVisibility(visibility);
	}

	public void setViewPagerTitleNames(String[] titleNames, float textSize,
			int normalColor, int selectColor, int[] drawableLefts) {
		// Up to five titles get custom tabs. Longer lists fall back to the PagerTabStrip, and the
		// color arguments other than selectColor are then not stored.
		if (titleNames.length <= 5) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LayoutParams.WRAP_CONTENT, 1.0f);

			android.widget.LinearLayout.LayoutParams textParams = new android.widget.LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

			this.normalColor = normalColor;
			this.selectColor = selectColor;

			Paint p = new Paint();

			for (int i = 0; i < titleNames.length; i++) {
				LinearLayout linearLayout = new LinearLayout(activity);
				linearLayout.setLayoutParams(params);
				linearLayout.setGravity(Gravity.CENTER);

				TextView textView = new TextView(activity);
				// ids 10000.. map back to tab indexes in onClick
				textView.setId(10000 + i);

				textView.setText(titleNames[i]);

				textView.setTextColor(normalColor);
				textView.setTextSize(textSize);

				textView.setGravity(Gravity.CENTER);
				textView.setSingleLine(true);
				textView.setLayoutParams(textParams);
				textView.setOnClickListener(this);
				textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				if (drawableLefts != null && drawableLefts.length > i) {
					textView.setCompoundDrawablesWithIntrinsicBounds(
							drawableLefts[i], 0, 0, 0);
				}

				linearLayout.addView(textView);
				
				// Only the second tab's cell gets the dot. It starts invisible and is hidden again
				// whenever the indicator moves to index 1.
				if (i == 1) {
					dotView = new TextView(activity);
					dotView.setText("\u25CF");
					dotView.setTextColor(Color.RED);
					dotView.setTextSize(textSize);
					dotView.setVisibility(View.INVISIBLE);
					textParams.leftMargin = 10;
					dotView.setLayoutParams(textParams);
					dotView.setGravity(Gravity.CENTER);
					linearLayout.addView(dotView);
				}

				titleContainer.addView(linearLayout, i);

				// The first tab starts highlighted, matching currentIndex 0.
				if (0 == i) {
					p.setTextSize(textView.getTextSize());
					textView.setTextColor(selectColor);
					textView.setSelected(true);
				}

				titleViews.add(textView);
			}

			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Each tab gets an equal share of the screen width, for example 1080 px over 4 titles
			// gives 270 px. This value also scales every indicator translation.
			tabWidth = ((float) dm.widthPixels / titleNames.length);
			RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) indicator
					.getLayoutParams();
			indicatorParams.width = (int) tabWidth;
			indicator.setLayoutParams(indicatorParams);
		} else {
			setUsingDefaultTitle(selectColor);
		}
	}
	
	public void setViewPagerTitleNames(String[] titleNames, float textSize,
			int normalColor, int selectColor) {
		this.setViewPagerTitleNames(titleNames, textSize, normalColor, selectColor, null);
	}
	
	/**
	 * Indexes past the built tabs are ignored. Characters from position 4 onward are drawn 2 px
	 * smaller; for example "Messages" at 30 px keeps "Mess" at 30 px and shows "ages" at 28 px.
	 */
	private void setSpannedTitle(int index, SpannableString ss) {
		if (titleViews.size() > index) {
			if (ss.length() > 4) {
				int textSize = (int) (titleViews.get(index)
						.getTextSize());
				
				AbsoluteSizeSpan aSizeSpan = new AbsoluteSizeSpan(textSize - 2);
				ss.setSpan(aSizeSpan, 4, ss.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			titleViews.get(index).setText(ss);
		}
	}

	public void setViewPagerTitleNames(int[] resources, float textSize,
			int normalColor, int selectColor) {
		String[] titleNames = new String[resources.length];

		for (int i = 0; i < titleNames.length; i++) {
			titleNames[i] = activity.getString(resources[i]);
		}
		setViewPagerTitleNames(titleNames, textSize, normalColor, selectColor);
	}

	public void setViewPagerTitleNames(int[] resources, float textSize,
			int normalColor, int selectColor, int[] drawableLefts) {
		String[] titleNames = new String[resources.length];

		for (int i = 0; i < titleNames.length; i++) {
			titleNames[i] = activity.getString(resources[i]);
		}
		setViewPagerTitleNames(titleNames, textSize, normalColor, selectColor,drawableLefts);
	}

	/**
	 * Reapplies the computed tab width. tabWidth stays 0 until custom titles have been set.
	 */
	public void setIndicatorWidthUseWeight() {
		RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) indicator
				.getLayoutParams();
		indicatorParams.width = (int) tabWidth;
		indicator.setLayoutParams(indicatorParams);
	}

	/**
	 * Hides the whole custom bar. The flag also routes later indicator calls and page selections
	 * to the strip.
	 */
	public void setUsingDefaultTitle(int textColor) {
		usingDefaultTitle = true;
		setVisibility(View.GONE);
		pagerTabStrip.setVisibility(View.VISIBLE);
		pagerTabStrip.setTextColor(textColor);
		pagerTabStrip.setTabIndicatorColor(textColor);
		pagerTabStrip.setDrawFullUnderline(true);
	}

	public void setIndicatorColor(int indicatorColor) {
		if (usingDefaultTitle) {
			pagerTabStrip.setTabIndicatorColor(indicatorColor);
			pagerTabStrip.setDrawFullUnderline(true);
		} else {
			indicator.setBackgroundColor(indicatorColor);
		}
	}

	/**
	 * Ignored in strip mode, and when the indicator has no layout params.
	 */
	public void setIndicatorHeight(int height) {
		if (!usingDefaultTitle) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator
					.getLayoutParams();
			if (lp != null) {
				lp.height = height;
				indicator.setLayoutParams(lp);
			}
		}
	}

	public void setIndicatorSpitLineGone() {
		if (usingDefaultTitle) {
			pagerTabStrip.setDrawFullUnderline(false);
		}
	}

	/**
	 * Queues the index, and starts an animation only if the queue was empty. Otherwise the running
	 * animation's end handler starts the next one.
	 */
	private void enqueueAnimation(int index) {
		pendingQueue.offer(index);
		if (pendingQueue.size() == 1) {
			startIndicatorAnimation(index);
		}
	}

	private void startIndicatorAnimation(final int index) {
		// Moves from the current tab's offset to the target's. With a 270 px tab width, going from
		// index 1 to 3 slides from 270 to 810 px. The view's own layout position stays at 0.
		TranslateAnimation tAnimation = new TranslateAnimation(tabWidth
				* currentIndex, tabWidth * (index), 0, 0);
		if (index == 1 && dotView.getVisibility() == View.VISIBLE) {
			dotView.setVisibility(View.INVISIBLE);
		}
		// The view is not really moved, so fill-after is what keeps the indicator at the new
		// offset once the animation ends.
		tAnimation.setFillAfter(true);
		tAnimation.setDuration(200);
		tAnimation
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// currentIndex still holds the tab the slide started from, so it must be
						// read before it is updated below.
						previousTab = titleViews.get(currentIndex);
						previousTab.setTextColor(normalColor);

						nextTab = titleViews.get(index);
						nextTab.setTextColor(selectColor);
						previousTab.setSelected(false);
						nextTab.setSelected(true);

						// Updating currentIndex here, and not when the animation starts, makes the
						// next queued animation begin where this one ended.
						currentIndex = index;
						// Removes this finished animation's index from the head of the queue. The
						// next index, if any, is started from its own current position.
						pendingQueue.poll();
						if (pendingQueue.size() > 0) {
							startIndicatorAnimation(pendingQueue.peek());
						}
					}
				});
		indicator.startAnimation(tAnimation);
	}

	/**
	 * Same queueing as onPageSelected. In strip mode only the index is recorded, since the strip
	 * draws its own highlight.
	 */
	private void selectIndex(int index) {
		if (usingDefaultTitle) {
			currentIndex = index;
		} else {
			pendingQueue.offer(index);
			if (pendingQueue.size() == 1) {
				startIndicatorAnimation(index);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int selectIndex;
		// Title ids 10001 to 10005 map to tabs 1 to 5. Any other id, including 10000, maps to tab
		// 0.
		switch (v.getId()) {
		case 10001:
			selectIndex = 1;
			break;
		case 10002:
			selectIndex = 2;
			break;
		case 10003:
			selectIndex = 3;
			break;
		case 10004:
			selectIndex = 4;
			break;
		case 10005:
			selectIndex = 5;
			break;
		default:
			selectIndex = 0;
		}
		// A click only changes the pager page. The highlight and indicator follow later, when the
		// pager reports the change through onPageSelected.
		if (currentIndex != selectIndex) {
			viewPager.setCurrentItem(selectIndex);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageSelectListener != null) {
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (usingDefaultTitle) {
			currentIndex = position;
		} else {
			// Pages chosen while a slide is running wait in the queue. Each one runs in turn from
			// the previous end position, so every intermediate tab is highlighted briefly.
			pendingQueue.offer(position);
			if (pendingQueue.size() == 1) {
				startIndicatorAnimation(position);
			}
		}

		if (pageSelectListener != null) {
		}
	}

	public void setOnViewPageSelectListener(PageSelectListener listener) {
		pageSelectListener = listener;
	}
	
	/**
	 * Padding is applied only to tabs created afterwards, so this must be called before
	 * setViewPagerTitleNames.
	 */
	public void setTitleTextPaddind(int left,int top,int right,int bottom ){
		paddingLeft=left;
		paddingRight=right;
		paddingTop=top;
		paddingBottom=bottom;
	}
}
