/*
 * Runs follow, unfollow, block, unblock and status-check actions on a user as background tasks and
 * reports each outcome to a UserActionListener. Each public action stores the user, requires a
 * non-empty name, then starts a task with a fresh UserActionCommunicationEntity, an inner fragment
 * that forwards every call to the helper's listener and skips it when the listener is null.
 * BaseAsyncTask shows progress before the work, hides it afterwards, and packs the user, block
 * flag and friendship ordinal into a result Bundle. Each task's onPostExecute pushes those values
 * to the listener and fires the matching callback, and a null result shows an error toast.
 */
package com.bridavik.helper;

import android.os.Bundle;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.TwitterHandler;

public class UserActionHelper {

	private final static String TAG = "UserActionHelper";
	
	/**
	 * Taken from the application once, at construction, and left null when no application exists;
	 * tasks reach it through the entity's getTwApiPlus.
	 */
	private TwitterApiPlus mTwApiPlus;
	private BridavikApplication mApplication;
	/**
	 * The one current user, shared by every running task through its entity; onPostExecute reads
	 * it back for toasts, so it shows whatever user the helper holds when the task finishes.
	 */
	private User mUser;
	/**
	 * May be null; every forwarding method in the entity checks it before each call.
	 */
	private UserActionListener mUserActionListener;

	/**
	 * Result bundle keys; EXTRA_IS_BLOCKED is private, so outside code gets the block flag only
	 * through setBlockStatus or by reading the bundle with the same key.
	 */
	public final static String EXTRA_USER = "EXTRA_USER";
	public final static String EXTRA_FRIENDSHIP_STATUS = "EXTRA_FRIENDSHIP_STATUS";
	private final static String EXTRA_IS_BLOCKED = "EXTRA_IS_BLOCKED";

    /**
     * With no application, both the application and the cached API stay null.
     */
    public UserActionHelper(UserActionListener listener) {
    	mUserActionListener = listener;
    	mApplication = BridavikApplication.getApp();
        if (mApplication != null)
            mTwApiPlus = mApplication.getCachedApi();
    }

    private void setUser(User user) {
    	mUser = user;
    }
    private User getUser() {
    	return mUser;
    }

    private TwitterApiPlus getTwApiPlus() {
    	return mTwApiPlus;
    }

    private BridavikApplication getApplication() {
    	return mApplication;
    }

    /**
     * Only the display name is checked; the screen name, which the tasks send to the API, is not.
     */
    private boolean isValidUser() {
    	return getUser() != null && getUser().getName() != null && !getUser().getName().equals("");
    }
	
	private UserActionListener getUserActionListener() {
		return mUserActionListener;
	}
	
	/**
	 * The getters let the helper read the listener's current state before acting, as unfollow does
	 * with the friendship status.
	 */
	public interface UserActionListener {
		public void setBlockStatus(boolean isBlocked);
		public void setFriendshipStatus(int friendshipStatus);
		public boolean getBlockStatus();
		public int getFriendshipStatus();
		public void onFollow(Bundle result);
		public void onUnfollow(Bundle result);
		public void onBlocked(Bundle result);
		public void onUnblocked(Bundle result);
		public void onCheck(Bundle result);
		public void showToastMessage(String message);
		public void showProgress();
		public void hideProgress();
		public CharSequence getTextById(int resId);
	}
	
	/**
	 * Every action creates a new one. As an inner class it holds the helper, so it always reaches
	 * the helper's current listener and user. Tasks hold it through receiverReference, whose get()
	 * may return null, and every task checks for that.
	 */
	private final class UserActionCommunicationEntity extends UserActionCommunicationEntityBase {
		public void setBlockStatus(boolean isBlocked) {
			if (getUserActionListener() != null)
				getUserActionListener().setBlockStatus(isBlocked);
		}
		
		public void setFriendshipStatus(int friendshipStatus) {
			if (getUserActionListener() != null)
				getUserActionListener().setFriendshipStatus(friendshipStatus);
		}
		
		/**
		 * Without a listener the state reads as not blocked.
		 */
		public boolean getBlockStatus() {
			if (getUserActionListener() != null)
				return getUserActionListener().getBlockStatus();
			return false;
		}
		
		/**
		 * Without a listener the status reads as 0, which the pending-request check in unfollow
		 * treats as neither 4 nor 5.
		 */
		public int getFriendshipStatus() {
			if (getUserActionListener() != null)
				return getUserActionListener().getFriendshipStatus();
			return 0;
		}

		/**
		 * A profile update is broadcast only when a listener exists, and only after follow,
		 * unfollow and block; unblock and check do not broadcast.
		 */
		public void onFollow(Bundle result) {
			if (getUserActionListener() != null) {
				UserActionHelper.this.getUserActionListener().onFollow(result);
				TwitterHandler.broadcastProfileUpdate(getApplication());
			}
		}
		public void onUnfollow(Bundle result) {
			if (getUserActionListener() != null) {
				UserActionHelper.this.getUserActionListener().onUnfollow(result);
				TwitterHandler.broadcastProfileUpdate(getApplication());
			}
		}
		public void onBlocked(Bundle result) {
			if (getUserActionListener() != null) {
				UserActionHelper.this.getUserActionListener().onBlocked(result);
				TwitterHandler.broadcastProfileUpdate(getApplication());
			}
		}
		public void onUnblocked(Bundle result) {
			if (getUserActionListener() != null)
				UserActionHelper.this.getUserActionListener().onUnblocked(result);
		}
		public void onCheck(Bundle result) {
			if (getUserActionListener() != null)
				UserActionHelper.this.getUserActionListener().onCheck(result);
		}
		
		/**
		 * Exceptions thrown by the listener are printed and dropped, so a failing toast never ends
		 * the task's onPostExecute.
		 */
		public void showToastMessage(String message) {
			try {
				if (getUserActionListener() != null)
					getUserActionListener().showToastMessage(message);
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		
		/**
		 * Returns null when there is no listener and a fixed text when the listener throws.
		 * Callers concatenate the result, and Java turns null into the text "null".
		 */
		public CharSequence getTextById(int id) {
			try {
				if (getUserActionListener() != null) {
					return getUserActionListener().getTextById(id);
				}
				else 
					return null;
			}
			catch (Exception e) {
				return "Activity not attached.";
			}
		}
		
		public void showProgress() {
			if (getUserActionListener() != null)
				getUserActionListener().showProgress();
		}
		
		public void hideProgress() {
			if (getUserActionListener() != null)
				getUserActionListener().hideProgress();
		}

		public TwitterApiPlus getTwApiPlus() {
			return UserActionHelper.this.getTwApiPlus();
		}

		public BridavikApplication getApplication() {
			return UserActionHelper.this.getApplication();
		}

		public void setUser(User user) {
			UserActionHelper.this.setUser(user);
		}

		public User getUser() {
			return UserActionHelper.this.getUser();
		}
	}

    public void blockuser(User user) {
    	setUser(user);
    	if (!isValidUser())
    		return;

        // The validated user is passed to the task as its parameter; the task never reads the
        // stored copy while it works.
        new BlockUserAsyncTask(new UserActionCommunicationEntity()).execute(user);
    }
    
    public void unblockuser(User user) {
    	setUser(user);
    	if (!isValidUser())
    		return;
        new UnblockUserAsyncTask(new UserActionCommunicationEntity()).execute(user);
    }
    
    /**
     * Validation runs on the User, but only its screen name goes on to the string overload.
     */
    public void follow(User user) {
    	setUser(user);
    	if (!isValidUser())
    		return;
    	String screenName;
        screenName = user.getScreenName();
        follow(screenName);
    }
    
    /**
     * Neither stores a user nor validates; followUser later replaces the helper's user with the
     * one the API returns.
     */
    public void follow(String userNameOrId) {
        new FollowAsyncTask(new UserActionCommunicationEntity()).execute(userNameOrId);
    }
    
    public void unfollow(User user) {
    	setUser(user);
    	if (!isValidUser())
    		return;
    	// The same entity serves the status check and the task, so both read the same listener.
    	final UserActionCommunicationEntity communicationEntity = new UserActionCommunicationEntity();
    	// a pending follow request cannot be cancelled through unfollow
    	if (communicationEntity.getFriendshipStatus() == 4
				|| communicationEntity.getFriendshipStatus() == 5) {
    		communicationEntity.showToastMessage(String.format(CrashAvoidanceHelper.getString(getApplication(), R.string.info_cannot_cancel_pending_request), user.getScreenName()));
    		return;
    	}
        new UnfollowAsyncTask(communicationEntity).execute(user);
    }

    /**
     * True only means a task was started, not that the check succeeded; the outcome arrives later
     * through onCheck.
     */
    public boolean check(User user) {
    	setUser(user);
    	if (!isValidUser())
    		return false;
        new CheckUserAsyncTask(new UserActionCommunicationEntity()).execute(user);
        return true;
    }

    private static class UnfollowAsyncTask extends BaseAsyncTask<User, Bundle> {

    	public UnfollowAsyncTask(UserActionCommunicationEntity activity) {
			super(activity);
		}
    	
		@Override
    	protected void onPreExecute(UserActionCommunicationEntity activity) {
    		super.onPreExecute(activity);
    		if (activity == null)
    			return;
    		// Runs after the base class has shown progress.
    		ThemeHelper.playUnfollowSound(activity.getApplication());
    	}
    	
		@Override
		protected Bundle doInBackground(User... params) {
			return unfollowUser(params);
		}
		
        /**
         * Cached tweets by the user are removed before the friendship is broken. When the entity
         * is gone, u stays null and buildResultBundle returns Bundle.EMPTY, which still counts as
         * success. Any exception is broadcast, and the null return makes onPostExecute show the
         * error toast.
         */
        protected Bundle unfollowUser(User... params) {

            if (params == null || params.length == 0) return null;

            try {
            	User u = null;
            	UserActionCommunicationEntity activity = receiverReference.get();
            	if (activity != null) {
                    activity.getTwApiPlus().removeAllTweetsByUsername(params[0].getScreenName());
                	u = activity.getTwApiPlus().breakFriendshipExcludeFromCache(params[0].getScreenName());            	
	                if (u != null) {
	                    u.followingState = 0;
	                }
            	}
                return buildResultBundle(u);
            } catch (Exception e) {
            	UserActionCommunicationEntity activity = receiverReference.get();
            	if (activity != null)
            		NetworkManager.broadcastError(activity, e, activity.getApplication());
            }
            return null;
        }
        
		/**
		 * The super call hides progress first. With a Bundle.EMPTY result, the defaults 0 and
		 * false are pushed to the listener.
		 */
		protected void onPostExecute(UserActionCommunicationEntity activity, Bundle result) {
			super.onPostExecute(activity, result);
			
			if (activity == null) return;
			
			if (result != null) {
        		User user = activity.getUser();
        		if (user != null)
        			activity.showToastMessage(activity.getTextById(R.string.info_unfollow) + " " + user.getScreenName());
	            activity.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
	            activity.setBlockStatus(result.getBoolean(EXTRA_IS_BLOCKED));
            	activity.onUnfollow(result);
            }
            else {
            	activity.showToastMessage("Some error occured while following!");  // TODO: hardcoded string!
            }
    	}
    }

    private static class FollowAsyncTask extends BaseAsyncTask<String, Bundle> {

    	public FollowAsyncTask(UserActionCommunicationEntity activity) {
			super(activity);
		}
    	
		protected void onPreExecute(UserActionCommunicationEntity activity) {
			super.onPreExecute(activity);
			ThemeHelper.playFollowSound(activity.getApplication());
			activity.showProgressBar();
		}
		
        @Override
        protected Bundle doInBackground(String... params) {
        	return followUser(params);
        }
        
		/**
		 * The API returns the followed user. Its id is then passed to the cached API's unblockUser
		 * for the current account, and following state is set to 1 before the bundle is built.
		 * setUser replaces the helper's user with this returned object, which may be null, so the
		 * success toast is skipped when it is.
		 */
		protected Bundle followUser(String... params) {
			String userNameOrId = params[0];			
			try {
				User u = null;
            	UserActionCommunicationEntity activity = receiverReference.get();
            	if (activity != null) {
	                u = activity.getTwApiPlus().befriendAndCache(userNameOrId);
	                if (u != null) {
		                activity.getTwApiPlus().unblockUser(activity.getTwApiPlus().getTwitterApi().getAccount(), u.getId());
	                    u.followingState = 1;
	                }
	                activity.setUser(u);
	                return buildResultBundle(u);
            	}
            	// Reached only when the entity has been released, so onPostExecute gets a
            	// non-null, empty bundle.
            	return Bundle.EMPTY;
			} catch (Exception e) {
				UserActionCommunicationEntity activity = receiverReference.get(); 
				if (activity != null)
					NetworkManager.broadcastError(activity, e, activity.getApplication());
			}
            return null;
		}

		/**
		 * Reading EXTRA_FRIENDSHIP_STATUS with default 0 and the boolean with default false keeps
		 * Bundle.EMPTY results from throwing.
		 */
		protected void onPostExecute(UserActionCommunicationEntity activity, Bundle result) {
			super.onPostExecute(activity, result);
			
			if (activity == null)
				return;
			
			if (result == null) {
            	activity.showToastMessage("Some error occured while following!");  // TODO: hardcoded string!
    		} else {            	
        		User user = activity.getUser();
        		if (user != null)
        			activity.showToastMessage(activity.getTextById(R.string.info_now_following) + " " + user.getScreenName());
	            activity.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
	            activity.setBlockStatus(result.getBoolean(EXTRA_IS_BLOCKED));
            	activity.onFollow(result);
            }
    	}
    }

    private static class UnblockUserAsyncTask extends BaseAsyncTask<User, Bundle> {

    	public UnblockUserAsyncTask(UserActionCommunicationEntity activity) {
			super(activity);
		}
    	
		@Override
		protected Bundle doInBackground(User... params) {
			return unblockUser3(params);
		}
		
		/**
		 * The user is dereferenced before the try, so params[0] must be non-null. The block is
		 * first cleared in the cached API by id, then through the Twitter API by screen name, then
		 * synced and logged for analytics.
		 */
		protected Bundle unblockUser3(User... params) {
            if (params == null || params.length == 0) return null;
       		User user = params[0];
       		String name = user.getScreenName();
       		
            try {
            	UserActionCommunicationEntity activity = receiverReference.get(); 
            	if (activity != null) {
	                activity.getTwApiPlus().unblockUser(activity.getTwApiPlus().getTwitterApi().getAccount(), user.getId());
	                activity.getTwApiPlus().getTwitterApi().unblockUser(name);
					BridavikSyncAPI.setBlock(TwitterApiPlus.getInstance().getTwitterApi().getAccount(), user.getId(), true);
	                AnalyticsHelper.getInstance().event("unblock_user", null);
            	}
                return buildResultBundle(user);
            } catch (Exception e) {
            	UserActionCommunicationEntity activity = receiverReference.get();
				if (activity != null)
					NetworkManager.broadcastError(activity, e, activity.getApplication());
            }
            return null;
		}

		@Override
		protected void onPostExecute(UserActionCommunicationEntity activity, Bundle result) {
			super.onPostExecute(activity, result);
			
			if (activity == null)
				return;
			
			if (result != null) {
        		User user = activity.getUser(); 
        		if (user != null)
        			activity.showToastMessage(activity.getTextById(R.string.info_user_unblocked_1) + " " + user.getScreenName() + " " + activity.getTextById(R.string.info_user_unblocked_2));
	            activity.setBlockStatus(result.getBoolean(EXTRA_IS_BLOCKED));
	            activity.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
            	activity.onUnblocked(result);
            }
            else {
            	activity.showToastMessage("Some error occured while unblocking!");  // TODO: hardcoded string!
            }
		}
    }
    
    private static class BlockUserAsyncTask extends BaseAsyncTask<User, Bundle> {

    	@Override
    	protected void onPreExecute(UserActionCommunicationEntity activity) {
    		super.onPreExecute(activity);
    		if (activity == null)
    			return;
			ThemeHelper.playMuteSound(activity.getApplication());
    	}
    	
    	public BlockUserAsyncTask(UserActionCommunicationEntity activity) {
			super(activity);
		}
    	
        @Override
        protected Bundle doInBackground(User... params) {
        	return blockUser3(params);
        }

        /**
         * A null user yields Bundle.EMPTY, which onPostExecute treats as success. For a real user
         * the block is stored locally by id, sent by screen name, logged and synced. Then cached
         * tweets and the user's entries in the account's following and followers lists are
         * removed. Following state is set to 0 before the bundle is built.
         */
        protected Bundle blockUser3(User... params) {
            if (params == null || params.length == 0)
            	return null;
            final User user = params[0];
            if (user == null)
            	return Bundle.EMPTY;
            final String name = user.getScreenName();
            try {
            	UserActionCommunicationEntity activity = receiverReference.get();
            	if (activity != null) {
	            	TwitterApiPlus apiPlus = activity.getTwApiPlus();
	                apiPlus.blockUser(apiPlus.getTwitterApi().getAccount(), user.getId());
	                apiPlus.getTwitterApi().blockUser(name);
	                AnalyticsHelper.getInstance().event("block_user", null);
	                BridavikSyncAPI.setBlock(apiPlus.getTwitterApi().getAccount(), user.getId(), false);
	                activity.getTwApiPlus().removeAllTweetsByUsername(params[0].getScreenName());
					activity.getTwApiPlus().removeFromFollowing(params[0], apiPlus.getTwitterApi().getAccount().getAccountId());
					activity.getTwApiPlus().removeFromFollowers(params[0], apiPlus.getTwitterApi().getAccount().getAccountId());
	                user.followingState = 0;
            	}
                return buildResultBundle(user);
            } catch (Exception ex) {
            	UserActionCommunicationEntity activity = receiverReference.get();
            	if (activity != null)
            		NetworkManager.broadcastError(activity, ex, activity.getApplication());
            	// Printed even when the entity is gone and nothing was broadcast.
            	ex.printStackTrace();
            }
            return null;
        }
        		
		/**
		 * Block status is set to true directly rather than read from the bundle, so even a
		 * Bundle.EMPTY result marks the user blocked.
		 */
		protected void onPostExecute(UserActionCommunicationEntity activity, Bundle result) {
    		super.onPostExecute(activity, result);
    		
    		if (activity == null)
    			return;
    		
            if (result != null) {
        		User user = activity.getUser();
        		if (user != null)
        			activity.showToastMessage(String.format("%s %s %s", activity.getTextById(R.string.info_user_blocked_1), user.getScreenName(), activity.getTextById(R.string.info_user_blocked_2)));
	            activity.setBlockStatus(true);
	            activity.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
            	activity.onBlocked(result);
            }
            else {
            	activity.showToastMessage("Some error occured while blocking!");  // TODO: hardcoded string!
            }
    	}
    }
    
    /**
     * Makes no network call; the result comes only from locally held block and friendship data.
     */
    private static class CheckUserAsyncTask extends BaseAsyncTask<User, Bundle> {

    	public CheckUserAsyncTask(UserActionCommunicationEntity activity) {
			super(activity);
		}

		@Override
		protected Bundle doInBackground(User... params) {
			return checkUser(params);
		}
		
		protected Bundle checkUser(User... params) {
			if (params == null || params.length == 0)
				return null;
			return buildResultBundle(params[0]);
		}
		
		/**
		 * A null result still reaches the listener as onCheck(null), so callers waiting on a check
		 * always get a callback while the entity lives.
		 */
		protected void onPostExecute(UserActionCommunicationEntity activity, Bundle result) {
			super.onPostExecute(activity, result);

			if (result != null && activity != null) {
				activity.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
				activity.setBlockStatus(result.getBoolean(EXTRA_IS_BLOCKED));
				activity.onCheck(result);
			}
            else if (activity != null) {
            	activity.onCheck(null);
            }
    	}
    }
    
    /**
     * The entity is the receiver type handed to the pre and post hooks; there is no progress type.
     */
    private static abstract class BaseAsyncTask<Params, Result> extends AbsAsyncTask<UserActionCommunicationEntity, Params, Void, Result> {

    	public BaseAsyncTask(UserActionCommunicationEntity activity) {
			super(activity);
			// Runs in the constructor, on the caller's thread, so the API points at the active
			// account before execute starts the work.
			initTwApiPlus(activity);
		}

		@Override
		protected void onPreExecute(UserActionCommunicationEntity activity) {
			super.onPreExecute(activity);
			if (activity != null)
				activity.showProgress();
		}

		@Override
		protected void onPostExecute(UserActionCommunicationEntity activity, Result result) {
			super.onPostExecute(activity, result);
			if (activity != null)
				activity.hideProgress();
		}
		
		/**
		 * Returns Bundle.EMPTY when the entity is gone or the user is null. The account comes from
		 * the entity's API, but blocks and status are read through TwitterApiPlus.getInstance().
		 * For a user whose id is in the account's block set and whose status is the enum's third
		 * constant, the bundle holds true and 2.
		 */
		protected Bundle buildResultBundle(final User user) {
            UserActionCommunicationEntity activity = receiverReference.get();

			if (activity == null || user == null)
				return Bundle.EMPTY;
			
			TwitterApiPlus apiPlus = activity.getTwApiPlus();
			TwitterApiWrapper api = apiPlus.getTwitterApi();
			Bundle bundle = new Bundle();
			
			TwitterAccount acc = api.getAccount();
            bundle.putBoolean(EXTRA_IS_BLOCKED, TwitterApiPlus.getInstance().getBlocks(acc).contains(user.getId()));
            
            bundle.putInt(EXTRA_FRIENDSHIP_STATUS, TwitterApiPlus.getInstance().getFriendshipStatus(acc, user).ordinal());

			bundle.putParcelable(EXTRA_USER, user);
			return bundle;
		}

		/**
		 * Returns without change if any link in the chain is null. With no active account, the API
		 * keeps whatever account it already had.
		 */
		protected void initTwApiPlus(UserActionCommunicationEntity activity) {

			if (activity == null || activity.getTwApiPlus() == null
					|| activity.getTwApiPlus().getTwitterApi() == null)
				return;

			AccountManager accountManager = AccountManager.getInstance();
			TwitterAccount account = accountManager.getActiveAccount();
			if (account != null)
				activity.getTwApiPlus().getTwitterApi().setAccount(account);
		}
    }

    /**
     * Being a BaseBridavikFragment, the entity is what NetworkManager.broadcastError receives as
     * its first argument; the two content overrides are empty.
     */
    private static abstract class UserActionCommunicationEntityBase extends BaseBridavikFragment implements UserActionListener {
    	@Override
    	protected void showContent() {}
		@Override
		public void updateContent() {}
    }
}
