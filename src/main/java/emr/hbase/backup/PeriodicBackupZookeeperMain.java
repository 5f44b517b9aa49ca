package emr.hbase.backup;

/**
 * Hosts the backup scheduler in a process of its own, as the cluster's master process hosts it:
 * PeriodicBackupZookeeper connects to ZooKeeper, creates the schedule and metrics znodes and starts
 * BackupDeamon on a daemon thread, so this thread keeps the process alive.
 */
public class PeriodicBackupZookeeperMain {

	public static void main(String[] args) throws Exception {
		new PeriodicBackupZookeeper();
		// Joining the current thread never returns, so main never exits while the scheduler's
		// daemon thread works.
		Thread.currentThread().join();
	}
}
