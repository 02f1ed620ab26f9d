/*
 * Holds one chat session's operator details, visitor nickname, call, accept and end times, type
 * code and in-memory message history.
 */
package com.miriria.chat.c;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatSession {
	public String Sessionid;
	public String Requestid;
	public String Operatorid;
	public String OperatorLogin;
	public String OperatorName;
	public String NickName;
	public Date CallTime;
	public Date AcceptTime;
	public Date EndTime;
	/**
	 * Holds one of the TYPE_ constants declared below.
	 */
	public int Type;
	public static final int TYPE_TRANSFER = 1; //转移时的会话
	public static final int TYPE_REQUEST = 2;  //普通的从排队等待中接入的会话
	public static final int TYPE_AUTOCHAT = 3; //自动会话，即无需等待排队而直接会话
	public static final int TYPE_INVITE = 4; //邀请会话
	public static final int TYPE_INITIAL = 5;
	public String currentMsg;
	public Date currentMsgTime;
	public String Question;
	public String sid; 
	
	public List<ChatMsgItem> msgList; //在内存中保存的消息历史
	
	public ChatSession() {
			msgList = new ArrayList<ChatMsgItem>();
			
	}
	
	/**
	 * Appends in call order with no duplicate check or size limit; the constructor creates msgList
	 * before any call.
	 */
	public void AddMsg(ChatMsgItem msg) {
		msgList.add(msg);
		
	}

}
