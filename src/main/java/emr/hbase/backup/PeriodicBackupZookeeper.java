/*
 * Makes sure the periodic backup config znode and the backup metrics znode exist, seeds them with
 * defaults when the config node is empty, and then starts a daemon thread running BackupDeamon
 * with this object. Both constructors funnel into setZNodes; the no-argument one opens its own
 * watcher from a default Configuration. Creating an instance therefore also starts backup
 * scheduling.
 */
package emr.hbase.backup;

import com.google.gson.Gson;

import emr.hbase.backup.metrics.BackupMetricsInfo;
import emr.hbase.backup.utils.BackupConstants;
import emr.hbase.backup.utils.JsonUtils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.KeeperException;
import org.joda.time.DateTime;

public class PeriodicBackupZookeeper {

	private static final Log LOG = LogFactory
			.getLog(PeriodicBackupZookeeper.class);
	public static final String ZOOKEEPER_DESR = "PeriodicBackupZookeeper";

	private static final String BACKUP_BASE_ZNODE = "/hbasebackup";
	private static final String PERIODIC_BACKUP_ZNODE_NAME = "periodicbackupconfig";

	private final ZooKeeperWatcher zookeeper;
	private String periodicBackupZNode;
	private String backupMetricsInfoZnode;
	private Thread backupDeamonThread;
	private Gson gson;

	public PeriodicBackupZookeeper(ZooKeeperWatcher zkw)
			throws KeeperException, ZooKeeperConnectionException, IOException {

		zookeeper = zkw;
		gson = JsonUtils.createGson();
		setZNodes();
	}

	public PeriodicBackupZookeeper() throws KeeperException,
			ZooKeeperConnectionException, IOException {
		Configuration conf = new Configuration();
		this.zookeeper = new ZooKeeperWatcher(conf,
				PeriodicBackupZookeeper.ZOOKEEPER_DESR, null, false);
		gson = JsonUtils.createGson();
		setZNodes();
	}

	private void setZNodes() throws KeeperException {

		periodicBackupZNode = ZKUtil.joinZNode(BACKUP_BASE_ZNODE,
				PERIODIC_BACKUP_ZNODE_NAME);

		// Creating the node with its parents lets first use and later restarts go through the same
		// code path.
		ZKUtil.createWithParents(zookeeper, periodicBackupZNode);
		LOG.info("Created a Znode: " + periodicBackupZNode);

		// The metrics node's parent, BackupConstants.BACKUP_BASE_ZNODE, differs in case from
		// BACKUP_BASE_ZNODE, so metrics live under a separate parent node.
		backupMetricsInfoZnode = ZKUtil.joinZNode(
				BackupConstants.BACKUP_BASE_ZNODE, BackupConstants.BACKUP_METRICS_INFO_ZNODE_NAME);
		
		ZKUtil.createWithParents(zookeeper, backupMetricsInfoZnode);
		LOG.info("Created a Znode: " + backupMetricsInfoZnode);
		

		//Check whether the backup config node has data
		byte[] data = ZKUtil.getData(zookeeper, periodicBackupZNode);
		// Only an empty config node is seeded with a default BackupConfig, so any existing config
		// is left as it is.
		if (data == null || data.length == 0) {
			// The node exists but there is no data on it.... 
			BackupConfig backupConfig = new BackupConfig();
			String backupConfigString = gson.toJson(backupConfig);
			ZKUtil.setData(zookeeper, periodicBackupZNode, Bytes.toBytes(backupConfigString));
		}
		
		//Initialise the backup metrics node when the backup config node had no data
		if(data == null || data.length == 0) {
			DateTime hbaseStartTime = DateTime.now();
			// On first setup all three timestamps are set to the same current time.
			BackupMetricsInfo backupMetricsInfo = new BackupMetricsInfo(false,hbaseStartTime,hbaseStartTime,hbaseStartTime);
			String backupMetricsInfoString = gson.toJson(backupMetricsInfo);
			ZKUtil.setData(zookeeper, backupMetricsInfoZnode, Bytes.toBytes(backupMetricsInfoString));
		}

		/* Start the backup thread */
		backupDeamonThread = new Thread(new BackupDeamon(this));
		LOG.info("Starting thread which schedules backups");
		backupDeamonThread.setDaemon(true);
		backupDeamonThread.start();

	}
	
	public String getBackupConfigZNode() {
		return periodicBackupZNode;
	}

	public ZooKeeperWatcher getZookeeper() {
		return zookeeper;
	}
}
