/*
 * Records a viewed page's title, URL and time, cloning the given Date so later changes by the
 * caller don't affect it.
 */
package com.miriria.chat.c;

import java.util.Date;

public class Page 
{
	public String title;
	public String url;
	public Date viewTime;
	
	public Page(String title, String url, Date time) {
		this.title = title;
		this.url = url;
		this.viewTime = (Date)time.clone();
	}
}
