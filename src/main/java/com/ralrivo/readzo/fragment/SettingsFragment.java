/*
 * Preference screen built from R.xml.setting_activity. It shows the app version, opens
 * NotifyChannelActivity for "delivery" and CustomChannelActivity for "channel". For "orientation"
 * and "layout_view" changes it stores the value and restarts the host activity so the new value
 * takes effect.
 */
package com.ralrivo.readzo.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;

import com.ralrivo.readzo.CustomChannelActivity;
import com.ralrivo.readzo.NotifyChannelActivity;
import com.ralrivo.readzo.R;

public final class SettingsFragment   extends PreferenceFragment
  implements Preference.OnPreferenceChangeListener
{
  public void onCreate(Bundle save)
  {
    super.onCreate(save);
    addPreferencesFromResource(R.xml.setting_activity);
    findPreference("orientation").setOnPreferenceChangeListener(this);
    // Hiding read news only applies to the list layout
    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("layout_view", "grid").equals("grid"))
    {
      // The stored "layout_view" defaults to "grid", so the option is disabled until the list
      // layout is chosen.
      findPreference("hiddenReadNews").setEnabled(false);
    }
    else
    {
      findPreference("hiddenReadNews").setEnabled(true);
    }
    findPreference("layout_view").setOnPreferenceChangeListener(this);
    try
    {
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      // If the package lookup fails, the version summary keeps whatever the XML defines.
      findPreference("version").setSummary(pInfo.versionName);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Both keys are checked on every click. The superclass call still runs afterwards for default
   * handling.
   */
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
  {
    String key = preference.getKey();
    if (key.equals("delivery"))
      startActivity(new Intent(getActivity(), NotifyChannelActivity.class));
    if (key.equals("channel"))
      startActivity(new Intent(getActivity(), CustomChannelActivity.class));
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }

  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    if (preference.getKey().equals("orientation"))
    {
      SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
      // The value is committed here before the activity is restarted with its own intent, so the
      // recreated screen reads the new setting.
      editor.putString("orientation", newValue.toString());
      editor.commit();
      // Restart the activity to apply the new setting
      Intent intent = getActivity().getIntent();
      getActivity().finish();
      startActivity(intent);
    }
    if (preference.getKey().equals("layout_view"))
    {
      SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
      editor.putString("layout_view", newValue.toString());
      editor.commit();
      Intent intent = getActivity().getIntent();
      getActivity().finish();
      startActivity(intent);
    }
    // Returning false tells the preference framework not to store newValue itself, since the
    // changed keys were already committed above.
    return false;
  }
}
