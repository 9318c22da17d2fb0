package cn.aldavel.android.bean;

/**
 * 意见反馈；state 0 为提问，1 为回复；时间为毫秒
 */
public class FeedBack {

	private int id;
	private String user_id;
	private String content;
	private long commit_time;
	private String reply;
	private long reply_time;
	private int state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCommit_time() {
		return commit_time;
	}

	public void setCommit_time(long commit_time) {
		this.commit_time = commit_time;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public long getReply_time() {
		return reply_time;
	}

	public void setReply_time(long reply_time) {
		this.reply_time = reply_time;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
