/*
 * Holds the process-wide state of an operator chat client: the signed-in user, a master list of
 * visitors with their chat sessions, unread counters, FAQ items and the online/away status. Login
 * runs on a background thread in two HTTP steps, first looking up a per-site server and then
 * posting the credentials. Network failures are retried; on success the client loads visitors and
 * FAQ items and starts the keep-alive service. Text handed to ProcessPacket is parsed and
 * dispatched to handlers that update visitorList and then send a local broadcast carrying a
 * command code so screens can refresh. Screens read filtered, newest-first views of visitorList
 * through the getters.
 */
package com.miriria.chat.a;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.Xml;

import androidx.core.app.NotificationCompat;

import com.miriria.chat.R;
import com.miriria.chat.c.ChatMsgItem;
import com.miriria.chat.c.ChatSession;
import com.miriria.chat.c.ClientMessage;
import com.miriria.chat.c.ClientService;
import com.miriria.chat.c.FaqItem;
import com.miriria.chat.c.MyBase64;
import com.miriria.chat.c.User;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.common.NetHelper;
import com.miriria.chat.common.StringUtils;
import com.miriria.chat.common.UIHelper;
import com.miriria.chat.u.ChatActivity;
import com.miriria.chat.u.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 全局应用对象：保存登录状态、访客列表和会话，并负责与服务器通信。
 */
public class ChatApplication extends Application {

    private static final String TAG = "APP";

    //消息广播
    public static final String BROADCAST_SERVICEMSG = "com.miriria.chat.pushmsg";

    //用于广播具体动作，配合BROADCAST_SERVICEMSG来使用，获取指定命令的广播
    public static final String MSGCMD = "com.miriria.chat.msgcmd";

    private static final int RELOGIN_COUNT_MAX = 1000 ; //重新登录最大次数
    private static final int RELOGIN_INNER_COUNT_MAX = 6 ; //达到此次数后通知网络未连接
    /**
     * With the 10000 ms wait, the 1000-retry cap of long login mode means roughly 10000 seconds,
     * close to three hours, of retrying before SendLogin gives up.
     */
    private static final int SLEEP_TIME_RELOGIN = 10000 ; //重新登录等待时间（毫秒）

    private String loginServer;
    /**
     * Set in onCreate; SetUserInfo replaces it with the stored "centerServer" setting when that
     * setting is non-empty. Only the first login step uses it.
     */
    private String centerServer;
    /**
     * Handed to ClientService as an extra in StartKeepalive; a successful login replaces it with
     * the session key.
     */
    private String subId = "androidsub";
    /**
     * Stays null until SetUserInfo runs. StartKeepalive, SendLogin, the URL getters and several
     * packet handlers dereference it, so SetUserInfo (directly or through SendLoginLonger with
     * credentials) must come first.
     */
    private User user = null;
    /**
     * Master visitor list. It is replaced whole when a visitor-list document starts, and it is
     * appended to by ADD and CHAT packets. This class never removes entries; departed visitors are
     * only marked STATE_LEFT.
     */
    private List<Visitor> visitorList = new ArrayList<Visitor>();
    /**
     * Count from the login reply, replaced by each DOWN_LEAVEMSG_COUNT packet.
     */
    private int LeaveMsgNum = 0;
    /**
     * Raw FAQ response from the last fetch, kept after parsing.
     */
    private String faqxml = "";

    public static final int LOGIN_STATUS_FIRST = 0; //未登录
    public static final int LOGIN_STATUS_WRONG = 1; //登录出错
    public static final int LOGIN_STATUS_LOGINING = 2; //正在登录
    public static final int LOGIN_STATUS_OK = 3; //登录成功
    /**
     * ProcessPacket drops every packet unless this is LOGIN_STATUS_OK. SendLogin sets it to
     * LOGINING before any network call, so readers see a login in progress.
     */
    private int loginStatus = LOGIN_STATUS_FIRST;
    private int reloginCount = 0; //重新登录计数
    private int reloginsleeptime = 0; //重新登录等待时间
    /**
     * One-shot flag consumed by isAlreadyAutoChkUpdate.
     */
    private boolean alreadyAutoChkUpdate = false;
    private boolean isSendLoginLonger = false; //是否是长时间登录模式
    /**
     * Mirror of the persisted "status" setting. statusStr is sent as the status query parameter of
     * the login request.
     */
    private boolean statusAway = false;
    private String statusStr = "online";

    /**
     * Reusable result buffers for the four list getters. Each getter clears and refills its buffer
     * and returns that same object, so a list obtained earlier changes on the next call of the
     * same getter.
     */
    private List<Visitor> chatMeHistoryVisitorList = new ArrayList<Visitor>();
    private List<Visitor> chatMeVisitorList = new ArrayList<Visitor>();
    private List<Visitor> offlineVisitorList = new ArrayList<Visitor>();
    private List<Visitor> onlineVisitorList = new ArrayList<Visitor>();

    /**
     * Null until the first FAQ document of more than 10 characters is parsed; callers of
     * getFaqItemList must handle null.
     */
    private List<FaqItem> faqItemList = null;
    /**
     * Set by RunBackground and cleared by CleanNotification. While true, new visitors and messages
     * raise system notifications, and every incoming message counts as unread.
     */
    private boolean isRunbackground = false;
    /**
     * Counts visitors with unread messages, not messages. It rises only when a visitor's
     * unreadMsgCount goes from 0 to 1, and each decrement is guarded so it never drops below zero.
     */
    private int unreadChatCount = 0;
    /**
     * curChatVisitor and inActivityChat describe the open chat screen. In the foreground, messages
     * from that visitor are not counted as unread.
     */
    private Visitor curChatVisitor = null;
    private boolean inActivityChat = false;
    /**
     * Set when the same account logs in elsewhere; nothing in this class clears it.
     */
    private boolean otherMeLogin = false;
    private boolean screenOn = true;
    /**
     * Loaded in onCreate from the "canNotifyVisitor" setting; defaults to true on first run.
     */
    private boolean canNotifyVisitor;

    /**
     * Set when the binding connects and cleared on disconnect. ServiceStartForeground does nothing
     * while this is null.
     */
    private ClientService clientService = null;
    /**
     * Prevents binding twice in StartKeepalive and unbinding an unbound service in StopKeepalive.
     */
    private boolean serviceBound = false;

    /**
     * Read from the package info during each login and sent as version parameters of the login
     * request.
     */
    private int curVersionCode;
    private String curVersionName;

    /**
     * 对所用关联keeplive的服务的引用，用于获取对ClientService.java的引用
     */
    private ServiceConnection onService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            LogHelper.i(TAG, "onServiceConnected");
            // The cast only works for the service's own local binder. As soon as the reference
            // exists, the service is moved to the foreground with a notification that opens
            // MainActivity.
            clientService = ((ClientService.LocalBinder) binder).getService();
            ServiceStartForeground(MainActivity.class);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            LogHelper.i(TAG, "onServiceDisconnected");
            // Until the binding reconnects, ServiceStartForeground builds its notification but
            // cannot post it.
            clientService =  null;
        }
    };

    /**
     * Persisted key/value settings, created in onCreate before any setter here can write to it.
     */
    private AppConfig appConfig;

    /**
     * Tracks whether the screen is on. Connectivity changes are also delivered here but return
     * immediately without effect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                LogHelper.i(TAG, "ACTION_SCREEN_ON");
                // Switching the screen on stops any notification sound that is still playing.
                UIHelper.NotificationSoundStop(context);
                screenOn = true;
                return ;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                LogHelper.i(TAG, "ACTION_SCREEN_OFF");
                screenOn = false;
                return ;
            }
        }
    };

    /**
     *对访客进行排序的辅助类，按访问时间降序
     */
    Comparator<Visitor> comparatorCreateTime = new Comparator<Visitor>() {
        @Override
        public int compare(Visitor v1, Visitor v2) {
            // Comparing v2 to v1 reverses natural order, so the newest creation time sorts first;
            // a null CreateTime throws NullPointerException during sorting.
            return v2.CreateTime.compareTo(v1.CreateTime);
        }
    };

    /**
     *对访客进行排序的辅助类，按最后活跃时间降序
     */
    Comparator<Visitor> comparatorLastActiveTime = new Comparator<Visitor>() {
        @Override
        public int compare(Visitor v1, Visitor v2) {
            // Newest activity first. Each of the four list getters sorts with this comparator, so
            // every visitor in visitorList needs a non-null LastActiveTime.
            return v2.LastActiveTime.compareTo(v1.LastActiveTime);
        }
    };

    @Override
    public void onCreate() {
        LogHelper.i(TAG, "onCreate");
        super.onCreate();

        //设置异常捕获，将异常写入到log文件夹下

        AppCrashHandler crashHandler = AppCrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        // On Android O and later, a notification channel must exist before a notification posted
        // to it can appear, so this runs before any notification is built.
        UIHelper.createNotificationChannel(this);

        // The decoded center server is also the first loginServer, so requests made before a
        // successful lookup go to it.
        centerServer = MyBase64.decode(new char[]{});
        loginServer = centerServer;
        LogHelper.i(TAG, "onCreate centerServer=" + centerServer);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on the application, so it receives events for the whole process lifetime and
        // is unregistered only in onTerminate.
        registerReceiver(receiver, filter);

        appConfig = AppConfig.getAppConfig(this);
        // Each start resets the stored status to online. SendLoginLonger therefore reads "online"
        // unless SendStatus(away) has succeeded since this start.
        appConfig.set("status", "online");
        String str = appConfig.get("canNotifyVisitor");
        // An empty stored value means the setting was never written; it is stored as "1" so
        // visitor notifications default to on.
        if (str.equals("")) {
            appConfig.set("canNotifyVisitor", "1");
            str = "1";
        }
        canNotifyVisitor = str.equals("1");

        LogHelper.i(TAG, "onCreate finished");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        LogHelper.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(config);
    }

    @Override
    public void onLowMemory() {
        LogHelper.i(TAG, "");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() // 程序终止的时候执行
    {
        LogHelper.i(TAG, "onTerminate");
        unregisterReceiver(receiver);
        super.onTerminate();
    }

    /**
     * Passes the servers, credentials and subId to ClientService as extras. startService keeps the
     * service running independently of binding, and bindService provides the local reference
     * needed for the foreground notification. SendLogin calls this from its background thread
     * after a successful login.
     */
    public void StartKeepalive(){
        LogHelper.i(TAG, "StartKeepalive");
        Intent i = new Intent(this, ClientService.class);
        i.putExtra("centerServer", centerServer);
        i.putExtra("loginServer", loginServer);
        i.putExtra("asplogin", user.asplogin);
        i.putExtra("userlogin", user.userlogin);
        i.putExtra("password", user.password);
        i.putExtra("subId", subId);
        startService(i);
        // serviceBound takes bindService's result, so a failed bind is attempted again on the next
        // call rather than marked done.
        if (!serviceBound) serviceBound = bindService(i, onService, BIND_AUTO_CREATE);
    }
    /**
     * Both steps are needed: a started service that is still bound with BIND_AUTO_CREATE keeps
     * running until it is also unbound.
     */
    public void StopKeepalive(){
        LogHelper.i(TAG, "StopKeepalive");
        Intent stopIntent = new Intent( this, ClientService.class);
        stopService(stopIntent);
        if (serviceBound) {
            unbindService(onService);
            serviceBound = false;
        }
    }

    /**
     * Every local event uses the single action BROADCAST_SERVICEMSG. Receivers tell events apart
     * by the int extra MSGCMD and read the optional strings key1 and key2; for example, a
     * successful login sends DOWN_LOGIN with key1 "1" and the server's message in key2.
     */
    private final void Broadcast(int cmd){
        Intent intent = new Intent(BROADCAST_SERVICEMSG);  //意图名为对应的常量
        intent.putExtra(MSGCMD, cmd);
        sendBroadcast(intent);  //发送广播
    }
    private final void Broadcast(int cmd, String arg1){
        Intent intent = new Intent(BROADCAST_SERVICEMSG);  //意图名为对应的常量
        intent.putExtra(MSGCMD, cmd);
        intent.putExtra("key1", arg1);
        sendBroadcast(intent);  //发送广播
    }
    private final void Broadcast(int cmd, String arg1, String arg2){
        Intent intent = new Intent(BROADCAST_SERVICEMSG);  //意图名为对应的常量
        intent.putExtra(MSGCMD, cmd);
        intent.putExtra("key1", arg1);
        intent.putExtra("key2", arg2);
        sendBroadcast(intent);  //发送广播
    }

    /**
     * Only clears isRunbackground, so later visitors and messages stop producing notifications and
     * are counted as in the foreground.
     */
    public void CleanNotification() {
        LogHelper.i(TAG, "CleanNotification");
        isRunbackground = false;
    }

    public void RunBackground()
    {
        LogHelper.i(TAG, "RunBackground");
        isRunbackground = true;
    }

    /**
     * Builds the persistent running-in-background notification whose tap opens the given activity.
     * R.string.app_name serves only as the non-zero notification id required by startForeground.
     * The O and later branch names the channel "default"; older versions use the channel-less
     * builder and set the legacy flags by hand.
     */
    public void ServiceStartForeground(Class<?> activity){
        LogHelper.i(TAG, "ServiceStartForeground");
        Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(this, "default")
                    .setSmallIcon(R.drawable.notify_general)
                    .setContentTitle(getResources().getString(R.string.running_background))
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(getPendingIntent(activity))
                    .build();
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notify_general)
                    .setContentTitle(getResources().getString(R.string.running_background))
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(getPendingIntent(activity))
                    .build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        if (clientService != null) {
            clientService.startForeground(R.string.app_name, notification);
        }
    }
    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls for the same activity reuse one
     * PendingIntent. Android 12 and later require an explicit mutability flag, hence
     * FLAG_IMMUTABLE.
     */
    private PendingIntent getPendingIntent(Class<?> activity){
        Intent intent = new Intent(this, activity);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Raises a notification only while running in the background with visitor notifications
     * enabled; in the foreground, new visitors appear through the DOWN_VISITOR_ADD broadcast
     * alone. The notification opens MainActivity with the extra fragment=1.
     */
    private void NotifyNewVisitor(Visitor visitor) {
        LogHelper.i(TAG, "NotifyNewVisitor");
        if (isRunbackground) {
            if (getCanNotifyVisitor()) {
                Intent intent = new Intent(this, MainActivity.class);
                String str = visitor.getAddressShort();
                intent.putExtra("fragment", 1);
                LogHelper.i(TAG, "NotifyNewVisitor 后台运行");
                UIHelper.NotificationIcon(this, "", str, intent, "newvisitor", 1);

            }
        }
    }

    public boolean getCanNotifyVisitor() {
        return canNotifyVisitor;
    }

    /**
     * Persists "1" or "0", the same values onCreate reads back. A null argument throws on
     * unboxing.
     */
    public void setCanNotifyVisitor(Boolean canNotifyVisitor) {
        this.canNotifyVisitor = canNotifyVisitor;
        if (canNotifyVisitor) {
            appConfig.set("canNotifyVisitor", "1");
        } else {
            appConfig.set("canNotifyVisitor", "0");
        }
    }

    /**
     * Compresses the local log and posts it as a multipart upload to loginServer. The call is
     * asynchronous and its outcome is only logged; if the compressed file does not exist, nothing
     * is sent.
     */
    public void uploadLog() {
        LogHelper.i(TAG, "uploadLog");
        File file = LogHelper.compressLogFile();
        if(file.exists()){
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            builder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")));
            MultipartBody multipartBody = builder.build();
            Request request = new Request.Builder()
                    .url(loginServer + "/c/aphonelog.php")
                    .post(multipartBody)
                    .build();

            NetHelper.getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogHelper.i(TAG, "uploadLog onFailure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body and closes it.
                    LogHelper.i(TAG, "uploadLog onResponse" + response.body().string());
                }
            });
        }
    }

    /**
     * Counts an unread message and, in the background, posts a notification. Example, in the
     * background: a visitor with 0 unread gets a message, unreadChatCount goes 0→1 and
     * unreadMsgCount becomes 1; a second message makes unreadMsgCount 2 while unreadChatCount
     * stays 1.
     */
    private void NotifyNewMessage(Visitor visitor, String msg){
        LogHelper.i(TAG, "NotifyNewMessage");
        if (isRunbackground) {
                if (visitor.unreadMsgCount == 0){
                    unreadChatCount++;
                }
                visitor.unreadMsgCount ++;

            String str = visitor.getAddressShort() + ": " + msg;

            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("vid", visitor.vid);
            // The notification id is vid.hashCode(), a number tied to each visitor, and tapping it
            // opens ChatActivity with that vid.
            UIHelper.NotificationIcon(this,
                    getResources().getString(R.string.visitor) + " " +
                    visitor.getAddressShort(), str,
                    intent, "newchatmsg", visitor.vid.hashCode());
        } else {
            // Reduces to !inActivityChat || visitor != curChatVisitor. Visitor objects are
            // compared by reference, so only the visitor object held as curChatVisitor is exempt
            // from counting.
            if (!inActivityChat || (inActivityChat && visitor != curChatVisitor) ) {
                if (visitor.unreadMsgCount == 0){
                    unreadChatCount++;
                }
                visitor.unreadMsgCount ++;
            }
        }
    }

    /**
     * Replaces the credentials and clears the session fields of an existing user object, so a new
     * account does not inherit the previous session key, ids or login time. The object itself is
     * reused, so any caller that kept a reference through getLoginUser sees the new values.
     */
    public void SetUserInfo(String asplogin, String userlogin, String password) {
        // A non-empty stored "centerServer" setting overrides the value decoded in onCreate for
        // the next login.
        if (appConfig.get("centerServer").length() > 0) centerServer = appConfig.get("centerServer");
        if(user == null){
            user = new User(asplogin, userlogin, password);
        }else{
            user.asplogin = asplogin;
            user.userlogin = userlogin;
            user.password = password;
            user.sessionKey = "";
            user.aspid = "";
            user.userid = "";
            user.username = "";
            user.loginTime = null;
            user.faqUrl = "";
        }
    }

    /**
     * Short mode, used by the login screen. It keeps whatever statusStr already holds, waits 5 s
     * between retries and stops at the 6th consecutive network failure. Trace: failures 1–5 each
     * sleep 5 s and retry; failure 6 broadcasts "network not connected", resets the counter and
     * returns, so there are six attempts and about 25 s of waiting.
     */
    public void SendLoginShorter() {
        isSendLoginLonger = false;
        SendLogin();
    }
    /**
     * Long mode reads the persisted status first. Network failures are retried every 10 s up to
     * RELOGIN_COUNT_MAX times, and "network not connected" is broadcast at the 6th failure without
     * stopping the retries.
     */
    public void SendLoginLonger() {
        LogHelper.i(TAG, "SendLoginLonger");
        isSendLoginLonger = true;

        statusStr = appConfig.get("status");
        LogHelper.i(TAG, "statusStr=" + statusStr);
        // A missing value and any value other than "away" both mean online.
        if (statusStr == null) {
            statusAway = false;
            statusStr = "online";
        } else if (statusStr.equals("away")) {
            statusAway = true;
            statusStr = "away";
        } else {
            statusAway = false;
            statusStr = "online";
        }

        SendLogin();
    }
    /**
     * Same as the no-argument overload but installs the new credentials first, so the login and
     * the keep-alive service use them.
     */
    public void SendLoginLonger(String asplogin, String userlogin, String password) {
        LogHelper.i(TAG, "SendLoginLonger(String asplogin, String userlogin, String password)");
        isSendLoginLonger = true;

        SetUserInfo(asplogin, userlogin, password);

        statusStr = appConfig.get("status");
        LogHelper.i(TAG, "statusStr=" + statusStr);
        if (statusStr == null) {
            statusAway = false;
            statusStr = "online";
        } else if (statusStr.equals("away")) {
            statusAway = true;
            statusStr = "away";
        } else {
            statusAway = false;
            statusStr = "online";
        }

        SendLogin();
    }
    /**
     * Each call starts a new thread. That thread looks up the site's server, posts the credentials
     * there, and on success fills user, loads visitors and FAQ, broadcasts DOWN_LOGIN with "1" and
     * starts the keep-alive service. A network failure sleeps and calls SendLogin again, which
     * starts a fresh thread while the current one ends, so retries do not deepen one stack. Any
     * other failure broadcasts DOWN_LOGIN with "0" and the error text.
     */
    private void SendLogin(){

        // 创建一个Runnable实例
        Runnable sendRunnable = new Runnable(){
            @Override
            public void run() {
                boolean isNetErr = false;
                String action = centerServer + String.valueOf(new char[]{});
                action = HttpUrl.parse(action).newBuilder()
                        .addQueryParameter("site", user.asplogin)
                        .build().toString();
                loginStatus = LOGIN_STATUS_LOGINING;
                LogHelper.i(TAG, "SendLogin send loginserver url");
                String response = NetHelper.httpGet(action);
                // ParsePacket returning null is treated as a network error and goes to the retry
                // path, while a parsed reply with success false is treated as an account problem
                // that is not retried.
                ClientMessage.InLoginServerPacket loginServerPacket = (ClientMessage.InLoginServerPacket) ClientMessage.ParsePacket(response);
                String msg = "";

                if (loginServerPacket == null){
                    //loginserver url 网络访问错误
                    LogHelper.i(TAG, "SendLogin send loginserver url err：network err");
                    loginStatus = LOGIN_STATUS_WRONG;
                    isNetErr = true;

                } else {
                    if (!loginServerPacket.success) {
                        //loginserver url 出错，没有这个id
                        LogHelper.i(TAG, "SendLogin send loginserver url err：no such id");
                        loginStatus = LOGIN_STATUS_WRONG;
                        msg = "登录信息有误";

                    } else {
                        // The lookup reply names the server for the rest of the session; the
                        // scheme is rewritten so later requests use HTTPS.
                        loginServer = loginServerPacket.loginServer.replaceFirst("http://", "https://");

                        LogHelper.i(TAG, "SendLogin send loginserver url ok = " + response);
                        try {
                            // Read fresh on every login; if the package lookup fails, the previous
                            // values, or 0 and null on first use, are sent.
                            PackageInfo mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            curVersionName = mPackageInfo.versionName;
                            curVersionCode = mPackageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace(System.err);
                        }

                        action = loginServer + String.valueOf(new char[]{});
                        // Only the password travels in the POST body; site, user, status and
                        // version go in the query string.
                        action = HttpUrl.parse(action).newBuilder()
                                .addQueryParameter("site", user.asplogin)
                                .addQueryParameter("user", user.userlogin)
                                .addQueryParameter("status", statusStr)
                                .addQueryParameter("app", "ibangkf-android")
                                .addQueryParameter("", curVersionName)
                                .addQueryParameter("vercode", String.valueOf(curVersionCode))
                                .build().toString();

                        RequestBody body = new FormBody.Builder().add("pass", user.password).build();

                        response = NetHelper.httpPost(action, body);
                        ClientMessage.InLoginPacket loginPacket = (ClientMessage.InLoginPacket) ClientMessage.ParsePacket(response);
                        LogHelper.i(TAG, "SendLogin send login url");

                        if (loginPacket == null){
                            //login url 网络访问错误
                            LogHelper.i(TAG, "SendLogin send login url err：network err");
                            loginStatus = LOGIN_STATUS_WRONG;
                            isNetErr = true;
                        } else {
                            if (!loginPacket.success) {
                                //login url 登入失败
                                LogHelper.i(TAG, "SendLogin send login url err：" + loginPacket.errMsg);
                                loginStatus = LOGIN_STATUS_WRONG;
                                msg = loginPacket.errMsg;
                            } else {
                                //登入成功
                                LogHelper.i(TAG, "SendLogin send login url success");
                                loginStatus = LOGIN_STATUS_OK;

                                // Copies the session from the login reply. sessionKey also becomes
                                // subId, which StartKeepalive passes to the service.
                                user.sessionKey = loginPacket.sessionKey;
                                user.aspid = loginPacket.aspid;
                                user.asplogin = loginPacket.asplogin;
                                user.userid = loginPacket.userid;
                                user.userlogin = loginPacket.userlogin;
                                user.username = loginPacket.username;
                                user.isadmin = loginPacket.isadmin;
                                user.privileges = loginPacket.privileges;
                                user.loginTime = new Date();
                                user.faqUrl = loginPacket.faqfile;
                                LeaveMsgNum = loginPacket.LeaveMsgNum;
                                subId = loginPacket.sessionKey + "";

                                // A success ends any retry sequence and starts a fresh unread
                                // count, because the visitor list is about to be replaced.
                                reloginCount = 0;
                                unreadChatCount = 0;

                                //登入成功后立刻获取访客列表
                                SendGetVisitorList();
                                SendGetFAQFromUrl();
                                Broadcast(ClientMessage.DOWN_LOGIN, "1", loginPacket.errMsg);

                                LogHelper.i(TAG, "SendLogin will call StartKeepalive()");
                                // StartKeepalive is called only after user, subId and loginServer
                                // hold the new session, because it copies them into the service
                                // intent.
                                StartKeepalive();

                            }
                        }
                    }
                }

                //网络检查，如果是网络错误，则尝试重试
                if (loginStatus == LOGIN_STATUS_WRONG) {
                    // Retry path. The counter counts consecutive network failures across the chain
                    // of threads, and the status goes back to LOGINING, so during the waits a
                    // failed attempt still reads as a login in progress.
                    if (isNetErr) {
                        //重新登录
                        LogHelper.i(TAG, "SendLogin network err reloginCount=" + String.valueOf(reloginCount));
                        if (reloginCount < RELOGIN_COUNT_MAX){
                            reloginCount ++;
                            loginStatus = LOGIN_STATUS_LOGINING;

                            // Fires exactly once per sequence, at the 6th failure. Long mode keeps
                            // retrying after telling the UI; short mode stops here.
                            if (reloginCount == RELOGIN_INNER_COUNT_MAX) {
                                Broadcast(ClientMessage.DOWN_LOGIN, "0", getResources().getString(R.string.network_not_connected));
                                if (isSendLoginLonger == false) {
                                    reloginCount = 0;
                                    return;
                                }
                            }
                            if (reloginCount >= RELOGIN_INNER_COUNT_MAX) {
                                reloginsleeptime = SLEEP_TIME_RELOGIN;
                            } else {
                                reloginsleeptime = SLEEP_TIME_RELOGIN;
                            }
                            // Short mode overrides the wait with 5 s, so the login screen reports
                            // failure sooner.
                            if (isSendLoginLonger == false) {
                                reloginsleeptime = 5000; // 非长时间模式（登录界面），则试5秒
                            }

                            // An interrupt only cuts the wait short; the retry still happens.
                            try {
                                Thread.sleep(reloginsleeptime);
                            } catch (InterruptedException e) {
                            }
                            SendLogin();
                        } else {
                            // Reached after RELOGIN_COUNT_MAX retries have failed; the counter is
                            // reset so a later login starts a full new sequence.
                            LogHelper.i(TAG, "SendLogin network err，exceed max retry");
                            reloginCount = 0;
                            loginStatus = LOGIN_STATUS_WRONG;
                            Broadcast(ClientMessage.DOWN_LOGIN, "0", getResources().getString(R.string.network_not_connected));
                        }
                    } else {
                        //系统问题，如用户名或密码错误，或版本过低，直接中断
                        LogHelper.i(TAG, "SendLogin login info err or version too old");
                        reloginCount = 0;
                        loginStatus = LOGIN_STATUS_WRONG;
                        Broadcast(ClientMessage.DOWN_LOGIN, "0", msg);
                    }
                }
            }
        };

        // 将Runnable实例包装成一个Thread对象
        Thread sendThread = new Thread(sendRunnable);
        // 执行Thread所对应的线程
        sendThread.start();

    }

    /**
     * Fetches the FAQ document on its own thread and rebuilds faqItemList with a pull parser. One
     * element kind sets the current catalog from its first attribute. Elements of the second kind
     * become FaqItems tagged with that catalog, with the first attribute as title and the element
     * text as content.
     */
    public void SendGetFAQFromUrl(){
        LogHelper.i(TAG, "SendGetVisitorList");
        // 创建一个Runnable实例
        Runnable sendRunnable = new Runnable(){
            @Override
            public void run() {
                faqxml  = NetHelper.httpGet(loginServer + String.valueOf(new char[]{}));
                // A reply of 10 characters or fewer counts as no FAQ. For example, "-1" has length
                // 2, so the existing list is kept and nothing is broadcast.
                if (faqxml.length() > 10){
                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    try {
                        xmlPullParser.setInput(new ByteArrayInputStream(faqxml.getBytes()), "UTF-8");
                        int eventType = xmlPullParser.getEventType();
                        String catalog = "";
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_DOCUMENT:
                                    // The list is replaced, not cleared, so a caller holding the
                                    // old list keeps the old items; a caller reading during
                                    // parsing sees the new list while it is still filling.
                                    faqItemList = new ArrayList<FaqItem>();
                                    break;
                                case XmlPullParser.START_TAG:
                                    String name = xmlPullParser.getName();
                                    if ("".equals(name)) {
                                        catalog = xmlPullParser.getAttributeValue(0);
                                    } else if ("".equals(name)) {
                                        FaqItem faqItem = new FaqItem();
                                        faqItem.catalog = catalog;
                                        faqItem.title = xmlPullParser.getAttributeValue(0);
                                        // nextText moves the parser to the element's end tag, so
                                        // the next() at the bottom of the loop continues after it.
                                        faqItem.content = xmlPullParser.nextText();
                                        faqItemList.add(faqItem);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            eventType = xmlPullParser.next();
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                    // Broadcast even after a parse error, with whatever items were collected
                    // before it.
                    Broadcast(ClientMessage.UP_FAQFROMURL);

                }
            }
        };

        // 将Runnable实例包装成一个Thread对象
        Thread sendThread = new Thread(sendRunnable);
        // 执行Thread所对应的线程
        sendThread.start();
    }

    /**
     * Runs on the caller's thread, which is the login thread, and rebuilds visitorList from the
     * server's visitor document. An empty reply, "-1" or an unparsable packet leaves the current
     * list untouched. Each visitor element carries its fields as positional attributes 0 to 16, so
     * their order is part of the contract with the server.
     */
    private void SendGetVisitorList(){
        LogHelper.i(TAG, "SendGetVisitorList");

        String response = NetHelper.httpGet(loginServer + String.valueOf(new char[]{}));
        if (response.length()==0 || response.equals("-1")){return;}

        ClientMessage.InVisitorAllPacket inPacket = (ClientMessage.InVisitorAllPacket) ClientMessage.ParsePacket(response);
        if (inPacket == null){return;}

        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new ByteArrayInputStream(inPacket.xmlstr.getBytes()), "UTF-8");
            int eventType = xmlPullParser.getEventType();
            Visitor visitor = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The list is replaced at document start, so a parse error midway leaves
                        // only the visitors completed before it.
                        visitorList = new ArrayList<Visitor>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("".equals(xmlPullParser.getName())) {
                            visitor = new Visitor();
                            visitor.State = Visitor.STATE_NEW;
                            visitor.vid = xmlPullParser.getAttributeValue(0);
                            // These attributes are in seconds and are multiplied to milliseconds;
                            // for example, 1500 becomes 1500000 ms after the epoch. Attribute 16
                            // below is passed to Date without scaling, so it must already be in
                            // milliseconds.
                            visitor.CreateTime = new Date(StringUtils.toLong(xmlPullParser.getAttributeValue(1)) * 1000L);
                            visitor.LastActiveTime = new Date(StringUtils.toLong(xmlPullParser.getAttributeValue(2)) * 1000L);
                            visitor.Ip = xmlPullParser.getAttributeValue(3);
                            visitor.Address = xmlPullParser.getAttributeValue(4);
                            visitor.PageUrl = xmlPullParser.getAttributeValue(5);
                            visitor.PageTitle = xmlPullParser.getAttributeValue(6);
                            visitor.ReferUrl = xmlPullParser.getAttributeValue(7);
                            visitor.KeyName = xmlPullParser.getAttributeValue(8);
                            visitor.KeyValue = xmlPullParser.getAttributeValue(9);
                            visitor.GuestId = xmlPullParser.getAttributeValue(10);
                            visitor.NickName = xmlPullParser.getAttributeValue(11);
                            // A non-empty attribute 12 means the visitor is already in a chat. The
                            // operator id in attribute 13 decides whether that chat is this user's
                            // (STATE_CHATME) or another operator's (STATE_CHATTING), and
                            // attributes 12–16 seed the visitor's chat session.
                            if (xmlPullParser.getAttributeValue(12).length() > 0) {
                                if (xmlPullParser.getAttributeValue(13).equals(user.userid)){
                                    visitor.State = Visitor.STATE_CHATME;
                                } else {
                                    visitor.State = Visitor.STATE_CHATTING;
                                }
                                visitor.AddAutoChat(xmlPullParser.getAttributeValue(12), xmlPullParser.getAttributeValue(13), xmlPullParser.getAttributeValue(14), xmlPullParser.getAttributeValue(15), new Date(Long.valueOf(xmlPullParser.getAttributeValue(16))));

                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A visitor joins the list only when its end tag is read, so a document
                        // cut off inside an element does not add that visitor.
                        if ("".equals(xmlPullParser.getName())) {
                            visitorList.add(visitor);
                            visitor = null;

                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }

    }

    /**
     * Sends the status change asynchronously; local state changes only once the server
     * acknowledges. An action outside the three cases sends the request with an empty status
     * suffix.
     */
    public void SendStatus(int action) {
        LogHelper.i(TAG, "SendStatus");

        String actionStr = "";
        switch (action) {
            case User.STATUS_ONLINE:
                actionStr = "online";
                break;
            case User.STATUS_AWAY:
                actionStr = "away";
                break;
            case User.STATUS_OFFLINE:
                LogHelper.i(TAG, "SendStatus action=offline");
                actionStr = "offline";
                break;
        }
        NetHelper.httpGetAsync(loginServer + new String(new char[]{}) + actionStr, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogHelper.w(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response closes the body before throwing, so the connection is
                // released.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String result = response.body().string();
                LogHelper.d(TAG, result);
                // Only the exact body "ibok" counts as acknowledgement. An acknowledged away
                // stores "away"; every other acknowledged action stores "online", in memory and in
                // the settings.
                if (result.equals("ibok")) {
                    if (User.STATUS_AWAY == action) {
                        LogHelper.d(TAG, "asetstatus away");
                        statusAway = true;
                        statusStr = "away";
                        appConfig.set("status", "away");
                    } else {
                        LogHelper.d(TAG, "asetstatus online");
                        statusAway = false;
                        statusStr = "online";
                        appConfig.set("status", "online");
                    }
                }
            }
        });
    }

    /**
     * Fire-and-forget request; no local visitor state changes here.
     */
    public void SendInvite(Visitor visitor){
        String action = loginServer + String.valueOf(new char[]{}) + visitor.vid;
        NetHelper.httpGetAsync(action);
    }

    public void SendInitalChat(Visitor visitor){
        String action = loginServer + String.valueOf(new char[]{}) + visitor.vid;
        NetHelper.httpGetAsync(action);

    }
    /**
     * The message is added to the local session before sending, so the chat shows it at once
     * whatever the request's outcome. The visitor must have a LastChatSession, whose request id is
     * sent with the message.
     */
    public void SendMsg(Visitor visitor, String msgStr){
        visitor.LastChatSession.AddMsg(new ChatMsgItem(msgStr, new Date(), ChatMsgItem.Type.TEXT, ChatMsgItem.Source.ME));
        String action = loginServer + String.valueOf(new char[]{});
        RequestBody body = new FormBody.Builder()
                .add("", visitor.vid)
                .add("", visitor.LastChatSession.Requestid)
                .add("msg", msgStr)
                .build();
        NetHelper.httpPostAsync(action, body);
    }
    /**
     * As with SendMsg, the local image item is added before the upload. It stores msgStr as its
     * content while the file goes to the server as a multipart part alongside the vid; the result
     * is only logged.
     */
    public void SendMsgPic(Visitor visitor, File file, String msgStr){
        visitor.LastChatSession.AddMsg(new ChatMsgItem(msgStr, new Date(), ChatMsgItem.Type.IMAGE, ChatMsgItem.Source.ME));

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("", visitor.vid);
        builder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("image/*")));

        MultipartBody multipartBody = builder.build();
        // 构建请求
        Request request = new Request.Builder()
                .url(loginServer + "/c/asendfile.php")
                .post(multipartBody)
                .build();

        NetHelper.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    LogHelper.d(TAG, "SendMsgPic onResponse: 200" + response.body().string());
                } else {
                    LogHelper.w(TAG, "SendMsgPic onResponse: " + response.body().string());
                }
            }
        });
    }
    /**
     * Posts the guest's new name; the local visitor's NickName is not changed here.
     */
    public void SendGustName(String guestId, String name){
        String action = loginServer + String.valueOf(new char[]{});
        RequestBody body = new FormBody.Builder()
                .add("guestid", guestId)
                .add("name", name)
                .build();
        NetHelper.httpPostAsync(action, body);
    }

    /**
     * Requests the end of the visitor's current chat by vid and request id. Local state is left as
     * it is, so the visitor stays in its chat state here until the list is next updated elsewhere.
     */
    public void SendEndChat(Visitor visitor){
        String action = loginServer + String.valueOf(new char[]{}) + visitor.vid +
                String.valueOf(new char[]{}) + visitor.LastChatSession.Requestid;
        NetHelper.httpGetAsync(action);

    }

    public void SendEndChat(Visitor visitor, String reason){
        String action = loginServer + String.valueOf(new char[]{}) + visitor.vid +
                String.valueOf(new char[]{}) + visitor.LastChatSession.Requestid;
        NetHelper.httpGetAsync(action);

    }

    /**
     * Only reports offline to the server; the keep-alive service and loginStatus are left as they
     * are.
     */
    public void SendLogout(){
        LogHelper.i(TAG, "SendLogout");
        SendStatus(User.STATUS_OFFLINE);
    }

    /**
     * Entry point for pushed server text. Nothing is processed until login succeeds; the text may
     * hold several packets, handled in order. Each handler casts the packet to the class matching
     * its cmd, and a cmd with no case is ignored.
     */
    public void ProcessPacket(String str){
        if (loginStatus != LOGIN_STATUS_OK){
            return;
        }

        List<ClientMessage.InPacket> packets = ClientMessage.ParsePackets(str);
        if (packets != null){
            for (int i = 0; i < packets.size(); i++) {
                LogHelper.i(TAG, "ProcessPacket " + String.valueOf(i));
                ClientMessage.InPacket inpacket = packets.get(i);
                switch (inpacket.cmd) {
                    case ClientMessage.DOWN_VISITOR_MSG:
                        Process_DOWN_VISITOR_MSG(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_CHAT:
                        Process_DOWN_VISITOR_CHAT(inpacket);
                        break;

                    case ClientMessage.DOWN_LEAVEMSG_COUNT:
                        Process_DOWN_LEAVEMSG_COUNT(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_TRANSFER:
                        Process_DOWN_VISITOR_TRANSFER(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_PIC:
                        Process_DOWN_VISITOR_PIC(inpacket);
                        break;

                    case ClientMessage.DOWN_FAQ_CHANGED:
                        Process_DOWN_FAQ_CHANGED(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_ENDCHAT:
                        Process_DOWN_VISITOR_ENDCHAT(inpacket);
                        break;

                    case ClientMessage.DOWN_OP_LOGIN:
                        Process_DOWN_OP_LOGIN(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_CHANGE_PAGE:
                        Process_DOWN_VISITOR_CHANGE_PAGE(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_FILE:
                        Process_DOWN_VISITOR_FILE(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_GUEST:
                        Process_DOWN_VISITOR_GUEST(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_ADD:
                        Process_DOWN_VISITOR_ADD(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_LEFT:
                        Process_DOWN_VISITOR_LEFT(inpacket);
                        break;

                    case ClientMessage.DOWN_VISITOR_CHAT_CONTENT:
                        Process_DOWN_VISITOR_CHAT_CONTENT(inpacket);
                        break;
                }

            }
        }
    }

    /**
     * Appends a visitor from an ADD packet without checking for an existing vid. A repeated vid
     * creates a second entry, and the vid lookups elsewhere find only the first. The creation time
     * is cloned so that later changes to the packet's Date cannot alter the visitor.
     */
    private void Process_DOWN_VISITOR_ADD(ClientMessage.InPacket inpacket) {
        ClientMessage.InVisitorAddPacket packet = (ClientMessage.InVisitorAddPacket)inpacket;


        Visitor v = new Visitor();
        v.State = Visitor.STATE_NEW;
        v.vid = packet.vid;
        v.Id = packet.ip; //用ip代替，不然visitorlist listeview 时不能显示
        v.Ip = packet.ip;
        v.GuestId = packet.guest_id;
        v.NickName = packet.guest_name;
        v.Address = packet.address;
        v.CreateTime = (Date) packet.time.clone();
        v.AddPage(packet.title, packet.url, packet.time);
        v.ReferUrl = packet.refer_url;
        v.KeyName = packet.keyname;
        v.KeyValue = packet.keyvalue;

        visitorList.add(v);

        NotifyNewVisitor(v);

        Broadcast(ClientMessage.DOWN_VISITOR_ADD);
    }

    /**
     * Looks the visitor up by vid and ignores an unknown vid. A visitor marked LEFT becomes NEW
     * again, so a returning visitor moves back into the online list.
     */
    private void Process_DOWN_VISITOR_CHANGE_PAGE(ClientMessage.InPacket inpacket) {
        ClientMessage.InVisitorChangePagePacket packet = (ClientMessage.InVisitorChangePagePacket)inpacket;
        int i;

        Visitor v = null;

        boolean flag = false;
        for (i = 0; i < visitorList.size(); i++) {
            v = visitorList.get(i);
            if (v.vid.equals(packet.vid)) {
                flag = true;
                break;
            }
        }

        if (flag) {
            if (v.State == Visitor.STATE_LEFT){
                v.State = Visitor.STATE_NEW;
            }
            v.AddPage(packet.title, packet.url, packet.time);

            Broadcast(ClientMessage.DOWN_VISITOR_CHANGE_PAGE);
        }
    }

    /**
     * Marks every not-yet-LEFT visitor whose vid occurs in packet.vids as departed. Visitors
     * already LEFT are skipped, so LeftTime keeps the first departure. The broadcast goes out even
     * when nothing matched.
     */
    private void Process_DOWN_VISITOR_LEFT(ClientMessage.InPacket inpacket) {
        ClientMessage.InVisitorLeftPacket packet = (ClientMessage.InVisitorLeftPacket)inpacket;

        for (int i = 0; i < visitorList.size(); i++) {
            Visitor v = visitorList.get(i);
            if (v.State == Visitor.STATE_LEFT) {continue;}
            if (packet.vids.indexOf(v.vid) == -1) {continue;}
            v.State = Visitor.STATE_LEFT;
            v.LeftTime = (Date)packet.time.clone();

        }

        Broadcast(ClientMessage.DOWN_VISITOR_LEFT);
    }

    /**
     * A chat started for a vid not in the list creates the visitor from the packet, so a chat is
     * not lost if the ADD packet was missed.
     */
    private void Process_DOWN_VISITOR_CHAT(ClientMessage.InPacket inpacket) {
        ClientMessage.InVisitorChatPacket packet = (ClientMessage.InVisitorChatPacket)inpacket;
        int i;

        Visitor v = null;

        boolean flag = false;
        for (i = 0; i < visitorList.size(); i++) {
            v = visitorList.get(i);
            if (v.vid.equals(packet.vid)) {
                flag = true;
                break;
            }
        }


        if (!flag) {
            v = new Visitor();
            v.State = Visitor.STATE_NEW;
            v.vid = packet.vid;
            v.Id = packet.ip; //用ip代替，不然visitorlist listeview 时不能显示
            v.Ip = packet.ip;
            v.GuestId = packet.guest_id;
            v.NickName = packet.guest_name;
            v.Address = packet.address;
            v.CreateTime = (Date) packet.time.clone();
            v.AddPage(packet.title, packet.page, packet.time);
            v.ReferUrl = packet.refer_url;
            v.KeyName = packet.keyname;
            v.KeyValue = packet.keyvalue;

            visitorList.add(v);

            flag = true;
        }

        if (flag) {
            // The chat's operator decides the state: this user's chats become STATE_CHATME, which
            // the message handlers require, and other operators' chats become STATE_CHATTING.
            if (packet.opid.equals(user.userid)) {
                v.State = Visitor.STATE_CHATME;
                v.ChattedWithMe = true;
                v.ChattedWithOther = false;
            } else {
                v.State = Visitor.STATE_CHATTING;
                v.ChattedWithOther = true;
                v.ChattedWithMe = false;
            }

            // An existing session object is reused and its request, operator and time fields
            // overwritten; only a visitor without one gets a new session through AddAutoChat.
            if (v.LastChatSession != null) {
                Date datetmp = (Date) packet.time.clone();
                v.LastChatSession.Requestid =  packet.rid;
                v.LastChatSession.AcceptTime = datetmp;
                v.LastChatSession.CallTime = datetmp;
                v.LastChatSession.Operatorid = packet.opid;
                v.LastChatSession.OperatorLogin = packet.oplogin;
                v.LastChatSession.OperatorName = packet.opname;
                v.LastChatSession.currentMsgTime = datetmp;
            } else {
                v.AddAutoChat(packet.rid, packet.opid, packet.oplogin, packet.opname, packet.time);
            }

            Broadcast(ClientMessage.DOWN_VISITOR_CHAT, v.vid);

        }
    }

    /**
     * Moves a visitor's chat to another operator. An unknown vid is ignored. The session gets the
     * new request id and operator, and the visitor becomes STATE_CHATME when the new operator is
     * this user.
     */
    private void Process_DOWN_VISITOR_TRANSFER(ClientMessage.InPacket inpacket) {
        ClientMessage.InVisitorTransferPacket packet = (ClientMessage.InVisitorTransferPacket)inpacket;
        int i;

        Visitor v = null;

        boolean flag = false;
        for (i = 0; i < visitorList.size(); i++) {
            v = visitorList.get(i);
            if (v.vid.equals(packet.vid)) {
                flag = true;
                break;
            }
        }

        if (flag) {
            if (v.LastChatSession != null) {
                Date datetmp = (Date) packet.time.clone();
                v.LastChatSession.Requestid =  packet.rid;
                v.LastChatSession.AcceptTime = datetmp;
                v.LastChatSession.CallTime = datetmp;
                v.LastChatSession.Operatorid = packet.opid;
                v.LastChatSession.OperatorLogin = packet.oplogin;
                v.LastChatSession.OperatorName = packet.opname;
                v.LastChatSession.currentMsgTime = datetmp;
            } else {
                v.AddAutoChat(packet.rid, packet.opid, packet.oplogin, packet.opname, packet.time);
            }

            if (packet.opid.equals(user.userid)) {
                v.State = Visitor.STATE_CHATME;
                v.ChattedWithMe = true;
                v.ChattedWithOther = false;
            } else {
                if (v.State == Visitor.STATE_CHATME) {
                    v.State = Visitor.STATE_CHATME;
                    v.ChattedWithMe = false;
                    v.ChattedWithOther = true;
                } else {
                    v.State = Visitor.STATE_CHATTING;
                }
            }

            Broadcast(ClientMessage.DOWN_VISITOR_TRANSFER,
                    v.vid);

        }
    }

    /**
     * Accepts a text message only for a visitor in STATE_CHATME, so messages in other operators'
     * chats are dropped. The message is added to the session, counted by NotifyNewMessage and
     * broadcast with key2 set to "address:message", for example "City:hello".
     */
    private void Process_DOWN_VISITOR_MSG(ClientMessage.InPacket inpacket) {
        LogHelper.i(TAG, "Process_DOWN_VISITOR_MSG");
        ClientMessage.InVisitorMsgPacket packet = (ClientMessage.InVisitorMsgPacket)inpacket;
        int i;

        Visitor v = null;
        ChatSession chat = null;
        boolean flag = false;
        for (i = 0; i < visitorList.size(); i++) {
            LogHelper.i(TAG, "Process_DOWN_VISITOR_MSG visitorList index " + String.valueOf(i));
            v = visitorList.get(i);
            LogHelper.i(TAG, "Process_DOWN_VISITOR_MSG visitorList v: " + String.valueOf(v.State) + ", " + v.vid + ", " + v.Ip);
            if (v.State != Visitor.STATE_CHATME) { continue;}
            if (!v.vid.equals(packet.vid)) { continue;}
            chat = v.LastChatSession;
            LogHelper.i(TAG, "Process_DOWN_VISITOR_MSG visitorList finded");
            flag = true;
            break;
        }

        if (flag) {
            v.PreMsg = "";
            chat.currentMsg = packet.msg;
            chat.AddMsg(new ChatMsgItem(packet.msg, packet.time, ChatMsgItem.Type.TEXT, ChatMsgItem.Source.OTHER));

            NotifyNewMessage(v, packet.msg);

            Broadcast(ClientMessage.DOWN_VISITOR_MSG,
                    v.vid,
                    v.getAddressShort() + ":" + packet.msg);
        }
    }

    /**
     * Like the text handler, but the image URL is stored as an IMAGE item and the session's
     * currentMsg is cleared instead of set.
     */
    private void Process_DOWN_VISITOR_PIC(ClientMessage.InPacket inpacket) {
        LogHelper.i(TAG, "Process_DOWN_VISITOR_PIC");
        ClientMessage.InVisitorPicPacket packet = (ClientMessage.InVisitorPicPacket)inpacket;
        int i;

        Visitor v = null;
        ChatSession chat = null;
        boolean flag = false;
        for (i = 0; i < visitorList.size(); i++) {
            LogHelper.i(TAG, "Process_DOWN_VISITOR_PIC visitorList index " + String.valueOf(i));
            v = visitorList.get(i);
            LogHelper.i(TAG, "Process_DOWN_VISITOR_PIC visitorList v: " + String.valueOf(v.State) + ", " + v.vid+", "+v.Ip);
            if (v.State != Visitor.STATE_CHATME) { continue;}
            if (!v.vid.equals(packet.vid)) { continue;}
            chat = v.LastChatSession;
            LogHelper.i(TAG, "Process_DOWN_VISITOR_PIC visitorList finded");
            flag = true;
            break;
        }

        if (flag) {
            v.PreMsg = "";
            chat.currentMsg = "";
            chat.AddMsg(new ChatMsgItem(packet.url,packet.time, ChatMsgItem.Type.IMAGE, ChatMsgItem.Source.OTHER));

            NotifyNewMessage(v, "");

                Broadcast(ClientMessage.DOWN_VISITOR_PIC,
                        v.vid,
                        v.getAddressShort() + "");
        }
    }

    /**
     * Like the text handler, but the file URL is stored as a FILE item, while the file name serves
     * as currentMsg, notification text and broadcast text.
     */
    private void Process_DOWN_VISITOR_FILE(ClientMessage.InPacket inpacket) {
        LogHelper.i(TAG, "Process_DOWN_VISITOR_FILE");
        ClientMessage.InVisitorFilePacket packet = (ClientMessage.InVisitorFilePacket)inpacket;
        int i;

        Visitor v = null;
        ChatSession chat = null;
        boolean flag = false;
        for (i = 0; i < visitorList.size(); i++) {
            LogHelper.i(TAG, "Process_DOWN_VISITOR_FILE visitorList index " + String.valueOf(i));
            v = visitorList.get(i);
            LogHelper.i(TAG, "Process_DOWN_VISITOR_FILE visitorList v: " + String.valueOf(v.State) + ", " + v.vid + ", " + v.Ip);
            if (v.State != Visitor.STATE_CHATME) { continue;}
            if (!v.vid.equals(packet.vid)) { continue;}
            chat = v.LastChatSession;
            LogHelper.i(TAG, "Process_DOWN_VISITOR_FILE visitorList finded");
            flag = true;
            break;
        }

        if (flag) {
            v.PreMsg = "";
            chat.currentMsg = packet.filename;
            chat.AddMsg(new ChatMsgItem(packet.url,packet.time, ChatMsgItem.Type.FILE, ChatMsgItem.Source.OTHER));

            NotifyNewMessage(v, packet.filename);

            Broadcast(ClientMessage.DOWN_VISITOR_FILE,
                    v.vid,
                    v.getAddressShort() + ":" + packet.filename);
        }
    }

    /**
     * Ends a chat for a visitor in CHATTING, CHATME or CALL state, recording EndTime. The visitor
     * moves to STATE_CHANGEPAGE, so it shows in the online list again. A visitor with unread
     * messages stops counting toward unreadChatCount.
     */
    private void Process_DOWN_VISITOR_ENDCHAT(ClientMessage.InPacket inpacket) {
        ClientMessage.InVisitorEndChatPacket packet = (ClientMessage.InVisitorEndChatPacket)inpacket;
        int i;

        ChatSession chat = null;
        Visitor v = null;
        boolean flag = false;

        for (i = 0; i < visitorList.size(); i++) {
            v = visitorList.get(i);
            if (v.State != Visitor.STATE_CHATTING && v.State != Visitor.STATE_CHATME && v.State != Visitor.STATE_CALL) {
                continue;
            }
            if (v.vid.equals(packet.vid)) {
                chat = v.LastChatSession;
                flag = true;
                break;
            }
        }


        if (flag) {
            chat.EndTime = (Date) packet.time.clone();
            v.State = Visitor.STATE_CHANGEPAGE;
            if (v.unreadMsgCount > 0) {
                if (unreadChatCount > 0){
                    unreadChatCount--;
                }
                v.unreadMsgCount = 0;
            }

            Broadcast(ClientMessage.DOWN_VISITOR_ENDCHAT, v.vid);
        }
    }

    private void Process_DOWN_FAQ_CHANGED(ClientMessage.InPacket inpacket) {
    }
    private void Process_DOWN_OP_LOGIN(ClientMessage.InPacket inpacket) {
        //同一账号在别处以新会话登录时，停止本端保活服务
        ClientMessage.InOpLoginPacket packet = (ClientMessage.InOpLoginPacket)inpacket;
        // Reacts only to a login by the same user id with a non-empty session key that differs
        // from ours and a time after our own login. user.loginTime is set on every successful
        // login, and ProcessPacket runs only after one, so the comparison has a value to compare
        // against.
        if (packet.userid.equals(user.userid) && packet.sessionKey.length() > 0
                && !packet.sessionKey.equals(user.sessionKey) && packet.time.compareTo(user.loginTime)>0) {
            otherMeLogin = true;
            StopKeepalive();
            Broadcast(ClientMessage.DOWN_OP_LOGIN);
        }
    }

    /**
     * Applies a guest's name to every visitor whose GuestId equals packet.guestid, or whose vid
     * equals it, in which case GuestId is also filled in. Each match sends its own broadcast; for
     * example, two visits sharing one guest id produce two DOWN_VISITOR_GUEST broadcasts.
     */
    private void Process_DOWN_VISITOR_GUEST(ClientMessage.InPacket inpacket) {
        ClientMessage.InVisitorGuestPacket packet = (ClientMessage.InVisitorGuestPacket)inpacket;
        int i;
        Visitor v = null;

        for (i = 0; i < visitorList.size(); i++) {
            v = visitorList.get(i);
            if (v.GuestId.equals(packet.guestid)){
                v.NickName = packet.name;
            }else if (v.vid.equals(packet.guestid)) {
                v.GuestId = packet.guestid;
                v.NickName = packet.name;
            } else {
                continue;
            }

            Broadcast(ClientMessage.DOWN_VISITOR_GUEST,v.vid);
        }
    }

    /**
     * Matches only visitors in STATE_CHATTING by their session's Sessionid, so every such visitor
     * needs a LastChatSession. The first match has PreMsg cleared and its vid broadcast.
     */
    private void Process_DOWN_VISITOR_CHAT_CONTENT(ClientMessage.InPacket inpacket) {
        ClientMessage.InVisitorChatContentPacket packet = (ClientMessage.InVisitorChatContentPacket)inpacket;
        int i;

        Visitor v = null;
        boolean flag = false;
        for (i = 0; i < visitorList.size(); i++) {
            v = visitorList.get(i);
            if (v.State != Visitor.STATE_CHATTING) { continue;}

            if (packet.sessionid.equals(v.LastChatSession.Sessionid)) {
                flag = true;
                break;
            }
        }


        if (flag) {
            v.PreMsg = "";
            Broadcast(ClientMessage.DOWN_VISITOR_CHAT_CONTENT, v.vid);
        }
    }

    private void Process_DOWN_LEAVEMSG_COUNT(ClientMessage.InPacket inpacket) {
        ClientMessage.InLeaveMsgPacket packet = (ClientMessage.InLeaveMsgPacket)inpacket;

        // The packet's count replaces the stored one instead of being added to it.
        LeaveMsgNum = packet.count;

        Broadcast(ClientMessage.DOWN_LEAVEMSG_COUNT);
    }
    //按最后活跃时间降序
    public List<Visitor> getOnlineVisitorList() {
        // Online view: NEW, CHANGEPAGE and CHATTING visitors. Visitors in this user's own chats
        // are returned by getChatMeVisitorList instead.
        onlineVisitorList.clear();
        if (visitorList != null) {
            for (int i = 0; i < visitorList.size(); i++) {
                Visitor v = visitorList.get(i);
                if (v.State == Visitor.STATE_NEW || v.State == Visitor.STATE_CHANGEPAGE || v.State == Visitor.STATE_CHATTING) {
                    onlineVisitorList.add(v);
                }
            }
        }
        Collections.sort(onlineVisitorList, comparatorLastActiveTime);
        return onlineVisitorList;
    }
    public List<Visitor> getOfflineVisitorList() {
        // Departed (STATE_LEFT) visitors, newest activity first, in the shared buffer.
        offlineVisitorList.clear();
        for (int i = 0; i < visitorList.size(); i++) {
            Visitor v = visitorList.get(i);
            if (v.State == Visitor.STATE_LEFT) {
                offlineVisitorList.add(v);
            }
        }
        Collections.sort(offlineVisitorList, comparatorLastActiveTime);
        return offlineVisitorList;
    }
    //按最后活动时间降序
    public List<Visitor> getChatMeVisitorList() {
        // Visitors currently chatting with this user, newest activity first.
        chatMeVisitorList.clear();
        for (int i = 0; i < visitorList.size(); i++) {
            Visitor v = visitorList.get(i);
            if (v.State == Visitor.STATE_CHATME) {
                chatMeVisitorList.add(v);
            }
        }
        Collections.sort(chatMeVisitorList, comparatorLastActiveTime);
        return chatMeVisitorList;
    }
    //按最后活动时间降序
    public List<Visitor> getChatMeHistoryVisitorList() {
        // Visitors flagged as having chatted with this user who are not in a chat now, either this
        // user's or another operator's.
        chatMeHistoryVisitorList.clear();
        for (int i = 0; i < visitorList.size(); i++) {
            Visitor v = visitorList.get(i);
            if (!v.ChattedWithMe) {continue;}
            if (v.State==Visitor.STATE_CHATME || v.State ==Visitor.STATE_CHATTING) {continue;}
            chatMeHistoryVisitorList.add(v);
        }
        Collections.sort(chatMeHistoryVisitorList, comparatorLastActiveTime);
        return chatMeHistoryVisitorList;
    }

    public int getLoginStatus(){
        return loginStatus;
    }

    /**
     * Returns the first visitor with that vid, or null when none matches.
     */
    public Visitor getVisitor(String vid){
        Visitor v = null;
        for (int i = 0; i < visitorList.size(); i++) {
            v = visitorList.get(i);
            if (v.vid.equals(vid)){
                return v;
            }
        }
        return null;
    }

    /**
     * Undoes what NotifyNewMessage counted: the visitor's unread count goes to 0, and the global
     * count drops by one only if the visitor had unread messages.
     */
    public void CleanUnReadMsg(Visitor v){
        if (v.unreadMsgCount > 0) {
            v.unreadMsgCount = 0;
            if (unreadChatCount > 0){
                unreadChatCount--;
            }
        }
    }
    /**
     * Records the opened chat and clears its unread state in the same way as CleanUnReadMsg. An
     * unknown vid returns null and leaves curChatVisitor and inActivityChat unchanged.
     */
    public Visitor setCurChatVisitor(String vid){
        Visitor v = null;
        boolean flag = false;
        for (int i = 0; i < visitorList.size(); i++) {
            v = visitorList.get(i);
            if (v.vid.equals(vid)){
                flag = true;
                break;
            }
        }
        if (flag){
            curChatVisitor = v;
            inActivityChat = true;
            if (v.unreadMsgCount > 0) {
                v.unreadMsgCount = 0;
                if (unreadChatCount > 0){
                    unreadChatCount--;
                }
            }

        } else {
            return null;
        }
        return v;
    }
    public void setInActivityChat(boolean flag){
        LogHelper.i(TAG, "setInActivityChat");
        // Passing false leaves curChatVisitor set, but NotifyNewMessage then counts messages from
        // that visitor as unread again.
        inActivityChat = flag;
    }

    public User getLoginUser(){
        return user;
    }
    public int getLeaveMsgNum(){
        return LeaveMsgNum;
    }
    public int getUnreadChatCount(){
        return unreadChatCount;
    }
    public List<FaqItem> getFaqItemList(){
        return faqItemList;
    }
    public boolean getOtherMeLogin(){
        return otherMeLogin;
    }
    /**
     * Returns false on the first call and true on every later one, so only one automatic update
     * check happens per process.
     */
    public boolean isAlreadyAutoChkUpdate() {
        if (alreadyAutoChkUpdate) return true;
        alreadyAutoChkUpdate = true;
        return false;
    }
    /**
     * These URLs use loginServer and the user's site or session key, so they are meaningful only
     * after a successful login and throw if user is still null.
     */
    public String getUpdateUrl(){
        return loginServer + new String(new char[]{}) + user.asplogin + "&";
    }
    public String getRecordUrl(){
        return loginServer + new String(new char[]{}) + user.sessionKey;
    }
    public String getTongjiUrl(){
        return loginServer + new String(new char[]{}) + user.sessionKey;
    }


    public String getCenterServer() {
        return centerServer;
    }

    public String getLoginServer() {
        return loginServer;
    }

    public String getSubId() {
        return subId;
    }

    public boolean isStatusAway() {
        return statusAway;
    }

    /**
     * Sends the change asynchronously; isStatusAway reflects it only after the server
     * acknowledges.
     */
    public void setStatusAway(boolean flag) {
        if (flag) {
            SendStatus(User.STATUS_AWAY);
        } else {
            SendStatus(User.STATUS_ONLINE);
        }
    }
}
