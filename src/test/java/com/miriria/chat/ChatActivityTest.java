/*
 * Drives ChatActivity under Robolectric against the chat server that Host runs. setUp logs an
 * operator in and makes a visitor chat with that operator. It then opens the chat screen for that
 * visitor's vid. Each test acts on one side, either the server's visitor endpoints through
 * Host.visitor or the screen's buttons, and checks the other side. Host.await pumps the main
 * looper while the app's background polling posts results. tearDown destroys the service after
 * every test so its polling does not run on into the next one.
 */
package com.miriria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.u.ChatActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A chat with a visitor played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
    private Visitor visitor;
    private ChatActivity chat;
    private ListView list;

    @Before
    public void setUp() {
        // Login must come first: it creates and starts ClientService, and chattingVisitor waits
        // for that service to deliver the visitor into the app's chat-me list.
        Host.login("demo:bob", "bob123");
        visitor = Host.chattingVisitor("bob", "Turku FI");
        // The activity finds its chat by the "vid" extra. setup() runs it through create, start
        // and resume, so the list view and its adapter exist before any test touches them.
        chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("vid", visitor.vid)).setup().get();
        list = chat.getListView();
    }

    @After
    public void tearDown() {
        Host.stopService();
    }

    private View row(int position) {
        // With a null convertView the adapter inflates a fresh row, so rows can be inspected
        // without laying out the ListView.
        return list.getAdapter().getView(position, null, list);
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.edt_msg)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void visitorTextsPicturesAndFilesAppear() {
        AtomicInteger refreshes = new AtomicInteger();
        // The three visitor messages arrive on background threads, so the test counts the
        // adapter's change notifications and waits until it has seen three.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes.incrementAndGet();
            }
        });
        Host.visitor("say", "vid", visitor.vid, "msg", "<b>hi</b>", "html", "1");
        Host.visitor("picture", "vid", visitor.vid, "url", "https://127.0.0.1:1/photo.png");
        Host.visitor("file", "vid", visitor.vid, "url", "https://127.0.0.1:1/cv.pdf", "name", "cv.pdf");
        Host.await(() -> refreshes.get() == 3);
        assertEquals(3, list.getAdapter().getCount());
        // The message was sent with html=1, so the row shows the text with the markup removed.
        assertEquals("hi", ((TextView) row(0).findViewById(R.id.msg)).getText().toString());
        assertNotNull(row(1).findViewById(R.id.msgImage));
        // A file message row shows the file's URL as its text, not the name sent with it.
        assertEquals("https://127.0.0.1:1/cv.pdf", ((TextView) row(2).findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void operatorTextReachesVisitor() {
        send("How can I help?");
        // The operator's own message is in the list as soon as send returns.
        assertEquals(1, list.getAdapter().getCount());
        // The replies endpoint gives what the visitor received, as operator, kind and text.
        Host.await(() -> Host.visitor("replies", "vid", visitor.vid).equals("bob text How can I help?"));
    }

    @Test
    public void pictureFromGalleryIsUploadedAndShown() {
        chat.findViewById(R.id.btn_sendpic).performClick();
        // The picture button must start a pick for result; its intent is kept so the result can be
        // delivered back to it.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // An 8x8 PNG is registered under a media URI, so the activity gets real image bytes when
        // it opens the picked picture.
        Uri picture = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        // The upload is checked from the visitor's side, where the picture arrives named
        // image.jpg.
        Host.await(() -> Host.visitor("replies", "vid", visitor.vid).startsWith("bob picture image.jpg"));
        chat.findViewById(R.id.btn_send).performClick(); // an empty message only refreshes the list
        assertNotNull(row(0).findViewById(R.id.msgImage));
    }

    @Test
    public void sendingAfterTheChatEndedShowsNotChatme() {
        // Ending the chat from the visitor side puts the app's visitor in STATE_CHANGEPAGE. After
        // that, sending shows the not_chatme toast and the visitor receives nothing, so replies
        // stays empty.
        Host.visitor("end", "vid", visitor.vid);
        Host.await(() -> visitor.State == Visitor.STATE_CHANGEPAGE);
        send("still there?");
        assertEquals(chat.getString(R.string.not_chatme), ShadowToast.getTextOfLatestToast());
        assertEquals("", Host.visitor("replies", "vid", visitor.vid));
    }

    @Test
    public void otherVisitorsMessageShowsHintThatSwitchesChat() {
        // A second visitor chats with the same operator, so its message goes to a chat other than
        // the open one.
        Visitor other = Host.chattingVisitor("bob", "Pula HR");
        Host.visitor("say", "vid", other.vid, "msg", "hello?");
        TextView hint = (TextView) chat.findViewById(R.id.tv_head_hint);
        Host.await(() -> hint.getVisibility() == View.VISIBLE);
        // The hint is the first word of the other visitor's address, a colon and the message.
        // Tapping it swaps the open chat to that visitor, whose single message fills the list.
        assertEquals("Pula:hello?", hint.getText().toString());
        hint.performClick();
        assertEquals("Pula", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void screenWithoutAChatRefusesSendingAndShowsTheChatOnceItStarts() {
        // The app does not know this vid, so the screen has no chat and refuses to send.
        ChatActivity gone = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("vid", "no-such-visitor")).setup().get();
        gone.findViewById(R.id.btn_send).performClick();
        assertEquals(chat.getString(R.string.not_chatme), ShadowToast.getTextOfLatestToast());

        String vid = Host.visitor("arrive", "site", "demo", "address", "Bern CH");
        Host.await(() -> app.getOnlineVisitorList().stream().anyMatch(v -> v.vid.equals(vid)));
        ChatActivity browsing = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("vid", vid)).setup().get();
        // The FAQ is opened while the visitor is only browsing. The chat then starts and a message
        // arrives, and the screen must show it in its chat list. The adapter can still be null at
        // that point, hence the null check.
        browsing.findViewById(R.id.btn_faq).performClick();
        Host.visitor("chat", "vid", vid, "op", "bob");
        Host.visitor("say", "vid", vid, "msg", "anyone?");
        Host.await(() -> browsing.getListView().getAdapter() != null && browsing.getListView().getCount() == 1);
    }

    @Test
    public void faqButtonShowsTheFaqList() {
        chat.findViewById(R.id.btn_faq).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.lv_faqlist).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        ((EditText) chat.findViewById(R.id.edt_msg)).setText("price");
        // A condition that is always true makes await idle the main looper exactly once, so any
        // work posted by the typed text runs before the FAQ list is checked.
        Host.await(() -> true);
        assertTrue(app.getFaqItemList().isEmpty());
        // A second press toggles back from the FAQ list to the chat list.
        chat.findViewById(R.id.btn_faq).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
