/*
 * Drives the settings tab of a logged-in MainActivity through its preference ListView and checks
 * what each row does: the two notification switches, the log upload, the exit button, the record
 * and statistics web tabs, and the default uncaught-exception handler. Every test except the crash
 * one logs in through Host, and tearDown calls Host.stopService after each test. The row positions
 * passed to click follow the preference order: 0 is notifications, 1 is new-visitor notifications
 * and 2 is the log upload.
 */
package com.miriria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.miriria.chat.a.AppConfig;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.u.FragmentSetting;
import com.miriria.chat.u.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The settings, records and statistics tabs, and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
    private MainActivity main;
    private FragmentSetting settings;
    private ListView list;

    @After
    public void tearDown() {
        Host.stopService();
    }

    /**
     * Fills main, settings and list, which click depends on, so a test must call this before
     * clicking any row.
     */
    private ActivityController<MainActivity> open(String account, String password) {
        ActivityController<MainActivity> controller = Host.login(account, password);
        main = controller.get();
        settings = (FragmentSetting) Host.tab(main, R.id.widget_footbar_rb4);
        list = settings.getListView();
        return controller;
    }

    /**
     * Clicks a row with a fresh view built by the adapter, then idles the main looper so any work
     * the click posted has run before the caller asserts. It returns the row's Preference so a
     * later state change, such as re-enabling, can still be checked.
     */
    private Preference click(int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return (Preference) list.getAdapter().getItem(position);
    }

    @Test
    public void notificationSwitchShowsSystemStateAndOpensItsSettings() {
        // Notifications are turned off before login so the switch has to reflect the system state
        // from the moment the tab is built.
        shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        open("demo:alice", "alice123");
        assertFalse(((SwitchPreference) settings.findPreference("canNotify")).isChecked());
        assertEquals("1.0", settings.findPreference("version").getSummary());
        click(0);
        // A click on row 0 hands over to the system notification settings of the app instead of
        // toggling the switch.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void newVisitorNotificationSettingIsSavedAndObeyed() {
        ActivityController<MainActivity> controller = open("demo:alice", "alice123");
        // The new-visitor switch starts on; clicking row 1 turns it off and stores "0" under
        // canNotifyVisitor.
        assertTrue(((SwitchPreference) settings.findPreference("canNotifyVisitor")).isChecked());
        click(1);
        assertEquals("0", AppConfig.getAppConfig(app).get("canNotifyVisitor"));
        // The activity goes to the background here, which is where a new-visitor notification
        // would be posted. The test then waits for the visitor to reach the online list so the
        // check cannot run before the arrival.
        controller.pause().stop();
        String vid = Host.visitor("arrive", "site", "demo", "address", "Nice FR");
        Host.await(() -> app.getOnlineVisitorList().stream().anyMatch(v -> v.vid.equals(vid)));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications().stream().noneMatch(n -> "newvisitor".equals(n.getChannelId())));
    }

    @Test
    public void uploadLogSendsZippedLogAndWaitsAMinute() throws Exception {
        // The server's log upload writes log-<site>-<login>.zip into its store folder, so deleting
        // the file first means a non-empty file can only come from this test.
        File stored = new File("target/stub/store/log-demo-bob.zip");
        Files.deleteIfExists(stored.toPath());
        open("demo:bob", "bob123");
        Preference upload = click(2);
        assertFalse(upload.isEnabled());
        Host.await(() -> stored.length() > 0);
        // ISO-8859-1 turns each byte into one char, so the uncompressed entry name app.log in the
        // zip headers can be found as text.
        assertTrue(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("app.log"));
        Host.tab(main, R.id.widget_footbar_rb0); // leaving the settings within the minute
        // Advancing main-looper time by 60 seconds runs the delayed re-enable, and the row must
        // come back enabled even though the tab was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(upload.isEnabled());
    }

    @Test
    public void exitButtonLogsOutStopsServiceAndEndsApp() {
        open("demo:demo", "demo123");
        settings.getView().findViewById(R.id.btn_head_right).performClick();
        // The server records an operator's status from the last status GET, so "demo offline"
        // appears once the logout has reached it.
        Host.await(() -> Host.visitor("operators", "site", "demo").contains("demo offline"));
        assertEquals("com.miriria.chat.c.ClientService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void recordAndStatisticsTabsLoadSessionPagesAndStepBack() {
        // Uses a local MainActivity; the fields set by open stay unused in this test.
        MainActivity main = Host.login("demo:alice", "alice123").get();
        for (int button : new int[] {R.id.widget_footbar_rb2, R.id.widget_footbar_rb3}) {
            Fragment tab = Host.tab(main, button);
            WebView web = (WebView) tab.getView().findViewById(R.id.webview);
            String expected = button == R.id.widget_footbar_rb2 ? app.getRecordUrl() : app.getTongjiUrl();
            assertEquals(expected, shadowOf(web).getLastLoadedUrl());
            // Both pages are addressed by the session key at the end of the URL, and the server
            // answers such a GET with that operator's records page.
            assertTrue(expected.endsWith(app.getLoginUser().sessionKey));
            // true means the tab loads the link itself; the next assertion checks it went into the
            // same WebView.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, expected + "?page=2"));
            assertEquals(expected + "?page=2", shadowOf(web).getLastLoadedUrl());
            shadowOf(web).pushEntryToHistory(expected); // the page history that the web engine keeps
            shadowOf(web).pushEntryToHistory(expected + "?page=2");
            // With two history entries the header's left button must step back exactly once.
            tab.getView().findViewById(R.id.btn_head_left).performClick();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
        }
    }

    @Test
    public void crashHandlerWritesExceptionIntoLogFolder() throws Exception {
        // Calls the installed default handler directly instead of letting a thread die, then
        // expects exactly one file named crash-… in the log folder.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom in test"));
        File[] crashes = LogHelper.getLogDir(app).listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath())).contains("IllegalStateException: boom in test"));
    }
}
