/*
 * Holds an operator's login credentials, session key and account details; a new instance starts
 * online with an empty local FAQ path.
 */
package com.miriria.chat.c;

import java.util.Date;

public class User {
	public String asplogin;
	public String userlogin;
	public String username;
	public String password;
	/**
	 * Package-private, unlike the other fields, so only classes in this package can reach it.
	 */
	int status;
	
	public String sessionKey;
	public String userid;
	public String aspid;
	public boolean isadmin;
	public String privileges;
	public String faqUrl;
	public String faqLocalPath;
	public Date loginTime;
	
	public static final int STATUS_ONLINE = 1;
	public static final int STATUS_AWAY = 2;
	public static final int STATUS_OFFLINE = 3;
	
	public User(String asplogin, String userlogin, String password) {
		this.asplogin = asplogin; this.userlogin = userlogin; this.password = password;
		status = User.STATUS_ONLINE;
		faqLocalPath = "";
	}

}
