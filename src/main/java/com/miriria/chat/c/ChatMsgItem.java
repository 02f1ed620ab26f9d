package com.miriria.chat.c;

import java.util.Date;

/**
 * 一条聊天消息：内容（文本或图片、文件的地址）、时间、类型和来源。
 */
public class ChatMsgItem {

    public enum Type {TEXT, IMAGE, FILE}

    public enum Source {ME, OTHER}

    private final String content;
    private final Date time;
    private final Type type;
    private final Source source;

    public ChatMsgItem(String content, Date time, Type type, Source source) {
        this.content = content;
        this.time = time;
        this.type = type;
        this.source = source;
    }

    public String getContent() {
        return content;
    }

    public Date getTime() {
        return time;
    }

    public Type getType() {
        return type;
    }

    public Source getSource() {
        return source;
    }
}
