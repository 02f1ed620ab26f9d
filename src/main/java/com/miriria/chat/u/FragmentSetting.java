/*
 * Builds the settings screen from a preference resource, plus a header button that logs out and
 * exits. The notification switch opens the system notification settings and stores nothing. The
 * visitor-notification switch writes its new state into ChatApplication. On every resume, updateUI
 * sets both switches from their real sources. Uploading logs starts the app's upload and then
 * locks the entry for one minute.
 */
package com.miriria.chat.u;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.miriria.chat.R;
import com.miriria.chat.a.AppManager;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.c.ClientService;
import com.miriria.chat.common.LogHelper;
import com.miriria.chat.common.UIHelper;
import com.miriria.chat.widget.PreferenceListFragment;

public class FragmentSetting extends PreferenceListFragment {

	final static private String TAG = "Set";

	private ChatApplication app;

	private Button btn_head_right;

	private static final int SOUND_CUSTOM_PATH1 = 1;
	private static final int SOUND_CUSTOM_PATH2 = 2;

	private SwitchPreference canNotify;
	private SwitchPreference canNotifyVisitor;
	private Preference uploadLog;
	private CheckBoxPreference soundCustom;
	private Preference soundCustomPath1;
	private Preference soundCustomPath2;
	private CheckBoxPreference canNotifyVibrator;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		LogHelper.i(TAG, "onCreate");
		super.onCreate(saveInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LogHelper.i(TAG, "onCreateView");
		app = (ChatApplication) getActivity().getApplication();

		View layout = inflater.inflate(R.layout.frag_setting, container, false);

		// The keys looked up below must exist in this resource, or findPreference returns null and
		// the calls on them throw NullPointerException.
		addPreferencesFromResource(R.layout.frag_setting_preferences);

		canNotify = (SwitchPreference) findPreference("canNotify");
		canNotify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Only opens the system page; the switch is corrected from the real permission by
				// updateUI on the next resume.
				UIHelper.openNotificationSetting(getContext());
				return true;
			}
		});

		canNotifyVisitor = (SwitchPreference) findPreference("canNotifyVisitor");
		canNotifyVisitor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The switch has already flipped when this listener runs, so isChecked is the new
				// value handed to the app.
				app.setCanNotifyVisitor(canNotifyVisitor.isChecked());
				return true;
			}
		});

		uploadLog = findPreference("uploadLog");
		uploadLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// 上传日志文件
				app.uploadLog();

				// 1分钟内不能重复上传
				uploadLog.setTitle(getResources().getString(R.string.uploadingLog));
				uploadLog.setEnabled(false);

				// Created on the UI thread, this Handler runs the restore there 60000 ms later,
				// giving back the original title and making the entry clickable again.
				new Handler().postDelayed(() -> {
					// 设置是否可点击
					uploadLog.setEnabled(true);
					uploadLog.setTitle(R.string.uploadLog);
				}, 60000);

				return true;
			}
		});

		// 版本号
		try {
			// versionName is shown as the summary; if the package lookup fails the summary stays
			// as the resource sets it.
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			Preference version = findPreference("version");
			version.setSummary(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			
		}


		btn_head_right = layout.findViewById(R.id.btn_head_right);
		btn_head_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Order matters: the logout goes out first, then the background ClientService is
				// stopped, then AppManager closes the app.
				app.SendLogout();

				// 关闭后台服务
				getActivity().getApplicationContext().stopService(new Intent(getActivity(), ClientService.class));

				AppManager.getAppManager().AppExit(getActivity().getApplicationContext());

			}
		});

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		LogHelper.i(TAG, "onViewCreated");

		super.onViewCreated(view, savedInstanceState);
		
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
		// Runs on every resume so the switches reflect changes made outside, such as in system
		// settings.
		updateUI();
	}

	@Override
	public void onPause() {
		LogHelper.i(TAG,"onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		LogHelper.i(TAG,"onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		LogHelper.i(TAG,"onDestroy");
		super.onDestroy();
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	private void updateUI() {

		// 初始化一些设置
		canNotify.setChecked(UIHelper.isNotificationEnabled(getActivity()));
		canNotifyVisitor.setChecked(app.getCanNotifyVisitor());

	}
	
}
