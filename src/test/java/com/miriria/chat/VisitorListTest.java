/*
 * Checks the visitor tab of a logged-in MainActivity while visitors arrive, leave and are acted on
 * through the server's visitor-side actions. It covers the row contents, the offline list reached
 * by the header button and by swipes, the invite and force-chat menu items, and the away/online
 * status button. Helpers build rows straight from the adapter, synthesize touch events and feed
 * context-menu items to the fragment. Because server events reach the list asynchronously, each
 * test waits with Host.await before asserting.
 */
package com.miriria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.u.FragmentVisitorList;
import com.miriria.chat.u.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The visitor tab against the stand-in's visitors. */
@RunWith(RobolectricTestRunner.class)
public class VisitorListTest {
    private final ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
    private FragmentVisitorList tab;
    private ListView list;

    @After
    public void tearDown() {
        Host.stopService();
    }

    /**
     * Sets tab and list for the helpers below, so it must run first in each test.
     */
    private void open(String account, String password) {
        MainActivity main = Host.login(account, password).get();
        tab = (FragmentVisitorList) Host.tab(main, R.id.widget_footbar_rb1);
        list = tab.getListView();
    }

    /**
     * Builds a new row view with no recycled view, so text checks read exactly what the adapter
     * binds for that position.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A down, one move at the midpoint and an up, 10 ms apart at the same y of 100. For example,
     * swipe(300, 50) passes x = 175 and is a leftward swipe.
     */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /**
     * The fragment finds the row through getMenuInfo, so the menu item supplies the
     * AdapterContextMenuInfo that a long press on that row would give.
     */
    private void menu(int item, int position) {
        tab.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row(position), position, position);
            }
        });
    }

    @Test
    public void arrivingVisitorShowsItsDetails() {
        open("demo:alice", "alice123");
        Host.visitor("arrive", "site", "demo", "ip", "192.0.2.7", "address", "Kyiv UA", "title", "Prices",
                "keyvalue", "cheap shoes");
        Host.await(() -> list.getAdapter().getCount() == 1);
        View row = row(0);
        // Only the first word of the address "Kyiv UA" is shown, and the IP is wrapped in
        // brackets.
        assertEquals("Kyiv", text(row, R.id.tv_address));
        assertEquals("[192.0.2.7]", text(row, R.id.tv_ip));
        assertEquals("Prices", text(row, R.id.tv_page));
        assertEquals("cheap shoes", text(row, R.id.tv_keyvalue));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_keyname).getVisibility());
        // The arrival time is shown as two-digit hours and minutes.
        assertTrue(text(row, R.id.tv_time).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void leftVisitorMovesToOfflineListThatButtonAndSwipeShow() {
        open("demo:alice", "alice123");
        String vid = Host.visitor("arrive", "site", "demo", "address", "Gent BE");
        Host.await(() -> list.getAdapter().getCount() == 1);
        Host.visitor("leave", "vid", vid);
        Host.await(() -> list.getAdapter().getCount() == 0);

        // After the visitor leaves, the header's right button switches the list to show the
        // departed visitor.
        tab.getView().findViewById(R.id.btn_head_right).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gent", text(row(0), R.id.tv_address));
        // A leftward swipe empties the list again and a rightward one brings back the single row.
        swipe(300, 50);
        assertEquals(0, list.getAdapter().getCount());
        swipe(50, 300);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void inviteAndForceChatStartChatsAtServer() {
        open("demo:bob", "bob123");
        Host.visitor("arrive", "site", "demo", "address", "Bern CH");
        Host.await(() -> list.getAdapter().getCount() == 1);
        menu(R.id.invite_chat, 0);
        // Inviting a visitor makes the server start a chat, which must add that visitor to the
        // app's chat-me list.
        Host.await(() -> app.getChatMeVisitorList().size() == 1);

        Host.visitor("arrive", "site", "demo", "address", "Graz AT");
        // Waiting for one row again makes position 0 refer to the newly arrived visitor before
        // force chat is chosen.
        Host.await(() -> list.getAdapter().getCount() == 1);
        menu(R.id.force_chat, 0);
        Host.await(() -> app.getChatMeVisitorList().size() == 2);
    }

    @Test
    public void awayButtonChangesStatusAtServerAndIcon() {
        open("demo:bob", "bob123");
        ImageButton status = (ImageButton) tab.getView().findViewById(R.id.btn_head_left);
        status.performClick();
        Host.await(() -> Host.visitor("operators", "site", "demo").contains("bob away"));
        assertEquals(R.drawable.title_btn_status_away, shadowOf(status.getDrawable()).getCreatedFromResId());
        // Waiting for the app to record the away status makes the second click start from away, so
        // it must switch back to online.
        Host.await(app::isStatusAway);
        status.performClick();
        Host.await(() -> Host.visitor("operators", "site", "demo").contains("bob online"));
        assertEquals(R.drawable.title_btn_status_online, shadowOf(status.getDrawable()).getCreatedFromResId());
    }
}
