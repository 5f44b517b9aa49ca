/*
 * Edits the periodic backup config, stored as JSON in the same znode that PeriodicBackupZookeeper
 * creates and seeds. Each configure or disable method reads the whole config, changes its own
 * fields, and writes the whole object back. That way full and incremental intervals and enabled
 * flags survive each other's updates. The backup directory, start time and consistency flag are
 * shared, though, so whichever schedule was configured last sets them. Writing needs the znode to
 * exist already, and this class does not create it.
 */
package emr.hbase.backup;

import com.google.gson.Gson;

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

public class ScheduleBackup {

	private static Logger LOG = Logger.getLogger(ScheduleBackup.class);
	public static final String ZOOKEEPER_DESR = "PeriodicBackupZookeeper";
	private static final String BACKUP_BASE_ZNODE = "/hbasebackup";
	private static final String PERIODIC_BACKUP_ZNODE_NAME = "periodicbackupconfig";

	private static final DateTime DEFAULT_STARTTIME = new DateTime(0L);

	private ZooKeeperWatcher zookeeper;
	String backupConfigZNode;

	private Gson gson = JsonUtils.createGson();

	public ScheduleBackup() throws ZooKeeperConnectionException, IOException {

		Configuration conf = new Configuration();
		this.zookeeper = new ZooKeeperWatcher(conf,
				PeriodicBackupZookeeper.ZOOKEEPER_DESR, null, false);

		// This path matches the one PeriodicBackupZookeeper builds from its own copies of the same
		// constants.
		backupConfigZNode = ZKUtil.joinZNode(BACKUP_BASE_ZNODE,
				PERIODIC_BACKUP_ZNODE_NAME);
	}

	/**
	 * Only the fields copied here change; incremental settings already stored in the znode are
	 * kept.
	 */
	public void configureFullBackup(BackupConfig backupConfig)
			throws KeeperException.NoNodeException, KeeperException {
		BackupConfig oldBackupConfig = getBackupConfig();
		oldBackupConfig.setFullBackupEnabled(true);
		oldBackupConfig.setBackupDir(backupConfig.getBackupDir());
		oldBackupConfig.setFullBackupInterval(backupConfig.getFullBackupInterval());
		oldBackupConfig.setTimeUnitForFullBackupInterval(backupConfig
				.getTimeUnitForFullBackupInterval());
		oldBackupConfig.setBackupStartTime(backupConfig.getBackupStartTime());
		oldBackupConfig.setConsistent(backupConfig.isConsistent());

		setBackupConfig(oldBackupConfig);
	}

	/**
	 * Replaces the znode's entire contents with the serialized config; the throws clause covers a
	 * node that does not exist yet.
	 */
	void setBackupConfig(BackupConfig backupConfig) throws KeeperException.NoNodeException,
			KeeperException {
		String newBackupConfigString = gson.toJson(backupConfig);
		LOG.info("Changing BackupConfig node data to: " + newBackupConfigString);
		ZKUtil.setData(zookeeper, backupConfigZNode,
				Bytes.toBytes(newBackupConfigString));

	}

	/**
	 * An empty or missing payload returns a default BackupConfig instead of failing, so the
	 * configure and disable methods also work before any config was written.
	 */
	public BackupConfig getBackupConfig() throws KeeperException {
		byte[] data = ZKUtil.getData(zookeeper, backupConfigZNode);
		BackupConfig backupConfig;
		if (data == null || data.length == 0) {
			// there is no data in the znode; fill backupConfig with default
			// value
			backupConfig = new BackupConfig();
		} else {
			// Deserialize the json string
			String json = Bytes.toString(data);
			LOG.info("Data received from Znode is " + json);
			backupConfig = gson.fromJson(json, BackupConfig.class);
		}
		return backupConfig;
	}

	public void configureIncrementalBackup(
			BackupConfig incrementalBackupConfig) throws KeeperException {

		BackupConfig oldBackupConfig = getBackupConfig();
		oldBackupConfig.setIncrementalBackupEnabled(true);
		oldBackupConfig.setBackupDir(incrementalBackupConfig.getBackupDir());
		oldBackupConfig.setIncrementalBackupInterval(incrementalBackupConfig
				.getIncrementalBackupInterval());
		oldBackupConfig
				.setTimeUnitForIncrementalBackupInterval(incrementalBackupConfig
						.getTimeUnitForIncrementalBackupInterval());
		oldBackupConfig.setBackupStartTime(incrementalBackupConfig
				.getBackupStartTime());
		oldBackupConfig.setConsistent(incrementalBackupConfig.isConsistent());

		setBackupConfig(oldBackupConfig);
	}

	/**
	 * Only the enabled flag changes, so the interval and directory stay stored for a later
	 * re-enable.
	 */
	public void disableFullBackup() throws KeeperException {
		BackupConfig oldBackupConfig = getBackupConfig();
		oldBackupConfig.setFullBackupEnabled(false);
		setBackupConfig(oldBackupConfig);
	}

	public void disableIncrementalBackup() throws KeeperException {
		BackupConfig oldBackupConfig = getBackupConfig();
		oldBackupConfig.setIncrementalBackupEnabled(false);
		setBackupConfig(oldBackupConfig);
	}

	/**
	 * Ends this editor's ZooKeeper session.
	 */
	public void close() {
		zookeeper.close();
	}

}
