/*
 * Keeps one shared, reference-counted SQLite helper for form drafts. getHelper creates it on first
 * use and counts a user, and close() counts one off; at zero it closes the database and drops the
 * instance and its cached DAO. Every lookup and replacement goes through whereKey, which selects
 * rows by form id and record key, so selectOne and save agree on which draft belongs to a pair.
 * save deletes the pair's old drafts before inserting, so after a save only the new row is left
 * for that pair.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/** The form drafts store (SQLite "SaveFormValue"): one draft per form id and record key. */
public class SaveFormValueHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = SaveFormValueHelper.class.getSimpleName();

    private static SaveFormValueHelper helper;
    /**
     * Number of getHelper calls not yet matched by close().
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    private Dao<SaveFormValueRecord, Integer> dao;

    private SaveFormValueHelper(Context context) {
        super(context, "SaveFormValue", null, 1);
    }

    /** The shared helper; each getHelper is paired with one close(). */
    public static synchronized SaveFormValueHelper getHelper(Context context) {
        if (helper == null) {
            // The application context keeps the shared helper from holding the caller's Activity
            // or Service.
            helper = new SaveFormValueHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SaveFormValueRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // A version change drops the table, discarding all drafts, and then creates it again;
            // errors are only logged.
            TableUtils.dropTable(connectionSource, SaveFormValueRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<SaveFormValueRecord, Integer> getRecordDao() throws SQLException {
        if (dao == null) {
            dao = getDao(SaveFormValueRecord.class);
        }
        return dao;
    }

    private static void whereKey(Where<SaveFormValueRecord, Integer> where, String formId, String primaryKey) throws SQLException {
        where.eq(SaveFormValueRecord.FORM_ID, formId);
        // SQL equality never matches NULL, so a null key (the draft of a new record) is matched
        // with IS NULL instead.
        if (primaryKey == null) {
            where.and().isNull(SaveFormValueRecord.DATA_SOURCE_ITEM_PRIMARY_KEY);
        } else {
            where.and().eq(SaveFormValueRecord.DATA_SOURCE_ITEM_PRIMARY_KEY, primaryKey);
        }
    }

    /** The draft of the form for this record key (null key: a new record), or null. */
    public SaveFormValueRecord selectOne(String formId, String dataSourceItemPrimaryKey) throws SQLException {
        QueryBuilder<SaveFormValueRecord, Integer> builder = getRecordDao().queryBuilder();
        whereKey(builder.where(), formId, dataSourceItemPrimaryKey);
        // Returns the first matching row, or null when there is none.
        return getRecordDao().queryForFirst(builder.prepare());
    }

    /** Stores the draft, replacing the earlier draft of the same form and record key. */
    public void save(SaveFormValueRecord record) throws SQLException {
        DeleteBuilder<SaveFormValueRecord, Integer> builder = getRecordDao().deleteBuilder();
        whereKey(builder.where(), record.getFormId(), record.getDataSourceItemPrimaryKey());
        // Deleting first means that saving a draft for the same form and key twice leaves one row,
        // the later one.
        builder.delete();
        getRecordDao().create(record);
    }

    /** Deletes the draft; a null record is ignored. */
    public void delete(SaveFormValueRecord record) throws SQLException {
        if (record != null) {
            getRecordDao().delete(record);
        }
    }

    @Override
    public void close() {
        synchronized (SaveFormValueHelper.class) {
            // An extra close() is reset to 0 instead of going negative, and it still closes the
            // helper.
            if (usageCounter.decrementAndGet() <= 0) {
                usageCounter.set(0);
                super.close();
                dao = null;
                helper = null;
            }
        }
    }
}
