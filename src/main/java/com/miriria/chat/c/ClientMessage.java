package com.miriria.chat.c;

import com.miriria.chat.common.HtmlRegexpUtils;
import com.miriria.chat.common.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientMessage {
	
	public static class InPacket {
		public static String SEPARATOR = "\u0006";
		public int cmd;
	}
	
	public static class InLoginServerPacket extends InPacket {
			public String errMsg;
			public String loginServer;
			public boolean success;
			
			public static InLoginServerPacket ParseFrom(String body, int index, int length) {
				InLoginServerPacket pack = new InLoginServerPacket();
				pack.cmd = ClientMessage.DOWN_LOGINSERVER;
				if(body.length() > 7) {
					pack.success = true;
					pack.loginServer = body;
				}else {
					pack.success = false;
				}
				return pack;
			}
	}
	
	public static class InLoginPacket extends InPacket {
		public boolean success;
		public String sessionKey;
		public String aspid;
		public String asplogin;
		public String userid;
		public String userlogin;
		public String username;
		public boolean isadmin;
		public String privileges;
		public String faqfile;
		public int LeaveMsgNum;
		public int PushSleepTime;
		public String errMsg;
		public String errUrl;
		
		public static InLoginPacket ParseFrom(String body, int index, int length) {
			InLoginPacket pack = new InLoginPacket();
			pack.cmd = ClientMessage.DOWN_LOGIN;
		
			String[] fields = body.split(SEPARATOR, -2);
			if(fields[0].equals("1")){
					pack.success = true;
					pack.sessionKey = fields[1];
					pack.aspid = fields[2];
					pack.asplogin = fields[3];
					pack.userid = fields[4];
					pack.userlogin = fields[5];
					pack.username = fields[6];
					if(fields[7].equals("1"))
						pack.isadmin = true;
					else
						pack.isadmin = false;
					pack.faqfile = fields[8];
				
					pack.LeaveMsgNum = Integer.parseInt(fields[9]);
					pack.PushSleepTime = Integer.parseInt(fields[10]);
		
			}else {
					pack.success = false;
					pack.errMsg = fields[1];
			}
			return pack;			
		}

	}
	
	public static class InVisitorAllPacket extends InPacket {
		public boolean success;
		public String xmlstr;
		
		public static InVisitorAllPacket ParseFrom(String body, int index, int length) {
			InVisitorAllPacket pack = new InVisitorAllPacket();
			pack.cmd = ClientMessage.DOWN_VISITOR_ALL;
			pack.xmlstr  = body;
			return pack;
		}
	}

	public static class InVisitorAddPacket extends InPacket {
		public String vid;
		public String ip;
		public String address;
		public Date time;
		public String guest_id;
		public String guest_name;
		public String title;
		public String url;
		public String refer_url;
		public String keyname;
		public String keyvalue;
		
		public static InVisitorAddPacket ParseFrom(String body, int index, int length) {
			InVisitorAddPacket pack = new InVisitorAddPacket();
			pack.cmd = ClientMessage.DOWN_VISITOR_ADD;
			String[] fields = body.split(SEPARATOR, -1);
			
			pack.vid = fields[0];
			pack.ip = fields[1];
			pack.time = new Date(StringUtils.toLong(fields[2])*1000);
			pack.guest_id = fields[3];
			pack.guest_name = fields[4];
			pack.address = fields[5];
			pack.title = fields[6];
			pack.url = fields[7];
			pack.refer_url = fields[8];
			pack.keyname = fields[9];
			pack.keyvalue = fields[10];

			return pack;
		
		}
	}
	
	public static class InVisitorChangePagePacket extends InPacket {
		public String vid;
		public Date time;
		public String title;
		public String url;
		
		public static InVisitorChangePagePacket ParseFrom(String body, int index, int length) {
			InVisitorChangePagePacket pack = new InVisitorChangePagePacket();
			pack.cmd = ClientMessage.DOWN_VISITOR_CHANGE_PAGE;
			String[] fields = body.split(SEPARATOR, -1);
			
			pack.vid = fields[0];
			pack.time = new Date(StringUtils.toLong(fields[1])*1000);
			pack.url = fields[2];
			pack.title = fields[3];

			
			return pack;
		}	
	
	}
	
	public static class InVisitorChatPacket extends InPacket {
		public String vid;
		public Date time;
		public String rid;
		public String opid;
		public String oplogin;
		public String opname;
		public String ip;
		public String address;
		public String page;
		public String refer_url;
		public String keyname;
		public String keyvalue;
		public String guest_id;
		public String guest_name;
		public String title;

		
		public static InVisitorChatPacket ParseFrom(String body, int index, int length) {
			InVisitorChatPacket pack = new InVisitorChatPacket();
			pack.cmd = ClientMessage.DOWN_VISITOR_CHAT;
			String[] fields = body.split(SEPARATOR, -1);
			
			pack.vid = fields[0];
			pack.time = new Date(StringUtils.toLong(fields[1])*1000);
			pack.rid = fields[2];
			pack.opid = fields[3];
			pack.oplogin = fields[4];
			pack.opname = fields[5];
			pack.ip = fields[6];
			pack.address = fields[7];
			pack.page = fields[8];
			pack.refer_url = fields[9];
			pack.keyname = fields[10];
			pack.keyvalue = fields[11];
			pack.guest_id = fields[12];
			pack.guest_name = fields[13];
			pack.title = fields[14];
			return pack;
		}	
		
	}
	
	public static class InVisitorLeftPacket extends InPacket {
		public Date time;
		public String vids;
		
		public static InVisitorLeftPacket ParseFrom(String body, int index, int length) {
			InVisitorLeftPacket pack = new InVisitorLeftPacket();
			pack.cmd = ClientMessage.DOWN_VISITOR_LEFT;
			String[] fields = body.split(SEPARATOR, -1);
			
			pack.vids = fields[0];
			pack.time = new Date(StringUtils.toLong(fields[1])*1000);
			
			return pack;
		}	
		
	}
	
	public static class InVisitorMsgPacket extends InPacket {
		public String vid;
		public Date time;
		public String msg;
		
		public static InVisitorMsgPacket ParseFrom(String body, int index, int length) {
			InVisitorMsgPacket pack = new InVisitorMsgPacket();
			pack.cmd = ClientMessage.DOWN_VISITOR_MSG;
			String[] fields = body.split(SEPARATOR, -1);
			pack.vid = fields[0];
			pack.time = new Date(StringUtils.toLong(fields[1])*1000);
			if(fields[2].equals("1")){
				pack.msg = new HtmlRegexpUtils().replaceTag(fields[3]);
			}
			else {
				pack.msg = fields[3];
			}
				
			return pack;
		}	
	}


public static class InVisitorPicPacket extends InPacket {
		public String vid;
		public Date time;
		public String url;
		
		public static InVisitorPicPacket ParseFrom(String body, int index, int length) {
			InVisitorPicPacket pack = new InVisitorPicPacket();
			pack.cmd = ClientMessage.DOWN_VISITOR_PIC;
			String[] fields = body.split(SEPARATOR, -1);
			pack.vid = fields[0];
			pack.time = new Date(StringUtils.toLong(fields[1])*1000);
			pack.url = fields[2];
			return pack;
		}	
}

public static class InVisitorFilePacket extends InPacket {
	public String vid;
	public Date time;
	public String url;
	public String filename;
	
	public static InVisitorFilePacket ParseFrom(String body, int index, int length) {
		InVisitorFilePacket pack = new InVisitorFilePacket();
		pack.cmd = ClientMessage.DOWN_VISITOR_FILE;
		String[] fields = body.split(SEPARATOR, -1);
		pack.vid = fields[0];
		pack.time = new Date(StringUtils.toLong(fields[1])*1000);
		pack.url = fields[2];
		pack.filename = fields[3];
		return pack;
	}	
}

public static class InVisitorEndChatPacket extends InPacket {
	public String vid;
	public Date time;
	
	public static InVisitorEndChatPacket ParseFrom(String body, int index, int length) {
		InVisitorEndChatPacket pack = new InVisitorEndChatPacket();
		pack.cmd = ClientMessage.DOWN_VISITOR_ENDCHAT;
		String[] fields = body.split(SEPARATOR, -1);
		pack.vid = fields[0];
		pack.time = new Date(StringUtils.toLong(fields[1])*1000);
		
		return pack;
	}	
	
}

public static class InVisitorGuestPacket extends InPacket {
	public String guestid;
	public String name;
	
	public static InVisitorGuestPacket ParseFrom(String body, int index, int length) {
		InVisitorGuestPacket pack = new InVisitorGuestPacket();
		pack.cmd = ClientMessage.DOWN_VISITOR_GUEST;
		String[] fields = body.split(SEPARATOR, -1);
		
		pack.guestid = fields[0];
		pack.name = fields[1];
		
		return pack;
	}	
	
}

public static class InOpLoginPacket extends InPacket  {
	public String userid;
	public String sessionKey;
	public Date time;
	
	public static InOpLoginPacket ParseFrom(String body, int index, int length) {
		InOpLoginPacket pack = new InOpLoginPacket();
		pack.cmd = ClientMessage.DOWN_OP_LOGIN;
		String[] fields = body.split(SEPARATOR, -1);
		pack.userid = fields[0];
		pack.sessionKey = fields[1];
		pack.time = new Date(StringUtils.toLong(fields[2])*1000);

		return pack;
	}	
	
}

public static class InLeaveMsgPacket extends InPacket {
	public int count;

	public static InLeaveMsgPacket ParseFrom(String body, int index, int length) {
		InLeaveMsgPacket pack = new InLeaveMsgPacket();
			pack.cmd = ClientMessage.DOWN_LEAVEMSG_COUNT;
			String[] fields = body.split(InPacket.SEPARATOR, -1);
			pack.count = Integer.parseInt(fields[0]);
			return pack;
	}
	
}

public static class InVisitorTransferPacket extends InPacket {
	public String vid;
	public String rid;
	public String opid;
	public String oplogin;
	public String opname;
	public Date time;
	public String msg_before;
	
	public static InVisitorTransferPacket ParseFrom(String body, int index, int length) {
		InVisitorTransferPacket pack = new InVisitorTransferPacket();
			pack.cmd = ClientMessage.DOWN_VISITOR_TRANSFER;
			String[] fields = body.split(SEPARATOR, -1);
			pack.vid = fields[0];
			pack.rid = fields[1];
			pack.opid = fields[2];
			pack.oplogin =  fields[3];
			pack.opname = fields[4];
			pack.time = new Date(StringUtils.toLong(fields[5])*1000);
			pack.msg_before = fields[6];


			return pack;
	}

}

public static class InVisitorChatContentPacket extends InPacket {
	public String vid;
	public String sid;
	public String sessionid;
	public String transcript;
	public Date time;
	
	
	public static InVisitorChatContentPacket ParseFrom(String body, int index, int length) {
		InVisitorChatContentPacket pack = new InVisitorChatContentPacket();
		pack.cmd = ClientMessage.DOWN_VISITOR_CHAT_CONTENT;
		String[] fields = body.split(SEPARATOR, -1);
		pack.vid = fields[0];
		pack.sid = fields[1];
		pack.sessionid =  fields[2];
		pack.transcript = fields[3];
		pack.time = new Date(StringUtils.toLong(fields[4])*1000);

		return pack;
	}	
}

	public static List<InPacket> ParsePackets(String message) {
		/*
		 * [02]cmd[05]idx[05]len[05][正文][03]
		 */
		int startpos, endpos;
		int cmd, packetidx, packetlen;
		String body;
		List<InPacket> packets = null;
		
		startpos = message.indexOf((char)2);
		if(startpos != -1)
			packets = new ArrayList<InPacket>();
		
		while(startpos != -1) {
			startpos += 1;
			endpos = message.indexOf((char)3, startpos);
			
			int pos1, pos2, pos3; 
			pos1 = message.indexOf((char)5, startpos);
			pos2 = message.indexOf((char)5,  pos1 + 1);
			pos3 = message.indexOf((char)5, pos2 + 1);
			
			cmd = Integer.parseInt(message.substring(startpos, pos1));
			packetidx = Integer.parseInt(message.substring(pos1+1, pos2));
			packetlen = endpos - pos3 -1;
			body = message.substring(pos3 + 1, endpos );
			
			switch(cmd) {
			case ClientMessage.DOWN_LOGINSERVER:
				packets.add(InLoginServerPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_LOGIN:
				packets.add(InLoginPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_ALL:
				packets.add(InVisitorAllPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_ADD:
				packets.add(InVisitorAddPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_LEFT:
				packets.add(InVisitorLeftPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_CHANGE_PAGE:
				packets.add(InVisitorChangePagePacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_CHAT:
				packets.add(InVisitorChatPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_MSG:
				packets.add(InVisitorMsgPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_PIC:
				packets.add(InVisitorPicPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_ENDCHAT:
				packets.add(InVisitorEndChatPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_FILE:
				packets.add(InVisitorFilePacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_GUEST:
				packets.add(InVisitorGuestPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_LEAVEMSG_COUNT:	
				packets.add(InLeaveMsgPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_OP_LOGIN:
				packets.add(InOpLoginPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_TRANSFER:
				packets.add(InVisitorTransferPacket.ParseFrom(body, packetidx, packetlen));
				break;
			case ClientMessage.DOWN_VISITOR_CHAT_CONTENT:
				packets.add(InVisitorChatContentPacket.ParseFrom(body, packetidx, packetlen));
				break;
			
			default:
				break;
			}
			
			startpos = message.indexOf((char)2, endpos);
		}
		return packets;
	}
	
	public static InPacket ParsePacket(String message) {
		List<InPacket> packets = ClientMessage.ParsePackets(message);
		if(packets != null && !packets.isEmpty())
			return packets.get(0);
		
		return null;
	}
	
	// 客户端上传的命令 ===========================================
			public final static int UP_LOGINSERVER    = 501; //获取LoginServer
			public final static int UP_LOGIN          = 502; //登录
			public final static int UP_FAQFROMURL     = 503;
			public final static int UP_FAQREFRESH     = 505; //FAQ更新
			public final static int UP_SENDMSG        = 507; //发送消息
			public final static int UP_STATUS         = 508; //操作员状态发生变化
			public final static int UP_KEEPALIVE      = 515; //保持连线信号
			
	// 服务器下传的命令 ===========================================
			public final static int DOWN_LOGINSERVER       = 103;  //LoginServer
			public final static int DOWN_LOGIN             = 104;  //已经登录的信息
			public final static int DOWN_VISITOR_ADD       = 106;
	        public final static int DOWN_VISITOR_CHANGE_PAGE = 107;
	        public final static int DOWN_VISITOR_CHAT      = 109;
	        public final static int DOWN_VISITOR_LEFT      = 110;
	        public final static int DOWN_VISITOR_ALL       = 119;
	        public final static int DOWN_FAQ_CHANGED       = 122;  //知识库更新
	        public final static int DOWN_OP_LOGIN          = 125;
	        public final static int DOWN_VISITOR_GUEST     = 127;
	        public final static int DOWN_VISITOR_CHAT_CONTENT = 130; //获得邀请聊天窗口的接待记录
	        public final static int DOWN_LEAVEMSG_COUNT    = 132; 
	        public final static int DOWN_VISITOR_TRANSFER  = 133; //转接
	    
	        
	        public final static int DOWN_OP_MUSTRELOGIN    = 6;
	        public final static int DOWN_NO_NETWORK        = 7;
	        
	        public final static int DOWN_PULL_TIMEOUT      = 5;
	        
	        public final static int DOWN_VISITOR_MSG       = 112;   //来自访客的消息
	        public final static int DOWN_VISITOR_PIC       = 114;   //图片
	        public final static int DOWN_VISITOR_FILE      = 113;   //文件链接
	        public final static int DOWN_VISITOR_ENDCHAT   = 115;   //访客断开连接
	        
	
}
