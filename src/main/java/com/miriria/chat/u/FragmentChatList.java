/*
 * Shows the operator's visitor list and lets them switch it between visitors now chatting and past
 * visitors, open a chat, end one, and toggle away/online status. Both lists and the away flag
 * belong to ChatApplication. updateUI re-reads the list for the current mode and refreshes the
 * adapter, which reads listdata directly. onResume registers a broadcast receiver and onPause
 * unregisters it. While it is registered, service messages about login and visitor events call
 * updateUI. The header hint shows login progress, and tapping it starts the first login.
 */
package com.miriria.chat.u;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.miriria.chat.R;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientMessage;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.common.UIHelper;

import java.text.SimpleDateFormat;
import java.util.List;

public class FragmentChatList extends ListFragment implements
		View.OnTouchListener, GestureDetector.OnGestureListener {

	final static private String TAG = "CList";

	private ChatApplication app;
	private GestureDetector mGestureDetector;
	private ListView listview;
	private ImageButton btn_head_left;
	private Button btn_head_right;
	private TextView tv_head_hint;

	/**
	 * Replaced on every updateUI with whichever list the app holds for the current mode; row ids
	 * equal positions, so click and menu handlers index straight into this list.
	 */
	private List<Visitor> listdata;
	private ListAdapter listAdapter;
	/**
	 * True selects the current chat list, false the history list; it also picks the right button's
	 * label and whether the long-press menu appears.
	 */
	private boolean showChatMeVisitor = true;

	@Override
	public void onAttach(Activity activity) {
		LogHelper.i(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LogHelper.i(TAG, "onCreateView");
		// The Application must be a ChatApplication instance, or this cast throws.
		app = (ChatApplication) getActivity().getApplication();

		// Views found below live in this newly inflated layout, so the header fields are only
		// valid after onCreateView has run.
		View layout = inflater.inflate(R.layout.frag_chatlist, container, false);

		mGestureDetector = new GestureDetector(getActivity(), this);

		tv_head_hint = layout.findViewById(R.id.tv_head_hint);
		tv_head_hint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 执行联网动作
				if (app.getLoginStatus() == ChatApplication.LOGIN_STATUS_FIRST){

					tv_head_hint.setText(getResources().getString(R.string.network_connectting));
					// A login is sent only before the first login; for any other status a tap does
					// nothing. The hint switches to "connecting" before the request goes out.
					app.SendLoginLonger();

				}
			}
		});

		btn_head_left = layout.findViewById(R.id.btn_head_left);
		btn_head_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				// The icon and toast follow the new state at once; updateUI later redraws the icon
				// from the app's flag, so both stay in step.
				if (app.isStatusAway() == false) {
					// 离开
					app.setStatusAway(true);
					btn_head_left.setImageResource(R.drawable.title_btn_status_away);
					UIHelper.ToastMessage(getActivity(), R.string.status_change_to_away);
				} else {
					// 在线
					app.setStatusAway(false);
					btn_head_left.setImageResource(R.drawable.title_btn_status_online);
					UIHelper.ToastMessage(getActivity(), R.string.status_change_to_online);
				}
			}
		});

		btn_head_right = layout.findViewById(R.id.btn_head_right);
		btn_head_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// 切换在线、离线
				showChatMeVisitor = !showChatMeVisitor;
				if (showChatMeVisitor){
					btn_head_right.setText(R.string.btn_chatme);
				} else {
					btn_head_right.setText(R.string.btn_chattedwithme);
				}
				
				updateUI();				
			}
		});

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		LogHelper.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		listview = getListView();
		// Needed so a long press on a row reaches onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(listview);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		LogHelper.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {

		LogHelper.i(TAG,"onStart");
		super.onStart();
	}

	@Override
	public void onResume() {

		LogHelper.i(TAG,"onResume");
		super.onResume();

		// The field outlives the inflated view, so the label is set from it on each resume rather
		// than left at the layout's default text.
		if (showChatMeVisitor){
			btn_head_right.setText(R.string.btn_chatme);
		} else {
			btn_head_right.setText(R.string.btn_chattedwithme);
		}

		// Only LOGIN_STATUS_OK hides the hint and fills the list. While logging in or after a failed
		// login the hint shows the matching text. Any other value leaves the hint as it is. The list
		// stays empty until LOGIN_STATUS_OK or a successful DOWN_LOGIN broadcast calls updateUI.
		if (app.getLoginStatus() == ChatApplication.LOGIN_STATUS_OK){
			tv_head_hint.setVisibility(View.GONE);
			updateUI();
		} else if (app.getLoginStatus() == ChatApplication.LOGIN_STATUS_LOGINING){
			tv_head_hint.setText(getResources().getString(R.string.network_connectting));
			tv_head_hint.setVisibility(View.VISIBLE);
		} else if (app.getLoginStatus() == ChatApplication.LOGIN_STATUS_WRONG){
			tv_head_hint.setText(getResources().getString(R.string.network_not_connected));
			tv_head_hint.setVisibility(View.VISIBLE);
		}

		// Registered here and removed in onPause, so list refreshes arrive only while the fragment
		// is resumed; RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
		ContextCompat.registerReceiver(getActivity(), serviceMsgReceiver,
				new IntentFilter(ChatApplication.BROADCAST_SERVICEMSG), ContextCompat.RECEIVER_NOT_EXPORTED);

		if (!UIHelper.isNotificationEnabled(getContext())){

			UIHelper.ToastMessage(getActivity(),R.string.goToSettingNotify);

		}
	}

	@Override
	public void onPause() {

		LogHelper.i(TAG,"onPause");
		super.onPause();

		// Must stay paired with the registration in onResume: unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(serviceMsgReceiver);
	}

	@Override
	public void onStop() {

		LogHelper.i(TAG,"onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {

		LogHelper.i(TAG,"onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {

		LogHelper.i(TAG,"onDetach");
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		LogHelper.i(TAG,"onHiddenChanged");
		super.onHiddenChanged(hidden);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		LogHelper.i(TAG, "onContextItemSelected=" + Integer.toString(item.getItemId()));

		AdapterView.AdapterContextMenuInfo menuInfo =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// menuInfo.id is the adapter's item id, which getItemId makes equal to the position, so it
		// indexes listdata; long-pressing the third row gives id 2.
		if (item.getItemId() == R.id.end_chat) {
			// 关闭对话
			Visitor data = listdata.get((int)menuInfo.id);
			app.SendEndChat(data);

			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		LogHelper.i(TAG, "onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// In history mode no menu is inflated, so end_chat can only be chosen for a visitor in the
		// current chat list.
		if (showChatMeVisitor == false){
			// 离线时，不能关闭
			return;
		}

		menu.setHeaderTitle(R.string.app_name);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.activity_chatlist_contextmenu, menu);
	}

	@Override
	public void onDestroy() {

		LogHelper.i(TAG,"onDestroy");
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		((MainActivity) getActivity()).setStartOtherActivity();

		// id equals the row position, so this is the visitor in the tapped row; its vid goes to
		// ChatActivity under the key "vid".
		Visitor record = listdata.get((int)id);
		Intent intent = new Intent(getActivity(), ChatActivity.class);

		intent.putExtra("vid",record.vid);
		startActivity(intent);

	}

	/**
	 * Every gesture and touch callback below returns false, so none of them consumes an event.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Reads the outer listdata at each call; getCount returns 0 while it is null, so the list
	 * stays empty until the first updateUI.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listdata == null ? 0 : listdata.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up through listdata by position, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		//从位置获得View，第一个参数--position：元素所在位置，第二个参数--convertView：回收对象
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call with a null parent, and convertView is not
			// used.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_chatlist_listitem, null);

			if (listdata != null) {

				Visitor data = listdata.get(position);

				TextView tv = view.findViewById(R.id.tv_address);
				tv.setText(data.getAddressShort());

				tv = view.findViewById(R.id.tv_ip);
				// Key value and IP share one line, separated by a single space.
				tv.setText(data.KeyValue + " " + data.Ip);

				tv = view.findViewById(R.id.tv_time);
				//不显示天数
				tv.setText(new SimpleDateFormat("HH:mm").format(data.LastChatSession.currentMsgTime));

				tv = view.findViewById(R.id.tv_msg);
				tv.setText(data.LastChatSession.currentMsg);

				ImageView iv = view.findViewById(R.id.iv_unreadmsg);
				// The unread marker shows for any positive count, e.g. 3 shows it and 0 hides it.
				if (data.unreadMsgCount > 0) {
					iv.setVisibility(View.VISIBLE);
				} else {
					iv.setVisibility(View.GONE);
				}

			}
			return view;
		}
	}

	/**
	 * Re-reads the list from the app on each call because the mode or the app's data may have
	 * changed since the last refresh.
	 */
	private void updateUI() {

		// 更新消息列表
		if (showChatMeVisitor){
			listdata = app.getChatMeVisitorList();
		} else {
			listdata = app.getChatMeHistoryVisitorList();
		}

		// 如果不刷新，则不会调用ListAdapter.getView
		if (listAdapter == null){
			// The first call creates and attaches the adapter; later calls only notify it, since
			// it already reads the new listdata.
			listAdapter = new ListAdapter();
			setListAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}

		// 更新status标志
		if (app.isStatusAway()){
			btn_head_left.setImageResource(R.drawable.title_btn_status_away);
		} else {
			btn_head_left.setImageResource(R.drawable.title_btn_status_online);
		}

	}

	/**
	 * Acts only on BROADCAST_SERVICEMSG intents; a missing MSGCMD extra defaults to -1.
	 */
	private BroadcastReceiver serviceMsgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogHelper.i(TAG, "onReceive");

			String action = intent.getAction();
			if (ChatApplication.BROADCAST_SERVICEMSG.equals(action)) {
				int command = intent.getIntExtra(ChatApplication.MSGCMD,-1);
				switch (command){
					case ClientMessage.DOWN_LOGIN: { //登录验证回调

						String key1 = intent.getStringExtra("key1");

						// Only the exact string "1" counts as success; a missing key1 gives null,
						// which equals() treats as failure without throwing.
						if ("1".equals(key1)) {
							//验证成功
							tv_head_hint.setVisibility(View.GONE);
							updateUI();
						}
						else{
							//验证失败
							tv_head_hint.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Each visitor event below only refreshes the list and status icon from the
					// app's current data.
					case ClientMessage.DOWN_VISITOR_CHAT: {

						// 修改列表图标
						updateUI();

						break;
					}

					case ClientMessage.DOWN_VISITOR_LEFT: {

						// 修改列表图标
						updateUI();

						break;
					}

					case ClientMessage.DOWN_VISITOR_MSG: {

						// 修改列表图标
						updateUI();

						break;
					}

					// File and picture messages share one branch.
					case ClientMessage.DOWN_VISITOR_FILE:
					case ClientMessage.DOWN_VISITOR_PIC: {

						// 修改列表图标
						updateUI();

						break;
					}

					case ClientMessage.DOWN_VISITOR_ENDCHAT: {

						// 修改列表图标
						updateUI();

						break;
					}

					case ClientMessage.DOWN_VISITOR_GUEST: {

						// 修改列表图标
						updateUI();

						break;
					}
				}
			}

		}
	};




}
