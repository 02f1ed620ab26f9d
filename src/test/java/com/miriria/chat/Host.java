package com.miriria.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.miriria.chat.a.AppConfig;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientService;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.u.LoginActivity;
import com.miriria.chat.u.MainActivity;
import com.squareup.picasso.PicassoProvider;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for the tests and the start: runs the chat server stand-in (stubs/chatserver) in its
 * own JVM, plays its visitors, and does what Android would do beside the app (create the service the app
 * starts and hand its binder to the app's bindService, create Picasso's provider).
 */
public final class Host {
    private static String centre;
    private static final OkHttpClient client = new OkHttpClient();

    public static ServiceController<ClientService> service;

    private Host() {
    }

    /** Starts the stand-in once for this JVM; returns its centre server address. */
    public static synchronized String stubServer() {
        if (centre == null) {
            try {
                String java = ProcessHandle.current().info().command().orElse("java");
                Process process = new ProcessBuilder(java, "stubs/chatserver/ChatServer.java", "--port", "0",
                        "--poll-seconds", "2", "--keystore", "target/stub/server.p12", "--store", "target/stub/store")
                        .redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = out.readLine();
                centre = line.substring(line.indexOf("https://"));
                Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
                drain.setDaemon(true);
                drain.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return centre;
    }

    /** A GET on the stand-in's visitor side, e.g. visitor("arrive", "site", "demo"). */
    public static String visitor(String action, String... params) {
        HttpUrl.Builder url = HttpUrl.get(stubServer()).newBuilder().encodedPath("/visitor/" + action);
        for (int i = 0; i + 1 < params.length; i += 2) url.addQueryParameter(params[i], params[i + 1]);
        return call(new Request.Builder().url(url.build()).build());
    }

    /** A login of an operator made elsewhere, as the app makes it: returns the answer packet. */
    public static String loginElsewhere(String site, String user, String password) {
        HttpUrl url = HttpUrl.get(stubServer()).newBuilder().encodedPath("/chat/").addQueryParameter("site", site)
                .addQueryParameter("user", user).addQueryParameter("status", "online").build();
        RequestBody body = new FormBody.Builder().add("pass", password).build();
        return call(new Request.Builder().url(url).post(body).build());
    }

    private static String call(Request request) {
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the value is there (background threads post to it). */
    public static <T> T await(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Opens the login screen pointed at the stand-in, as the app starts from the launcher. */
    public static LoginActivity openLogin() {
        ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
        AppConfig.getAppConfig(app).set("centerServer", stubServer());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.miriria.chat.com.squareup.picasso");
        service = Robolectric.buildService(ClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class),
                service.get().onBind(null));
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the account into the login form and presses the login button. */
    public static void typeLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.edtAsplogin)).setText(account);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs in through the login screen and returns the main screen that it opens, with ClientService running. */
    public static ActivityController<MainActivity> login(String account, String password) {
        LoginActivity login = openLogin();
        typeLogin(login, account, password);
        return enterMain(login);
    }

    /** After a login that succeeded: starts ClientService with the app's Intent and opens the main screen. */
    public static ActivityController<MainActivity> enterMain(LoginActivity login) {
        Intent main = await(() -> shadowOf(login).getNextStartedActivity());
        Intent start = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        service.withIntent(start).startCommand(0, 1);
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Clicks a footbar button of the main screen and returns the fragment that it shows. */
    public static Fragment tab(MainActivity main, int button) {
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.ac_main);
    }

    /** A visitor arrives and asks to chat with the operator; returns the app's visitor once it is mine. */
    public static Visitor chattingVisitor(String operator, String address) {
        String vid = visitor("arrive", "site", "demo", "address", address, "title", "Pricing", "keyvalue", "chat app");
        visitor("chat", "vid", vid, "op", operator);
        ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
        return await(() -> app.getChatMeVisitorList().stream().filter(v -> v.vid.equals(vid)).findFirst().orElse(null));
    }

    /** Stops the service's polling as Android would when the app stops it. */
    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    public static void writePng(Activity activity, String path) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 480), Math.max(view.getHeight(), 800),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
