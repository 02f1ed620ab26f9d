/*
 * Tests MainActivity's footbar tabs, red dots, exit menu and the notifications that lead back to
 * it, each after a real login through Host. Lifecycles are driven by hand with ActivityController.
 * Several tests pause and stop the main screen before the event they check, then read the posted
 * notification's content intent and build the activity it holds, as a tap would. tearDown destroys
 * the service after each test.
 */
package com.miriria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientService;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.u.ChatActivity;
import com.miriria.chat.u.FragmentChatList;
import com.miriria.chat.u.FragmentRecord;
import com.miriria.chat.u.FragmentSetting;
import com.miriria.chat.u.FragmentTongji;
import com.miriria.chat.u.FragmentVisitorList;
import com.miriria.chat.u.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

/** The main screen: its footbar, red dots, exit menu, and the notifications that lead back to it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.stopService();
    }

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow of the system NotificationManager lists every notification posted
        // so far.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    @Test
    public void footbarSwitchesTheFiveTabs() {
        MainActivity main = Host.login("demo:alice", "alice123").get();
        // Host.tab clicks a footbar button, idles the looper and returns the fragment now in the
        // main container. The last click returns to the chat tab.
        assertTrue(Host.tab(main, R.id.widget_footbar_rb1) instanceof FragmentVisitorList);
        assertTrue(Host.tab(main, R.id.widget_footbar_rb2) instanceof FragmentRecord);
        assertTrue(Host.tab(main, R.id.widget_footbar_rb3) instanceof FragmentTongji);
        assertTrue(Host.tab(main, R.id.widget_footbar_rb4) instanceof FragmentSetting);
        assertTrue(Host.tab(main, R.id.widget_footbar_rb0) instanceof FragmentChatList);
    }

    @Test
    public void redDotsFollowUnreadChatsAndLeaveMessages() {
        ActivityController<MainActivity> main = Host.login("demo:alice", "alice123");
        View chatDot = main.get().findViewById(R.id.widget_footbar_red0);
        Visitor visitor = Host.chattingVisitor("alice", "Porto PT");
        // A new chat without a message leaves the chat dot hidden; only the visitor's message
        // shows it.
        assertEquals(View.GONE, chatDot.getVisibility());
        Host.visitor("say", "vid", visitor.vid, "msg", "hello");
        Host.await(() -> chatDot.getVisibility() == View.VISIBLE);

        // reading the chat clears the dot when the main screen comes back
        main.get().setStartOtherActivity();
        // The main screen is stopped while the chat screen opens and goes back. It is then
        // restarted, and on return the dot must be cleared.
        main.pause().stop();
        Intent open = new Intent(app, ChatActivity.class).putExtra("vid", visitor.vid);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        chat.get().findViewById(R.id.btn_head_left).performClick();
        chat.pause().stop().destroy();
        main.restart().start().resume();
        assertEquals(View.GONE, chatDot.getVisibility());

        // A left message from the visitor side must light the dot of the second footbar slot.
        Host.visitor("leavemsg", "site", "demo");
        Host.await(() -> main.get().findViewById(R.id.widget_footbar_red2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void exitMenuLogsOutStopsServiceAndEndsApp() {
        MainActivity main = Host.login("demo:bob", "bob123").get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        // Logout is checked on the server, whose operators list must show the operator offline.
        Host.await(() -> Host.visitor("operators", "site", "demo").contains("bob offline"));
        assertEquals(ClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // ShadowProcess records the kill instead of performing it, so the test can still assert
        // afterwards.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void newVisitorNotificationOpensVisitorTab() {
        // The main screen is put in the background before the visitor arrives.
        Host.login("demo:alice", "alice123").pause().stop();
        Host.visitor("arrive", "site", "demo", "address", "Oslo NO");
        // Only a notification on the newvisitor channel counts.
        Notification n = Host.await(() -> notifications().getAllNotifications().stream()
                .filter(x -> "newvisitor".equals(x.getChannelId())).findFirst().orElse(null));
        // getSavedIntent gives the Intent inside the PendingIntent, so the screen it would open is
        // built directly.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals(R.id.widget_footbar_rb1, ((RadioGroup) opened.findViewById(R.id.widget_footbar)).getCheckedRadioButtonId());
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.ac_main) instanceof FragmentVisitorList);
    }

    @Test
    public void backgroundMessageNotificationOpensThatChat() {
        ActivityController<MainActivity> main = Host.login("demo:alice", "alice123");
        Visitor visitor = Host.chattingVisitor("alice", "Riga LV");
        main.pause().stop();
        Host.visitor("say", "vid", visitor.vid, "msg", "anyone there?");
        Notification n = Host.await(() -> notifications().getAllNotifications().stream()
                .filter(x -> "newchatmsg".equals(x.getChannelId())).findFirst().orElse(null));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(n.contentIntent).getSavedIntent())
                .setup().get();
        // The title is the first word of the visitor's address. The one message that arrived while
        // the screen was stopped is listed.
        assertEquals("Riga", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals(1, chat.getListView().getAdapter().getCount());
    }
}
