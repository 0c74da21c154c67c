/*
 * Hosts SettingsFragment in the container of a reusable root view, using the child fragment
 * manager so the settings screen follows this fragment's lifecycle.
 */
package com.ralrivo.readzo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrivo.readzo.R;

public final class SettingsHostFragment  extends Fragment
{
  ViewGroup rootView;
  LinearLayout container;
  Handler handler = new Handler();
  LayoutInflater inflater;

  public void onCreate(Bundle save)
  {
    super.onCreate(save);
    // Stored for later use. onCreateView inflates with the inflater passed to it.
    this.inflater = ((LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE));
  }

  /**
   * The root view is reused across calls and is first detached from any old parent. A new
   * SettingsFragment replaces the container's content on every call.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle save)
  {
    if (this.rootView == null)
    {
      this.rootView = ((ViewGroup)inflater.inflate(R.layout.scr_layout_content_setting, viewGroup, false));
    }
    else if (this.rootView.getParent() != null)
    {
      ((ViewGroup)this.rootView.getParent()).removeView(this.rootView);
    }
    // Looked up again on every call, including when the root view is reused.
    this.container = ((LinearLayout)this.rootView.findViewById(R.id.container));
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.container, new SettingsFragment());
    transaction.commit();

    return this.rootView;
  }
}
