/*
 * Holds one web visitor as seen by the chat client: identity fields, the page the visitor is on,
 * the pages visited and the chat sessions held. AddPage and AddAutoChat append to the history
 * lists and also set the matching current fields, so after each call PageUrl, PageTitle,
 * LastActiveTime or LastChatSession reflect the entry just added. getAddressShort derives the
 * first word of Address and caches it.
 */
package com.miriria.chat.c;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Visitor {
	/**
	 * Codes stored in the State field.
	 */
	public static final int STATE_LEFT = 0;
	public static final int STATE_NEW = 1;
	public static final int STATE_CHANGEPAGE = 2;
	public static final int STATE_CLOSECALL = 3;
	public static final int STATE_CHATTING = 4;
	public static final int STATE_CHATME = 5;
	public static final int STATE_LEAVEWORD = 6;
	public static final int STATE_CALL = 7;
	public static final int STATE_TRANSFER = 8;
	
	//访客的基本属性
	public String Id;
	public String GuestId;
	public String KeyName;
	public String KeyValue;
    public String vid;
    public String NickName;
    public String Ip;
    public String Address;
    public String CallNo;
    public Date CreateTime;//生成访客的时间
    public Date LeftTime;//离开的时间(发生刷新也会有时间诞生)
    public Date LastActiveTime;//最后活跃时间(发生发言，点击时，会把活跃时间更新)

    public String PageUrl;//当前所在的访问的URL
    public String PageTitle;//当前所在的页
    public String ReferUrl;//到本页的来源链接
    public String ReferTitle;
    public String PreMsg;
 
    /**
     * Filled on the first getAddressShort call and never recomputed, so a later change to Address
     * is not reflected.
     */
    private String AddressShort = null;
    
  //访问过的页面
    public List<Page> PageList;
    
    //访客聊过的对话
	public List<ChatSession> chatSessionList;
	//最后一次会话
	public ChatSession LastChatSession;
    
    public boolean ChattedWithMe;//与我聊过
    public boolean ChattedWithOther;//与其他人聊过
    
    public int unreadMsgCount;//访客未读消息的数量
    
    public int State;

    /**
     * PageList exists from construction, while chatSessionList stays null until the first
     * AddAutoChat.
     */
    public Visitor(){
    	PageList = new ArrayList<Page>();
    }
    
    public void AddPage(String pageTitle, String url, Date activetime){
    	// Cloning stops later changes to the caller's Date from altering the stored times; a null
    	// activetime throws here.
    	activetime = (Date) activetime.clone();
    	LastActiveTime = activetime;
		PageTitle = pageTitle;
		PageUrl = url;    
    	//添加访问页面
		PageList.add(new Page(pageTitle, url, activetime));    	
    }    
    
    /**
     * Call, accept and current-message times all get the same cloned moment, and the new session
     * also becomes LastChatSession.
     */
    public void AddAutoChat(String requestId, String operatorId, String operatorLogin, String operatorName, Date chattime){
    	chattime = (Date) chattime.clone();
    	ChatSession chatSession = new ChatSession();
 		chatSession.Type = ChatSession.TYPE_AUTOCHAT;
 		chatSession.Requestid = requestId;
 		chatSession.Operatorid = operatorId;
        chatSession.OperatorLogin = operatorLogin;
        chatSession.OperatorName = operatorName;
        chatSession.CallTime = chattime;
        chatSession.AcceptTime = chattime;
        chatSession.currentMsgTime = chattime;
        
     	if(chatSessionList == null){
     		chatSessionList = new ArrayList<ChatSession>();
     	} 
     	chatSessionList.add(chatSession); 
        
     	LastChatSession = chatSession;    	
    }

    
    public String getAddressShort(){
      if (AddressShort == null){
    	  // Example: "Beijing Haidian" gives "Beijing". Because the test is > 0, an Address with
    	  // no space or with a leading space is kept whole. A null Address throws.
    	  if (Address.indexOf(" ") > 0 ){
    		  AddressShort = Address.substring(0, Address.indexOf(" "));
    	  } else {
    		  AddressShort = Address;
    	  }
      }
      return AddressShort;
    }
	
}
