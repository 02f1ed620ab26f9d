package com.miriria.chat.u;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miriria.chat.R;
import com.miriria.chat.a.AppManager;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientMessage;
import com.miriria.chat.c.ClientService;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.common.UIHelper;

/**
 * 主界面：底部的footbar在对话、访客、记录、统计、设置五个页面之间切换，红点提示未读对话和留言。
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MAIN";

    private static final int[] FOOTBAR_BUTTONS = {R.id.widget_footbar_rb0, R.id.widget_footbar_rb1,
            R.id.widget_footbar_rb2, R.id.widget_footbar_rb3, R.id.widget_footbar_rb4};

    private ChatApplication app;
    private final Fragment[] fragments = new Fragment[FOOTBAR_BUTTONS.length];
    private View redChat, redRecord;
    private boolean startOtherActivity;

    private BroadcastReceiver serviceMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(ChatApplication.MSGCMD, -1) == ClientMessage.DOWN_OP_LOGIN) {
                UIHelper.ToastMessage(MainActivity.this, R.string.other_me_login);
            }
            updateRedDots();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        app = (ChatApplication) getApplication();

        setContentView(R.layout.activity_main);
        redChat = findViewById(R.id.widget_footbar_red0);
        redRecord = findViewById(R.id.widget_footbar_red2);

        RadioGroup footbar = findViewById(R.id.widget_footbar);
        footbar.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < FOOTBAR_BUTTONS.length; i++) {
                if (FOOTBAR_BUTTONS[i] == checkedId) {
                    showFragment(i);
                }
            }
        });
        footbar.check(FOOTBAR_BUTTONS[getIntent().getIntExtra("fragment", 0)]);
    }

    private void showFragment(int index) {
        if (fragments[index] == null) {
            switch (index) {
                case 0: fragments[index] = new FragmentChatList(); break;
                case 1: fragments[index] = new FragmentVisitorList(); break;
                case 2: fragments[index] = new FragmentRecord(); break;
                case 3: fragments[index] = new FragmentTongji(); break;
                default: fragments[index] = new FragmentSetting(); break;
            }
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.ac_main, fragments[index]).commit();
    }

    private void updateRedDots() {
        redChat.setVisibility(app.getUnreadChatCount() > 0 ? View.VISIBLE : View.GONE);
        redRecord.setVisibility(app.getLeaveMsgNum() > 0 ? View.VISIBLE : View.GONE);
    }

    //下一次onStop是因为打开了本应用的另一个界面，而不是用户离开了应用
    public void setStartOtherActivity() {
        startOtherActivity = true;
    }

    @Override
    protected void onResume() {
        LogHelper.i(TAG, "onResume");
        super.onResume();
        startOtherActivity = false;
        app.CleanNotification();
        updateRedDots();
        ContextCompat.registerReceiver(this, serviceMsgReceiver,
                new IntentFilter(ChatApplication.BROADCAST_SERVICEMSG), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        LogHelper.i(TAG, "onPause");
        super.onPause();
        unregisterReceiver(serviceMsgReceiver);
    }

    @Override
    protected void onStop() {
        LogHelper.i(TAG, "onStop");
        if (!startOtherActivity) {
            app.RunBackground();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogHelper.i(TAG, "onDestroy");
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_exit) {
            //注销，关闭后台服务并退出，与设置页的退出按钮相同
            app.SendLogout();
            getApplicationContext().stopService(new Intent(this, ClientService.class));
            AppManager.getAppManager().AppExit(getApplicationContext());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
