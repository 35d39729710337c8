/*
 * Opens the device's alarm database through ORMLite and offers create, read, update and delete
 * operations plus an active-alarm query on AlarmRecord rows. The table is created on first open
 * and dropped and recreated whenever the version changes. Every query goes through one Dao that is
 * fetched lazily and cleared on close.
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

/**
 * The reminder alarms on the device (SQLite database "alarms.db"). Open one per use and close it.
 */
public class AlarmHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = AlarmHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "alarms.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Cached by getAlarmDao; it is null until first use and again after close.
     */
    private Dao<AlarmRecord, Long> dao;

    public AlarmHelper(final Context context) {
        // Raising DATABASE_VERSION triggers onUpgrade, which discards every stored alarm.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AlarmRecord.class);
        } catch (final SQLException e) {
            Log.e(TAG, "Can't create the alarms table", e);
            // The exception is rethrown unchecked, so opening the database fails instead of
            // continuing without a table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource,
                          final int oldVersion, final int newVersion) {
        try {
            // ignoreErrors set to true lets the drop go through even when the table does not
            // exist.
            TableUtils.dropTable(connectionSource, AlarmRecord.class, true);
            onCreate(database, connectionSource);
        } catch (final SQLException e) {
            Log.e(TAG, "Can't upgrade the alarms table", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * synchronized so that two threads asking at the same time share one Dao instead of each
     * fetching their own.
     */
    private synchronized Dao<AlarmRecord, Long> getAlarmDao() throws SQLException {
        if (dao == null) {
            dao = getDao(AlarmRecord.class);
        }
        return dao;
    }

    /** Stores a new alarm; its id is set on the record. */
    public AlarmRecord addAlarm(final AlarmRecord alarm) throws SQLException {
        getAlarmDao().create(alarm);
        return alarm;
    }

    /** Writes the alarm's current state over the stored one. */
    public void updateAlarm(final AlarmRecord alarm) throws SQLException {
        getAlarmDao().update(alarm);
    }

    public AlarmRecord getAlarm(final long id) throws SQLException {
        // Returns null when no alarm has this id.
        return getAlarmDao().queryForId(id);
    }

    /** The alarms that are switched on. */
    public List<AlarmRecord> getActiveAlarms() throws SQLException {
        // The record names no other column, so the column name is the field name and "active"
        // matches AlarmRecord.active.
        return getAlarmDao().queryForEq("active", true);
    }

    public void deleteAlarm(final AlarmRecord alarm) throws SQLException {
        // Deletes by id alone, so a record whose other fields are stale still removes its stored
        // row.
        getAlarmDao().deleteById(alarm.getId());
    }

    @Override
    public void close() {
        // Cleared before closing, so a later call fetches the Dao again instead of reusing the one
        // from the closed connection.
        dao = null;
        super.close();
    }
}
