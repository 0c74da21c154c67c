/*
 * Builds the last intro page in code, as a FrameLayout holding one centred button, with no layout
 * file.
 */
package com.ralrivo.readzo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.td.util.AppPrefs;
import com.ralrivo.readzo.MainActivity;

/**
 * Last intro page. Its button marks the intro as done and opens the main screen.
 */
public final class IntroFinalFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Button startButton = new Button(getActivity());
		startButton.setText("Bắt đầu đọc tin");
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intro is marked done before MainActivity starts.
				new AppPrefs(getActivity()).markChecked();
				startActivity(new Intent(getActivity(), MainActivity.class));
				// Finishing the intro activity takes it off the back stack, so Back from the main
				// screen does not return to it.
				getActivity().finish();
			}
		});
		FrameLayout rootView = new FrameLayout(getActivity());
		// The button is wrap-sized and centred by its Gravity.CENTER layout params.
		rootView.addView(startButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return rootView;
	}
}
