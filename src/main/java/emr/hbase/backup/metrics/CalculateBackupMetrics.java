/*
 * Turns the stored backup state into a JSON report of current metrics. A single shared instance
 * opens its own ZooKeeper watcher and reads the metrics znode. It parses the data with the shared
 * Gson setup and converts the timestamps into whole minutes measured against the current clock.
 * Unlike the writer side, it treats an empty znode as an error.
 */
package emr.hbase.backup.metrics;

import com.google.gson.Gson;

import emr.hbase.backup.utils.BackupConstants;
import emr.hbase.backup.utils.JsonUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Reads & Processes metrics information persisted in zookeeper.
 * Calculates metrics values for each metric type programmatically.
 */
public class CalculateBackupMetrics {

  private static Logger LOG = Logger.getLogger(CalculateBackupMetrics.class);
  private ZooKeeperWatcher zookeeper;
  private String backupMetricsInfoZnode;
  private Gson gson;
  /**
   * Volatile, so the unlocked first check in getInstance sees a fully built object. The second
   * check inside the lock stops two threads from each creating a watcher.
   */
  private static volatile CalculateBackupMetrics instance = null;

  public static CalculateBackupMetrics getInstance()
      throws ZooKeeperConnectionException, IOException {
    if (instance == null) {
      synchronized (CalculateBackupMetrics.class) {
        if (instance == null) instance = new CalculateBackupMetrics();
      }
    }

    return instance;
  }

  private CalculateBackupMetrics() throws ZooKeeperConnectionException, IOException {
      Configuration conf = new Configuration();
      zookeeper = new ZooKeeperWatcher(conf,
        BackupConstants.ZOOKEEPER_DESR, null, false);

      backupMetricsInfoZnode = ZKUtil.joinZNode(BackupConstants.BACKUP_BASE_ZNODE,
        BackupConstants.BACKUP_METRICS_INFO_ZNODE_NAME);

      gson = JsonUtils.createGson();
  }

  public BackupMetricsInfo getBackupMetricsInfo()
      throws KeeperException {
    byte[] data = ZKUtil.getData(zookeeper, backupMetricsInfoZnode);

    // Null or zero-length data throws an unchecked exception instead of falling back to defaults.
    // Metrics can't be calculated until UpdateBackupMetrics has written this znode.
    if (data != null && data.length != 0) {
      String json = Bytes.toString(data);
      LOG.debug("Data received from " + backupMetricsInfoZnode + " Znode is " + json);

      return gson.fromJson(json, BackupMetricsInfo.class);
    } else {
      LOG.error("Invalid data received from Znode-" + backupMetricsInfoZnode);
      throw new RuntimeException("Invalid Data received from ZNode");
    }
  }

  public synchronized String calculateMetrics() throws KeeperException {
    BackupMetricsInfo backupMetricsInfo = getBackupMetricsInfo();
    BackupMetrics backupMetrics = new BackupMetrics();

    backupMetrics.setBackupFailed(backupMetricsInfo.isLastBackupFailed());
    // PeriodType.minutes() truncates to whole minutes. For example, a success that started at
    // 10:00:00, read at 11:30:45, gives 90.
    Period elapsedPeriodInMinutes = new Period(backupMetricsInfo.getLastSuccessfulBackupStartTime(),
        DateTime.now(), PeriodType.minutes());
    backupMetrics.setTimeSinceLastSuccessfulBackupStarted(elapsedPeriodInMinutes.getMinutes());

    backupMetrics.setLastBackupDuration(calculateLastBackupDuration(backupMetricsInfo));

    return gson.toJson(backupMetrics);

  }

  private long calculateLastBackupDuration(BackupMetricsInfo backupMetricsInfo) {
    // A finish time earlier than the start means the latest backup has started but not finished,
    // so its duration is counted up to now. For example, finish 09:30, start 10:00 and now 10:20
    // gives 20. Otherwise the duration runs from start to finish, and the equal epoch defaults
    // give 0.
    if (backupMetricsInfo.getLastBackupFinishTime().isBefore(backupMetricsInfo.getLastBackupStartTime())) {
      Period elapsedPeriodInMinutes = new Period(backupMetricsInfo.getLastBackupStartTime(),
          DateTime.now(), PeriodType.minutes());
      return elapsedPeriodInMinutes.getMinutes();
    } else {
      Period periodInMinutes = new Period(backupMetricsInfo.getLastBackupStartTime(),
          backupMetricsInfo.getLastBackupFinishTime(), PeriodType.minutes());
      return periodInMinutes.getMinutes();
    }
  }

}
