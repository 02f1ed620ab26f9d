package com.miriria.chat.widget;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import androidx.fragment.app.ListFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 在ListFragment中显示android.preference的设置项：从XML生成PreferenceScreen，并绑定到本Fragment的列表上，
 * 点击一行即点击该设置项。PreferenceManager没有公开的构造方法，只能通过反射创建。
 */
public class PreferenceListFragment extends ListFragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceScreen preferenceScreen;

    public void addPreferencesFromResource(int preferencesResId) {
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            PreferenceManager manager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    android.content.Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            preferenceScreen = (PreferenceScreen) inflate.invoke(manager, getActivity(), preferencesResId, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot inflate preferences", e);
        }
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }
    }
}
