/*
 * Makes the local block list for one account match the one on Twitter. syncBlockedUsers points the
 * shared API at the account, reads the remote and local id lists, and passes the remote list to
 * BridavikSyncAPI. It then unblocks locally the ids Twitter no longer has and blocks locally the
 * ids it newly has. Only a complete run stores the sync time and returns true.
 */
package com.bridavik.net.tasks;

import android.content.Context;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.BridavikSyncAPI;
import com.bridavik.model.twitter.TwitterAccount;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SyncBlockedUsersTask extends AsyncTask {

    private static final String TAG = "SyncBlockedUsersTask";

    /**
     * 1000 * 60 * 60 * 24 ms is 86,400,000 ms, one day.
     */
    public static final long SYNC_TIMEOUT = 1000 * 60 * 60 * 24;

    public static class SyncFriendsParams {
        public BridavikPreferences prefs;
        public TwitterAccount account;
        public Context ctx;
    }

    public SyncBlockedUsersTask() {
    }

    protected Boolean syncBlockedUsers(SyncFriendsParams... params) {

        try {
            // This comes first because the remote id call that follows reads from the account set
            // here.
            TwitterApiPlus.getInstance().getTwitterApi().setAccount(params[0].account);
            List<Long> twitterIds = TwitterApiPlus.getInstance().getTwitterApi().getBlocksIds(-1, true).getAllIdsList();
            List<Long> localIds = TwitterApiPlus.getInstance().getBlocks(params[0].account);

            BridavikSyncAPI.updateBlocking(params[0].account, twitterIds);

            for (long id : localIds) {
                // contains on a boxed Long list compares by value, so a primitive long id matches.
                if (!twitterIds.contains(id)) {
                    TwitterApiPlus.getInstance().unblockUser(params[0].account, id);
                }
            }
            for (long id : twitterIds) {
                if (!localIds.contains(id)) {
                    TwitterApiPlus.getInstance().blockUser(params[0].account, id);
                }
            }

            params[0].prefs.setlastBlockSyncTimestamp(params[0].account, System.currentTimeMillis());
            return true;
        } catch (TwitterException e) {
            UCLogger.e(TAG, "error syncing friends", e);
        } catch (IOException e) {
            UCLogger.e(TAG, "error syncing friends", e);
        }
        // Only TwitterException and IOException end in false; other exceptions propagate out of
        // the task.
        return false;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return syncBlockedUsers(Arrays.copyOf(params, params.length, SyncFriendsParams[].class));
    }
}
