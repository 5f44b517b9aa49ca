/*
 * Holds the three values that CalculateBackupMetrics reports and turns into JSON with Gson. Both
 * long fields hold whole minutes and start at zero.
 */
package emr.hbase.backup.metrics;

/**
 * Backup metrics object
 */
public class BackupMetrics {
  /**
   * No naming policy is set in JsonUtils, so this field appears in the JSON output as
   * backupFailed.
   */
  boolean backupFailed = false;
  long timeSinceLastSuccessfulBackupStarted = 0L;
  long lastBackupDuration = 0L;

  public boolean lastBackupFailed() {
    return backupFailed;
  }

  public void setBackupFailed(boolean backupFailed) {
    this.backupFailed = backupFailed;
  }

  public long getTimeSinceLastSuccessfulBackupStarted() {
    return timeSinceLastSuccessfulBackupStarted;
  }

  public void setTimeSinceLastSuccessfulBackupStarted(long timeSinceLastSuccessfulBackupStarted) {
    this.timeSinceLastSuccessfulBackupStarted = timeSinceLastSuccessfulBackupStarted;
  }

  public long getLastBackupDuration() {
    return lastBackupDuration;
  }

  public void setLastBackupDuration(long lastBackupDuration) {
    this.lastBackupDuration = lastBackupDuration;
  }

}
