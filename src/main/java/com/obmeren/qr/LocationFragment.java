package com.obmeren.qr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class LocationFragment extends PreferenceFragmentCompat{
	private static final String beep = "beep";
	private static final String frontCamera = "frontCamera";

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.settings, rootKey);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The site row opens a bottom sheet with a connection test; the
		// summary line shows the currently saved URL.
		Preference changeSite = findPreference("settings_change_site");
		// Each row may be absent from the XML, and absent keys are skipped.
		if (changeSite != null) {
			updateChangeSiteSummary(changeSite);
			changeSite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					FragmentActivity activity = getActivity();
					if (activity != null) {
						new ChangeSiteBottomSheet().show(activity.getSupportFragmentManager(), "ChangeSiteBottomSheet");
					}
					// Summary is refreshed again from onResume.
					updateChangeSiteSummary(preference);
					return true;
				}
			});
			// The value is only saved by the bottom sheet, never by the preference itself.
			changeSite.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning false rejects the change, so the preference widget itself never
					// writes this key.
					return false;
				}
			});
		}
		Preference checkForUpdates = findPreference("check_for_updates");
		if (checkForUpdates != null) {
			checkForUpdates.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), ApplicationUpdaterActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the summary in case the saved URL was changed by the
		// bottom sheet.
		Preference changeSite = findPreference("settings_change_site");
		if (changeSite != null) updateChangeSiteSummary(changeSite);
	}

	private void updateChangeSiteSummary(Preference pref) {
		// Skips the update while detached, when no activity is available to read preferences from.
		if (getContext() == null) return;
		String current = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("settings_change_site", "");
		if (TextUtils.isEmpty(current)) {
			pref.setSummary("No site configured — tap to set server URL");
		} else {
			pref.setSummary(current + " — tap to change");
		}
	}
}
