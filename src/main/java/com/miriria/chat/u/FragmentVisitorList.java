/*
 * Lists website visitors held by the application, either the online or the offline list, and
 * refreshes that list on server events. updateUI is the single refresh path: it picks the list by
 * the showOnlineVisitor flag, installs the adapter on the first call and then notifies it. The
 * flag is flipped by the right header button or by a horizontal fling on the list. A broadcast
 * receiver is live only between onResume and onPause, and it turns network and visitor messages
 * into hint changes or refreshes. Long-pressing a row of the online list opens a context menu that
 * invites the visitor or starts a chat with them.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.miriria.chat.R;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientMessage;
import com.miriria.chat.c.Visitor;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.common.UIHelper;

import java.text.SimpleDateFormat;
import java.util.List;

public class FragmentVisitorList extends ListFragment implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private final static String TAG = "VList";
	private ChatApplication app;
	
	private GestureDetector mGestureDetector;
	private TextView tv_head_hint;
	private ImageButton btn_head_left;
	private Button btn_head_right;
	private ListView listview;
	/**
	 * Holds whatever list the app returned. The adapter reads it directly by position.
	 */
	private List<Visitor> listdata;
	/**
	 * Created lazily by the first updateUI call.
	 */
	private ListAdapter listAdapter;
	/**
	 * Selects the list shown. It is read by updateUI and onCreateContextMenu and toggled by the
	 * right button and by onFling.
	 */
	private boolean showOnlineVisitor = true;
	
	/**
	 * Broadcasts that arrive while the fragment is paused are not received. onResume calls
	 * updateUI when logged in, which picks up any changes made meanwhile.
	 */
	private BroadcastReceiver serviceMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogHelper.i(TAG, "onReceive");
			String action = intent.getAction();
			if (ChatApplication.BROADCAST_SERVICEMSG.equals(action)) {
				// Falls back to -1 when the intent carries no command extra.
				int msgCmd = intent.getIntExtra(ChatApplication.MSGCMD, -1);
				switch (msgCmd) {
				case ClientMessage.DOWN_LOGIN: // network state changed
					// A "key1" value of "1" means connected: the hint is hidden and the list is
					// reloaded. Any other value shows the not-connected hint.
					if (intent.getStringExtra("key1").equals("1")) {
						tv_head_hint.setVisibility(View.GONE);
						updateUI();
					} else {
						tv_head_hint.setText(getResources().getString(R.string.network_not_connected));
						tv_head_hint.setVisibility(View.VISIBLE);
					}
					break;
				// These visitor events can change which visitors are in the list, so the list is
				// fetched again.
				case ClientMessage.DOWN_VISITOR_ENDCHAT:
				case ClientMessage.DOWN_VISITOR_GUEST:
				case ClientMessage.DOWN_VISITOR_ADD:
				case ClientMessage.DOWN_VISITOR_CHAT:
				case ClientMessage.DOWN_VISITOR_LEFT:
					updateUI();
					break;
				// Only redraws rows from the current listdata without fetching the list again.
				case ClientMessage.DOWN_VISITOR_CHANGE_PAGE:
					listAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};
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
		app = (ChatApplication) getActivity().getApplication();

		View view = inflater.inflate(R.layout.frag_visitorlist, container, false);
		
		// This fragment is the listener, so flings detected here reach onFling.
		mGestureDetector = new GestureDetector(this.getActivity(), this);
		
		tv_head_hint = view.findViewById(R.id.tv_head_hint);
		tv_head_hint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.getLoginStatus() == ChatApplication.LOGIN_STATUS_WRONG) {
					tv_head_hint.setText(getResources().getString(R.string.network_connectting));					
					// Only runs after a failed login. Taps while connecting or logged in change nothing.
					app.SendLoginLonger();
				}
			}
		});
		
		btn_head_left = view.findViewById(R.id.btn_head_left);
		btn_head_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the away status in the app and swaps the icon. updateUI also sets the icon
				// from the app's status, so the two stay in step.
				if (!app.isStatusAway()) {
					app.setStatusAway(true);
					btn_head_left.setImageResource(R.drawable.title_btn_status_away);
					UIHelper.ToastMessage(getActivity(), R.string.status_change_to_away);
				} else {
					app.setStatusAway(false);
					btn_head_left.setImageResource(R.drawable.title_btn_status_online);
					UIHelper.ToastMessage(getActivity(), R.string.status_change_to_online);
				}
			}
		});
		
		btn_head_right = view.findViewById(R.id.btn_head_right);
		btn_head_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label names the list that is now shown.
				showOnlineVisitor = !showOnlineVisitor;
				if (showOnlineVisitor) btn_head_right.setText(R.string.btn_online);
				else btn_head_right.setText(R.string.btn_offline);
				updateUI();			
			}
		});
				
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		LogHelper.i(TAG,"onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		// 注册一个ContextMenu到列表控件
		listview = getListView();
		// The gesture detector sees every touch for swipes; the list still gets them to scroll and long-press.
		listview.setOnTouchListener((v, event) -> {
			onTouch(v, event);
			return false;
		});
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listview);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		LogHelper.i(TAG,"onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		LogHelper.i(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		LogHelper.i(TAG, "onResume");
		super.onResume();
		
		// The label is set again from the field, because the view may have been recreated while
		// the field kept its value.
		if(showOnlineVisitor) btn_head_right.setText(R.string.btn_online);
		else btn_head_right.setText(R.string.btn_offline);
		
		if(app.getLoginStatus() == ChatApplication.LOGIN_STATUS_OK) {
			tv_head_hint.setVisibility(View.GONE);
			// The list is reloaded only when logged in. Otherwise it keeps whatever rows it had.
			updateUI();
		}
		else if (app.getLoginStatus() == ChatApplication.LOGIN_STATUS_LOGINING) {
			tv_head_hint.setText(getResources().getString(R.string.network_connectting));					
			tv_head_hint.setVisibility(View.VISIBLE);
		}
		else if (app.getLoginStatus() == ChatApplication.LOGIN_STATUS_WRONG) {
			tv_head_hint.setText(getResources().getString(R.string.network_not_connected));
			tv_head_hint.setVisibility(View.VISIBLE);
		}
		
		// Paired with unregisterReceiver in onPause, so the receiver never stays registered while
		// the fragment is paused.
		getActivity().registerReceiver(serviceMsgReceiver, new IntentFilter(ChatApplication.BROADCAST_SERVICEMSG));
	}
	
	@Override
	public void onPause(){
		LogHelper.i(TAG, "onPause");// 暂停
		super.onPause();
		getActivity().unregisterReceiver(serviceMsgReceiver);
	}
	
	@Override
	public void onStop() {
		LogHelper.i(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		LogHelper.i(TAG, "onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		LogHelper.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		LogHelper.i(TAG, "onDetach");
		super.onDetach();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		LogHelper.i(TAG, "onHiddenChanged");
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		LogHelper.i(TAG, "onListItemClick");
		super.onListItemClick(l, v, position, id);
	}

	// 当context menu被点击时触发
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		LogHelper.i(TAG, "onContextItemSelected=" + Integer.toString(item.getItemId()));
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == R.id.invite_chat) {
			// menuInfo.id comes from getItemId, which returns the row position. For example, the
			// third row gives id 2, which selects listdata.get(2).
			final Visitor visitorInvite = listdata.get((int) menuInfo.id);
			app.SendInvite(visitorInvite);
			return true;
		} else if (item.getItemId() == R.id.force_chat) {
			final Visitor visitorForce = listdata.get((int) menuInfo.id);
			app.SendInitalChat(visitorForce);
			return true;
		}		
		return super.onContextItemSelected(item);
	}

	// 初始化 context menu 弹出窗口
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		LogHelper.i(TAG, "onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);
		// For the offline list, returning here leaves the menu empty, so invite and force-chat are
		// offered only on online rows.
		if (!showOnlineVisitor) return;
		menu.setHeaderTitle(R.string.app_name);
		MenuInflater inflater = getActivity().getMenuInflater();		
		inflater.inflate(R.menu.frag_visitorlist_contextmenu, menu);
	}
	
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return (listdata == null) ? 0 : listdata.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from listdata by position, so nothing is returned here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// A new row view is inflated on every call; convertView is not used.
			View view = inflater.inflate(R.layout.frag_visitorlist_listitem, null);
			if (listdata != null) {
				Visitor visitor = listdata.get(position);
				TextView tv_address = view.findViewById(R.id.tv_address);
				tv_address.setText(visitor.getAddressShort());
				TextView tv_ip = view.findViewById(R.id.tv_ip);
				tv_ip.setText("[" + visitor.Ip + "]");
				TextView tv_time = view.findViewById(R.id.tv_time);
				// Shows only the 24-hour time of last activity. For example, 14:05 is shown as
				// "14:05", with no date.
				SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
				tv_time.setText(formatter.format(visitor.LastActiveTime));
				// The key icon is shown only when KeyValue is non-empty.
				if (visitor.KeyValue.length() > 0) {
					view.findViewById(R.id.iv_keyname).setVisibility(View.VISIBLE);
				}
				else {
					view.findViewById(R.id.iv_keyname).setVisibility(View.GONE);
				}
				TextView tv_keyvalue = view.findViewById(R.id.tv_keyvalue);
				tv_keyvalue.setText(visitor.KeyValue);
				TextView tv_page = view.findViewById(R.id.tv_page);
				tv_page.setText(visitor.PageTitle);
			}
			return view;
		}	
	}
	
	private void updateUI(){
		if(showOnlineVisitor) {
			listdata = app.getOnlineVisitorList();
		}
		else {
			listdata = app.getOfflineVisitorList();
		}
		// The first call attaches the adapter. Later calls notify it, so the ListView asks
		// getCount and getView again against the newly chosen listdata.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();

			setListAdapter(listAdapter);
		} else {			
			listAdapter.notifyDataSetChanged();
		}
		
		// Keeps the status icon in line with the app's away flag after every refresh.
		if(app.isStatusAway()) btn_head_left.setImageResource(R.drawable.title_btn_status_away);
		else btn_head_left.setImageResource(R.drawable.title_btn_status_online);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // The list's touch listener ignores this result and lets the list handle the touch as
	    // well.
	    return mGestureDetector.onTouchEvent(event);
	}	
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown lets the detector keep tracking the gesture, so it can report
		// a fling.
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling without both events is reported as handled and changes nothing.
		if (e1 == null || e2 == null) return true;
		// A swipe to the right of more than 50 px with a horizontal speed above 50 px/s switches
		// to the offline list. For example, a swipe from x=100 to x=200 gives 100 > 50. A swipe of
		// the same size to the left switches back to the online list.
		if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 50) {
			if(showOnlineVisitor) {
				showOnlineVisitor = !showOnlineVisitor;
				btn_head_right.setText(R.string.btn_offline);
				updateUI();
			}
			// Reports the swipe as handled even when the target list is already showing.
			return true;
		} else if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 50) {
			if(!showOnlineVisitor) {
				showOnlineVisitor = !showOnlineVisitor;
				btn_head_right.setText(R.string.btn_online);
				updateUI();
			}
			return true;
		}
		// Vertical, short or slow flings are not handled.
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
}
