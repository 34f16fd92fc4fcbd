package com.dongsys.chat.domain;

/**
 * Stand-in for the camera vendor's chat contact: user name and password, the nick and head (avatar)
 * the cloud knows for it, and the index letter the contact list sorts it under.
 */
public class User {
	private String username;
	private String password;
	private String nick;
	private String head;
	private String header;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
