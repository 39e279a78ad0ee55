/*
 * Serializable value holder describing one chat room. Only id and name have getters; the time
 * window and the user limit are only set here.
 */
package factory;

import java.io.Serializable;

/**
 * 聊天室
 */
public class Chatinfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String beginTime;
	private String endTime;
	// 在线人数上限
	private String onLineUsersLimit;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setOnLineUsersLimit(String onLineUsersLimit) {
		this.onLineUsersLimit = onLineUsersLimit;
	}
}
