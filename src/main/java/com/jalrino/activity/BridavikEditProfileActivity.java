/*
 * Hosts EditProfileFragment, built from the intent extras, under the custom header. Back and Up
 * both read the inputs first. They then do nothing while a save is running, and ask whether to
 * save when there are unsaved changes. Only when neither applies does the screen leave. Yes saves
 * through the fragment; no closes without saving.
 */
package com.jalrino.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.jalrino.R;
import com.jalrino.fragments.profile.EditProfileFragment;

public class BridavikEditProfileActivity extends BridavikBaseInfoActivity {

	private final String TAG = "EditProfileActivity";
    EditProfileFragment editFragment;

    @Override
	protected int getTitleResId() {
        return R.string.activity_title_edit_profile;
	}

    @Override
	protected void setTitleText(CharSequence titleText) {
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showHeaderTitle();
        // The intent extras are passed straight to the fragment, and they are null if the intent
        // carries none.
        editFragment = EditProfileFragment.newInstance(getIntent().getExtras());
		showFragment(editFragment);
	}

	@Override
	public void onBackPressed() {
		if(editFragment !=null) {
			// The inputs are read before the checks so that hasChanges compares what is typed now.
			editFragment.readInputs();
			if(editFragment.isSaving()) {
				// Back is ignored while a save is running, so the screen stays open until it ends.
				return;
			}
			if(editFragment.hasChanges()) {
				showSaveChangesDialog();
				return;
			}
		}
		super.onBackPressed();
	}

    private void showSaveChangesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(R.string.alert_save_changes_first);
        builder.setPositiveButton(R.string.yes, new SaveChangesYesListener(this));
        builder.setNegativeButton(R.string.no, new SaveChangesNoListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation applies the same saving and unsaved-change checks as back. Only
				// when both pass does the base class navigate to BridavikMain.
				if(editFragment !=null) {
					editFragment.readInputs();
					if(editFragment.isSaving()) {
						return true;
					}
					if(editFragment.hasChanges()) {
						showSaveChangesDialog();
						return true;
					}
				}
				break;
		}
         return super.onOptionsItemSelected(item);
    }

    /** "Yes" in the unsaved-changes dialog: saves, and leaves once the server has the change. */
    static class SaveChangesYesListener implements android.content.DialogInterface.OnClickListener {
        private final BridavikEditProfileActivity activity;

        SaveChangesYesListener(BridavikEditProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            if (activity.editFragment != null) {
                // Closing is left to the fragment here; the activity finishes directly only when
                // there is no fragment.
                activity.editFragment.save(true);
            } else {
                activity.finish();
            }
        }
    }

    /** "No" in the unsaved-changes dialog: leaves without saving. */
    static class SaveChangesNoListener implements android.content.DialogInterface.OnClickListener {
        private final BridavikEditProfileActivity activity;

        SaveChangesNoListener(BridavikEditProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.finish();
        }
    }
}
