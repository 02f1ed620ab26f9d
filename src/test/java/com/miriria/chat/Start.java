package com.miriria.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.miriria.chat.u.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here (README): launches LoginActivity pointed at the chat
 * server stand-in; given -Dlogin=site[:operator] and -Dpassword=... it logs in. It writes a PNG of the
 * screen it reaches (-Dpng, target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String account = System.getProperty("login", "");
        String png = System.getProperty("png", "target/screen.png");
        LoginActivity login = Host.openLogin();
        Activity screen = login;
        if (!account.isEmpty()) {
            Host.typeLogin(login, account, System.getProperty("password", ""));
            Host.await(() -> shadowOf(login).peekNextStartedActivity() != null
                    || login.findViewById(R.id.btnLogin).isEnabled());
            if (shadowOf(login).peekNextStartedActivity() != null) {
                screen = Host.enterMain(login).get();
                Host.await(() -> Host.service.get() != null);
            } else {
                System.out.println("login refused: " + ShadowToast.getTextOfLatestToast());
            }
        }
        Host.writePng(screen, png);
        System.out.println("wrote " + png);
        Host.stopService();
    }
}
