/*
 * Shows a four-page introduction in a ViewPager and, on first launch, imports the bundled chapter
 * lists of three books into the local database. The import runs on a background thread that parses
 * one asset per book through readyChapter. When all three are done, it sets the "chapter_ready"
 * flag so later launches skip the import. Tap areas on each page move to the next or previous
 * page, and the last page opens MainActivity and closes the guide.
 */
package cn.aldavel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.aldavel.android.MainActivity;
import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.ChapterBean;
import cn.aldavel.android.dao.ChapterBeanDao;
import cn.aldavel.android.utils.FileUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGuide extends BaseActivity implements ViewPager.OnPageChangeListener {
	private Context context;
	private ViewPager vp_guide;
	private List<View> list;
	private View pageOne, pageTwo, pageThree, pageFour;
	private View vw1_middle, vw2_middle, vw2_back, vw3_middle, vw3_back,
			vw4_middle, vw4_back, vw4_go_main;

	private SharedPreferences sp;
	/**
	 * Reused buffer, cleared for each book. Only the import thread touches it, and the three books
	 * are handled one after another.
	 */
	private ArrayList<ChapterBean> chapterBeans;
	private ChapterBeanDao chapterDao;

	/**
	 * Every field is read as a string and parsed to int where needed, and the list is saved to
	 * ChapterBeanDao in one call after the loop. A JSONException logs the error and skips saving
	 * that book.
	 */
	private void readyChapter(String json, int book_id) {
		chapterBeans.clear();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				ChapterBean bean = new ChapterBean();
				JSONObject jsonObject = array.getJSONObject(i);
				bean.setBook_id(book_id);
				bean.setChapter_id(Integer.parseInt(jsonObject.getString("id")));
				bean.setVolume_caption(jsonObject.getString("volume_caption"));
				bean.setCaption(jsonObject.getString("caption"));
				bean.setOrder(Integer.parseInt(jsonObject.getString("order")));
				bean.setPrice(Integer.parseInt(jsonObject.getString("price")));
				bean.setFree(Integer.parseInt(jsonObject.getString("free")));
				chapterBeans.add(bean);
			}
			chapterDao.saveChapter(chapterBeans);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.activity_guide);
		context = this;
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		chapterBeans = new ArrayList<ChapterBean>();
		chapterDao = new ChapterBeanDao(context);
		list = new ArrayList<View>();
		// false on first launch, or after an earlier import never reached the flag write.
		final boolean isNeed = sp.getBoolean("chapter_ready", false);

		// import the bundled chapter lists once, off the UI thread
		if (!isNeed) {
			new Thread() {
				public void run() {
					String c101 = FileUtil.readTextFromAssert(context,
							"bookC101.txt");
					readyChapter(c101, 101);
					String c175 = FileUtil.readTextFromAssert(context,
							"bookC175.txt");
					readyChapter(c175, 175);
					String c18 = FileUtil.readTextFromAssert(context,
							"bookC18.txt");
					readyChapter(c18, 18);

					// The flag is written only after all three books are processed, so an
					// interrupted import repeats on the next launch.
					sp.edit().putBoolean("chapter_ready", true).commit();
				};
			}.start();
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		vp_guide = (ViewPager) findViewById(R.id.vp_guide);
	}

	@Override
	protected void setListener() {
		super.setListener();
		vp_guide.setOnPageChangeListener(this);
	}

	@Override
	protected void init() {
		super.init();
		// Navigation by page index: a middle tap on pages 0 to 2 moves forward one page, and a
		// back tap on pages 1 to 3 moves back one page.
		pageOne = View.inflate(context, R.layout.guid_tip_one, null);
		vw1_middle = pageOne.findViewById(R.id.vw_middle);
		vw1_middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_guide.setCurrentItem(1);
			}
		});

		pageTwo = View.inflate(context, R.layout.guid_tip_two, null);
		vw2_middle = pageTwo.findViewById(R.id.vw_middle);
		vw2_back = pageTwo.findViewById(R.id.vw_back);

		vw2_middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_guide.setCurrentItem(2);
			}
		});

		vw2_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_guide.setCurrentItem(0);
			}
		});

		pageThree = View.inflate(context, R.layout.guid_tip_three, null);
		vw3_middle = pageThree.findViewById(R.id.vw_middle);
		vw3_back = pageThree.findViewById(R.id.vw_back);
		vw3_middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_guide.setCurrentItem(3);
			}
		});

		vw3_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_guide.setCurrentItem(1);
			}
		});

		pageFour = View.inflate(context, R.layout.guid_tip_four, null);
		vw4_middle = pageFour.findViewById(R.id.vw_middle);
		vw4_back = pageFour.findViewById(R.id.vw_back);
		vw4_go_main = pageFour.findViewById(R.id.vw_go_main);
		vw4_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_guide.setCurrentItem(2);
			}
		});

		// On the last page, both the middle area and the go-main area open MainActivity and finish
		// the guide, so back does not return here.
		vw4_middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityGuide.this, MainActivity.class));
				finish();
			}
		});
		vw4_go_main.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityGuide.this, MainActivity.class));
				finish();
			}
		});
		// Insertion order sets the page order, and the indexes used in the click handlers above
		// depend on it.
		list.add(pageOne);
		list.add(pageTwo);
		list.add(pageThree);
		list.add(pageFour);
		MyViewPagerAdapter adapter = new MyViewPagerAdapter(list);
		vp_guide.setAdapter(adapter);

	}

	/**
	 * Serves a fixed list of prebuilt views. Each view is its own page key, so isViewFromObject is
	 * an identity check.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> pages = null;

		public MyViewPagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view leaves the container but stays in the list, so instantiateItem can add it
			// again later.
			container.removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Page selection currently triggers no action for any page.
	 */
	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;

		default:
			break;
		}
	}

}
