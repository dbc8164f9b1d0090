/*
 * Edits the user's profile in four text fields plus a picture, and fills them from the parcelled
 * user in the arguments. A save, from the menu or from save(), reads the trimmed fields into name,
 * bio, location and link. SaveTask copies those values and any chosen picture when it is built, so
 * edits made while it runs are not sent. The saving flag allows one save at a time. onSaved runs
 * on the UI thread, clears that flag, marks as saved only the fields that still hold what was
 * sent, and sends the change broadcasts.
 */
package com.jalrino.fragments.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.R;
import com.jalrino.model.twitter.User;
import com.jalrino.ui.widgets.ProfileTextItemView;
import com.solronex.helper.UCLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Edits the signed-in user's profile: name, bio, location, link and picture (EXTRA_USER holds the
 * user as loaded). Saving sends the changes to Twitter and tells the profile screens
 * (bridavik.broadcast.profile.infochanged / avatarchanged) to reload.
 */
public class EditProfileFragment extends Fragment {

	private static final String TAG = "EditProfileFragment";

	public static final String EXTRA_USER = "EXTRA_USER";
	public static final String BROADCAST_INFO_CHANGED = "bridavik.broadcast.profile.infochanged";
	public static final String BROADCAST_AVATAR_CHANGED = "bridavik.broadcast.profile.avatarchanged";

	/**
	 * Request code that onActivityResult checks to tell the picture chooser's answer from other
	 * results.
	 */
	public static final int REQUEST_PICTURE = 0x5e1;
	public static final int MENU_SAVE = 0x5e2;

	/** Twitter's limits for the fields. */
	static final int MAX_NAME = 50;
	static final int MAX_BIO = 160;
	static final int MAX_LOCATION = 30;
	static final int MAX_URL = 100;

	private User user;
	private ProfileTextItemView nameItem;
	private ProfileTextItemView bioItem;
	private ProfileTextItemView locationItem;
	private ProfileTextItemView linkItem;
	private ImageView pictureView;

	/** The values last read from the fields (readInputs). */
	private String name;
	private String bio;
	private String location;
	private String link;
	/** A newly chosen picture, not saved yet. */
	private byte[] newPicture;
	/**
	 * save() sets this before the task starts and onSaved clears it first, so a second save while
	 * one runs is ignored.
	 */
	private boolean saving;
	/** The save that runs or ran last; holds the values it sends. */
	private SaveTask saveTask;

	public static EditProfileFragment newInstance(Bundle extras) {
		EditProfileFragment fragment = new EditProfileFragment();
		fragment.setArguments(extras);
		// Without this, onCreateOptionsMenu is not called and the screen has no save action.
		fragment.setHasOptionsMenu(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Stays null without arguments; the fields then start empty, because onCreateView
			// fills them only from a user.
			user = args.getParcelable(EXTRA_USER);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		nameItem = setUp(view, R.id.edit_profile_name, R.string.profile_edit_name, MAX_NAME, true);
		bioItem = setUp(view, R.id.edit_profile_bio, R.string.profile_edit_bio, MAX_BIO, false);
		locationItem = setUp(view, R.id.edit_profile_location, R.string.profile_edit_location, MAX_LOCATION, true);
		linkItem = setUp(view, R.id.edit_profile_link, R.string.profile_edit_link, MAX_URL, true);
		pictureView = (ImageView) view.findViewById(R.id.edit_profile_picture);
		view.findViewById(R.id.edit_profile_change_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// The chooser's answer comes back to onActivityResult under REQUEST_PICTURE.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_edit_picture)), REQUEST_PICTURE);
			}
		});
		if (user != null) {
			// nz turns a missing value into "", so setValue never receives null.
			nameItem.setValue(nz(user.getName()));
			bioItem.setValue(nz(user.getDescription()));
			locationItem.setValue(nz(user.getLocation()));
			linkItem.setValue(nz(user.getUrl()));
		}
		// Reads the fields just filled, so name and the other values match the loaded user before
		// any save.
		readInputs();
		return view;
	}

	private static ProfileTextItemView setUp(View root, int id, int label, int maxLength, boolean singleLine) {
		ProfileTextItemView item = (ProfileTextItemView) root.findViewById(id);
		item.setLabelResId(label);
		item.setHintResId(label);
		item.setMaxLength(maxLength);
		item.setSingleLineMode(singleLine);
		return item;
	}

	private static String nz(String value) {
		return value == null ? "" : value;
	}

	/** Takes the fields' current text as the values to save. */
	public void readInputs() {
		// Before onCreateView there are no views, so the previous values are kept.
		if (nameItem == null) {
			return;
		}
		// Values are trimmed, so "  Ann " is sent as "Ann", and a name of only spaces counts as
		// empty in save().
		name = nameItem.getValue().toString().trim();
		bio = bioItem.getValue().toString().trim();
		location = locationItem.getValue().toString().trim();
		link = linkItem.getValue().toString().trim();
	}

	public boolean isSaving() {
		return saving;
	}

	/** True when a field differs from what was loaded or saved last, or a new picture was chosen. */
	public boolean hasChanges() {
		return nameItem != null && (nameItem.isModified() || bioItem.isModified() || locationItem.isModified()
				|| linkItem.isModified() || newPicture != null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, MENU_SAVE, 0, R.string.general_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SAVE) {
			save(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the changes; with closeWhenDone the screen closes once the server has them. Nothing is
	 * sent while a save runs or when nothing changed (then it just closes, if asked to).
	 */
	public void save(boolean closeWhenDone) {
		if (saving) {
			return;
		}
		// The fields are read first, so the change check and the name test both see the current
		// text.
		readInputs();
		if (!hasChanges()) {
			if (closeWhenDone && getActivity() != null) {
				getActivity().finish();
			}
			return;
		}
		// This is checked only when something changed, so an empty name with no edits just closes
		// without a warning.
		if (name.length() == 0) {
			Toast.makeText(getActivity(), R.string.profile_edit_name_required, Toast.LENGTH_SHORT).show();
			return;
		}
		saving = true;
		// The task copies the values read just above; it is kept so onSaved can compare the fields
		// with what was sent.
		saveTask = new SaveTask(this, closeWhenDone);
		saveTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a cancelled chooser or an answer without a URI leave the current
		// picture choice unchanged.
		if (requestCode != REQUEST_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			// The whole file is read into memory. Bytes that don't decode to a bitmap still count
			// as the new picture; only the preview is skipped.
			newPicture = read(getActivity(), data.getData());
			Bitmap preview = BitmapFactory.decodeByteArray(newPicture, 0, newPicture.length);
			if (preview != null) {
				pictureView.setImageBitmap(preview);
			}
		} catch (IOException e) {
			UCLogger.e(TAG, "can't read the picture", e);
			// A failed read also drops any earlier choice, so no picture is sent.
			newPicture = null;
			Toast.makeText(getActivity(), R.string.profile_edit_picture_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private static byte[] read(Activity activity, Uri uri) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		// openInputStream can return null; turning that into an IOException sends it down the same
		// path as a read error.
		if (in == null) {
			throw new IOException("no data for " + uri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies 8192 bytes at a time until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void onSaved(User saved, boolean pictureSaved, boolean closeWhenDone) {
		// Cleared before the other checks, so a later save is possible even after a failure or
		// with the screen gone.
		saving = false;
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (saved == null) {
			Toast.makeText(activity, R.string.profile_edit_save_failed, Toast.LENGTH_SHORT).show();
			// The fields keep their modified state, so pressing save again retries the same
			// changes.
			return;
		}
		user = saved;
		// Compares against the values the task sent, not the fields' current text. For example, if
		// "Ann" was sent and the field now reads "Anna", that field stays modified and hasChanges
		// remains true.
		markSaved(nameItem, saveTask.name);
		markSaved(bioItem, saveTask.bio);
		markSaved(locationItem, saveTask.location);
		markSaved(linkItem, saveTask.link);
		// The picture counts as saved here; pictureSaved below only decides whether the second
		// broadcast is sent.
		newPicture = null;
		activity.sendBroadcast(new Intent(BROADCAST_INFO_CHANGED));
		if (pictureSaved) {
			activity.sendBroadcast(new Intent(BROADCAST_AVATAR_CHANGED));
		}
		Toast.makeText(activity, R.string.profile_edit_saved, Toast.LENGTH_SHORT).show();
		if (closeWhenDone) {
			activity.finish();
		}
	}

	/** Marks the field saved only when it still holds the value that was sent. */
	private static void markSaved(ProfileTextItemView item, String sent) {
		if (item.getValue().toString().trim().equals(sent)) {
			item.saveOriginalValue();
		}
	}

	/** update_profile, then update_profile_image when a picture was chosen. */
	private static class SaveTask extends AsyncTask<Void, Void, User> {
		/**
		 * Holds the fragment so onPostExecute can call its onSaved directly.
		 */
		private final EditProfileFragment fragment;
		private final boolean closeWhenDone;
		/**
		 * These values are copied in the constructor on the UI thread, so doInBackground never
		 * reads the fragment's fields.
		 */
		private final String name;
		private final String bio;
		private final String location;
		private final String link;
		private final byte[] picture;

		SaveTask(EditProfileFragment fragment, boolean closeWhenDone) {
			this.fragment = fragment;
			this.closeWhenDone = closeWhenDone;
			name = fragment.name;
			bio = fragment.bio;
			location = fragment.location;
			link = fragment.link;
			picture = fragment.newPicture;
		}

		@Override
		protected User doInBackground(Void... params) {
			try {
				TwitterApiWrapper twitterApi = TwitterApiPlus.getInstance().getTwitterApi();
				TwitterAccount account = AccountManager.getInstance().getActiveAccount();
				// Without an active account the wrapper keeps whatever account it already had.
				if (account != null) {
					twitterApi.setAccount(account);
				}
				User saved = twitterApi.updateProfile(name, link, location, bio);
				if (picture != null) {
					// When a picture is sent too, the image call's user replaces the profile
					// call's. An exception in either call gives null and the failure path in
					// onSaved, even when the first call went through.
					saved = twitterApi.updateProfileImage(picture);
				}
				return saved;
			} catch (Exception e) {
				UCLogger.e(TAG, "saving the profile failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(User saved) {
			// picture != null tells onSaved whether to send the avatar broadcast.
			fragment.onSaved(saved, picture != null, closeWhenDone);
		}
	}
}
