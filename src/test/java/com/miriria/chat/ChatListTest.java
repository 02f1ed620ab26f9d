/*
 * Tests the chat tab of MainActivity against the server that Host runs. chatWithMessage logs in
 * and takes the fragment in the main container. It then starts a chat with one visitor and waits
 * until that visitor's message is both a row in the list and the session's current message. Both
 * tests begin with it. tearDown destroys the service after each test so polling stops.
 */
package com.miriria.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.u.ChatActivity;
import com.miriria.chat.u.FragmentChatList;
import com.miriria.chat.u.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The chat tab: this operator's chats, opening one, ending one. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    private final ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
    private MainActivity main;
    private FragmentChatList tab;
    private ListView list;

    @After
    public void tearDown() {
        Host.stopService();
    }

    private Visitor chatWithMessage(String msg) {
        main = Host.login("demo:alice", "alice123").get();
        // Right after login the main container holds the chat list tab, so this cast needs no
        // footbar click.
        tab = (FragmentChatList) main.getSupportFragmentManager().findFragmentById(R.id.ac_main);
        list = tab.getListView();
        Visitor visitor = Host.chattingVisitor("alice", "Faro PT");
        Host.visitor("say", "vid", visitor.vid, "msg", msg);
        // Waiting on currentMsg as well ensures the row reflects the message, not only the start
        // of the chat.
        Host.await(() -> list.getAdapter().getCount() == 1 && msg.equals(visitor.LastChatSession.currentMsg));
        return visitor;
    }

    @Test
    public void chatShowsLastMessageAndUnreadMarkAndOpensOnTap() {
        Visitor visitor = chatWithMessage("is it in stock?");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("is it in stock?", ((TextView) row.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_unreadmsg).getVisibility());

        // Tapping the row must start ChatActivity for that visitor's vid.
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(visitor.vid, opened.getStringExtra("vid"));
    }

    @Test
    public void endChatFromMenuMovesVisitorToHistory() {
        Visitor visitor = chatWithMessage("bye");
        View row = list.getAdapter().getView(0, null, list);
        // RoboMenuItem has no menu info of its own. The override supplies an
        // AdapterContextMenuInfo for row 0, as a long-press on that row would.
        tab.onContextItemSelected(new RoboMenuItem(R.id.end_chat) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        // Ending the chat empties the list. The right header button then switches the tab to
        // history, where the ended visitor comes first.
        Host.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(Visitor.STATE_CHANGEPAGE, visitor.State);
        tab.getView().findViewById(R.id.btn_head_right).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(visitor, app.getChatMeHistoryVisitorList().get(0));
    }
}
