package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import cn.aldavel.android.MainActivity;
import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.ChapterBean;
import cn.aldavel.android.databases.DbHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityGuideTest {

	@Before
	public void setUp() {
		Wait.freshDatabase();
	}

	/** 引导页把三本内置书的章节目录导入章节表，只导一次；最后一页进主页面 */
	@Test
	public void importsBundledChapterListsOnceAndLastPageGoesToMain() throws Exception {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", 0);
		// The first launch starts the import and sets chapter_ready when it is done.
		Robolectric.setupActivity(ActivityGuide.class);
		Wait.until("chapter_ready", () -> sp.getBoolean("chapter_ready", false));
		// A second launch must not import again.
		ActivityGuide guide = Robolectric.setupActivity(ActivityGuide.class);
		Thread.sleep(300); // 再导一次的话此时已写入

		DbUtils db = DbHelper.getDbUtils(guide);
		// 13 rows only if the import ran once. A repeat would add duplicates.
		assertEquals(13, db.findAll(Selector.from(ChapterBean.class)).size());
		// Chapter 10104 is a paid chapter: price 10 and free 0.
		ChapterBean paid = db.findFirst(Selector.from(ChapterBean.class).where("chapter_id", "=", 10104));
		assertEquals(101, paid.getBook_id());
		assertEquals("第四章 河边的人", paid.getCaption());
		assertEquals(4, paid.getOrder());
		assertEquals(10, paid.getPrice());
		assertEquals(0, paid.getFree());
		assertEquals(4, db.findAll(Selector.from(ChapterBean.class).where("book_id", "=", 18)).size());

		((ViewPager) guide.findViewById(R.id.vp_guide)).setCurrentItem(3);
		guide.findViewById(R.id.vw_go_main).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}
}
