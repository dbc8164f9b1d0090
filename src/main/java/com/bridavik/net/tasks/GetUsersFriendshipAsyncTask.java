/*
 * Looks up the friendship status of the users named in one string and returns the list, or the
 * exception, in a GetUsersFriendshipResult delivered through BaseAsyncTask.
 */
package com.bridavik.net.tasks;

import com.jalrino.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.FriendshipLookupStatus;

import java.util.ArrayList;

public class GetUsersFriendshipAsyncTask extends BaseAsyncTask<GetUsersFriendshipAsyncTask.GetUsersFriendshipAsyncTaskParams, GetUsersFriendshipAsyncTask.GetUsersFriendshipResult> {

    public GetUsersFriendshipAsyncTask(BridavikApplication application) {
        super(application);
    }

    public GetUsersFriendshipAsyncTask(TwitterApiPlus api) {
        super(api);
    }

    @Override
    public GetUsersFriendshipResult inBackground(GetUsersFriendshipAsyncTaskParams... allParams) {
        // Only the first params object is read; with no params or no API wrapper the task returns
        // null, delivered as success(null).
        if (allParams != null && allParams.length != 0 && getApi() != null) {
            GetUsersFriendshipAsyncTaskParams params = allParams[0];
            GetUsersFriendshipResult result = new GetUsersFriendshipResult();
            try {
                result.statuses = getApi().getTwitterApi().lookupFriendships(params.userNames);
            } catch (Exception e) {
                result.setException(e);
            }
            return result;
        }
        return null;
    }

    public static class GetUsersFriendshipResult extends ExceptionHolder {
        public ArrayList<FriendshipLookupStatus> statuses;
    }

    public static class GetUsersFriendshipAsyncTaskParams {
        /**
         * Passed unchanged to lookupFriendships as a single string.
         */
        public String userNames;
    }

}
