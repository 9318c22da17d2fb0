package cn.aldavel.android.bean;

/**
 * 书籍（书架、详情）；is_read 为 1 表示在书架上，chapter 为当前读到的章节（从 0 起），read_time 为最近阅读时间
 */
public class BookBean {

	private int id;
	private int book_id;
	private int cate_id;
	private String cate_name;
	private int author_id;
	private String author_name;
	private String title;
	private String cover;
	private String intro;
	private int full;
	private String push_time;
	private int size;
	private String source;
	private int chapter_count;
	private int is_read;
	private String user_id;
	private int chapter;
	private long read_time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public void setCate_id(int cate_id) {
		this.cate_id = cate_id;
	}

	public void setCate_name(String cate_name) {
		this.cate_name = cate_name;
	}

	public void setAuthor_id(int author_id) {
		this.author_id = author_id;
	}

	public String getAuthor_name() {
		return author_name;
	}

	public void setAuthor_name(String author_name) {
		this.author_name = author_name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public int getFull() {
		return full;
	}

	public void setFull(int full) {
		this.full = full;
	}

	public void setPush_time(String push_time) {
		this.push_time = push_time;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getChapter_count() {
		return chapter_count;
	}

	public void setChapter_count(int chapter_count) {
		this.chapter_count = chapter_count;
	}

	public int getIs_read() {
		return is_read;
	}

	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public int getChapter() {
		return chapter;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public void setRead_time(long read_time) {
		this.read_time = read_time;
	}
}
