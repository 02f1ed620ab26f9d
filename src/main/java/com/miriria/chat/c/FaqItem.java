/*
 * Holds one FAQ entry's title, catalog and content text.
 */
package com.miriria.chat.c;

public class FaqItem 
{
	public String title;
	public String catalog;
	public String content;

}
