/*
 * Keeps one shared, reference-counted SQLite helper for the submission queue. getHelper creates it
 * on first use and counts a user, and close() counts one off; when the count reaches zero it
 * closes the database and drops the instance and its cached DAO. Callers store tasks with save,
 * read the unfinished ones in id order and delete them once handled.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The outgoing queue of form submissions made offline (SQLite "FormSubmitTask"). */
public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = FormSubmitTaskHelper.class.getSimpleName();

    private static FormSubmitTaskHelper helper;
    /**
     * Number of getHelper calls not yet matched by close().
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    private Dao<FormSubmitTaskRecord, Integer> dao;

    private FormSubmitTaskHelper(Context context) {
        super(context, "FormSubmitTask", null, 1);
    }

    /** The shared helper; each getHelper is paired with one close(). */
    public static synchronized FormSubmitTaskHelper getHelper(Context context) {
        if (helper == null) {
            // The application context is kept so the shared helper does not hold the caller's
            // Activity or Service.
            helper = new FormSubmitTaskHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // A version change drops the table, discarding queued tasks, and then creates it
            // again; errors are only logged.
            TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<FormSubmitTaskRecord, Integer> getRecordDao() throws SQLException {
        if (dao == null) {
            dao = getDao(FormSubmitTaskRecord.class);
        }
        return dao;
    }

    /** Stores a new task or the changes of a stored one. */
    public void save(FormSubmitTaskRecord record) throws SQLException {
        // A record whose generated id is still 0 is inserted and receives its id; one with an id
        // updates that row.
        getRecordDao().createOrUpdate(record);
    }

    public void delete(FormSubmitTaskRecord record) throws SQLException {
        if (record != null) {
            getRecordDao().delete(record);
        }
    }

    /** The tasks not yet finished, oldest first. */
    public List<FormSubmitTaskRecord> getUnfinished() throws SQLException {
        // The generated id grows with each insert, so ascending id order gives creation order.
        return getRecordDao().queryBuilder().orderBy("id", true)
                .where().eq(FormSubmitTaskRecord.FINISHED, false).query();
    }

    @Override
    public void close() {
        synchronized (FormSubmitTaskHelper.class) {
            // An extra close() cannot drive the count negative: it is reset to 0 and the helper is
            // closed.
            if (usageCounter.decrementAndGet() <= 0) {
                usageCounter.set(0);
                super.close();
                dao = null;
                // Cleared so the next getHelper builds a new helper and DAO.
                helper = null;
            }
        }
    }
}
