/*
 * Records backup progress in the metrics znode so that CalculateBackupMetrics can report it. Each
 * stage call reads the current BackupMetricsInfo, changes only that stage's fields and writes the
 * whole object back as JSON. The expected order for each run is backupStarted, then
 * backupSucceeded or backupFailed. close releases the ZooKeeper watcher.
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
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.joda.time.DateTime;

/**
 * Writes metrics information into zookeeper.
 * Provides interface to notify when backup is triggered, when backup fails
 * & when it succeeds. Changes zookeeper content accordingly.
 */
public class UpdateBackupMetrics {

  private static Logger LOG = Logger.getLogger(UpdateBackupMetrics.class);
  private ZooKeeperWatcher zookeeper;
  private String backupMetricsInfoZnode;
  private Gson gson;

  public UpdateBackupMetrics() throws ZooKeeperConnectionException, IOException {
    Configuration conf = new Configuration();
    zookeeper = new ZooKeeperWatcher(conf,
        BackupConstants.ZOOKEEPER_DESR, null, false);

    backupMetricsInfoZnode = ZKUtil.joinZNode(BackupConstants.BACKUP_BASE_ZNODE,
        BackupConstants.BACKUP_METRICS_INFO_ZNODE_NAME);
    gson = JsonUtils.createGson();
  }

  public BackupMetricsInfo getBackupMetricsInfo()
      throws KeeperException {
    BackupMetricsInfo result;
    byte[] data = ZKUtil.getData(zookeeper, backupMetricsInfoZnode);
    if (data != null && data.length != 0) {
      String json = Bytes.toString(data);
      LOG.debug("Data received from " + backupMetricsInfoZnode + " Znode is " + json);

      result = gson.fromJson(json, BackupMetricsInfo.class);
    } else {
      // missing or empty znode data: start from default values
      LOG.info("Invalid data received from Znode-" + backupMetricsInfoZnode);
      result = new BackupMetricsInfo();
    }

    return result;
  }

  /**
   * Overwrites the znode with the full JSON. The znode is not created here, so ZooKeeper raises
   * NoNodeException if it doesn't exist yet.
   */
  public void setBackupMetricsInfo(BackupMetricsInfo backupMetricsInfo)
      throws KeeperException, NoNodeException {
    String backupMetricsInfoString = gson.toJson(backupMetricsInfo);
    LOG.info("Changing " + backupMetricsInfoZnode + "  node data to: " + backupMetricsInfoString);
    ZKUtil.setData(zookeeper, backupMetricsInfoZnode, Bytes.toBytes(backupMetricsInfoString));
  }

  public void backupStarted() throws KeeperException, NoNodeException {
    BackupMetricsInfo backupMetricsInfo = getBackupMetricsInfo();
    backupMetricsInfo.setLastBackupStartTime(DateTime.now());
    setBackupMetricsInfo(backupMetricsInfo);
  }

  public void backupSucceeded() throws KeeperException, NoNodeException {
    BackupMetricsInfo backupMetricsInfo = getBackupMetricsInfo();
    backupMetricsInfo.setLastBackupFailed(false);
    // Relies on backupStarted having set this run's start time. Without that call, the previous
    // run's start, or the epoch default, is recorded as the success.
    backupMetricsInfo.setLastSuccessfulBackupStartTime(backupMetricsInfo.getLastBackupStartTime());
    backupMetricsInfo.setLastBackupFinishTime(DateTime.now());
    setBackupMetricsInfo(backupMetricsInfo);
  }

  public void backupFailed() throws NoNodeException, KeeperException {
    BackupMetricsInfo backupMetricsInfo = getBackupMetricsInfo();
    backupMetricsInfo.setLastBackupFailed(true);
    // The success timestamp is left unchanged, so the minutes since the last success keep growing
    // across failures. A finish time at or after the start stops the running-duration count.
    backupMetricsInfo.setLastBackupFinishTime(DateTime.now());
    setBackupMetricsInfo(backupMetricsInfo);
  }

  /**
   * The watcher is opened in the constructor; call this once the stage updates are finished.
   */
  public void close() {
    if (zookeeper != null) {
      zookeeper.close();
    }
  }
}
