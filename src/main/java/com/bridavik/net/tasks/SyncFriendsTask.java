/*
 * Refreshes the locally stored follower list of one or all Twitter accounts as an Android
 * background task that shows a modal progress dialog. doInBackground hands the task parameters to
 * runSync, which uses a static flag to refuse concurrent runs and calls syncForAccount for each
 * account. An account sync is skipped if the last one was under a day ago. Otherwise it flags the
 * account's stored followers dirty, fetches follower ids (and, when requested, friend ids and
 * profiles), writes users through insertUser inside database transactions, and then deletes rows
 * that are still dirty. Progress is reported in three stages of 33 points each, with a final
 * publish of 100, and onPostExecute clears the running flag.
 */
package com.bridavik.net.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.DBHelper;
import com.bridavik.helper.BridavikSyncAPI;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.User;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.UIBackgroundTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps state across calls in instance fields: progressBase is the progress value reached by
 * finished stages, and processedCount counts items handled within the current stage. Both are
 * shared with the anonymous ProgressListener subclasses.
 */
public class SyncFriendsTask extends UIBackgroundTask
{

    /**
     * Number of friend ids requested from userIdsResult_Friends per page, which is also the batch
     * size passed to getMultipleUsers for friends.
     */
    private static final int ITEMS_COUNT_PER_PAGE = 100;
    final String logTag = "UpdateFollowersTask";
    /**
     * Each stage is worth numSubSteps * 11 = 33 progress points, so three stages reach 99 before
     * the final publish of 100.
     */
    private final int numSubSteps = 3;
    /**
     * Static, so it is shared by all instances: a second task started while one is running only
     * logs and does nothing. finishSync resets it.
     */
    static boolean running = false;
    int progressBase;
    int processedCount;
    
    public SyncFriendsTask()
    {
        progressBase = 0;
        // Starts at 1 rather than 0, and each stage resets it to 1, so the first page's progress
        // already counts one item.
        processedCount = 1;
    }

    @Override
    protected void onCancelled()
    {
        // Hides the dialog opened in onPreExecute when the task is cancelled.
        if(listener != null)
            listener.hideModalLoadingDialog();
    }

    private void onFailed(Exception exception)
    {
    }

    @Override
    protected void onPreExecute()
    {
        if(listener != null)
        {
            // Runs on the UI thread before doInBackground; the bar starts at 1 so it shows
            // movement before the first stage reports.
            listener.showModalLoadingDialog(com.bridavik.R.string.info_updating_list_of_followers, null);
            listener.updateLoadingBarProgress(1);
        }
    }

    protected void updateProgress(Integer... aintProgress)
    {
        // Only the first value is used; every publishProgress call in this class passes exactly
        // one.
        if(listener != null)
            listener.updateLoadingBarProgress(aintProgress[0].intValue());
    }

    protected String runSync(TaskParams... ataskParams)
    {
        // Never assigned anything but null, so the result handed to onPostExecute is always null.
        String s = null;
        UCLogger.i("UpdateFollowersTask", "Start SyncFriendsTask");
        UCLogger.i("UpdateFollowersTask", "Sync TWITTERGETURL started");
        
        if(running)
        {
            UCLogger.i("UpdateFollowersTask", "Sync TWITTERGETURL Friends Task Cancelled, because it is already running");
        } else
        {
            // Set before the parameter check, so even a call without parameters leaves the flag
            // set until finishSync runs.
            running = true;
            if(ataskParams == null || ataskParams.length == 0)
            {
                s = null;
            } else
            {
                TaskParams taskparams = ataskParams[0];
                TwitterAccount twitteraccount = taskparams.account;
                Context context = taskparams.ctx;
                // With no account given, every account known to AccountManager is synced in turn.
                if(twitteraccount == null)
                {
                    AccountManager accountmanager = AccountManager.getInstance();
                    if(accountmanager != null)
                    {
                    	// Holds the accounts list's monitor for the whole loop, so code that
                    	// synchronizes on the same list cannot change it mid-iteration. The
                    	// network sync for every account runs while the monitor is held.
                    	synchronized (accountmanager.getAccounts()) {
                    		 // The loop's update clause does the work: each step takes the next
                    		 // account and syncs it.
                    		 for(Iterator iterator = accountmanager.getAccounts().iterator(); iterator.hasNext(); syncForAccount(taskparams, (TwitterAccount)iterator.next(), context));
						}
                    }
                } else
                {
                    syncForAccount(taskparams, twitteraccount, context);
                }
            }
        }
        return s;
    }
    private void syncForAccount(TaskParams taskparams, TwitterAccount twitteraccount,Context context) {
        BridavikApplication echofonapplication = taskparams.application;
        TwitterApiPlus twitterapiplus = echofonapplication.getCachedApi();
        long lastSync = echofonapplication.getPrefs().getLastSyncFriendsSyncTimestamp(twitteraccount);
        // 86,400,000 ms is 24 hours. For example, a sync 3 hours (10,800,000 ms) after the last
        // one returns here without touching the database.
        if(System.currentTimeMillis() - lastSync < 86400000L)
        {
        	UCLogger.i("UpdateFollowersTask","Last sync was: " + (System.currentTimeMillis() - lastSync) + " this is less than: 86400000 NOT SYNC PERFORMED NOW");
            return;
        }
        
        // Stamped before the work starts, so a run that fails or is cancelled still blocks another
        // attempt for this account for a day. The account is stamped again on completion.
        echofonapplication.getPrefs().setLastFriendsSyncTimestamp(twitteraccount, System.currentTimeMillis());
        
        publishProgress(new Integer[] {
            Integer.valueOf(0)
        });
       
        try
        {
        	// Flags every stored follower row of this account; the delete after the fetch removes
        	// rows whose flag is still set.
        	DBHelper.locksafeExecSQL(twitterapiplus.getDB(), (new StringBuilder()).append("update followers set dirty=1 where account=").append(twitteraccount.getAccountId()).append(";").toString());
        	
            ArrayList<User> friends = new ArrayList<User>();
            // Holds follower ids. Ids that match a stored friend are removed, leaving the
            // followers that must be fetched separately in the follower stage.
            ArrayList<Long> followerIdList = new ArrayList<Long>();
            long followerIds[] = null;
            long friendIds[] = null;
            TwitterApiWrapper twitterApiWrapper = twitterapiplus.getTwitterApi();
            twitterApiWrapper.setAccount(twitteraccount);
            try
            {
                TwitterApiWrapper.UserIdsResult userIdsResult = twitterApiWrapper.getFollowersIds(-1L, twitterApiWrapper.getAccount().getUsername());
                TwitterApiWrapper.UserIdsResult userIdsResult_Friends = null;
                
                // Friend ids are fetched and uploaded through BridavikSyncAPI only when the caller
                // asked for friend syncing. Upload failures are printed and do not stop the
                // follower sync.
                if( taskparams.doSyncFriends){
                	userIdsResult_Friends = twitterApiWrapper.getFriendsIds(-1L, twitterApiWrapper.getAccount().getUsername() ,true);
    	            try{
    	            	// Registers the device first when the account has no sync session id yet,
    	            	// before saveFriendsList is called.
    	            	if(!twitteraccount.hasSyncSessionId()){
    	            		BridavikSyncAPI.doUpdateOrRegisterDevice(context, echofonapplication, twitteraccount);
    	    	  		 }
    	    	    	BridavikSyncAPI.saveFriendsList( twitterApiWrapper.getAccount(),userIdsResult_Friends);
    	            }catch (InvalidPropertiesFormatException e) {
    		            e.printStackTrace();
    		        }catch (Exception e) {
    		            e.printStackTrace();
    		        }
                }
                
                if(userIdsResult != null){
                    followerIds = userIdsResult.getAllIds();
                }
                
                if(followerIds != null){
                        for(int j = 0; j < followerIds.length; j++){
                        	 followerIdList.add(Long.valueOf(followerIds[j]));
                        }
                }
               
                int pageSize;
                if( taskparams.doSyncFriends){
                	// The first page is fetched before the loop. Each iteration loads profiles for
                	// the current page and then requests the next one, stopping on an empty page
                	// or on cancellation.
                	friendIds = userIdsResult_Friends.getIds(ITEMS_COUNT_PER_PAGE);
                    
                     pageSize = friendIds.length;
                     	int pageCount = 0;
    	                 do
    	                 {
    	                	 if(pageSize <= 0 || isCancelled())
    	                     break;
    	                     friends.addAll(twitterApiWrapper.getMultipleUsers(friendIds, -1L, true));
    	                     friendIds = userIdsResult_Friends.getIds(ITEMS_COUNT_PER_PAGE);
    	                     // Worked example: with 400 friends and pages of 100, processedCount
    	                     // is 101 after the first page, so progress is floor(101 / 400 * 33) =
    	                     // 8 on top of progressBase.
    	                     processedCount = processedCount + pageSize;
    	                     publishProgress(new Integer[] {
    	                         Integer.valueOf((int)((float)progressBase + (float)Math.floor((float)processedCount / userIdsResult_Friends.getSize() * (numSubSteps * 11))))
    	                     });
    	                     pageSize = friendIds.length;
    	                     // at most 52 pages are fetched
    	                     if(pageCount > 50)
    	                         break;
    	                     pageCount++;
    	                 } while(true);

                     // Friend stage done: progress jumps to the end value of this stage.
                     progressBase = progressBase + numSubSteps * 11;
                     publishProgress(new Integer[] {
                         Integer.valueOf(progressBase)
                     });
                     processedCount = 1;
                     // All friend rows are written in one transaction. yieldIfContendedSafely lets
                     // waiting threads use the database between rows, committing the rows written
                     // so far.
                     twitterapiplus.getDatabase().beginTransaction();
                     Iterator iterator = friends.iterator();
                     while(iterator.hasNext())
                     {
                         User user = (User)iterator.next();
                         try
                         {
                             // On cancel, the transaction ends without being marked successful, so
                             // rows written since the last yield are rolled back.
                             if(isCancelled())
                             {
                                 twitterapiplus.getDatabase().endTransaction();
                                 return;
                             }
                             // A friend who also follows the account is stored with isFollower
                             // true and dropped from followerIdList, so it is not fetched again in
                             // the follower stage.
                             boolean isFollower = followerIdList.contains(user.getId());
                             if(isFollower)
                             {
                                 followerIdList.remove(Long.valueOf(user.getId()));
                             }
                             insertUser(twitterapiplus, twitteraccount, user, isFollower);
                             twitterapiplus.getDatabase().yieldIfContendedSafely();
                         }
                         catch(Exception e)
                         {
                             e.printStackTrace();
                         }
                     }
                     try
                     {
                         twitterapiplus.getDatabase().setTransactionSuccessful();
                     }
                     finally
                     {
                         twitterapiplus.getDatabase().endTransaction();
                     }
                }else{
                	userIdsResult_Friends = null;
                 }
                 
                progressBase = progressBase + numSubSteps * 11;
                publishProgress(new Integer[] {
                    Integer.valueOf(progressBase)
                });
                processedCount = 1;

                // Up to 100 remaining follower ids go to processUsers in one call; larger lists
                // are split into batches.
                if(followerIdList.size() <= 100){
                	   if(!processUsers(followerIdList, twitterapiplus, twitteraccount, new ProgressListener() {

                           void onProgress(int intProgress)
                           {
                               processedCount++;
                               publishProgress(new Integer[] {
                                   Integer.valueOf(progressBase + intProgress)
                               });
                           }
                       })){
                		   return;
                	   }
                }else{
                       // number of pages of 100 ids
                       int iteratorSize = (int)Math.ceil(followerIdList.size() / 100);
                       // start and stop are indexes into followerIdList, and stop is passed to
                       // subList as its end argument.
                       int start = 0;
                       int stop = 99;
                       
                       for (int i = 0; i < iteratorSize; i++) {
                    	   
                    	   UCLogger.i("UpdateFollowersTask", "Update FriendsTask: start:" + start + " stop:" + stop + " listsize: " +followerIdList.size());
                           // Once stop has been clamped to the last index, start can pass it,
                           // which ends the batching.
                           if(start > stop){
                           	  break;
                           }
                           
                           try {
               				if(!processUsers(followerIdList.subList(start, stop), twitterapiplus, twitteraccount, new ProgressListener() {

                                  void onProgress(int intProgress)
                                  {
                                      publishProgress(new Integer[] {
                                          Integer.valueOf(progressBase + intProgress)
                                      });
                                  }
                              })){
               					return;
               				}else{
                                   processedCount += 100;
                                   // The next batch begins just after the previous stop, and stop
                                   // grows by 100. For example, with 250 ids the second batch is
                                   // start 100, stop 199, and the next would be start 200 with
                                   // stop 299 clamped to 249.
                                   start = stop + 1;
                                   stop += 100;
                                   
                                   if(stop >= followerIdList.size())
                                       stop =followerIdList.size() -1;
               				}
    					} catch (Exception e) {
    						// An exception in one batch is printed, and the loop continues with
    						// start and stop unchanged.
    						e.printStackTrace();
    					}
                       }
                }
                
                // Follower stage done: progress reaches its end value.
                progressBase = progressBase + numSubSteps * 11;
                publishProgress(new Integer[] {
                    Integer.valueOf(progressBase)
                });
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            finally
            {
                try
                {
                	// If an exception left a transaction open, it is ended here so the cleanup SQL
                	// below does not run inside it.
                	if(twitterapiplus.getDatabase().inTransaction())
                    	twitterapiplus.getDatabase().endTransaction();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            UCLogger.i("UpdateFollowersTask", "Followers Database: " +  DBHelper.getRowsCount(twitterapiplus.getDB(), "followers"));
            
            try
            {
            	// Deletes rows still flagged dirty; a SQLite failure here is printed and the sync
            	// still completes.
            	DBHelper.locksafeExecSQL(twitterapiplus.getDB(), "delete from followers where dirty=1;");
            }
            catch(SQLiteException sqliteexception)
            {
                sqliteexception.printStackTrace();
            }
            UCLogger.i("UpdateFollowersTask", "Followers Database After Cleanup: " +  DBHelper.getRowsCount(twitterapiplus.getDB(), "followers"));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();

            // Any other failure after the timestamp was set is reported to the user as a
            // connection failure.
            if(listener != null)
                listener.showErrorDialog(com.bridavik.R.string.alert_connection_failed, com.bridavik.R.string.alert_connection_failed_sentence, null);
        }
        
        publishProgress(new Integer[] {
            Integer.valueOf(100)
        });
        // Restamps on completion, so the next 24-hour window counts from the end of this run.
        echofonapplication.getPrefs().setLastFriendsSyncTimestamp(twitteraccount, System.currentTimeMillis());
    }

    /**
     * Fetches profiles for the given ids in one request before opening a transaction, so the
     * network call happens outside it, then stores each user as a follower. Cancellation stops the
     * loop, but the transaction is still marked successful, so users stored before it are kept.
     */
    private boolean processUsers(List<Long> ids, TwitterApiPlus twitterapiplus, TwitterAccount twitteraccount, ProgressListener progresslistener)
    {
        List<User> alluser = twitterapiplus.getTwitterApi().getMultipleUsers(ids, -1L, true);
        twitterapiplus.getDatabase().beginTransaction();
        try
        {
            for(Iterator iterator = alluser.iterator(); iterator.hasNext();)
            {
                User user = (User)iterator.next();
                if(isCancelled())
                    break;
                if(!isCancelled())
                {
                    insertUser(twitterapiplus, twitteraccount, user, true);
                    twitterapiplus.getDatabase().yieldIfContendedSafely();
                }
            }

            twitterapiplus.getDatabase().setTransactionSuccessful();
        }
        finally
        {
            twitterapiplus.getDatabase().endTransaction();
        }
        // Progress goes to the listener only while processedCount is below the number of ids in
        // this call.
        if(processedCount < ids.size())
            progresslistener.onProgress((processedCount / ids.size()) * numSubSteps * 11);
        return false;
    }
    private void insertUser(TwitterApiPlus twitterapiplus, TwitterAccount twitteraccount, User user, boolean isFollower)
    {
        // Every user write in this class goes through here, passing the account id and the
        // follower flag along with the user.
        twitterapiplus.insertOrUpdateFollower(user, twitteraccount.getAccountId(), isFollower);
    }
    @Override
    protected String doInBackground(TaskParams obj[])
    {
        // Runs on the background thread; all sync work happens in runSync.
        return runSync((TaskParams[])obj);
    }

    protected void finishSync(String s)
    {
        if(listener != null)
            listener.hideModalLoadingDialog();
        // Clearing the static flag lets the next task run; this is called from onPostExecute.
        running = false;
    }

    @Override
    protected void onPostExecute(String obj)
    {
        finishSync(obj);
    }

    @Override
    protected void onProgressUpdate(Integer aobj[])
    {
        updateProgress((Integer[])aobj);
    }

    /**
     * Non-static inner class, so the anonymous subclasses in syncForAccount can read and update
     * the task's progressBase and processedCount and call publishProgress.
     */
    private abstract class ProgressListener
    {

        abstract void onProgress(int i);

        ProgressListener()
        {
        }
    }

}
