/*
 * Wraps an ORMLite Dao for one entity type T, giving create, update, delete and simple equality,
 * greater-than and ordered queries. Every instance shares one static DatabaseHelper, obtained from
 * OpenHelperManager the first time any instance is built. Each operation catches SQLException,
 * prints its stack trace and returns 0 for counts or null for results, so callers cannot tell a
 * failure from an empty result by the return value alone. The nested helper creates the tables of
 * the classes listed by the BaseApplication when the database file is new and applies schema
 * changes step by step when the stored version is older than DATABASE_VERSION.
 */
package be.mt.corelib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.DebugLog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseAccess<T> {

    /**
     * Static, so one helper serves every DatabaseAccess regardless of entity type.
     */
    private static DatabaseHelper mHelper;
    private Dao<T, Integer> mDao;

    /*
     * notes:
     * increasing DATABASE_VERSION means that the database is outdated an needs
     * to be upgraded. not increasing it and changing the database model may
     * produce crashed, depending where you save/access the outdated values.
     */
    private static final int DATABASE_VERSION = 7;

    private static final String DATABASE_NAME = "mondialstore.db";



    /**
     * The Dao is keyed by Integer, so T's id field is expected to be an integer.
     */
    public DatabaseAccess(final Context context, final Class<T> clazz) {
        try {
            final DatabaseHelper helper = getDatabaseHelperInstance(context);
            mDao = helper.getDao(clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // always provide context at constructor
    private static DatabaseHelper getDatabaseHelperInstance(Context context) {
        //Lazy load
        if (mHelper == null) {
            // Only the context passed on the first call is used; later contexts are ignored once
            // the helper exists.
            mHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }

        return mHelper;
    }

    public int create(T t) {
        int ret = 0;
        try {
            // Returns the number of rows inserted by the Dao, or 0 when the insert throws.
            ret = mDao.create(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int update(T t) {
        int ret = 0;
        try {
            // Returns the number of rows the Dao updated, or 0 on SQLException.
            ret = mDao.update(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public int delete(T t) {
        int ret = 0;
        try {
            // Returns the number of rows removed, or 0 on SQLException.
            ret = mDao.delete(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public T getById(int id) {

        T t = null;
        try {
            QueryBuilder<T, Integer> qb = mDao.queryBuilder();
            // Matches a column literally named "id" and returns the first row found, or null when
            // none matches or the query throws.
            qb.where().eq("id", id);

            PreparedQuery<T> pq = qb.prepare();
            t = mDao.queryForFirst(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return t;
    }

    public T getByKeyAndValue(String key, String value) {
        T t = null;
        try {
            QueryBuilder<T, Integer> qb = mDao.queryBuilder();
            // key is a column name; only the first matching row is returned, or null if none
            // matches.
            qb.where().eq(key, value);

            PreparedQuery<T> pq = qb.prepare();
            t = mDao.queryForFirst(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return t;
    }

    public List<T> getAllByKeyAndValue(String key, String value) {
        List<T> ts = null;
        try {
            QueryBuilder<T, Integer> qb = mDao.queryBuilder();
            qb.where().eq(key, value);

            PreparedQuery<T> pq = qb.prepare();
            // Returns every row whose column equals value; the result is null when the query
            // throws.
            ts = mDao.query(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ts;
    }

    public List<T> getAllGreaterThan(String key, Object value) {
        List<T> ts = null;
        try {
            QueryBuilder<T, Integer> qb = mDao.queryBuilder();
            // value is an Object so numeric columns can be compared as numbers, e.g. key
            // "timestamp" with a long returns rows newer than it.
            qb.where().gt(key, value);

            PreparedQuery<T> pq = qb.prepare();
            ts = mDao.query(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ts;
    }

    public List<T> getAll() {
        List<T> ts = null;
        try {
            ts = mDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ts;
    }

    public List<T> getAllOrderBy(String column, boolean ascending) {
        List<T> ts = null;
        try {
            QueryBuilder<T, Integer> qb = mDao.queryBuilder();
            // ascending true sorts smallest first; false reverses it.
            qb.orderBy(column, ascending);

            PreparedQuery<T> pq = qb.prepare();
            ts = mDao.query(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ts;
    }

    public int deleteAll() {
        int ret = 0;
        try {
            DeleteBuilder<T, Integer> db = mDao.deleteBuilder();
            // The builder has no where clause, so this removes every row of T's table and returns
            // how many went.
            ret = mDao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Creates the tables of the application's database classes and upgrades
     * older schemas.
     */
    public static class DatabaseHelper extends OrmLiteSqliteOpenHelper {

        /**
         * Kept because onCreate needs the BaseApplication to learn which entity classes to create
         * tables for.
         */
        Context mContext;

        public DatabaseHelper(Context context) {
            // SQLite compares the version stored in the file with DATABASE_VERSION to decide
            // between onCreate and onUpgrade; no cursor factory is used.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            // Runs only when the database file does not exist yet; it creates the current schema
            // directly, so fresh installs never go through onUpgrade.
            createDatabases(database, connectionSource, mContext);
        }

        private void createDatabases(SQLiteDatabase database, ConnectionSource connectionSource, Context context) {
            final Class<?>[] classes;
            try {
                // Throws unless the helper was given the custom Application, since only it
                // supplies the list of entity classes.
                if (context instanceof BaseApplication) {
                    /* get DB Classes from configured App */
                    classes = ((BaseApplication) context).getDatabaseClasses();
                    for (Class<?> clazz : classes) {
                        TableUtils.createTable(connectionSource, clazz);
                    }
                } else {
                    throw new RuntimeException("The Application must be a custom class of type BaseApplication, defined in AndroidManifest.xml");
                }
            } catch (SQLException e) {
                DebugLog.e(DatabaseHelper.class.getName() + " - Can't create database", e);
                // A failed table creation aborts onCreate instead of leaving a partial schema.
                throw new RuntimeException(e);
            }
        }

        /**
         * The checks are cumulative, not exclusive: from oldVersion 4, the blocks for versions 5,
         * 6 and 7 run in order. newVersion is not read, so a change for a higher version needs its
         * own block here, and its SQL must give the same schema the entity classes produce on a
         * fresh install.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
            // Do some scheme boundary check and perform scheme changes

            if (oldVersion < 2) {

                // DEFAULT 0 fills the new column for rows that already exist.
                final String ospreyServerAddTimeoutTableSQL = "ALTER TABLE 'ospreyserver' ADD COLUMN 'timeoutStartTime' BIGINT DEFAULT 0";
                db.execSQL(ospreyServerAddTimeoutTableSQL);
            }

            // All three callsummary columns arrive in the same step, so databases from version 2
            // or older get them together.
            if (oldVersion < 3) {

                // add column 'comment' to the callsummary table
                final String callCommentSQL = "ALTER TABLE 'callsummary' ADD COLUMN 'mCommment' VARCHAR";
                db.execSQL(callCommentSQL);

                // add column 'reason' to the callsummary table
                final String ratingReasonSQL = "ALTER TABLE 'callsummary' ADD COLUMN 'mRatingReason' VARCHAR";
                db.execSQL(ratingReasonSQL);

                // add column 'serverid' to the callsummary table
                final String ratingServerIdSQL = "ALTER TABLE 'callsummary' ADD COLUMN 'mServerId' INT";
                db.execSQL(ratingServerIdSQL);
            }

            if (oldVersion < 4) {
                final String createSupportWizzardTable = "CREATE TABLE 'supportwizardsummary' ('extraFailedInfo' VARCHAR , 'failedTestName' VARCHAR , 'wifiEssid' VARCHAR , 'localIp' VARCHAR , 'remoteIp' VARCHAR , 'wifiBssid' VARCHAR , 'timestamp' BIGINT , 'settingsWifiDirect' SMALLINT , 'settingsHoEnabled' SMALLINT , 'usedPort' INTEGER , 'settingsAutoStart' SMALLINT , 'id' INTEGER PRIMARY KEY AUTOINCREMENT , 'wifiSignalStrength' INTEGER )";
                db.execSQL(createSupportWizzardTable);
            }

            if (oldVersion < 5) {
                final String createTariffCheckerTable = "CREATE TABLE `tariffcheckerinterval` (`to` VARCHAR , `from` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `day` INTEGER )";
                db.execSQL(createTariffCheckerTable);
            }

            if (oldVersion < 6) {
                final String createContactIdentityTable = "CREATE TABLE 'contactidentity' ('contactId' VARCHAR , 'rawIdentityValue' VARCHAR , 'identityValue' VARCHAR , 'hash' VARCHAR , 'identityType' VARCHAR , 'id' INTEGER PRIMARY KEY AUTOINCREMENT , 'end_user_id' BIGINT )";
                db.execSQL(createContactIdentityTable);
            }

            if (oldVersion < 7) {
                // The UNIQUE constraint allows at most one origin row per recent call id.
                final String createRecentCallIdTable = "CREATE TABLE `recent_call_origin` (`recentCallId` INTEGER , `origin` VARCHAR , `mId` INTEGER PRIMARY KEY AUTOINCREMENT , UNIQUE (`recentCallId`) )";
                db.execSQL(createRecentCallIdTable);
            }
        }
    }
}
