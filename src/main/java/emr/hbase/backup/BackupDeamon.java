/*
 * Runs a scheduling loop that re-reads the backup config znode about once a minute, or sooner
 * after a znode change. From that config it decides whether a full backup, an incremental backup
 * or both are due, and starts the matching PerformBackup call. Each cycle holds a Barrier write
 * lock on LOCKPATH across the whole check-and-run. Before a backup starts, the new last-start
 * times are written back to the znode, and that stamp keeps the same interval slot from firing
 * again. The nested tracker passes znode changes to dataChanged, which shares the configChanged
 * flag and this object's monitor with run.
 */
package emr.hbase.backup;

import com.google.gson.Gson;

import emr.hbase.backup.utils.JsonUtils;
import emr.hbase.fs.Barrier;
import emr.hbase.fs.Utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperNodeTracker;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * BackupDeamon is a runnable object that takes backups
 * based on backup configuration that has been stored in zookeeper.
 */
public class BackupDeamon implements Runnable {

	private static final Log LOG = LogFactory.getLog(BackupDeamon.class);
	/**
	 * Longest wait, 60,000 ms, between schedule checks when no config change arrives, so an opened
	 * slot is noticed roughly within this time.
	 */
	private static final long TIMEOUT = 60*1000L;
	/**
	 * Timeout of 50,000 ms handed to obtainWriteLock on each cycle.
	 */
	private static final long LOCK_TIMEOUT = 50*1000L;
	private static final String LOCKPATH = "/periodicBackupReadWriteLock";
	private final PeriodicBackupZookeeper backupZookeeper;
	private PeriodicBackupZNodeTracker periodicBackupZNodeTracker;
    private BackupContext backupContext;
	private Configuration conf;
	private Gson gson;
	/**
	 * Set by dataChanged and cleared by run, both under this object's monitor, so a change that
	 * lands while run is not waiting is still seen.
	 */
	private boolean configChanged;

	public BackupDeamon(PeriodicBackupZookeeper backupZookeeper) {
		this.backupZookeeper = backupZookeeper;
		this.periodicBackupZNodeTracker = new PeriodicBackupZNodeTracker(this.backupZookeeper.getZookeeper(), this.backupZookeeper.getBackupConfigZNode(), null);
		this.conf = new Configuration();
		gson = JsonUtils.createGson();
	}



    /**
     * Holds this object's monitor only to wait, so dataChanged, called on the ZooKeeper event
     * thread, never waits for a backup; a znode change wakes the loop early, and one that came
     * during a backup skips the next wait.
     */
    @Override
	public void run() {
		periodicBackupZNodeTracker.start();
		Barrier barrier = new Barrier(LOCKPATH, conf);
		while(true){
			try {
				synchronized (this) {
					if (!configChanged)
						wait(TIMEOUT );
					configChanged = false;
				}
				LOG.debug("Trying to get backup config read-write lock. Path: " + LOCKPATH);
				// Everything up to releaseWriteLock runs under the lock. process errors are logged
				// inside the inner try, so finally releases the lock and the loop goes on.
				barrier.obtainWriteLock(LOCK_TIMEOUT);
				try{
					process();
				}catch(Exception e){
					LOG.error("Error occurred while taking backup " + e);
				}finally{
					barrier.releaseWriteLock();
				}
			} catch (InterruptedException ie) {
				LOG.error("Interrupted " + ie);
				return;
			}catch(RuntimeException e){
				LOG.error("Not able to obtain lock. Will retry again next time" + e);
			}
		}
	}

	private void process() {
        // The config is re-read every cycle, so edits to the znode take effect on the next check
        // without restarting.
        BackupConfig backupConfig = getBackupConfig();
		DateTime currentTime = DateTime.now();

		// When both are due, only processBackups runs. It takes a single full backup and stamps
		// both last-start times, so the incremental slot counts as served too.
		if(isItFullBackupTime(backupConfig, currentTime) && isItTimeForIncrementalBackup(backupConfig, currentTime)){
			processBackups(backupConfig, currentTime);
		}else if(isItFullBackupTime(backupConfig, currentTime)){
		    //do full backup
			processFullBackup(backupConfig, currentTime);
		}else if(isItTimeForIncrementalBackup(backupConfig,currentTime)){
            //do incremental backup
            processIncrementalBackup(backupConfig,currentTime);
		}
	}


	/**
	 * Stamps both last-start times with currentTime and writes the config to the znode before
	 * backing up. A backup that then fails still counts as taken for this slot, because its
	 * exception is only logged.
	 */
	private void processBackups(BackupConfig backupConfig, DateTime currentTime) {
        String backupDirectory = backupConfig.getBackupDir();
		backupConfig.setLastBackupStartTime(currentTime);
        backupConfig.setLastIncrementalBackupStartTime(currentTime);
		String backupConfigString = gson.toJson(backupConfig);
		LOG.info("Setting znode to " + backupConfigString);
		try {
			ZKUtil.setData(backupZookeeper.getZookeeper(),
					backupZookeeper.getBackupConfigZNode(),
					Bytes.toBytes(backupConfigString));
            LOG.info("Starting Backup");
            backupContext = new BackupContext();
            backupContext.setHBaseMaster(Utils.getHBaseMaster());
            new PerformBackup(backupContext).backup(backupDirectory, backupConfig.isConsistent());
            LOG.info("Finished Backup");
		} catch (Exception e) {
			//Any exceptions(Ignoring the Interrupted Exceptions), we just log it and carry on with the program
			LOG.error("Exception caught while taking backup " + e);
		}
	}


	/**
	 * Only the incremental timestamp changes, so the full schedule is untouched. As in
	 * processBackups, the znode is written before the backup starts.
	 */
	private void processIncrementalBackup(BackupConfig backupConfig,DateTime currentTime) {
        String backupDirectory = backupConfig.getBackupDir();
        backupConfig.setLastIncrementalBackupStartTime(currentTime);
        String backupConfigString = gson.toJson(backupConfig);
        LOG.info("Setting znode to " + backupConfigString);
        try {
            ZKUtil.setData(backupZookeeper.getZookeeper(),
                    backupZookeeper.getBackupConfigZNode(),
                    Bytes.toBytes(backupConfigString));
        LOG.info("Starting Incremental Backup");
        backupContext = new BackupContext();
        backupContext.setHBaseMaster(Utils.getHBaseMaster());
        new PerformBackup(backupContext).incrementalBackup(backupDirectory, backupConfig.isConsistent());
        LOG.info("Finsihed Incremental Backup");
        } catch (Exception e) {
            //Any exceptions(Ignoring the Interrupted Exceptions), we just log it and carry on with the program
            LOG.error("Exception caught while taking incremental backup " + e);
        }
    }

	/**
	 * Full-backup counterpart of processIncrementalBackup. Only lastBackupStartTime is stamped,
	 * then backup runs with the config's directory and consistency flag.
	 */
	private void processFullBackup(BackupConfig backupConfig,DateTime currentTime) {
        String backupDirectory = backupConfig.getBackupDir();
        backupConfig.setLastBackupStartTime(currentTime);
        String backupConfigString = gson.toJson(backupConfig);
        LOG.info("Setting znode to " + backupConfigString);
        try {
            ZKUtil.setData(backupZookeeper.getZookeeper(),
                    backupZookeeper.getBackupConfigZNode(),
                    Bytes.toBytes(backupConfigString));
            LOG.info("Starting Full Backup");
            backupContext = new BackupContext();
            backupContext.setHBaseMaster(Utils.getHBaseMaster());
            new PerformBackup(backupContext).backup(backupDirectory, backupConfig.isConsistent());
            LOG.info("Finished Full Backup");
        } catch (Exception e) {
            //Any exceptions(Ignoring the Interrupted Exceptions), we just log it and carry on with the program
            LOG.error("Exception caught while taking backup " + e);
        }
    }

    /**
     * Absent or empty znode data yields a default config with both backup kinds off, so process
     * does nothing. Other data is parsed as JSON with the Gson from JsonUtils.createGson.
     */
    public BackupConfig getBackupConfig() {
		byte[] data = periodicBackupZNodeTracker.getData(true);

		BackupConfig backupConfig;
		if (data == null || data.length == 0) {
			backupConfig = new BackupConfig();
		} else {
			String json = Bytes.toString(data);
			LOG.debug("Data received from Znode is " + json);
			backupConfig = gson.fromJson(json, BackupConfig.class);
		}
		return backupConfig;
	}

	public void dataChanged(String node) {
		LOG.debug("Data Changed for node " + node);
		synchronized (this) {
                configChanged = true;
                notifyAll();
            }
	}

	public class PeriodicBackupZNodeTracker extends ZooKeeperNodeTracker{
		private String znode;
		public PeriodicBackupZNodeTracker(ZooKeeperWatcher watcher,
				String znode, Abortable abortable) {
			super(watcher, znode, abortable);
			this.znode = znode;
		}
		/**
		 * Method gets called when there is a data change event from zookeeper
		 *
		 * @param path
		 */
		@Override
		public void  nodeDataChanged(String path) {
			// Events for other paths are ignored. The super call lets the base tracker handle the
			// event before the daemon is woken.
			if (path.equals(node)) {
				super.nodeDataChanged(path);
				LOG.info("Znode " + this.znode + " was changed");
				dataChanged(node);
			}
		}
	}

    private boolean isItFullBackupTime(BackupConfig backupConfig,DateTime currentTime) {
        LOG.debug("Checking if its time for backup ");

        //If backup is not enabled return false
        if (!backupConfig.isFullBackupEnabled())
            return false;

        DateTime startTime = backupConfig.getBackupStartTime();
        long intervalTime = backupConfig.getIntervalTimeInMilliSeconds();
        DateTime lastBackup = backupConfig.getLastBackupStartTime();


        // Index of the latest slot at or before now. Example: start 00:00, interval 6 hours, now
        // 14:00 gives n = 14/6 = 2 and slot time 12:00, so a backup is due only if the last one
        // began before 12:00. Once stamped at 14:00, nothing fires until the 18:00 slot. Long
        // division truncates toward zero, so a time less than one interval before the start gives
        // n = 0, whose slot equals start and fails isBeforeNow. An interval of 0 makes this
        // division throw ArithmeticException, which run logs.
        int n = (int) Math.floor(((currentTime.getMillis() - startTime.getMillis()) / intervalTime));

        //current time < startTime
        if (n < 0)
            return false;

        // The slot is built from the Period multiplied by n, so day-based intervals step by
        // calendar days from the start time.
        Period nIntervalPeriod = backupConfig.getIntervalPeriod(backupConfig.getTimeUnitForFullBackupInterval(),backupConfig.getFullBackupInterval()).multipliedBy(n);
        DateTime nIntervalTime = startTime.plus(nIntervalPeriod);
        // isBeforeNow reads the live clock, while n came from currentTime taken at the start of
        // process.
        return nIntervalTime.isBeforeNow() && lastBackup.isBefore(nIntervalTime);
    }

    private boolean isItTimeForIncrementalBackup(BackupConfig backupConfig,DateTime currentTime) {
        LOG.debug("Checking if its time for incremental backup ");

        //If backup is not enabled return false
        if (!backupConfig.isIncrementalBackupEnabled())
            return false;

        DateTime startTime = backupConfig.getBackupStartTime();
        long intervalTime = backupConfig.getIncrementalBackupIntervalTimeInMilliSeconds();
        DateTime lastIncrementalBackup = backupConfig.getLastIncrementalBackupStartTime();

        // Same slot arithmetic as isItFullBackupTime, using the incremental interval and the last
        // incremental start time.
        int n = (int) Math.floor(((currentTime.getMillis() - startTime.getMillis()) / intervalTime));

        //current time < startTime
        if (n < 0)
            return false;

        Period nIntervalPeriod = backupConfig.getIntervalPeriod(backupConfig.getTimeUnitForIncrementalBackupInterval(),backupConfig.getIncrementalBackupInterval()).multipliedBy(n);
        DateTime nIntervalTime = startTime.plus(nIntervalPeriod);
        return nIntervalTime.isBeforeNow() && lastIncrementalBackup.isBefore(nIntervalTime);
    }
}
