package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A reminder alarm kept on the device (SQLite table "alarms"): what it shows, when it rings next,
 * how it repeats and how it rings.
 */
@DatabaseTable(tableName = "alarms")
public class AlarmRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How an alarm behaves once it has rung. */
    public enum Type {
        /** Rings once; an unanswered ring snoozes itself (up to 3 times). */
        ALARM,
        /** Rings once and is then switched off by Stop. */
        ONE_SHOT,
        /** Rings again every repeat interval. */
        REPEATBLE
    }

    /** Repeat intervals of REPEATBLE alarms. */
    public enum Repeat {
        /**
         * NONE is a 0 ms interval, used for alarms that do not repeat.
         */
        NONE(0L),
        /**
         * Intervals are in milliseconds: HOURLY 3,600,000, DAILY 86,400,000 and WEEKLY
         * 604,800,000.
         */
        HOURLY(60L * 60 * 1000),
        DAILY(24L * 60 * 60 * 1000),
        WEEKLY(7L * 24 * 60 * 60 * 1000);

        private final long intervalMillis;

        Repeat(final long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public long getIntervalMillis() {
            return intervalMillis;
        }
    }

    /**
     * Null until addAlarm stores the record.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String appName;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    /**
     * Stored by constant name, so renaming a Type or Repeat constant leaves stored rows with names
     * that no longer match. New records start as ONE_SHOT.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Type type = Type.ONE_SHOT;

    /**
     * New records start without repetition.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Repeat repeat = Repeat.NONE;

    /** Time of the next ring, ms since the epoch. */
    @DatabaseField
    private long time;

    /**
     * New alarms start switched on, and getActiveAlarms selects on this column.
     */
    @DatabaseField
    private boolean active = true;

    @DatabaseField
    private boolean vibrate;

    @DatabaseField
    private String ringtoneUri;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public Repeat getRepeat() {
        return repeat;
    }

    public void setRepeat(final Repeat repeat) {
        this.repeat = repeat;
    }

    public long getTime() {
        return time;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(final boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** The ringtone to play, as a URI string (the default alarm sound when none was chosen). */
    public String getRingtoneUri() {
        // The stored field stays null when no ringtone was chosen; only the getter substitutes the
        // default.
        return ringtoneUri != null ? ringtoneUri : android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI.toString();
    }

    public void setRingtoneUri(final String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }
}
