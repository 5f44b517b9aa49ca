/*
 * Holds the backup state that is stored as JSON in the metrics znode: a failure flag and three
 * timestamps. UpdateBackupMetrics reads this state, changes the fields for one backup stage and
 * writes it back. CalculateBackupMetrics reads it to work out minute values.
 */
package emr.hbase.backup.metrics;

import org.joda.time.DateTime;

/**
 * Object used to persist backup metrics info
 */
public class BackupMetricsInfo {

  private boolean lastBackupFailed;
  /**
   * This is copied from lastBackupStartTime only when a backup succeeds. After failed runs it
   * still points at the last success.
   */
  private DateTime lastSuccessfulBackupStartTime;
  private DateTime lastBackupStartTime;
  private DateTime lastBackupFinishTime;

  /**
   * These defaults are used when the znode has no data. Every time is the epoch (0 ms), so the
   * finish is not before the start and the computed last duration is 0.
   */
  public BackupMetricsInfo() {
    this.lastBackupFailed = false;
    this.lastSuccessfulBackupStartTime = new DateTime(0L);
    this.lastBackupStartTime = new DateTime(0L);
    this.lastBackupFinishTime = new DateTime(0L);
  }

  public BackupMetricsInfo(boolean lastBackupFailed, DateTime lastSuccessfulBackupStartTime,
      DateTime lastBackupStartTime, DateTime lastBackupFinishTime) {
    this.lastBackupFailed = lastBackupFailed;
    this.lastSuccessfulBackupStartTime = lastSuccessfulBackupStartTime;
    this.lastBackupStartTime = lastBackupStartTime;
    this.lastBackupFinishTime = lastBackupFinishTime;
  }

  public void setLastBackupFailed(boolean lastBackupFailed) {
    this.lastBackupFailed = lastBackupFailed;
  }

  public boolean isLastBackupFailed() {
    return lastBackupFailed;
  }

  public void setLastSuccessfulBackupStartTime(DateTime lastSuccessfulBackupStartTime) {
    this.lastSuccessfulBackupStartTime = lastSuccessfulBackupStartTime;
  }

  public DateTime getLastSuccessfulBackupStartTime() {
    return lastSuccessfulBackupStartTime;
  }

  public void setLastBackupStartTime(DateTime lastBackupStartTime) {
    this.lastBackupStartTime = lastBackupStartTime;
  }

  public DateTime getLastBackupStartTime() {
    return lastBackupStartTime;
  }

  public void setLastBackupFinishTime(DateTime lastBackupFinishTime) {
    this.lastBackupFinishTime = lastBackupFinishTime;
  }

  public DateTime getLastBackupFinishTime() {
    return lastBackupFinishTime;
  }

}
