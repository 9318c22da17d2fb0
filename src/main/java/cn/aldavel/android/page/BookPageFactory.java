/*
 * Lays out a text file as screen pages by byte offset. The whole file is mapped into memory
 * read-only and its charset is detected from its first 800 bytes. Text is split into newline-ended
 * paragraphs, and each paragraph is wrapped with Paint.breakText until a page holds lineCount
 * lines. currentPage (its begin and end offsets) is the shared cursor: getNextPage starts at its
 * end, getLastPage ends at its begin, and the text size, color, background and progress setters
 * rebuild the page from its begin through updateCurrentPage. Pages are drawn into two bitmaps that
 * are handed to a PageWidget, and a broadcast receiver redraws the clock and battery status;
 * openBook or openPreBook must run before paging, and recycle releases the bitmaps and the
 * receiver.
 */
package cn.aldavel.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.aldavel.android.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class BookPageFactory {
	private static final String TAG = "BookPageFactory";
	private File book_file = null;
	/**
	 * Used only while a book is opened, to read the header bytes for charset detection, and closed
	 * right after.
	 */
	private ReadFileRandom mReaderBytes;// 读取文件头判断编码
	/**
	 * Shared with the PageWidget: a turn draws the page being left into curPageBitmap and the page
	 * turned to into nextPageBitmap.
	 */
	Bitmap curPageBitmap, nextPageBitmap;
	Canvas curPageCanvas, nextPageCanvas;
	private Page currentPage = new Page();
	/**
	 * Every paragraph read indexes this mapping by absolute byte offset from the start of the
	 * file.
	 */
	private MappedByteBuffer buffer = null;
	private int bookLength = 0;
	private int backColor = 0xffff9e85;// 背景颜色
	private Bitmap bookBg = null;
	private int textSize = 20;// 字体大小
	/**
	 * Decodes each paragraph and re-encodes leftover text, so the byte offsets in Page stay
	 * consistent with what was drawn.
	 */
	private String strCharsetName = "gbk";
	private Paint paint;
	private int textColor = Color.rgb(28, 28, 28);
	private int marginHeight = 18; // 上下与边缘的距离
	private int marginWidth = 20; // 左右与边缘的距离
	private int width; // 绘制中文的宽高
	private int height;
	private float visibleWidth; // 绘制汉字的可视区域宽
	private float visibleHeight; // 绘制区域的可视高
	/**
	 * Derived as visibleHeight divided by the line height; with visibleHeight 699 and textSize 20
	 * (line height 30) this is 23.
	 */
	private int lineCount;//整页的行数
	private BookFactoryListener bookPageChangeListener;  //监听章节的切换

	private String bookName;//当前阅读的书名
	private String bookchapterName;//当前阅读的章节名
	private int chapterCount;//总章节数
	private int currentChapter;//当前章节数
	private Context context;
	private PageWidget pageWidget;
	/**
	 * Once any page turn has happened, updateCurrentPage draws into nextPageCanvas instead of
	 * curPageCanvas.
	 */
	boolean hasTurnPage =false;
	/**
	 * 
	 * @param context
	 * @param w 屏幕宽
	 * @param h 屏幕高
	 */
	public BookPageFactory(Context context, int w, int h) {
		width = w;
		height = h;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		// The vertical margin is 14 dp converted to pixels and replaces the default of 18, while
		// marginWidth stays at 20 pixels.
		marginHeight = FileUtil.dip2px(context, 14);//上下与边缘的距离  转换为 dp
		visibleWidth = w - marginWidth * 2;//内容距屏幕的范围
		// 45 extra pixels are reserved for the header and footer status text; for example h 800
		// with a margin of 28 gives 800 - 56 - 45 = 699.
		visibleHeight = h - marginHeight * 2-45;//有内容的廓范围
		lineCount = (int)(visibleHeight / getLineFromSize(textSize)); // 可显示的行数
		//添加整页绘画区域
		curPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); //设置图片的画布
		nextPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);       
		curPageCanvas = new Canvas(curPageBitmap);
		nextPageCanvas = new Canvas(nextPageBitmap);
		PageWidget pageWidget = new PageWidget(context, w, h);
		pageWidget.setBitmaps(curPageBitmap, nextPageBitmap);
		pageWidget.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				boolean ret = false;
				// When clicks are disabled, every touch returns false and the widget never sees
				// the event.
				if (clickable) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						//点击中心区域弹出菜单
						if (e.getX()>width/3&&e.getX()<width/3*2&&e.getY()>height/3&&e.getY()<height/3*2) {
							if (callBack!=null) {
								callBack.popupWindow();
								return false;
							}
						}
						try {
							// The widget is given the touch point before its drag direction is
							// queried.
							pageWidget.calcCornerXY(e.getX(), e.getY());
							Page p;
							if (pageWidget.DragToRight()) { //向右翻页
								// prePage and nextPage return null at either end of the file; the
								// listener is then told and the touch is dropped without a turn.
								p = prePage();
								if (p == null) {
									if (bookPageChangeListener != null) {
										bookPageChangeListener.onBookPrePageChange(currentChapter, "已经是第一页了");
									}
									return false;
								}
							} else {
								p = nextPage();
								if (p == null) {
									if (bookPageChangeListener != null) {
										bookPageChangeListener.onBookNextPageChange(currentChapter, "已经是最后一页了");
									}
									return false;
								}
							}
							// Order matters: the old page is drawn before currentPage is
							// reassigned on the next line, so the two bitmaps hold the pages
							// before and after the turn.
							draw(curPageCanvas, currentPage);  //画当前页的
							draw(nextPageCanvas, currentPage = p);//画翻到的页
							hasTurnPage = true;
							pageWidget.abortAnimation();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					} 
					// Every event of the gesture, not just ACTION_DOWN, is handed on to the widget
					// for the turn animation.
					ret = pageWidget.doTouchEvent(e);
				}
				return ret;
			}
		});
		// 设置电池电量广播和时间即时更新
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering here delivers the current
		// battery level right away; recycle unregisters it with the same context.
		context.registerReceiver(receiver, intentFilter);
		this.pageWidget = pageWidget;
		this.context = context;
	}
	public Page getCurrentPage() {
		return currentPage;
	}

	private OnPopUpWindowCallBack callBack;
	private boolean clickable = true;
	//界面中间点击事件，弹出buttobarmeunview
	public interface OnPopUpWindowCallBack{
		void popupWindow();
	}

	public void setOnPopUpWindowCallBack(OnPopUpWindowCallBack callBack){
		this.callBack = callBack;
	}
	//设置是否允许点击，当暂停加载书或者菜单还在展示的时候
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setCurrentChapter(int currentChapter) {
		this.currentChapter = currentChapter;
	}
	//设置总章节数，用于进度显示
	public void setChapterCount(int chapterCount) {
		this.chapterCount = chapterCount;
	}
	/**
	 * 
	 * @param context
	 * @param w 屏幕宽
	 * @param h 屏幕高
	 */
	public BookPageFactory(Context context, int w, int h,int currentPosion) {
		// currentPosion is a chapter index used for the progress display, not a byte offset.
		this(context,w,h);
		this.currentChapter = currentPosion;
	}
	public View getView() {
		return pageWidget;
	}
	/**
	 * After this, pageWidget is null, so updateCurrentPage and getCurrentPageText do nothing;
	 * unregisterReceiver throws if the receiver is not registered, so this runs once per instance.
	 */
	public void recycle()  {
		pageWidget  = null;
		if (curPageBitmap != null && !curPageBitmap.isRecycled()) {
			curPageBitmap.recycle();
		}
		if (nextPageBitmap != null && !nextPageBitmap.isRecycled()) {
			nextPageBitmap.recycle();
		}
		context.unregisterReceiver(receiver);

	}

	public void setBookPageChangeListener(
			BookFactoryListener bookPageChangeListener) {
		this.bookPageChangeListener = bookPageChangeListener;
	}

	public int getTextSize() {
		return textSize;
	}

	public boolean isFirstPage() {
		return currentPage.begin <= 0;
	}

	public boolean isLastPage() {
		return currentPage.end >= bookLength;
	}

	/**
	 * Size and color are reset on each use because draw changes both for the status text.
	 */
	private Paint currentPaint() {
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		return paint;
	}

	/**
	 * Body lines and background are painted only when the page has lines; the progress, chapter,
	 * title, clock and battery are always painted on top.
	 */
	public void draw(Canvas c, Page page) {
		Paint curPaint = currentPaint();
		Vector<String> lines = page.lines;
		if (lines.size() > 0) {
			if (bookBg == null) {
				c.drawColor(backColor);
			} else {
				c.drawBitmap(bookBg, 0, 0, null);
			}
			int y = marginHeight;
			for (int i=0; i<lines.size(); i++) {		   
				if (i == 0) {
					// y is the text baseline, and the first line gets 10 extra pixels; with a
					// margin of 28 and textSize 20 the baselines are 68, 98, 128 and so on.
					y += getLineFromSize(textSize)+10;
					c.drawText(lines.get(i), marginWidth, y, curPaint);
				} else {
					y += getLineFromSize(textSize);
					c.drawText(lines.get(i), marginWidth, y, curPaint);
				}

			}
		}
		// 画进度需要考虑到章节
		float beginRate = 0;
		// Progress counts whole chapters plus the position inside this chapter's file; chapter
		// index 2 of 10 with page.end 500 of 1000 gives (2 + 0.5) / 10, shown as "25.00%", and at
		// the file end it gives 3 / 10.
		if (page.end == bookLength) {  //如果读到章节末尾了，那就是1.0
			beginRate = (float) ((currentChapter+1)*1.0/chapterCount);  
		}else {
			beginRate = (float) (((currentChapter)*1.0  + page.end*1.0/bookLength)/chapterCount);  
		}
		DecimalFormat df = new DecimalFormat("#0.00");
		int dis = FileUtil.dip2px(context, 14);
		curPaint.setTextSize(dis);
		curPaint.setColor(Color.rgb(160, 160, 160));
		String rateStr = df.format(beginRate * 100)+"%"; 
		int leftX = (int) curPaint.measureText(rateStr);
		// The percentage is right-aligned 15 pixels from the right edge on the footer baseline,
		// height - 20.
		int x = width - leftX - 15; //宽减去文字宽再减去15
		int y = height -20;
		c.drawText(rateStr, x , y, curPaint);
		//画章节进度，如1/45
		String chapterRateStr = (currentChapter+1) +"/"+chapterCount+"章"; 
		int chapterLeftX = (int) curPaint.measureText(chapterRateStr);
		int chapterX = width - chapterLeftX - 15; //宽减去文字宽再减去15
		// The chapter counter shares the header baseline, dis + 10, with the chapter name drawn at
		// the left.
		c.drawText(chapterRateStr, chapterX, dis+10, curPaint);
		//画书的名字
		int xs;//书名宽度
		if (bookName==null) {
			xs = (int) curPaint.measureText("");
		}else {
			xs = (int) curPaint.measureText(bookName);
		}
		int sx = (width - xs) /2;  //居中画
		if (bookName==null) {
			c.drawText("", sx , y, curPaint);
		}else {
			c.drawText(bookName, sx , y, curPaint);
		}
		//章节名，过长时截断
		int chapterNameX = 10;
		if (bookchapterName==null) {
			c.drawText("", chapterNameX , dis+10, curPaint);
		}else {
			// Names over 18 characters are cut to their first 17 characters plus "...".
			if (bookchapterName.length()>18) {
				c.drawText(bookchapterName.substring(0, 17)+"...", chapterNameX , dis+10, curPaint);
			}else {
				c.drawText(bookchapterName, chapterNameX , dis+10, curPaint);
			}
		}
		//时间
		int timeX = 10;
		String timeStr = format.format(new Date());
		c.drawText(timeStr, timeX, y, curPaint);
		//下面是画电池图案的
		Rect r = new Rect();
		curPaint.getTextBounds(timeStr, 0, timeStr.length(), r);  //文字所占范围
		int w = r.right - r.left;
		int h = r.bottom - r.top;
		// The battery body has the time text's height h and is 2.2·h wide; for h 10 it is 22 wide,
		// with a fill up to 18·battery wide inset by 2 pixels and a 5×5 nub centred on its right
		// side.
		int bh = (int) (h * 2.2);
		int bx = timeX + w+4;//再宽4个位置，好画电池
		int by = y - h ;
		int margin = 2;
		curPaint.setStyle(Paint.Style.STROKE); 
		c.drawRect(bx, by, bx + bh, by + h, curPaint);
		curPaint.setStyle(Paint.Style.FILL); 
		curPaint.setStrokeWidth(0);
		// battery stays 0 until the first battery broadcast, which leaves the fill empty.
		c.drawRect(bx + margin, by + margin, bx + margin + (int) ((bh - 4) * battery), 
				by + margin + (h - 4), curPaint);
		int nw = 5; // 指示器宽
		int nh = 5; // 指示器高
		int xx = bx + bh;
		int yy = by + (h - nh) / 2;
		c.drawRect(xx, yy, xx + nw, yy + nh, curPaint);
	}

	/**
	 * Builds the page starting at currentPage.end without changing currentPage; the caller decides
	 * whether to adopt it.
	 */
	private Page getNextPage() {
		Paint curPaint = currentPaint();
		Page page = new Page();
		Vector<String> lines = new Vector<String>();
		int end = currentPage.end;
		page.begin = end;
		String strParagraph = null;
		// Stops when the page is full or the file is used up, so at the file end the page can have
		// fewer lines, or none.
		while (lines.size() < lineCount && end < bookLength) {
			// The returned bytes include the paragraph's own newline, so end moves past it.
			byte[] paragraph = readParagraphForward(end); 
			end += paragraph.length;
			try {
				strParagraph = new String(paragraph, strCharsetName);
			} catch (Exception e) {
				Log.e(TAG, "getNextPage->转换编码失败", e);
			}
			String strReturn = "";
			// The terminator is remembered so leftover text can be turned back into an exact byte
			// count.
			if (strParagraph.indexOf("\r\n") != -1) {  //记录换行符，回退位置时要算上
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");  //去掉换行符
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			// A blank paragraph still takes one line on the page.
			if (strParagraph.length() == 0) {  //空行也占一行
				lines.add(strParagraph);
			} 
			while (strParagraph.length() > 0) {  //按可视宽度把段落截成多行
				// breakText returns how many characters fit in visibleWidth at the current text
				// size.
				int nSize = curPaint.breakText(strParagraph, true, visibleWidth, null);
				String lineBean = strParagraph.substring(0, nSize);
				lines.add(lineBean);
				strParagraph = strParagraph.substring(nSize);
				if (lines.size() >= lineCount) { //一页已满，段落剩余部分留给下一页
					break;
				}
			}
			if (strParagraph.length() != 0) {  //如果溢出去文字，那游标减去溢出去的几字长度
				try {
					// Moves end back over the unshown text and its terminator; for a 100-byte GBK
					// paragraph ending in "\r\n" with 60 bytes left over, end drops by 62, so the
					// next page starts at the first unshown character.
					end -= (strParagraph + strReturn).getBytes(strCharsetName).length;
				} catch (Exception e) {
					Log.e(TAG, "getNextPage->记录结束点位置失败", e);
				}

			}
		}
		page.lines = lines;
		page.end = end;
		return page;
	}

	/**
	 * Builds the page that ends at currentPage.begin by reading whole paragraphs backwards and
	 * prepending their lines, then dropping surplus lines from the top.
	 */
	private Page getLastPage() {
		Paint curPaint = currentPaint();
		Page page = new Page();        
		Vector<String> lines = new Vector<String>();
		String strParagraph = null;
		int begin = currentPage.begin;
		page.end = begin;//获取首字符位置，用于将该位置设置为尾字符位置
		begin = begin < 0 ? 0 : begin;
		// At offset 0 nothing is read, so the page is empty.
		while (lines.size() < lineCount && begin > 0) {
			Vector<String> paraLines = new Vector<String>();
			byte[] paragraph = readParagraphBack(begin); 
			begin -= paragraph.length;
			try {
				strParagraph = new String(paragraph, strCharsetName);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "getLastPage->转换编码失败", e);
			}
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");
			if (strParagraph.length() == 0) {  //读取到回车了
				paraLines.add(strParagraph);
			} 
			while (strParagraph.length() > 0) {  //按可视宽度把段落截成多行
				int nSize = curPaint.breakText(strParagraph, true, visibleWidth, null); 
				paraLines.add(strParagraph.substring(0, nSize));  //截取这段可以显示的字
				strParagraph = strParagraph.substring(nSize);
			}
			// Prepending keeps reading order while paragraphs arrive last-first.
			lines.addAll(0, paraLines);   
		}
		// For example, with lineCount 20 and 23 gathered lines, the top 3 are removed and begin
		// advances by their encoded byte lengths, so the page begins at its first kept line.
		while (lines.size() > lineCount) {   //去掉多出的行，起始位置相应后移
			try {
				begin += lines.get(0).getBytes(strCharsetName).length;
				lines.remove(0);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "getLastPage->记录起始点位置失败", e);
			}
		}
		page.begin = begin;
		page.lines = lines;
		return page;

	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_TIME_TICK)) {
				updateCurrentPage();  //更新日期时间电池等
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				Bundle bundle = intent.getExtras();  //获取电池信息，当前，最大
				// The fraction is level over scale, so level 45 of scale 100 gives 0.45 for the
				// battery fill.
				battery = bundle.getInt("level") / (float)bundle.getInt("scale");
				updateCurrentPage();
			}
		}
	};
	float battery;
	/**
	 * 从当前页起始位置重新排版并重绘当前页
	 */
	public void updateCurrentPage() {
		if (pageWidget !=null) {
			pageWidget.abortAnimation();
			currentPage.end = currentPage.begin;
			Page page = getNextPage();
			if (hasTurnPage) {
				draw(nextPageCanvas, currentPage = page);
			}else {
				draw(curPageCanvas, currentPage = page);
			}
			// Asks the widget to repaint with the redrawn bitmap.
			pageWidget.postInvalidate();
		}
	}
	/**
	 * 获得当前页的文字，超过3行时只取最后3行
	 * @return 当前页的文字
	 */
	public String getCurrentPageText(){
		String currentText = "";
		if (pageWidget!=null) {
			currentPage.end = currentPage.begin;
			currentPage = getNextPage();
			Vector<String> vector = currentPage.lines;
			StringBuffer stringBuffer = new StringBuffer();
			if (vector.size() <= 3) { //不超过3行则全部读取
				for (String info : vector) {
					stringBuffer.append(info);
				}
			} else {
				// With 23 lines, indices 20, 21 and 22 are joined with no separator.
				for (int i = vector.size() - 3; i <= vector.size() - 1; i++) { //读最后3行
					stringBuffer.append(vector.get(i));
				}
			}
			currentText = stringBuffer.toString();
		}

		return currentText;
	}
	public void openBook(String strFilePath,String name,String chapterName,int progress) throws IOException {
		File book_file = new File(strFilePath);
		long lLen = book_file.length();//获取的当前文件大小
		mReaderBytes = new ReadFileRandom(strFilePath);
		byte[] encodings = new byte[800];
		mReaderBytes.readBytes(encodings);//读取文件开头的字节
		mReaderBytes.close();
		BytesEncodingDetect be = new BytesEncodingDetect();
		// The detector's result is an index into BytesEncodingDetect.nicename.
		strCharsetName = BytesEncodingDetect.nicename[be.detectEncoding(encodings)]; // 判断编码
		if (strCharsetName.equals("OTHER")) {  //无法识别的编码用GB2312代替
			strCharsetName = "GB2312";
		}
		// The mapping covers the whole file, and bookLength is the file size cast to int, giving
		// the byte range all offsets live in.
		buffer = new RandomAccessFile(book_file, "r").getChannel().map(FileChannel.MapMode.READ_ONLY, 0, lLen); //通过RandomAccessFile将bytes映射到内存中
		//在内存中获取到了，实质上知道该书有多少个字，即该书物理大小
		bookLength = (int) lLen; 
		this.book_file = book_file;
		bookName = name;
		bookchapterName = chapterName;
		//设置起始位置(阅读到的byte起始位置)
		if (progress >= 0) {
			currentPage.begin = progress;
			currentPage.end = progress;
		}
		currentPage = getNextPage();
		draw(curPageCanvas, currentPage);  //初始化
		// Lays out again from the same begin and draws into the canvas chosen by hasTurnPage.
		updateCurrentPage();
	}
	/**
	 * Same as openBook, but it first finds the page ending at progress with getLastPage, then
	 * updateCurrentPage lays out forward again from that page's begin.
	 */
	public void openPreBook(String strFilePath,String name,String chapterName,int progress) throws IOException {
		File book_file = new File(strFilePath);
		long lLen = book_file.length();//文件大小
		mReaderBytes = new ReadFileRandom(strFilePath);
		byte[] encodings = new byte[800];
		mReaderBytes.readBytes(encodings);
		mReaderBytes.close();
		BytesEncodingDetect be = new BytesEncodingDetect();
		strCharsetName = BytesEncodingDetect.nicename[be.detectEncoding(encodings)]; // 通过文件开头的字节判断文件的编码格式
		if (strCharsetName.equals("OTHER")) {  //无法识别的编码用GB2312代替
			strCharsetName = "GB2312";
		}
		buffer = new RandomAccessFile(book_file, "r").getChannel().map(FileChannel.MapMode.READ_ONLY, 0, lLen); //通过RandomAccessFile将bytes映射到内存中
		//在内存中获取到了，实质上知道该书有多少个字，即该书物理大小
		bookLength = (int) lLen; 
		this.book_file = book_file;
		bookName = name;
		bookchapterName = chapterName;
		//设置起始位置(阅读到的byte起始位置)
		if (progress >= 0) {
			currentPage.begin = progress;
			currentPage.end = progress;
		}
		currentPage = getLastPage();
		draw(curPageCanvas, currentPage);  //初始化
		updateCurrentPage();
	}
	
	/**
	 * Returns null and clamps begin to 0 at the file start; otherwise it returns the previous page
	 * without changing currentPage.
	 */
	public Page prePage() throws IOException {
		Page page =null;
		if (currentPage.begin <= 0) {
			currentPage.begin = 0;
			return page;
		} else {
			page = getLastPage();
		}
		return page;
	}
	/**
	 * Returns null and clamps end to bookLength at the file end; otherwise it returns the next
	 * page without changing currentPage.
	 */
	public Page nextPage() throws IOException {    
		Page page =null;
		if (currentPage.end >= bookLength) {
			currentPage.end = bookLength;
			return page;
		} else {
			page = getNextPage();
		}
		return page;
	}


	/**
	 * Scans back from just before nFromPos for an earlier newline, skipping one that ends right at
	 * nFromPos so the paragraph keeps its own terminator; for bytes "ab\ncd\n" and nFromPos 6 it
	 * returns "cd\n", and with no earlier newline it returns everything from offset 0.
	 */
	private byte[] readParagraphBack(int nFromPos) {
		int nEnd = nFromPos;
		int i;
		byte first, second;
		if (strCharsetName.equals("UTF-16LE")) {
			i = nEnd - 2;
			while (i > 0) {
				first = buffer.get(i);
				second = buffer.get(i + 1);
				if (first == 0x0a && second == 0x00 && i != nEnd - 2) {
					i += 2;
					break;
				}
				i--;
			}

		} else if (strCharsetName.equals("UTF-16BE")) {
			i = nEnd - 2;
			while (i > 0) {
				first = buffer.get(i);
				second = buffer.get(i + 1); 
				if (first == 0x00 && second == 0x0a && i != nEnd - 2) { 
					i += 2;
					break;
				}
				i--;
			}
		} else {
			i = nEnd - 1;
			while (i > 0) {
				first = buffer.get(i);
				if (first == 0x0a && i != nEnd - 1) {
					i++;
					break;
				}
				i--;
			}
		}
		// Clamps the start when nFromPos is small, for example nFromPos 1 in UTF-16, where i
		// begins at -1.
		if (i < 0)
			i = 0;
		int nParaSize = nEnd - i;
		int j;  //遍历
		byte[] buf = new byte[nParaSize];
		for (j = 0; j < nParaSize; j++) {
			buf[j] = buffer.get(i + j);  //BYTE[]初始化
		}
		return buf;  
	}
	/**
	 * Reads from nFromPos through the next newline code unit, or to the file end; for "ab\ncd" it
	 * returns "ab\n" from 0 and "cd" from 3.
	 */
	private byte[] readParagraphForward(int nFromPos) {
		int nStart = nFromPos;
		int i = nStart;
		byte first, second;
		if (strCharsetName.equals("UTF-16LE")) { 
			// Two bytes are read per step, and the bookLength - 1 bound keeps the second read
			// inside the file.
			while (i < bookLength - 1) {
				first = buffer.get(i++);
				second = buffer.get(i++);
				if (first == 0x0a && second == 0x00) {
					break;
				}
			}
		} else if (strCharsetName.equals("UTF-16BE")) {
			while (i < bookLength - 1) {
				first = buffer.get(i++);
				second = buffer.get(i++);
				if (first == 0x00 && second == 0x0a) {
					break;
				}
			}
		} else {
			while (i < bookLength) {
				first = buffer.get(i++);
				if (first == 0x0a) { //判断是否是“\n”回车键
					break;
				}
			}
		}
		int nParaSize = i - nStart;
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[i] = buffer.get(nFromPos + i);
		}
		return buf;
	}
	/**
	 * Recycles the previous background bitmap, so the caller must not use it again; it redraws
	 * only once a book is open.
	 */
	public void setBookBg(Bitmap bookBg) {
		//回收旧背景，相同背景不处理
		if (this.bookBg!=bookBg) {
			if (this.bookBg!=null&&!this.bookBg.isRecycled()) {
				this.bookBg.recycle();
			}
			this.bookBg = bookBg;
			if (book_file != null) {
				updateCurrentPage();
			}
		}
	}
	/**
	 * Only lineCount is recomputed here; the paint picks up the new size through currentPaint.
	 */
	public void setTextSize(int textSize) {
		if (this.textSize != textSize) { // 字体不变则不处理
			this.textSize = textSize;
			lineCount = (int) (visibleHeight / getLineFromSize(textSize)); // 修改字号根据行数刷新
			if (book_file != null) {
				updateCurrentPage();
			}
		}
	}
	/**
	 * Lays out the page starting at progress, then the page ending where that one ends, and keeps
	 * that page's begin; progress equal to the current begin or outside 0..bookLength is ignored.
	 */
	public void setProgress(int progress) {
		if(currentPage.begin != progress){
			if (progress>=0 && progress <= bookLength ) {
				currentPage.begin = progress;
				try {
					currentPage.end = currentPage.begin;
					Page p = getNextPage();
					currentPage.begin = p.end;
					p = getLastPage();
					currentPage.begin = p.begin;
					updateCurrentPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (book_file != null) {
					updateCurrentPage();
				}
			}
		}
	}
	public String getFirstLineText(){
		return currentPage.lines.size()>0?currentPage.lines.get(0):"";
	}
	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (book_file != null) {
			updateCurrentPage();
		}
	}
	public int getBookLength() {
		return bookLength;
	}
	/**
	 * The byte offset of the current page start, usable as the progress argument of openBook or
	 * setProgress.
	 */
	public int getProgress() {

		return currentPage.begin;
	}
	/**
	 * Line height is 1.5 × textSize in integer math: 20 gives 30 and 25 gives 37.
	 */
	public int getLineFromSize(int textSize){
		return (textSize) + (textSize) / 2;
	}	
	public interface BookFactoryListener {
		/**
		 * 向后翻页切换
		 * @param currentPosion当前章节
		 * @param info提示信息
		 */
		public void onBookNextPageChange(int currentPosion,String info);

		/**
		 * 向前翻页切换
		 * @param currentPosion当前章节
		 * @param info提示
		 */
		public void onBookPrePageChange(int currentPosion,String info);
	}
	/**
	 * begin is the byte offset of the page's first character, end is the offset where the next
	 * page starts, and lines holds the wrapped text.
	 */
	public class Page{
		public int begin;
		public int end;
		public Vector<String> lines;
	}
	/**
	 * Formats the clock drawn in the footer as hours and minutes.
	 */
	SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINESE);
}
