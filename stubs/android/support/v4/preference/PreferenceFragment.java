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

/**
 * Stand-in for the community back-port of PreferenceFragment to the support library
 * (android.support.v4.preference.PreferenceFragment, not served): a support {@link Fragment} showing
 * a {@link PreferenceScreen} in a {@link ListView} (id {@code android.R.id.list}). The screen is
 * bound to the list as soon as both exist, before a subclass's onViewCreated, so listeners set
 * there on the list stay in place.
 */
public abstract class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(inflater.getContext());
		list.setId(android.R.id.list);
		bindPreferences();
		return list;
	}

	@Override
	public void onDestroyView() {
		list = null;
		super.onDestroyView();
	}

	/** Adds the preferences of an XML resource to the screen (making the screen if there is none). */
	public void addPreferencesFromResource(int preferencesResId) {
		preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId,
				preferenceScreen);
		bindPreferences();
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceScreen;
	}

	/** The preference with this key on the screen, or null. */
	public Preference findPreference(CharSequence key) {
		return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
	}

	/** The list the preferences show in, or null while the fragment has no view. */
	public ListView getListView() {
		return list;
	}

	private void bindPreferences() {
		if (list != null && preferenceScreen != null) {
			preferenceScreen.bind(list);
		}
	}
}
