/*
 * Collects an account name and password, validates and saves them, and hands them to the
 * application to log in. It moves to MainActivity when a DOWN_LOGIN broadcast reports success. If
 * the application's login status is anything other than LOGIN_STATUS_FIRST, onCreate skips the
 * form and forwards at once. The loginSuccess flag decides in onDestroy whether only this screen
 * is removed or the client service is stopped and the app exits.
 */
package com.miriria.chat.u;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.miriria.chat.R;
import com.miriria.chat.a.AppConfig;
import com.miriria.chat.a.AppManager;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientMessage;
import com.miriria.chat.c.ClientService;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.common.NetHelper;
import com.miriria.chat.common.UIHelper;

/**
 *  需要用户登录
 *  Enter
 *  m onStart
 *  m onResume
 *
 *  Exit
 *  m onPause
 *  m onStop
 *  f onDestroy
 */

public class LoginActivity extends Activity {
    private static final String TAG = "LOGIN";

    private ProgressBar progbar;
    private EditText edtAsplogin, edtPassword;
    private Button btnLogin;
    private ChatApplication app;
    private AppConfig appConfig;
    /**
     * Read in onDestroy: true means the app carries on in MainActivity; false means this screen
     * closing ends the app.
     */
    private boolean loginSuccess=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.setDumpToFile(getApplicationContext(),true);
        LogHelper.i(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);

        app = (ChatApplication) this.getApplication();
        // Returns before setContentView, so the view fields stay unset on this path; loginSuccess
        // is set so onDestroy only removes this screen.
        if(app.getLoginStatus() != ChatApplication.LOGIN_STATUS_FIRST) {
            loginSuccess=true;
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        progbar = findViewById(R.id.progbar);

        edtAsplogin = findViewById(R.id.edtAsplogin);
        edtPassword = findViewById(R.id.edtPassword);

        btnLogin = findViewById(R.id.btnLogin);

        appConfig = AppConfig.getAppConfig(this);
        String asplogin = appConfig.get("asplogin");
        String oplogin = appConfig.get("oplogin");
        // Shows one name when both stored names match, otherwise "asplogin:oplogin", for example
        // "shop:desk".
        if (asplogin.equals(oplogin))
            edtAsplogin.setText(asplogin);
        else
            edtAsplogin.setText(asplogin + ":" + oplogin);
        edtPassword.setText(appConfig.get("password"));

        btnLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String text = edtAsplogin.getText().toString().trim();
                // Converts a full-width colon into an ASCII one so the split below still separates
                // the two names.
                text=text.replace("：",":");                // 有人会输入中文的冒号
                String[] result = text.split(":");
                String asplogin;
                String oplogin;

                // Without a colon both names are the same text. "shop:desk" gives shop and desk,
                // and "shop:" also gives shop for both, because split drops the trailing empty
                // part.
                if(result.length < 2){
                    asplogin = text;
                    oplogin = text;
                } else {
                    asplogin = result[0];
                    oplogin = result[1];
                }

                String password = edtPassword.getText().toString().trim();

                // The account part needs at least 3 characters and the password 3 to 18, both
                // after trimming.
                if(asplogin.length()<3) {
                    UIHelper.ToastMessage(v.getContext(), getResources().getString(R.string.asplogin_length_error));
                    return;
                }
                if(password.length()<3||password.length()>18) {
                    UIHelper.ToastMessage(v.getContext(), getResources().getString(R.string.password_length_error));
                    return;
                }
                // Saved before the network check, so the form is prefilled next time even when the
                // attempt stops here.
                appConfig.set("asplogin",asplogin);
                appConfig.set("oplogin",oplogin);
                appConfig.set("password",password);
                if(!NetHelper.isNetworkConnected(v.getContext())){
                    UIHelper.ToastMessage(v.getContext(),getResources().getString(R.string.network_not_connected));
                    return;
                }
                // The inputs stay disabled until a DOWN_LOGIN reply arrives; only the failure
                // branch of the receiver re-enables them.
                edtAsplogin.setEnabled(false);
                edtPassword.setEnabled(false);
                btnLogin.setEnabled(false);
                progbar.setVisibility(View.VISIBLE);

                // The credentials are set on the application before SendLoginShorter is called.
                app.SetUserInfo(asplogin, oplogin, password);
                app.SendLoginShorter();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);             // 隐藏键盘
            }
        });
    }

    @Override
    public void onStart(){
        LogHelper.i(TAG,"onStart");
        super.onStart();
    }

    @Override
    public void onResume(){
        LogHelper.i(TAG,"onResume");
        super.onResume();

        // Registered only while in the foreground and removed in onPause; a login reply arriving
        // while paused is not seen here.
        IntentFilter filter = new IntentFilter(ChatApplication.BROADCAST_SERVICEMSG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceMsgReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceMsgReceiver,filter);
        }
    }

    @Override
    public void onPause(){
        LogHelper.i(TAG,"onPause");
        super.onPause();

        unregisterReceiver(serviceMsgReceiver);
    }

    @Override
    public void onStop(){
        LogHelper.i(TAG,"onStop");
        super.onStop();
    }

    @Override
    public void onDestroy(){
        LogHelper.i(TAG,"onDestroy");
        super.onDestroy();

       if (loginSuccess) {//在这个Activity输入密码然后点登录
            AppManager.getAppManager().finishActivity(this);        // 从堆栈移除Activity
        } else if (!isChangingConfigurations()) {//未登录成功（且不是因旋转等配置变化而重建），停止服务并退出应用
            this.getApplicationContext().stopService(new Intent(this, ClientService.class));
            AppManager.getAppManager().AppExit(this.getApplicationContext());
        }
    }

    private BroadcastReceiver serviceMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.i(TAG,"onReceive");
            if (ChatApplication.BROADCAST_SERVICEMSG.equals(intent.getAction())) {
                int cmd = intent.getIntExtra(ChatApplication.MSGCMD,-1);
                switch (cmd){
                    case ClientMessage.DOWN_LOGIN:
                        String s1 = intent.getStringExtra("key1");
                        String s2 = intent.getStringExtra("key2");
                        // key1 "1" means success; any other value keeps the form and shows key2 as
                        // the reason.
                        if(s1.equals("1")){
                            loginSuccess=true;
                            Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(mainIntent);
                            LoginActivity.this.finish();
                        } else {
                            loginSuccess=false;
                            UIHelper.ToastMessage(context,  s2);
                            progbar.setVisibility(View.INVISIBLE);
                            edtAsplogin.setEnabled(true);
                            edtPassword.setEnabled(true);
                            btnLogin.setEnabled(true);
                        }
                        break;
                }
            }
        }
    };
}
