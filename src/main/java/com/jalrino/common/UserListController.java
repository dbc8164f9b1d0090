package com.jalrino.common;

import com.jalrino.model.twitter.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the users of a user list screen: they are read from a server answer and removed one by
 * one; the callback hears of every change.
 */
public class UserListController {

	public interface Callback {
		void userAdded(User user);

		void userRemoved(User user);

		/** The users now listed, in order. */
		void usersChanged(List<User> users);
	}

	private final List<User> users = new ArrayList<User>();
	private final Callback callback;

	public UserListController(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Replaces the users with those of the answer: a JSON array of users or an object with a
	 * "users" array (as users/suggestions/:slug gives).
	 */
	public void loadUsers(String response) {
		users.clear();
		for (User user : User.parseList(response == null ? "" : response)) {
			users.add(user);
			callback.userAdded(user);
		}
		callback.usersChanged(new ArrayList<User>(users));
	}

	public void removeUser(User user) {
		if (users.remove(user)) {
			callback.userRemoved(user);
			callback.usersChanged(new ArrayList<User>(users));
		}
	}
}
