/*
 * Builds and migrates the app's local SQLite schema. The framework calls onCreate for a brand-new
 * file and onUpgrade when the stored version is below DATABASE_VERSION. Nearly every create_
 * helper first drops its table, ignoring the error when the table is absent, and then runs the
 * CREATE statement, so calling one wipes that table's rows. onUpgrade checks each version
 * threshold in turn, so a database several versions behind runs every later step in order. Some
 * steps rebuild whole tables; others add columns with ALTER TABLE and absorb the SQLiteException
 * that SQLite raises when the column already exists.
 */
package com.bridavik.dao.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridavik.helper.DBHelper;
import com.solronex.helper.UCLogger;

/**
 * Helper class for generating the database tables/version
 */
public class UTDatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Log tag for the class-level warnings and errors; the per-column account helpers log under
     * "DB" instead.
     */
    private static final String TAG = "UTDatabaseOpenHelper";
    /**
     * Passed to the framework with the file name; raising it makes the framework call onUpgrade
     * with the stored version as oldVersion, so each new migration step needs its own "oldVersion
     * < N" guard where N is the new value.
     */
    public static final int DATABASE_VERSION = 21;
    public static final String DATABASE_NAME = "twitdroid";

    /**
     * Table names used by the drop statements; the CREATE strings spell the names literally, so
     * renaming a constant alone changes only what gets dropped.
     */
    public static final String HASHTAGS_TABLE = "hashtags";
    public static final String CLIENTS_TABLE = "clients";
    public static final String ACCOUNTS_TABLE = "accounts";
    public static final String FOLLOWERS_TABLE = "followers";
    public static final String OUTBOX_TABLE = "outbox";
    public static final String LISTS_TABLE = "subscribedlists";
    public static final String MUTE_TABLE = "muted";
    public static final String SETTINGS_TABLE = "settings";
    public static final String SAVEDSEARCHES_TABLE = "savedsearches";
    public static final String UBCONFIG_TABLE = "ubconfig";
    public static final String TABLE_TWEETCACHE = "tweetcache";
    public static final String TABLE_COLUMNSTATE = "column_state";
    public static final String TABLE_GAPS = "gaps";
    public static final String TABLE_FBCACHE = "fbcache";
    public static final String TABLE_COUNTERS = "counters";
    public static final String TABLE_BLOCKED_USERS = "blocked_users";
    public static final String TABLE_ENTITIES = "entities";


    /**
     * Created by create_tweetcache right after the table; dropping tweetcache also drops these
     * indexes in SQLite, so a rebuild can reuse the same names without a clash.
     */
    private static final String CREATE_INDEX1 = "CREATE INDEX tweetcache1 ON tweetcache (created_at);";
    private static final String CREATE_INDEX2 = "CREATE INDEX tweetcache2 ON tweetcache (is_public);";
    private static final String CREATE_INDEX3 = "CREATE INDEX tweetcache3 ON tweetcache (deleted);";
    private static final String CREATE_INDEX5 = "CREATE INDEX tweetcache5 ON tweetcache (account);";
    private static final String CREATE_INDEX6 = "CREATE INDEX tweetcache6 ON tweetcache (type);";

    /**
     * Keyed on (id, account), so the same status id can be cached once per account; a new install
     * gets the quoted_* and quoted_span columns here, while older installs get them through the
     * ALTER steps for versions 13, 14 and 21 or through a rebuild.
     */
    private static final String CREATE_TABLE_TWEETCACHE = "create table tweetcache (" +
            "id integer not null, sender_id int DEFAULT 0, message text DEFAULT '', " +
            "created_at integer DEFAULT 0, deleted int(11) DEFAULT 0, tsource text DEFAULT '', " +
            "purge int(11) DEFAULT 0, user_name text DEFAULT '', user_screenname text DEFAULT '', " +
            "user_avatar text DEFAULT '', preview_url text DEFAULT '', " +
            "account int(11) DEFAULT -1, readflag int(11) DEFAULT 0, " +
            "type int DEFAULT 0, favorite  integer default 0, target_user_id  integer default 0, " +
            "target_screenname text DEFAULT '', target_username text DEFAULT '', " +
            "in_reply_to_status_id  integer default 0, is_public int(11) DEFAULT 1, " +
            "verified int(11) DEFAULT 0, retweet_count int(11) DEFAULT 0, " +
            "latitude REAL DEFAULT 0, longitude REAL default 0, " +
            "location_name text DEFAULT '', retweeted_status_id integer default 0, " +
            "retweeted_username text DEFAULT '', is_outbox int(11) DEFAULT 0, target_avatar text DEFAULT ''," +
            "spans text default '', retweeted_screenname text DEFAULT '', " +
            "quoted_id  integer default 0, quoted_text text DEFAULT '', quoted_username text DEFAULT '', " +
            "quoted_screenname text DEFAULT '', quoted_picture text DEFAULT '', " +
            "quoted_video  integer default 0, quoted_media_count  integer default 0," +
            " quoted_span text default '', PRIMARY KEY (id, account));";

    /**
     * One row per (timeline, account_id) pair; a second insert for the same pair conflicts with
     * the primary key unless the caller replaces the existing row.
     */
    private static final String CREATE_TABLE_COLUMNSTATE = "create table column_state (" +
            "timeline text not null, account_id integer not null, " +
            "message_id integer not null, timestamp integer not null, " +
            "yPos integer DEFAULT 0, PRIMARY KEY (timeline,account_id));";

    /**
     * One row per (timeline, account_id) pair; the ids and timestamps default to -1 when an insert
     * leaves them out.
     */
    private static final String CREATE_TABLE_GAPS = "create table gaps (" +
            "timeline text not null, account_id integer not null, " +
            "prev_id integer default -1, " + "next_id integer default -1, " +
            "prev_timestamp integer default -1, " + "next_timestamp integer default -1, " +
            "PRIMARY KEY (timeline,account_id));";

    /**
     * hashtag is UNIQUE, so inserting an existing tag fails under SQLite's default conflict rule
     * unless the insert names another one.
     */
    public static final String CREATE_TABLE_HASHTAGS = "create table hashtags (" +
            "id integer primary key AUTOINCREMENT, " + "hashtag text UNIQUE DEFAULT '');";

    public static final String CREATE_TABLE_CLIENTS = "create table clients (" +
            "id integer primary key AUTOINCREMENT, " + "client text UNIQUE DEFAULT '');";

    /**
     * A key-value store keyed on vkey, with a text value and a numeric value side by side in each
     * row.
     */
    public static final String CREATE_TABLE_SETTINGS = "create table settings (" +
            "vkey text primary key , " + "valtext text DEFAULT '', valnumber integer default '0');";

    /**
     * Keyed on uri, so each list is stored once however many accounts refer to it.
     */
    public static final String CREATE_TABLE_LISTS = "create table subscribedlists (" +
            "uri text primary key, " + "listowner text DEFAULT '',  account int(11) DEFAULT -1," +
            "listname text DEFAULT '',  imageurl text DEFAULT '',  " +
            "is_public integer default '0',  subscriber_count int(11) DEFAULT 0," +
            "member_count int(11) DEFAULT 0,enablenotification integer default '0' );";

    /**
     * The sync column is also added by add_sync_to_muted_users for databases older than version
     * 12; a new install gets it here.
     */
    public static final String CREATE_TABLE_MUTED_USERS = "create table muted (" +
            "_id integer primary key AUTOINCREMENT, " +
            "term text DEFAULT '',subterm text DEFAULT '',account_id integer NOT NULL,sync " +
            "integer default 0);";

    /**
     * The columns from notification_sound onward are also added by the ALTER helpers for versions
     * 4 to 19. Their defaults must match the ALTER strings so that both paths give old rows the
     * same value; for example, notification_sound is 'chime' in both places.
     */
    public static final String CREATE_TABLE_ACCOUNTS = "create table accounts(id integer primary key, " +
            "userfullname text DEFAULT '', " + "username text DEFAULT '', " +
            "password text DEFAULT '',enablessl integer default '0', " +
            "user_id integer default '0', currently_active_account integer default '0', " +
            "is_protected integer default '0', " + "is_activated  integer default '0', " +
            "is_verified integer default '0', " + "oauth_token text DEFAULT '', " +
            "oauth_secret text DEFAULT '', " + "is_push_enabled integer default '0'," +
            "registration_token text DEFAULT '',sync_session_id text DEFAULT '', " +
            "sync_desktop integer default 1," +
            "notification_sound text DEFAULT 'chime',image_provider text DEFAULT 'native',image_quality text DEFAULT '3'," +
            "sitestream_enabled integer DEFAULT 0," +
            "avatar_url text  DEFAULT ''," +
            "check_for_tweets integer DEFAULT 0," +
            "check_for_mentions integer DEFAULT 1," +
            "check_for_dm integer DEFAULT 1," +
            "check_favs integer DEFAULT 1," +
            "check_retweets integer DEFAULT 1," +
            "read_later_service text  DEFAULT 'Instapaper'," +
            "check_follows integer DEFAULT 1," +
            "quiet_from integer DEFAULT 0, " +
            "quiet_to integer DEFAULT 0," +
            "quiet_enabled integer DEFAULT 0," +
            "user_id_str text DEFAULT ''" +
            ");";

    /**
     * Uses the "string" type name; SQLite accepts it and gives the column numeric affinity.
     */
    public static final String CREATE_TABLE_UB_CONFIG = "create table ubconfig (" +
            "_id integer primary key AUTOINCREMENT, tabid integer DEFAULT -1," +
            "fixed integer DEFAULT 0," + "hidden integer DEFAULT 0," +
            "param string DEFAULT ''," + "caption string DEFAULT ''," +
            "type integer default 0,themeitem integer default 0," +
            "iconUrl text, icon integer default 0)";

    /**
     * Has no primary key or UNIQUE constraint, so the schema allows several rows for the same
     * timeline.
     */
    private static final String CREATE_TABLE_COUNTERS = "create table counters (" +
            "timeline text not null, total_new integer not null, " +
            "uncached integer not null);";

    /**
     * Has no key, so the same pair of user ids can be stored more than once.
     */
    private static final String CREATE_TABLE_BLOCKED_USERS = "create table blocked_users (" +
            "user_id integer default 0, blocked_user_id integer default 0);";

    /**
     * place_id is the last column; databases older than version 20 pick it up because
     * create_outbox drops and recreates this table, which discards any queued rows.
     */
    public static final String CREATE_TABLE_OUTBOX = "create table outbox (" +
            "id integer primary key AUTOINCREMENT, " +
            "message text DEFAULT '', mediaurl text DEFAULT '', " +
            "errormessage text DEFAULT '',  account integer default '0', " +
            "latitude REAL DEFAULT 0, " +
            "longitude REAL default 0, " +
            "messagetype int DEFAULT 0, " +
            "recipientid int DEFAULT -1, place_id int DEFAULT 0);";

    public static final String CREATE_TABLE_FOLLOWERS = "create table followers (" +
            "_id integer primary key, " +
            "name text DEFAULT '', screenname text DEFAULT '',location text DEFAULT '', " +
            "description text DEFAULT '', profileimageurl text DEFAULT '',  " +
            "url text DEFAULT '',lastupdate integer default '0',dirty integer default '0'," +
            "device_updates integer default '0', account int(11) DEFAULT -1," +
            "is_in_circle int DEFAULT 0,isfollower int DEFAULT 0);";

    /**
     * remote_id is UNIQUE with a non-null default of -1, so only one row at a time can hold the
     * default value.
     */
    public static final String CREATE_TABLE_SAVEDSEARCHES = "create table savedsearches (" +
            "id integer primary key AUTOINCREMENT, " +
            "searchstring text DEFAULT '',  nearbysearch integer default '0', " +
            " enablealert integer default '0', account int(11) DEFAULT -1, remote_id int(11)  UNIQUE DEFAULT -1 );";


    /**
     * Deleting a tweetcache row removes the entities rows with the same owner_id and account. The
     * trigger belongs to tweetcache, so dropping that table drops the trigger too; every
     * tweetcache rebuild in onUpgrade is therefore followed by add_entities_trigger.
     */
    private static final String CREATE_ENTITIES_TRIGGER = "CREATE TRIGGER entities_delete_trigger " +
            "AFTER DELETE ON tweetcache " +
            "FOR EACH ROW BEGIN delete from entities where owner_id = OLD.id AND account = OLD.account; END;";

    /**
     * Indexes only _id, even though the trigger deletes by owner_id and account.
     */
    private static final String CREATE_ENTITIES_INDEX = "CREATE INDEX entities_index " +
            "ON entities (_id);";

    /**
     * Keyed on (_id, account); owner_id holds the tweetcache id that the delete trigger matches,
     * together with account.
     */
    private static final String CREATE_TABLE_ENTITIES =
            "CREATE TABLE entities (" +
            "     _id             INTEGER," +
            "    owner_id       INTEGER NOT NULL," +
            "    media_id       INTEGER DEFAULT 0," +
            "    idx_start       INTEGER," +
            "    idx_end         INTEGER," +
            "    media_url       TEXT DEFAULT ''," +
            "    media_url_https TEXT DEFAULT ''," +
            "    url             TEXT DEFAULT ''," +
            "    display_url     TEXT DEFAULT ''," +
            "    expanded_url    TEXT DEFAULT ''," +
            "    type            INTEGER," +
            "    sizes           TEXT DEFAULT ''," +
            "    aspect_ratio    TEXT DEFAULT ''," +
            "    variants        TEXT DEFAULT ''," +
            "    account int(11) DEFAULT -1," +
            "     duration        INTEGER DEFAULT 0," +
            "    hashtag_text    TEXT DEFAULT ''," +
            "    name            TEXT DEFAULT ''," +
            "    screen_name     TEXT DEFAULT ''," +
            "    user_id         INTEGER DEFAULT 0," +
            "    PRIMARY KEY (_id, account)" +
            ");";

    /**
     * Passes a null CursorFactory, so queries return the default cursor; the framework opens the
     * file when it is first used and then decides whether onCreate or onUpgrade runs.
     */
    public UTDatabaseOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The trigger is created last because it refers to both tweetcache and entities, which must
     * exist by then. Every drop here fails on a fresh file, and the helpers ignore that.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        create_accounts(db);
        create_hashtags(db);
        create_clients(db);
        create_settings(db);
        create_saved_searches(db);
        create_lists(db);
        create_followers(db);
        create_outbox(db);
        create_muted_users(db);
        create_config(db);
        create_tweetcache(db);
        create_columnstate(db);
        create_gaps(db);
        create_counters_table(db);
        create_blocked_users_table(db);
        add_entities_table(db);
        add_entities_trigger(db);
    }

    /**
     * The checks are not exclusive, so every step above oldVersion runs in order. For example,
     * oldVersion 17 runs the <18, <19, <20 and <21 steps. No step is guarded by 6, 7 or 17, so
     * databases at those versions differ only in what the later steps do.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // For oldVersion 1 this builds the current tweetcache, quoted_span included. The later
        // ALTERs for 13, 14 and 21 then hit existing columns, and their catch blocks absorb the
        // errors.
        if (oldVersion < 2) {
            create_tweetcache(db);
        }
        if (oldVersion < 3) {
            create_blocked_users_table(db);
        }
        // Versions 4 to 11 only add account columns, each through a helper that logs and continues
        // when the column already exists.
        if (oldVersion < 4) {
            add_sound_column_to_accounts(db);
        }
        if (oldVersion < 5) {
            add_sitestream_setting_to_accounts(db);
            add_polling_settings_to_accounts(db);
        }
        // The threshold jumps from 5 to 8, so a database at version 5, 6 or 7 runs this and every
        // later step.
        if (oldVersion < 8) {
            add_avatar_column_to_accounts(db);
        }
        if (oldVersion < 9) {
            add_image_provider_to_accounts(db);
            add_image_quality_to_accounts(db);
        }
        if (oldVersion < 10) {
            add_read_later_service_to_accounts(db);
        }
        if (oldVersion < 11) {
            add_quiet_settings_to_accounts(db);
        }
        if (oldVersion < 12) {
            add_sync_to_muted_users(db);
        }
        // Version 13 adds quoted_id alone; the other quoted fields follow at 14.
        if (oldVersion < 13) {
            add_quoted_id(db);
        }
        if (oldVersion < 14) {
            add_quoted_fietds(db);
        }

        // Rebuilds tweetcache and entities, which empties both and recreates the trigger, then
        // removes every account row, so the user must add accounts again. The same delete runs
        // through DBHelper.locksafeExecSQL and then through db.delete; any exception is printed
        // and the upgrade carries on to the next step.
        if (oldVersion < 15) {
            create_tweetcache(db);
            add_entities_table(db);
            add_entities_trigger(db);
            try {
                DBHelper.locksafeExecSQL(db, "DELETE FROM accounts");
                db.delete("accounts", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Deleting through tweetcache fires the entities trigger, so the entities rows of the
        // removed type-3 rows go too.
        if (oldVersion < 16) {
            try {
                db.delete("tweetcache", "type=3", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A second full rebuild of tweetcache and entities; it discards all cached rows again for
        // any database older than 18.
        if (oldVersion < 18) {
            create_tweetcache(db);
            add_entities_table(db);
            add_entities_trigger(db);
        }
        if (oldVersion < 19) {
            add_user_id_str_to_accounts(db);
        }

        // Recreated rather than altered, so pending outbox rows are lost on this upgrade.
        if (oldVersion < 20) {
            create_outbox(db);
        }

        // Databases below 18 were just rebuilt with quoted_span already in place. For oldVersion
        // 17 this ALTER therefore throws a duplicate-column error, which is logged as a warning
        // and otherwise ignored.
        if (oldVersion < 21) {
            try {
                db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_span text DEFAULT '';");
            } catch (Exception e) {
                UCLogger.w(TAG, "Tried to insert duplicated column to tweetcache.");
            }
        }
    }


    /**
     * The drop error is ignored so that this also works when entities does not exist yet. The
     * table and index share one try, so if CREATE TABLE fails the index is not attempted.
     */
    private void add_entities_table(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + "entities" + ";");
        } catch (Exception e) {

        }
        try {
            db.execSQL(CREATE_TABLE_ENTITIES);
            db.execSQL(CREATE_ENTITIES_INDEX);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not drop an existing trigger first; if one is still present, the CREATE fails and only
     * its stack trace is printed.
     */
    private void add_entities_trigger(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_ENTITIES_TRIGGER);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * All six ALTERs share one try, so the first one that fails, for example on a column that
     * already exists, skips the rest and logs a single warning.
     */
    private void add_quoted_fietds(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_text text DEFAULT '';");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_username text DEFAULT '';");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_screenname text DEFAULT '';");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_picture text DEFAULT '';");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_video  integer default 0;");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_media_count  integer default 0;");
        } catch (Exception e) {
            UCLogger.w(TAG, "Tried to insert duplicated column to tweetcache.");
        }
    }

    /**
     * Any SQLiteException is dropped without logging, so a failed ALTER leaves no trace and the
     * upgrade continues.
     */
    private void add_quoted_id(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_id LONG DEFAULT 0;");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Errors are silently ignored, as in add_quoted_id; on a muted table that already has sync,
     * this step does nothing.
     */
    private void add_sync_to_muted_users(SQLiteDatabase db) {
        try {
            db.execSQL("alter table muted add column sync integer default 0;");
        } catch (SQLiteException e) {
        }
    }


    /**
     * Runs the same SQL as ADD_USER_ID_STR, but written inline.
     */
    private void add_user_id_str_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE accounts ADD COLUMN user_id_str TEXT DEFAULT ''");
        } catch (SQLiteException e) {
            e.printStackTrace();
            UCLogger.i(TAG, "error creating db stuff");
        }
    }

    /**
     * The three ALTERs share one try, so if quiet_from fails, quiet_to and quiet_enabled are not
     * attempted.
     */
    private void add_quiet_settings_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE accounts ADD COLUMN quiet_from integer default 0;");
            db.execSQL("ALTER TABLE accounts ADD COLUMN quiet_to integer default 0;");
            db.execSQL("ALTER TABLE accounts ADD COLUMN quiet_enabled integer default 0;");
        } catch (SQLiteException e) {
            e.printStackTrace();
            UCLogger.i(TAG, "error creating db stuff");
        }
    }

    /**
     * The default here must match the notification_sound default in CREATE_TABLE_ACCOUNTS so that
     * upgraded and new installs start out alike.
     */
    public static final String ADD_SOUND_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN notification_sound TEXT DEFAULT 'chime'";

    /**
     * The log message adds the SQL to a fixed prefix with no space between them.
     */
    private void add_sound_column_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_SOUND_TO_ACCOUNTS);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_SOUND_TO_ACCOUNTS);
        }
    }


    public static final String ADD_AVATAR_URL_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN avatar_url TEXT DEFAULT ''";

    private void add_avatar_column_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_AVATAR_URL_TO_ACCOUNTS);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_AVATAR_URL_TO_ACCOUNTS);
        }
    }

    /**
     * The default 'native' matches CREATE_TABLE_ACCOUNTS; image_quality below is likewise stored
     * as text, with '3' as its default.
     */
    public static final String ADD_IMAGE_PROVIDER_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN image_provider TEXT DEFAULT 'native'";

    private void add_image_provider_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_IMAGE_PROVIDER_TO_ACCOUNTS);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_IMAGE_PROVIDER_TO_ACCOUNTS);
        }
    }

    public static final String ADD_IMAGE_QUALITY_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN image_quality TEXT DEFAULT '3'";

    private void add_image_quality_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_IMAGE_QUALITY_TO_ACCOUNTS);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_IMAGE_QUALITY_TO_ACCOUNTS);
        }
    }

    /**
     * The default 'Instapaper' matches the accounts CREATE statement.
     */
    public static final String ADD_READ_LATER_SERVICE_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN read_later_service TEXT DEFAULT 'Instapaper'";

    private void add_read_later_service_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_READ_LATER_SERVICE_TO_ACCOUNTS);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_READ_LATER_SERVICE_TO_ACCOUNTS);
        }
    }

    public static final String ADD_SITESTREAM_SETTING_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN sitestream_enabled integer default 0";

    private void add_sitestream_setting_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_SITESTREAM_SETTING_TO_ACCOUNTS);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_SITESTREAM_SETTING_TO_ACCOUNTS);
        }
    }

    /**
     * Defaults: check_for_tweets 0, and the other five polling checks 1, the same as in
     * CREATE_TABLE_ACCOUNTS.
     */
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS1 = "ALTER TABLE accounts ADD COLUMN " +
            "check_for_tweets integer default 0;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS2 = "ALTER TABLE accounts ADD COLUMN " +
            "check_for_mentions integer default 1;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS3 = "ALTER TABLE accounts ADD COLUMN " +
            "check_for_dm integer default 1;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS4 = "ALTER TABLE accounts ADD COLUMN " +
            "check_favs integer default 1;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS5 = "ALTER TABLE accounts ADD COLUMN " +
            "check_retweets integer default 1;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS6 = "ALTER TABLE accounts ADD COLUMN " +
            "check_follows integer default 1;";

    /**
     * These three strings match the inline SQL in add_quiet_settings_to_accounts.
     */
    public static final String ADD_QUIET_SETTINGS_TO_ACCOUNTS_FROM = "ALTER TABLE accounts ADD COLUMN " +
            "quiet_from integer default 0;";
    public static final String ADD_QUIET_SETTINGS_TO_ACCOUNTS_TO = "ALTER TABLE accounts ADD COLUMN " +
            "quiet_to integer default 0;";
    public static final String ADD_QUIET_SEETING_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN " +
            "quiet_enabled integer default 0;";

    public static final String ADD_USER_ID_STR = "ALTER TABLE accounts ADD COLUMN " +
            "user_id_str TEXT DEFAULT ''";

    /**
     * Each column has its own try, unlike add_quiet_settings_to_accounts. If check_for_tweets
     * already exists, its failure is logged and the other five columns are still added.
     */
    private void add_polling_settings_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS1);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS1);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS2);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS2);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS3);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS3);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS4);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS4);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS5);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS5);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS6);
        } catch (SQLiteException e) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS6);
        }

    }


    /**
     * Drop-then-create resets the table to the current schema and discards its rows; errors from
     * both statements are ignored.
     */
    private void create_lists(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + LISTS_TABLE + " ;");
        } catch (Exception e) {
        }

        try {
            db.execSQL(CREATE_TABLE_LISTS);
        } catch (SQLiteException e) {
        }
    }

    private void create_muted_users(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + MUTE_TABLE + " ;");
        } catch (Exception e) {
        }

        try {
            db.execSQL(CREATE_TABLE_MUTED_USERS);
        } catch (SQLiteException e) {
        }
    }

    /**
     * valnumber's default is written as the text '0'; in an integer column SQLite stores it as the
     * number 0.
     */
    private void create_settings(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + SETTINGS_TABLE + " ;");
        } catch (Exception e) {
        }

        try {
            db.execSQL(CREATE_TABLE_SETTINGS);
        } catch (SQLiteException e) {
        }
    }

    /**
     * Errors from CREATE are printed, while the drop error is ignored because the table is absent
     * on a fresh database.
     */
    private void create_hashtags(SQLiteDatabase db) {

        try {
            db.execSQL("drop table " + HASHTAGS_TABLE + ";");
        } catch (Exception e) {
        }
        try {
            db.execSQL(CREATE_TABLE_HASHTAGS);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    private void create_clients(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + CLIENTS_TABLE + ";");
        } catch (Exception e) {
        }
        try {
            db.execSQL(CREATE_TABLE_CLIENTS);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate and again by the version 20 upgrade step.
     */
    private void create_outbox(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + OUTBOX_TABLE + ";");
        } catch (Exception e) {
        }
        try {
            db.execSQL(CREATE_TABLE_OUTBOX);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only this helper logs a CREATE failure through UCLogger.e, with the exception attached.
     */
    private void create_accounts(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + ACCOUNTS_TABLE + ";");
        } catch (SQLiteException e) {
        }
        try {
            db.execSQL(CREATE_TABLE_ACCOUNTS);
        } catch (SQLiteException e) {
            UCLogger.e(TAG, "error creating accounts table: ", e);
        }
    }

    /**
     * Both errors are ignored, so a failed CREATE leaves no followers table and produces no log.
     */
    private void create_followers(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + FOLLOWERS_TABLE + ";");
        } catch (SQLiteException e) {
        }
        try {
            db.execSQL(CREATE_TABLE_FOLLOWERS);
        } catch (SQLiteException e) {
        }
    }

    /**
     * The table and its five indexes share one try; if CREATE TABLE fails, no index is built and
     * nothing is logged. Dropping the table first also removes its old indexes and the entities
     * trigger.
     */
    private void create_tweetcache(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + TABLE_TWEETCACHE + ";");
        } catch (Exception e) {
        }
        try {
            db.execSQL(CREATE_TABLE_TWEETCACHE);
            db.execSQL(CREATE_INDEX1);
            db.execSQL(CREATE_INDEX2);
            db.execSQL(CREATE_INDEX3);
            db.execSQL(CREATE_INDEX5);
            db.execSQL(CREATE_INDEX6);
        } catch (SQLiteException e) {

        }
    }

    /**
     * Used only by onCreate; upgrades keep the existing column_state rows.
     */
    private void create_columnstate(SQLiteDatabase db){
        try {
            db.execSQL("drop table " + TABLE_COLUMNSTATE + ";");
        } catch (Exception e) {
        }
        try {
            db.execSQL(CREATE_TABLE_COLUMNSTATE);
        } catch (SQLiteException e) {

        }
    }

    /**
     * Used only by onCreate, like create_columnstate.
     */
    private void create_gaps(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + TABLE_GAPS + ";");
        } catch (Exception e) {
        }
        try {
            db.execSQL(CREATE_TABLE_GAPS);
        } catch (SQLiteException e) {

        }
    }


    /**
     * Recreating resets the remote_id UNIQUE constraint together with the rows.
     */
    private void create_saved_searches(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + SAVEDSEARCHES_TABLE + ";");
        } catch (Exception e) {
        }
        try {
            db.execSQL(CREATE_TABLE_SAVEDSEARCHES);
        } catch (SQLiteException e) {
        }
    }

    /**
     * Errors from both statements are ignored; this runs only from onCreate.
     */
    private void create_config(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + UBCONFIG_TABLE + " ;");
        } catch (Exception e) {
        }
        try {
            db.execSQL(CREATE_TABLE_UB_CONFIG);
        } catch (SQLiteException e) {
        }
    }

    /**
     * Unlike most helpers, this prints the drop error, so a fresh install prints one trace here
     * before the CREATE runs.
     */
    private void create_counters_table(SQLiteDatabase db) {

        try {
            db.execSQL("drop table " + TABLE_COUNTERS + ";");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL(CREATE_TABLE_COUNTERS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate and from the version 3 upgrade step, where the table is rebuilt empty.
     */
    private void create_blocked_users_table(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + TABLE_BLOCKED_USERS + ";");
        } catch (Exception e) {
        }

        try {
            db.execSQL(CREATE_TABLE_BLOCKED_USERS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    // column names for history table
    static final String HISTORY_ID_COLUMN = "_id";
    /**
     * These names match the columns that createPurchaseTable gives the history table.
     */
    static final String HISTORY_STATE_COLUMN = "state";
    static final String HISTORY_PRODUCT_ID_COLUMN = "productId";
    static final String HISTORY_PURCHASE_TIME_COLUMN = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COLUMN = "developerPayload";

    /**
     * Matches the table name written literally in createPurchaseTable.
     */
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    // column names for purchased table
    static final String PURCHASED_ID_COLUMN = "_id";
    static final String PURCHASED_QUANTITY_COLUMN = "quantity";

    /**
     * The column arrays below list productId before state, which is a different order from the
     * table's columns; a cursor built with such a projection returns columns in the array's order.
     */
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    // Query columns for history table
    private static final String[] HISTORY_COLUMNS = { HISTORY_ID_COLUMN, HISTORY_PRODUCT_ID_COLUMN,
            HISTORY_STATE_COLUMN, HISTORY_PURCHASE_TIME_COLUMN, HISTORY_DEVELOPER_PAYLOAD_COLUMN };
    // query columns for purchased table
    private static final String[] PURCHASED_COLUMNS = { PURCHASED_ID_COLUMN, PURCHASED_QUANTITY_COLUMN };



    /**
     * Unlike the other helpers, this neither drops first nor catches errors, so if either table
     * already exists, execSQL throws to the caller.
     */
    private void createPurchaseTable(SQLiteDatabase db) {
        // _id is TEXT here, so purchase rows are keyed by string ids rather than row numbers.
        db.execSQL("CREATE TABLE history(" +
                "_id TEXT PRIMARY KEY, " +
                "state INTEGER, " +
                "productId TEXT, " +
                "developerPayload TEXT, " +
                "purchaseTime INTEGER)");

        // Holds one quantity per text _id; the primary key allows only one row per id.
        db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, quantity INTEGER)");
    }
}
