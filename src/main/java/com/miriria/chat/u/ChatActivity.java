/*
 * Shows one visitor's chat session as a message list. It sends typed text and picked images to
 * that visitor through the application object, and offers a filterable FAQ list whose chosen entry
 * is copied into the input box. On each resume the visitor id is read from the launching intent,
 * and initListdata binds that visitor's session list and the FAQ list to their adapters. A
 * broadcast receiver, registered only between onResume and onPause, refreshes the list or shows a
 * ten-second top banner when a message arrives for another visitor. The pressedBackKey flag
 * decides in onStop whether the application is told to run in the background.
 */
package com.miriria.chat.u;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.miriria.chat.R;
import com.miriria.chat.a.AppManager;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ChatMsgItem;
import com.miriria.chat.c.ClientMessage;
import com.miriria.chat.c.FaqItem;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.common.UIHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends ListActivity {
    private static final String TAG = "CHAT";
    private static final int HANDLER_HIDE_HEAD_HINT = 1;
    /**
     * Shares the value 1 with HANDLER_HIDE_HEAD_HINT without conflict, because one is a
     * startActivityForResult request code and the other a Handler message code.
     */
    private static final int PICK_IMAGE_REQUEST = 1;  // The request code

    private ChatApplication app;
    private Visitor visitor;
    /**
     * Assigned directly from visitor.LastChatSession.msgList in initListdata, so messages the
     * application adds to that session show up after notifyDataSetChanged without rebinding.
     */
    private List<ChatMsgItem> listdata;
    private ListAdapter listAdapter;
    /**
     * Holds whatever list FaqFilter last published, which may be a subset of app.getFaqItemList();
     * FAQ row clicks index into this list, not the full one.
     */
    private List<FaqItem> faqListdata;
    private FaqAdapter faqAdapter;
    /**
     * pressedBackKey is true when the screen is left on purpose, so onStop skips
     * app.RunBackground(); justClickFaqListView suppresses the single filter pass caused by
     * filling the input from a FAQ row.
     */
    private boolean pressedBackKey, justClickFaqListView, startOtherActivity;
    /**
     * vid is the visitor on screen; head_hint_vid is the visitor named in the current banner,
     * swapped into vid when the banner is tapped and cleared when the banner hides.
     */
    private String vid, head_hint_vid;
    private ListView listview, faqListview;
    private EditText edt_msg;
    private Button btn_head_left, btn_send;
    private ImageButton btn_sendpic;
    private TextView title_sub, tv_head_hint;
    private PhotoView photoView;

    private BroadcastReceiver serviceMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.i(TAG,"onReceive");
            if (ChatApplication.BROADCAST_SERVICEMSG.equals(intent.getAction())) {
                int cmd = intent.getIntExtra(ChatApplication.MSGCMD,-1);
                // key1 carries the visitor id the broadcast is about; it is compared with the
                // visitor on screen to choose between refreshing the list and raising the banner.
                String s1 = intent.getStringExtra("key1");
                switch (cmd){
                    case ClientMessage.DOWN_VISITOR_MSG:
                    case ClientMessage.DOWN_VISITOR_FILE:
                    case ClientMessage.DOWN_VISITOR_PIC:
                        if(visitor != null && s1.equals(visitor.vid)) {
                            // The message already sits in the bound session list, so a redraw is
                            // enough here.
                            updateListdata();
                        } else {
                            // 其他访客的消息，在顶部提示
                            String s2 = intent.getStringExtra("key2");
                            // Remembered so that tapping the banner can switch the screen to this
                            // visitor.
                            head_hint_vid = s1;
                            tv_head_hint.setText(s2);
                            tv_head_hint.setVisibility(View.VISIBLE);
                            btn_head_left.setText(getResources().getString(R.string.message) + "(" + app.getUnreadChatCount() + ")");
                            Message message = handler.obtainMessage(HANDLER_HIDE_HEAD_HINT);
                            // Queued hide messages are never removed, so with several messages in
                            // quick succession the banner hides ten seconds after the first one
                            // arrives.
                            handler.sendMessageDelayed(message, 10000);
                            // The header button shows the message label with the unread count, for
                            // example "(3)", while the count is positive, and the back label at
                            // zero.
                            if(app.getUnreadChatCount()>0) {
                                btn_head_left.setText(getResources().getString(R.string.message) + "(" + app.getUnreadChatCount() + ")");
                            } else {
                                btn_head_left.setText(getResources().getString(R.string.back));
                            }
                        }
                        break;
                    case ClientMessage.DOWN_VISITOR_ENDCHAT:
                        // An end-of-chat notice only changes this screen when it concerns the
                        // visitor shown; for other visitors it is ignored, without a banner.
                        if(visitor != null && s1.equals(visitor.vid)) {
                            updateListdata();
                            title_sub.setText(getResources().getString(R.string.chat_ended));
                            if(app.getUnreadChatCount()>0) {
                                btn_head_left.setText(getResources().getString(R.string.message) + "(" + app.getUnreadChatCount() + ")");
                            } else {
                                btn_head_left.setText(getResources().getString(R.string.back));
                            }
                        }
                        break;
                    case ClientMessage.DOWN_OP_LOGIN:
                        // Set before finish() so that onStop does not call app.RunBackground() on
                        // this exit.
                        pressedBackKey = true;
                        finish();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.i(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        // Paired with finishActivity in onDestroy, which removes the screen from AppManager's
        // stack again.
        AppManager.getAppManager().addActivity(this);

        app = (ChatApplication) this.getApplication();

        setContentView(R.layout.activity_chat);
        listview = this.getListView();
        faqListview = this.findViewById(R.id.lv_faqlist);

        tv_head_hint = findViewById(R.id.tv_head_hint);
        photoView = findViewById(R.id.photo_view);
        tv_head_hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_head_hint.setVisibility(View.GONE);
                // Switches the screen to the visitor from the banner; onResume later replaces vid
                // with the intent's value again.
                vid = head_hint_vid;
                initListdata();
            }
        });

        // 点击列表时，为对话框设置内容，判断需要不需要刷新列表
        edt_msg = findViewById(R.id.edt_msg);
        edt_msg.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 执行实时的过滤
                if(faqListview.getVisibility() == View.VISIBLE) {
                    // Setting the input from a FAQ row fires this listener once; the flag swallows
                    // that call so the chosen text does not immediately refilter the list.
                    if(justClickFaqListView)
                        justClickFaqListView = false;
                    else
                        faqAdapter.getFilter().filter(s.toString());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(v -> {
            LogHelper.i(TAG, "btn_send onClick");
            // Sending is only allowed while the visitor's State is STATE_CHATME; otherwise a toast
            // explains why nothing happens.
            if(visitor != null && visitor.State == Visitor.STATE_CHATME) {
                String msg = edt_msg.getText().toString();
                // Newlines are dropped and a target=_blank attribute is inserted into anchor tags,
                // so "hi\n<a href=x>" is sent as "hi<a target=_blank href=x>".
                String msgPostHandled = msg.replaceAll("\n", "").
                        replaceAll("<A ", "<A target=_blank ").
                        replaceAll("<a ", "<a target=_blank ")
                        ;
                // Input that is empty after stripping is not sent, and the box is not cleared, but
                // the list is still refreshed below.
                if (msgPostHandled.length() > 0) {
                    edt_msg.setText("");
                    app.SendMsg(visitor, msgPostHandled);
                }
                LogHelper.i(TAG, "btn_send onClick::Call before updateListdata");
                updateListdata();
                LogHelper.i(TAG, "btn_send onClick::Call after updateListdata");
            } else {
                UIHelper.ToastMessage(ChatActivity.this, getResources().getString(R.string.not_chatme));
            }
        });

        btn_sendpic = findViewById(R.id.btn_sendpic);
        btn_sendpic.setOnClickListener(v -> {
            LogHelper.i(TAG, "btn_sendpic onClick");
            if(visitor != null && visitor.State == Visitor.STATE_CHATME) {
                // The picked image comes back through onActivityResult under PICK_IMAGE_REQUEST.
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, PICK_IMAGE_REQUEST);
            } else {
                UIHelper.ToastMessage(ChatActivity.this, getResources().getString(R.string.not_chatme));
            }
        });

        btn_head_left = findViewById(R.id.btn_head_left);
        btn_head_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedBackKey = true;
                finish();
            }
        });

        title_sub = findViewById(R.id.title_sub);

        ImageButton btn_faq = findViewById(R.id.btn_faq);
        btn_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(faqListview.getVisibility() == View.VISIBLE) {
                    faqListview.setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                } else if (faqAdapter != null) {
                    faqListview.setVisibility(View.VISIBLE);
                    listview.setVisibility(View.GONE);
                    // Reapplies the current input text, so reopening the list shows the same
                    // matches as before.
                    faqAdapter.getFilter().filter(edt_msg.getText().toString());
                }
            }
        });

        faqListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Must be set before setText below, because setText triggers onTextChanged
                // synchronously.
                justClickFaqListView = true;
                // getItemId returns the position, and faqListdata is the filtered list the adapter
                // draws, so the id indexes the clicked row's item.
                FaqItem faq = faqListdata.get((int)id);
                edt_msg.setText(faq.content);
                faqListview.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and unrelated request codes are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri selectedImageUri = data.getData();
                LogHelper.d(TAG, "selectedImageUri="+selectedImageUri);
                try {
                    Bitmap img = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                    // Each pick overwrites the same image.jpg in the cache directory; the bitmap
                    // is re-encoded as JPEG at quality 80 before sending.
                    File file = new File(getCacheDir(), "image.jpg");
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        img.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                    }
                    // Runs only after the try-with-resources block has closed the stream, so the
                    // file is fully written when handed over together with the original Uri
                    // string.
                    app.SendMsgPic(visitor, file, selectedImageUri.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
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

        // Clears the exit flags on each return to the screen, so a later onStop decides afresh
        // whether to call RunBackground.
        startOtherActivity=pressedBackKey=false;
        LogHelper.i(TAG,"before vid="+vid);
        LogHelper.i(TAG,"intent="+getIntent());

        // Re-read on every resume, so a visitor chosen through the banner is replaced by the
        // intent's visitor after the screen returns from the background.
        vid = getIntent().getStringExtra("vid");
        LogHelper.i(TAG,"after intent="+getIntent());

        // When getOtherMeLogin() reports true, the screen closes without loading data, marked as a
        // deliberate exit.
        if(app.getOtherMeLogin()) {
            pressedBackKey=true;
            finish();
        } else {
            initListdata();
        }

        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // screen is in the foreground; on API 33 and later RECEIVER_NOT_EXPORTED keeps other apps
        // from reaching it.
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
        // Leaving without a deliberate exit, for example through Home, lets the application switch
        // to background running.
        if(!pressedBackKey) {
            LogHelper.i(TAG,"onStop app.RunBackground");
            app.RunBackground();
        }
        super.onStop();
    }

    @Override
    public void onDestroy(){
        LogHelper.i(TAG,"onDestroy");
        // Tells the application that no chat screen is active any more.
        app.setInActivityChat(false);
        super.onDestroy();
        LogHelper.i(TAG,"onDestroy want 从堆栈移除Activity");
        AppManager.getAppManager().finishActivity(this);
    }


    private void initListdata(){
        // Returns null for an unknown vid; both early returns leave the title, buttons and
        // adapters as they were.
        visitor = app.setCurChatVisitor(vid);
        if (visitor == null){
            LogHelper.d(TAG,"initListdata visitor==null");
            return;
        }

        if(visitor.LastChatSession == null){
            LogHelper.d(TAG,"initListdata visitor.LastChatSession==null");
            return;
        }

        TextView title = findViewById(R.id.title);
        title.setText(visitor.getAddressShort());

        if(visitor.State == Visitor.STATE_CHATME) {
            title_sub.setText(visitor.Ip);
        } else {
            title_sub.setText(getResources().getString(R.string.not_chatme));
        }

        if(app.getUnreadChatCount()>0) {
            btn_head_left.setText(getResources().getString(R.string.message) + "(" + app.getUnreadChatCount() + ")");
        } else {
            btn_head_left.setText(getResources().getString(R.string.back));
        }

        listdata = visitor.LastChatSession.msgList;
        // Both adapters are created once and reused; they read listdata and faqListdata at draw
        // time, so reassigning those fields is enough to switch visitor.
        if(listAdapter==null)
            listAdapter = new ListAdapter();
        this.setListAdapter(listAdapter);

        faqListdata = app.getFaqItemList();
        if(faqAdapter == null)
            faqAdapter = new FaqAdapter();
        faqListview.setAdapter(faqAdapter);
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Fired ten seconds after an other-visitor message; it hides the banner and forgets
            // its visitor.
            if ( msg.what == HANDLER_HIDE_HEAD_HINT ) {
                LogHelper.i(TAG,"HANDLER_HIDE_HEAD_HINT");
                head_hint_vid = null;
                tv_head_hint.setVisibility(View.GONE);
            }
        }
    };

    private void updateListdata(){
        LogHelper.i(TAG,"updateListdata");
        // A null adapter means no visitor has been bound yet, so a full bind is tried instead of a
        // redraw.
        if (listAdapter == null) {
            initListdata();
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            LogHelper.i(TAG,"onKeyDown KEYCODE_BACK");
            // While the full-size photo is open, Back only closes it and consumes the key.
            if(photoView.isShown()) {
                photoView.setVisibility(View.GONE);
                return true;
            } else {
                pressedBackKey=true;
                LogHelper.i(TAG,"start main");
                // CLEAR_TOP returns to an existing MainActivity instead of stacking a new one; the
                // key event still falls through to super.onKeyDown below.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 为listview准备适配器
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows until initListdata has bound a session list.
            return listdata == null ? 0 : listdata.size();
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater lf = LayoutInflater.from(ChatActivity.this);
            View itemView = null;
            if (listdata != null){
                final ChatMsgItem it = listdata.get(position);
                switch (it.getType()){
                    case FILE:
                    case TEXT:
                        itemView = lf.inflate(it.getSource() == ChatMsgItem.Source.ME ?
                                R.layout.activity_chat_listitem_text_me :
                                R.layout.activity_chat_listitem_text_other, null);
                        // 设置内容
                        TextView msg = itemView.findViewById(R.id.msg);
                        msg.setText(it.getContent());
                        ((TextView)itemView.findViewById(R.id.time)).setText(new SimpleDateFormat("HH:mm").format(it.getTime()));
                        break;
                    case IMAGE:
                        itemView = lf.inflate(it.getSource() == ChatMsgItem.Source.ME ?
                                R.layout.activity_chat_listitem_image_me :
                                R.layout.activity_chat_listitem_image_other, null);
                        // 设置内容
                        ImageView msgImage = itemView.findViewById(R.id.msgImage);
                        // The message content is used as the image location and scaled to fit
                        // inside 240 by 240 pixels.
                        Picasso.get().load(it.getContent()).resize(240, 240).centerInside().into(msgImage);

                        // Tapping a thumbnail loads the full image into the shared photoView;
                        // tapping the photo or pressing Back hides it.
                        msgImage.setOnClickListener(v -> {
                            photoView.setVisibility(View.VISIBLE);
                            Picasso.get().load(it.getContent()).into(photoView);
                            photoView.setOnClickListener((v2)->{photoView.setVisibility(View.GONE);});
                        });

                        // Drawing any image row resets the shared photoView's click handler to
                        // just hide it.
                        photoView.setOnClickListener( v->{
                            photoView.setVisibility(View.GONE);
                        });
                        ((TextView)itemView.findViewById(R.id.time)).setText(new SimpleDateFormat("HH:mm").format(it.getTime()));
                        break;
                }
            }
            // Stays null for any message type other than FILE, TEXT and IMAGE.
            return itemView;
        }
    }

    /**
     * Filterable so that FAQ rows can be narrowed to the input text; getFilter creates one
     * FaqFilter lazily and reuses it.
     */
    public class FaqAdapter extends BaseAdapter implements Filterable {
        private  FaqFilter filter;
        @Override
        public int getCount() {
            return faqListdata == null ? 0 : faqListdata.size();
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater lf = LayoutInflater.from(ChatActivity.this);
            View itemView = null;
            if (faqListdata != null){
                FaqItem it = faqListdata.get(position);
                itemView = lf.inflate(R.layout.activity_chat_faqlistitem, null);
                // 设置内容
                ((TextView)itemView.findViewById(R.id.text)).setText(it.title);
            }
            return itemView;
        }
        @Override
        public Filter getFilter(){
            if(filter == null) {
                filter = new FaqFilter();
            }
            return filter;
        }
    }
    /**
     * 过滤监听器
     */
    private class FaqFilter extends Filter {

        /**
         * 执行过滤操作
         *
         * @param constraint 过滤的文本
         * @return 过滤后的Filter.FilterResults对象
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            LogHelper.i(TAG,"performFiltering Enter");
            FilterResults filterResults = new FilterResults();
            // Always starts from the application's full FAQ list rather than the current
            // faqListdata, so deleting characters widens the results again.
            List<FaqItem> filteredList = app.getFaqItemList();

            if (constraint == null || constraint.toString().length() <= 0) {
                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
            } else {
                // 过滤后的数据
                List<FaqItem> mTempFilteredList = new ArrayList<>();
                // 标题或内容包含过滤文本的条目
                for (int i = 0; i < filteredList.size() ; i++ ){
                    FaqItem it = filteredList.get(i);
                    // Matching is case-sensitive: "pay" does not match the title "Payment".
                    // Checking the title first with else-if adds each item at most once.
                    if(it.title.contains(constraint)){
                        mTempFilteredList.add(it);
                    } else if(it.content.contains(constraint)) {
                        mTempFilteredList.add(it);
                    }
                }
                // 判断结果并返回，无匹配时返回全部
                if (mTempFilteredList.size() > 0) {
                    filterResults.count = mTempFilteredList.size();
                    filterResults.values = mTempFilteredList;

                } else {
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                }
            }
            return filterResults;
        }

        /**
         * 发布过滤结果
         *
         * @param filterResults FilterResults对象
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the list the adapter draws from and redraws, which also changes what row
            // clicks index into.
            faqListdata = (List<FaqItem>) filterResults.values;
            faqAdapter.notifyDataSetChanged();
        }
    }
}
