/*
 * Holds the schedule for periodic full and incremental backups and turns each interval into
 * milliseconds. An interval is a count plus a TimeUnit. getIntervalPeriod maps that pair to a Joda
 * Period, and the millisecond getters lay that Period on the timeline at backupStartTime. The two
 * last-start fields record when each kind of backup last began. The backup daemon compares them
 * with interval boundaries to decide what is due, then stamps and stores the updated object again.
 */
package emr.hbase.backup;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Backup is configured using this class. The configuration is serialized into
 * json and stored in zookeeper.
 * #backupStartTime - Backup start time
 * #fullBackupInterval - Backup interval in between full backups
 * #timeUnitForFullBackupInterval - TimeUnit For FullBackupInterval
 * #fullBackupEnabled - is Backup enabled?
 * #backupDir - Backup Directory
 * #lastBackupStartTime - Start time of the Last Full backup
 * #incrementalBackupInterval - interval (in timeUnitForIncrementalBackupInterval) in between incremental backups
 * #timeUnitForIncrementalBackupInterval - TimeUnit For IncrementalBackupInterval
 * #incrementalBackupEnabled - is incremental backup enabled
 * #lastIncrementalBackupStartTime - Start time of last Incremental backup
 * #isConsistent - is consistent backup enabled
 */
public class BackupConfig {
    /**
     * Anchor of both schedules: full and incremental slots fall at this time plus whole multiples
     * of their own interval.
     */
    private DateTime backupStartTime;
    private String backupDir;
    private int fullBackupInterval;
    private TimeUnit timeUnitForFullBackupInterval;
    private boolean fullBackupEnabled;
    private int incrementalBackupInterval;
    private TimeUnit timeUnitForIncrementalBackupInterval;
    /**
     * Only the constructor taking incrementalBackups=true sets this, so it stays false otherwise
     * unless setIncrementalBackupEnabled is called.
     */
    private boolean incrementalBackupEnabled;
    private DateTime lastBackupStartTime;
    private DateTime lastIncrementalBackupStartTime;
    private boolean isConsistent;


    /**
     * These defaults leave full backups disabled and incremental backups off, so a daemon holding
     * this config starts no backup. Every time field is the epoch instant (millisecond 0), so any
     * real interval boundary counts as later than the last backup.
     */
    public BackupConfig() {
        backupStartTime = new DateTime(0L);
        fullBackupInterval = 0;
        timeUnitForFullBackupInterval = TimeUnit.HOURS;
        fullBackupEnabled = false;
        backupDir = "";
        lastBackupStartTime = new DateTime(0L);
        incrementalBackupInterval = 0;
        timeUnitForIncrementalBackupInterval = TimeUnit.HOURS;
        lastIncrementalBackupStartTime = new DateTime(0L);
        isConsistent = false;
    }

    /**
     * Takes an explicit start time for full backups. The incremental settings keep the no-arg
     * defaults, so incremental backups stay off.
     */
    public BackupConfig(DateTime backupStartTime, int fullBackupInterval, TimeUnit timeUnitForFullBackupInterval, boolean fullBackupEnabled, String backupDir, boolean isConsistent) {
        this();
        this.backupStartTime = backupStartTime;
        this.fullBackupInterval = fullBackupInterval;
        this.timeUnitForFullBackupInterval = timeUnitForFullBackupInterval;
        this.fullBackupEnabled = fullBackupEnabled;
        this.backupDir = backupDir;
        this.lastBackupStartTime = new DateTime(0L);
        this.isConsistent = isConsistent;
    }

    /**
     * Sets every field directly without calling this(), so none of the defaults run.
     * incrementalBackupEnabled is not a parameter here and starts false.
     */
    public BackupConfig(DateTime backupStartTime, boolean fullBackupEnabled, String backupDir, int fullBackupInterval, TimeUnit timeUnitForFullBackupInterval, int incrementalBackupInterval, TimeUnit timeUnitForIncrementalBackupInterval, DateTime lastBackupStartTime, DateTime lastIncrementalBackupStartTime, boolean isConsistent) {
        this.backupStartTime = backupStartTime;
        this.fullBackupEnabled = fullBackupEnabled;
        this.backupDir = backupDir;
        this.fullBackupInterval=fullBackupInterval;
        this.timeUnitForFullBackupInterval=timeUnitForFullBackupInterval;
        this.incrementalBackupInterval=incrementalBackupInterval;
        this.timeUnitForIncrementalBackupInterval = timeUnitForIncrementalBackupInterval;
        this.lastBackupStartTime=lastBackupStartTime;
        this.lastIncrementalBackupStartTime=lastIncrementalBackupStartTime;
        this.isConsistent=isConsistent;
    }

    /**
     * Like the start-time constructor but without a start time, so backupStartTime stays at the
     * epoch and full-backup slots count from millisecond 0.
     */
    public BackupConfig(int backupInterval, TimeUnit timeUnitForFullBackupInterval, boolean fullBackupEnabled, String backupDir, boolean isConsistent) {
        this();
        this.fullBackupInterval = backupInterval;
        this.timeUnitForFullBackupInterval = timeUnitForFullBackupInterval;
        this.fullBackupEnabled = fullBackupEnabled;
        this.backupDir = backupDir;
        this.lastBackupStartTime = new DateTime(0L);
        this.isConsistent = isConsistent;
    }

    /**
     * When incrementalBackups is false, the three incremental arguments and backupDir are ignored,
     * leaving incremental backups off and the default directory. isConsistent is applied either
     * way.
     */
    public BackupConfig(boolean incrementalBackups, int incrementalBackupInterval, TimeUnit timeUnitForIncrementalBackupInterval, boolean incrementalBackupEnabled, String backupDir, boolean isConsistent) {
        this();
        if (incrementalBackups) {
            this.incrementalBackupInterval=incrementalBackupInterval;
            this.timeUnitForIncrementalBackupInterval=timeUnitForIncrementalBackupInterval;
            this.incrementalBackupEnabled=incrementalBackupEnabled;
            this.backupDir = backupDir;
        }
        this.isConsistent = isConsistent;
    }

    public void setBackupStartTime(DateTime backupStartTime) {
        this.backupStartTime = backupStartTime;
    }

    public void setFullBackupInterval(int fullBackupInterval) {
        this.fullBackupInterval = fullBackupInterval;
    }

    public int getFullBackupInterval() {
		return fullBackupInterval;
	}

	public void setTimeUnitForFullBackupInterval(TimeUnit timeUnitForFullBackupInterval) {
        this.timeUnitForFullBackupInterval = timeUnitForFullBackupInterval;
    }

    public void setFullBackupEnabled(boolean enabled) {
        fullBackupEnabled = enabled;
    }

    public DateTime getBackupStartTime() {
        return backupStartTime;
    }

    public boolean isFullBackupEnabled() {
        return fullBackupEnabled;
    }

    public String getBackupDir() {
        return backupDir;
    }

    public void setBackupDir(String backupDir) {
        this.backupDir = backupDir;
    }

    /**
     * Measures the full-backup Period starting at backupStartTime, so a day-based period gets the
     * real length of that calendar span in the DateTime's time zone. For 6 HOURS the result is 6 ×
     * 3,600,000 = 21,600,000 ms.
     */
    public long getIntervalTimeInMilliSeconds() {
        Period intervalPeriod = getIntervalPeriod(timeUnitForFullBackupInterval, fullBackupInterval);
        return intervalPeriod.toDurationFrom(backupStartTime).getMillis();
    }

    /**
     * NANOSECONDS and MICROSECONDS have no case of their own and fall back to hours, so
     * (MICROSECONDS, 5) yields a 5-hour Period. A null unit makes the switch throw
     * NullPointerException.
     */
    public Period getIntervalPeriod(TimeUnit timeUnit, int interval) {
        switch (timeUnit) {
            case MILLISECONDS:
                return Period.millis(interval);
            case SECONDS:
                return Period.seconds(interval);
            case MINUTES:
                return Period.minutes(interval);
            case HOURS:
                return Period.hours(interval);
            case DAYS:
                return Period.days(interval);
            default:
                return Period.hours(interval);
        }
    }

    /**
     * Same conversion for the incremental interval. It is also anchored at backupStartTime, not at
     * the last incremental backup.
     */
    public long getIncrementalBackupIntervalTimeInMilliSeconds() {
        Period intervalPeriod = getIntervalPeriod(timeUnitForIncrementalBackupInterval, incrementalBackupInterval);
        return intervalPeriod.toDurationFrom(backupStartTime).getMillis();
    }

    public void setLastBackupStartTime(DateTime lastBackupStartTime) {
        this.lastBackupStartTime = lastBackupStartTime;
    }

    public DateTime getLastBackupStartTime() {
        return lastBackupStartTime;
    }

    public void setLastIncrementalBackupStartTime(DateTime lastIncrementalBackupStartTime) {
        this.lastIncrementalBackupStartTime = lastIncrementalBackupStartTime;
    }

    public DateTime getLastIncrementalBackupStartTime() {
        return lastIncrementalBackupStartTime;
    }

    public int getIncrementalBackupInterval() {
        return incrementalBackupInterval;
    }

    public void setIncrementalBackupInterval(int incrementalBackupInterval) {
        this.incrementalBackupInterval = incrementalBackupInterval;
    }

    public TimeUnit getTimeUnitForIncrementalBackupInterval() {
        return timeUnitForIncrementalBackupInterval;
    }

    public void setTimeUnitForIncrementalBackupInterval(TimeUnit timeUnitForIncrementalBackupInterval) {
        this.timeUnitForIncrementalBackupInterval = timeUnitForIncrementalBackupInterval;
    }

    public TimeUnit getTimeUnitForFullBackupInterval() {
        return timeUnitForFullBackupInterval;
    }

    public void setIncrementalBackupEnabled(boolean incrementalBackupEnabled) {
        this.incrementalBackupEnabled = incrementalBackupEnabled;
    }

    public boolean isIncrementalBackupEnabled() {
        return incrementalBackupEnabled;
    }

    public boolean isConsistent() {
        return isConsistent;
    }

    public void setConsistent(boolean isConsistent) {
        this.isConsistent = isConsistent;
    }
    
}
