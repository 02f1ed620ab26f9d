package com.miriria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.view.View;

import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientService;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.u.LoginActivity;
import com.miriria.chat.u.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Logging in and staying connected, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ChatApplication app() {
        return (ChatApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Host.stopService();
    }

    @Test
    public void shortSiteNameIsRefusedAndNothingIsSent() {
        LoginActivity login = Host.openLogin();
        Host.typeLogin(login, "ab", "secret");
        assertEquals(login.getString(R.string.asplogin_length_error), ShadowToast.getTextOfLatestToast());
        assertEquals(ChatApplication.LOGIN_STATUS_FIRST, app().getLoginStatus());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void goodLoginReachesMainScreen() {
        ActivityController<MainActivity> main = Host.login("demo:alice", "alice123");
        assertEquals(ChatApplication.LOGIN_STATUS_OK, app().getLoginStatus());
        assertTrue(main.get().findViewById(R.id.widget_footbar).isShown());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndReenablesForm() {
        LoginActivity login = Host.openLogin();
        Host.typeLogin(login, "demo:alice", "wrong-pass");
        Host.await(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progbar).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void arrivingVisitorReachesAppThroughService() throws Exception {
        Host.login("demo:bob", "bob123");
        String vid = Host.visitor("arrive", "site", "demo", "address", "Lyon FR", "title", "Shop");
        Visitor visitor = Host.await(() -> app().getOnlineVisitorList().stream()
                .filter(v -> v.vid.equals(vid)).findFirst().orElse(null));
        assertEquals("Shop", visitor.PageTitle);

        Host.service.startCommand(0, 2); // started again while running, then stopped: no poller is left
        Host.stopService();
        String later = Host.visitor("arrive", "site", "demo", "address", "Riga LV");
        Thread.sleep(4000);
        assertTrue(app().getOnlineVisitorList().stream().noneMatch(v -> v.vid.equals(later)));
    }

    @Test
    public void reloginKeepsTheSavedOnlineStatus() {
        Host.login("demo:alice", "alice123");
        app().SendLoginLonger("demo", "alice", "alice123"); // as the service does when its keepalive fails
        assertFalse(app().isStatusAway());
        Host.await(() -> shadowOf(app()).getNextStartedService());
        app().SendLoginLonger(); // as a tap on the not-connected hint does
        assertFalse(app().isStatusAway());
        Host.await(() -> shadowOf(app()).getNextStartedService());
    }

    @Test
    public void rotatingTheLoginScreenKeepsTheApp() {
        Robolectric.buildActivity(LoginActivity.class).setup().recreate();
        assertNull(shadowOf(app()).getNextStoppedService());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void secondLoginElsewhereStopsFirstService() throws Exception {
        Host.login("demo:demo", "demo123");
        Thread.sleep(1000); // the server's times are in seconds: the second login must be a later one
        assertTrue(Host.loginElsewhere("demo", "demo", "demo123").contains("\u0006"));
        Intent stopped = Host.await(() -> shadowOf(app()).getNextStoppedService());
        assertEquals(new ComponentName(app(), ClientService.class), stopped.getComponent());
        assertTrue(app().getOtherMeLogin());
        Host.await(() -> shadowOf(app()).getBoundServiceConnections().isEmpty());
        Host.await(() -> ShadowToast.shownToastCount() > 0); // the broadcast follows the stop on the polling thread
    }
}
