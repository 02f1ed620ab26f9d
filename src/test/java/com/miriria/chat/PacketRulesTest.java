package com.miriria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientMessage;
import com.miriria.chat.c.Visitor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packet format and the visitor states that ProcessPacket derives from the packets. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {
    private final ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
    private String me;

    private static String packet(int cmd, String... fields) {
        String body = String.join("\u0006", fields);
        return "\u0002" + cmd + "\u0005" + 1 + "\u0005" + body.length() + "\u0005" + body + "\u0003";
    }

    /** Logged in for real, then polling stopped so that only the test's packets arrive. */
    private void loggedIn() {
        Host.login("demo:alice", "alice123");
        Host.stopService();
        me = app.getLoginUser().userid;
    }

    private Visitor arrive(String vid) {
        app.ProcessPacket(packet(106, vid, "192.0.2.1", "1000", "", "", "Oslo NO", "Home", "/", "", "", ""));
        return app.getVisitor(vid);
    }

    private String chat(String vid, String opid) {
        return packet(109, vid, "1001", "r-" + vid, opid, "op", "Op", "192.0.2.1", "Oslo NO", "/", "", "", "", "",
                "", "Home");
    }

    @Test
    public void packetsAreSplitAndParsedByCommand() {
        List<ClientMessage.InPacket> packets = ClientMessage.ParsePackets(
                packet(112, "v1", "100", "1", "<i>hi</i> there") + packet(999, "x")
                        + packet(133, "v1", "r2", "u9", "carol", "Carol", "100", "")
                        + packet(113, "v1", "100", "https://f/a.pdf", "a.pdf")
                        + packet(130, "v1", "s1", "sess1", "transcript", "100"));
        assertEquals(4, packets.size());
        ClientMessage.InVisitorMsgPacket msg = (ClientMessage.InVisitorMsgPacket) packets.get(0);
        assertEquals("hi there", msg.msg);
        assertEquals(100000L, msg.time.getTime());
        assertEquals(ClientMessage.DOWN_VISITOR_TRANSFER, packets.get(1).cmd);
        assertEquals("carol", ((ClientMessage.InVisitorTransferPacket) packets.get(1)).oplogin);
        assertEquals("a.pdf", ((ClientMessage.InVisitorFilePacket) packets.get(2)).filename);
        assertEquals("sess1", ((ClientMessage.InVisitorChatContentPacket) packets.get(3)).sessionid);

        assertNull(ClientMessage.ParsePacket("-1"));
        assertFalse(((ClientMessage.InLoginServerPacket) ClientMessage.ParsePacket(packet(103, ""))).success);
        ClientMessage.InLoginPacket refused = (ClientMessage.InLoginPacket) ClientMessage.ParsePacket(
                packet(104, "0", "Wrong password"));
        assertFalse(refused.success);
        assertEquals(ClientMessage.DOWN_LOGIN, refused.cmd);
        assertEquals("Wrong password", refused.errMsg);
    }

    @Test
    public void listsAreEmptyUntilAVisitorListArrives() {
        assertTrue(app.getOfflineVisitorList().isEmpty());
        assertTrue(app.getChatMeHistoryVisitorList().isEmpty());
    }

    @Test
    public void leftVisitorGoesOfflineAndEndedChatGoesToHistory() {
        loggedIn();
        Visitor leaving = arrive("va");
        Visitor chatting = arrive("vb");
        app.ProcessPacket(packet(110, "va,vz", "1005"));
        assertEquals(Visitor.STATE_LEFT, leaving.State);
        assertEquals(1005000L, leaving.LeftTime.getTime());
        assertTrue(app.getOfflineVisitorList().contains(leaving));
        assertNull(app.getVisitor("vz"));
        assertFalse(app.getOnlineVisitorList().contains(leaving));

        app.ProcessPacket(chat("vb", me) + packet(112, "vb", "1002", "0", "hello"));
        assertEquals(Visitor.STATE_CHATME, chatting.State);
        assertEquals(1, app.getUnreadChatCount());
        app.ProcessPacket(packet(115, "vb", "1003"));
        assertEquals(Visitor.STATE_CHANGEPAGE, chatting.State);
        assertEquals(0, app.getUnreadChatCount());
        assertEquals(1003000L, chatting.LastChatSession.EndTime.getTime());
        assertTrue(app.getChatMeHistoryVisitorList().contains(chatting));
    }

    @Test
    public void chatsOfOtherOperatorsAndTransfers() {
        loggedIn();
        Visitor theirs = arrive("vc");
        app.ProcessPacket(chat("vc", "u-other") + packet(112, "vc", "1002", "0", "not for you"));
        assertEquals(Visitor.STATE_CHATTING, theirs.State);
        assertTrue(theirs.LastChatSession.msgList.isEmpty());
        assertFalse(app.getChatMeVisitorList().contains(theirs));
        app.ProcessPacket(packet(130, "vc", "s1", "sess1", "transcript", "1003")); // another operator's chat record

        app.ProcessPacket(packet(133, "vc", "r9", me, "alice", "Alice", "1004", ""));
        assertEquals(Visitor.STATE_CHATME, theirs.State);
        assertTrue(theirs.ChattedWithMe);
        assertEquals("r9", theirs.LastChatSession.Requestid);

        // transferred away from me: the chat stays in my list, marked as another operator's
        app.ProcessPacket(packet(133, "vc", "r10", "u-other", "bob", "Bob", "1005", ""));
        assertEquals(Visitor.STATE_CHATME, theirs.State);
        assertTrue(theirs.ChattedWithOther);
        assertFalse(theirs.ChattedWithMe);
        assertEquals("u-other", theirs.LastChatSession.Operatorid);
    }

    @Test
    public void onlyALaterLoginOfMeElsewhereStopsMe() {
        loggedIn();
        String key = app.getLoginUser().sessionKey;
        long now = System.currentTimeMillis() / 1000;
        app.ProcessPacket(packet(125, me, "other-key", String.valueOf(now - 60)));
        app.ProcessPacket(packet(125, me, key, String.valueOf(now + 60)));
        app.ProcessPacket(packet(125, "u-other", "other-key", String.valueOf(now + 60)));
        assertFalse(app.getOtherMeLogin());
        app.ProcessPacket(packet(125, me, "other-key", String.valueOf(now + 60)));
        assertTrue(app.getOtherMeLogin());
    }
}
