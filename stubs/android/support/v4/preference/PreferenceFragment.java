// A small working replacement for the support-v4 PreferenceFragment: a support Fragment that shows
// the preferences of an XML resource in a list and passes their clicks to onPreferenceTreeClick.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment
		implements PreferenceManager.OnPreferenceTreeClickListener {
	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager(getActivity(), 100);
		try {
			// Package-private in the framework: the manager hands each preference click here.
			Method m = PreferenceManager.class.getDeclaredMethod("setOnPreferenceTreeClickListener",
					PreferenceManager.OnPreferenceTreeClickListener.class);
			m.setAccessible(true);
			m.invoke(preferenceManager, this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The screen is bound at once into a plain ListView made in code, so
		// addPreferencesFromResource must already have run. The library fragment inflates a list
		// layout and posts the binding once the activity exists.
		ListView list = new ListView(getActivity());
		preferenceScreen.bind(list);
		return list;
	}

	public void addPreferencesFromResource(int preferencesResId) {
		preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
	}

	public Preference findPreference(CharSequence key) {
		return preferenceScreen.findPreference(key);
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		return false;
	}
}
