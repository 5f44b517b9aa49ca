/*
 * Shared names. The metrics znode resolves to /hbaseBackup/backupMetricsInfo, and ZOOKEEPER_DESR
 * is the identifier both metrics classes pass to ZooKeeperWatcher.
 */
package emr.hbase.backup.utils;

/**
 * constants for backup service
 */
public final class BackupConstants {

  public static final String BACKUP_BASE_ZNODE = "/hbaseBackup";
  public static final String PERIODIC_BACKUP_ZNODE_NAME = "periodicBackupConfig";
  public static final String BACKUP_METRICS_INFO_ZNODE_NAME = "backupMetricsInfo";
  public static final String ZOOKEEPER_DESR = "PeriodicBackupZookeeper";

  public static enum BackupStage {
    START, SUCCESS, FAILURE
  };
}
