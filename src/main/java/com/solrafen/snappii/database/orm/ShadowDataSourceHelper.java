package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class ShadowDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {
    public static final String TAG = ShadowDataSourceHelper.class.getSimpleName();

    private static ShadowDataSourceHelper helper;
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    private Dao<ShadowDataSourceRecord, Integer> shadowDataSourceDao;

    public ShadowDataSourceHelper(Context context) {
        super(context, "ShadowDataSource", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ShadowDataSourceRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Any schema version change drops the table and recreates it, so all stored records
            // are lost on upgrade.
            TableUtils.dropTable(connectionSource, ShadowDataSourceRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<ShadowDataSourceRecord, Integer> getShadowDataSourceDao() throws SQLException {
        if (shadowDataSourceDao == null) {
            shadowDataSourceDao = getDao(ShadowDataSourceRecord.class);
        }
        return shadowDataSourceDao;
    }

    private int getMinSnappiiPrimaryKey(int dataSourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().queryBuilder();
        builder.orderBy("snappiiPrimaryKey", true);
        builder.where().eq("dataSourceId", dataSourceId);
        ShadowDataSourceRecord minPrimaryKeyRecord = getShadowDataSourceDao().queryForFirst(builder.prepare());
        // Sorting ascending makes the first row the smallest key; -100 is returned when the data
        // source has no rows, so the first local key becomes -101.
        return minPrimaryKeyRecord != null ? minPrimaryKeyRecord.getSnappiiPrimaryKey() : -100;
    }

    private void runInTransaction(Callable transaction) throws SQLException {
        TransactionManager.callInTransaction(getConnectionSource(), transaction);
    }

    /**
     * Adds a record to the data source
     *
     * @param dataSourceId       dataSourceId
     * @param snappiiPrimaryKey  snappiiPrimaryKey
     * @param snappiiUserId      snappiiUserId
     * @param dataMap            a hash of data
     * @return The id of the record that was added.
     */
    public Integer add(int dataSourceId, int snappiiPrimaryKey, int snappiiUserId, Map<String, String> dataMap) throws SQLException {
        ShadowDataSourceRecord shadowDataSourceRecord = new ShadowDataSourceRecord();
        shadowDataSourceRecord.setDataSourceId(dataSourceId);
        shadowDataSourceRecord.setSnappiiUserId(snappiiUserId);
        shadowDataSourceRecord.setSnappiiPrimaryKey(snappiiPrimaryKey);
        shadowDataSourceRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
        shadowDataSourceRecord.setDataMap(dataMap);

        if (getShadowDataSourceDao().create(shadowDataSourceRecord) != 1)
            throw new SQLException("Can`t add local record");

        return shadowDataSourceRecord.getSnappiiPrimaryKey();
    }

    /**
     * Adds a record to the data source
     *
     * @param dataSourceId  dataSourceId
     * @param snappiiUserId snappiiUserId
     * @param dataMap       a hash of data
     * @return The id of the record that was added, one below the current minimal key.
     */
    @Override
    public Integer add(int dataSourceId, int snappiiUserId, Map<String, String> dataMap) throws SQLException {
        // New local records get keys below the current minimum and below -100, starting from -101
        // when the data source holds no local record, so they never collide with the positive keys
        // of synced records. With keys -101 and -103 present, the next key is -104.
        int snappiiPrimaryKey = Math.min(getMinSnappiiPrimaryKey(dataSourceId), -100) - 1;
        return add(dataSourceId, snappiiPrimaryKey, snappiiUserId, dataMap);
    }

    /**
     * Updates a record in the data source.
     *
     * @param dataSourceId   The data source id.
     * @param snappiiUserId  The snappii user id that updates this record.
     * @param primaryKeyId   The key id of the data source record.
     * @param dataMap        a hash of data
     */
    @Override
    public DataSourceRecord update(int dataSourceId, int snappiiUserId, int primaryKeyId, Map<String, String> dataMap) throws SQLException {
        ShadowDataSourceRecord recordToUpdate = selectOne(dataSourceId, primaryKeyId);
        if (recordToUpdate != null) {
            recordToUpdate.setSnappiiLastUpdate(Calendar.getInstance().getTime());
            recordToUpdate.setSnappiiUserId(snappiiUserId);
            Map<String, String> newDataMap = recordToUpdate.getDataMap();
            // The stored map is copied before merging so the incoming values overwrite matching
            // keys while all other keys are kept.
            newDataMap = new HashMap<String, String>(newDataMap);
            newDataMap.putAll(dataMap);
            recordToUpdate.setDataMap(newDataMap);
            if (getShadowDataSourceDao().update(recordToUpdate) == 1) return recordToUpdate;
        }
        // Reached both when no single record matches and when the update does not touch exactly
        // one row.
        throw new SQLException("Can`t update local record");
    }

    /**
     * Updates or creates a row with the dataSourceId
     *
     * @param dataSourceId   The data source id.
     * @param snappiiUserId  The snappii user id that creates this record.
     * @param primaryKeyId   The key id
     * @param dataMap        A hash of the data.
     */
    @Override
    public void updateOrCreate(final int dataSourceId, final int snappiiUserId, final int primaryKeyId, final Map<String, String> dataMap) throws SQLException {
        // The lookup and the update or insert run in one transaction, so no other write can slip
        // in between the check and the write.
        Callable transaction = new Callable() {
            @Override
            public Object call() throws Exception {
                ShadowDataSourceRecord record = selectOne(dataSourceId, primaryKeyId);
                if (record != null) {
                    record.setSnappiiUserId(snappiiUserId);
                    record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
                    // Unlike update(), this replaces the whole data map instead of merging into
                    // it.
                    record.setDataMap(dataMap);
                    getShadowDataSourceDao().update(record);
                    return null;
                } else {
                    // The caller's key is stored as given, not a newly generated negative one.
                    add(dataSourceId, primaryKeyId, snappiiUserId, dataMap);
                    return null;
                }
            }
        };
        runInTransaction(transaction);
    }

    /**
     * Select all of the records for that data source.
     *
     * @param dataSourceId The ID of the data source.
     * @return A list of the records in that data source.
     */
    @Override
    public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().queryBuilder();
        builder.where().eq("dataSourceId", dataSourceId);
        PreparedQuery<ShadowDataSourceRecord> prepare = builder.prepare();
        ArrayList<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
        result.addAll(getShadowDataSourceDao().query(prepare));
        return result;
    }

    /**
     * Select one row in the snappii data source table.
     *
     * @param dataSourceId   The data source id.
     * @param primaryKeyId   The key ID of the record in the data source.
     * @return The record, or null if there is not exactly one record with that ID in that data source.
     */
    public ShadowDataSourceRecord selectOne(int dataSourceId, Integer primaryKeyId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().queryBuilder();
        builder.where().eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", primaryKeyId);
        PreparedQuery<ShadowDataSourceRecord> prepare = builder.prepare();
        List<ShadowDataSourceRecord> selectResult = getShadowDataSourceDao().query(prepare);
        // Returns null on zero matches and also on duplicates, so callers treat a duplicated key
        // as missing.
        return selectResult.size() == 1 ? selectResult.get(0) : null;
    }


    /**
     * Deletes one record from the snappii data source table.
     *
     * @param dataSourceId   The ID of the data source.
     * @param key            The ID of the record in that data source.
     */
    @Override
    public void remove(int dataSourceId, Integer key) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().deleteBuilder();
        builder.where().eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", key);
        PreparedDelete<ShadowDataSourceRecord> prepare = builder.prepare();
        getShadowDataSourceDao().delete(prepare);
    }

    /**
     * Deletes records from the snappii data source table.
     *
     * @param dataSourceId   The ID of the data source.
     * @param keys           The IDs of the records in that data source.
     */
    @Override
    public void remove(int dataSourceId, List<Integer> keys) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().deleteBuilder();
        // With an empty list no delete runs at all; an empty OR clause would otherwise fail to
        // build.
        if (!keys.isEmpty()) {
            Where<ShadowDataSourceRecord, Integer> whereClauses = builder.where();
            for (Integer key : keys) {
                whereClauses.eq("snappiiPrimaryKey", key);
            }
            // Combines the key matches into one OR group, which is then ANDed with the data source
            // match, giving (key = a OR key = b ...) AND dataSourceId = id.
            whereClauses.or(keys.size());
            whereClauses.eq("dataSourceId", dataSourceId);
            whereClauses.and(2);
            builder.setWhere(whereClauses);
            PreparedDelete<ShadowDataSourceRecord> prepare = builder.prepare();
            getShadowDataSourceDao().delete(prepare);
        }
    }

    @Override
    public void clearAll() throws SQLException {
        TableUtils.clearTable(connectionSource, ShadowDataSourceRecord.class);
    }

    /**
     * Returns the shared helper instance and increments its usage counter.
     *
     * @param context The context.
     */
    public static synchronized ShadowDataSourceHelper getHelper(Context context) {
        if (helper == null) {
            // The application context is kept so the shared instance does not hold on to an
            // activity.
            helper = new ShadowDataSourceHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public ConnectionSource getLocalConnectionSource() {
        // Reads the shared instance rather than this one, so it fails once close() has cleared it.
        return helper.getConnectionSource();
    }

    @Override
    public void close() {
        // The real close and the reset of the shared instance happen only when the last user
        // releases it, under getHelper's lock so no caller is handed the instance being closed.
        synchronized (ShadowDataSourceHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }
}
