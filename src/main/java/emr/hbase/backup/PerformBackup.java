/*
 * Runs backups of the HBase root directory and restores from them, using an S3DistCp copy that
 * writes a Manifest.gz listing the copied files into each backup directory. An incremental backup
 * loads the newest backup's manifest and passes it to the copy as the previous manifest; if no
 * manifest can be loaded it falls back to a full backup. Both backup paths follow the same lock
 * order: optionally take the HLog write lock, roll the HLogs, take the shared backup barrier, drop
 * the HLog lock, then copy, with finally blocks releasing whatever is still held. A restore takes
 * the backup lock, shuts down the master, copies into a temporary HDFS directory, and swaps it in
 * for the root directory.
 */
package emr.hbase.backup;

import com.amazon.elasticmapreduce.s3distcp.ManifestEntry;
import com.amazon.elasticmapreduce.s3distcp.S3DistCp;
import com.amazon.elasticmapreduce.s3distcp.S3DistCp.S3DistCpOptions;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import emr.hbase.backup.metrics.UpdateBackupMetrics;
import emr.hbase.backup.utils.BackupConstants.BackupStage;
import emr.hbase.fs.Barrier;
import emr.hbase.fs.HLogBarrier;
import emr.hbase.fs.SharedBarrier;
import emr.hbase.fs.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class PerformBackup extends BackupHelper {
	/**
	 * Fifteen minutes (1000 * 60 * 15 ms), used for the restore and restart lock waits.
	 */
	private static final int BACKUP_TIMEOUT = 1000 * 60 * 15;
	private static final String MANIFEST_NAME = "Manifest.gz";
	private static Logger log = Logger.getLogger(Main.class);
	/**
	 * Five minutes in milliseconds, used for both the HLog lock and the backup barrier during
	 * backups.
	 */
	private long writeLockTimeout = 1000 * 60 * 5;

	PerformBackup(BackupContext backupContext) {
		super(backupContext);
	}

	/**
	 * Reports START only when a manifest loads; on fallback, backup() reports its own START, so a
	 * run never reports two starts.
	 */
	void incrementalBackup(String backupDir, boolean consistentBackup) {

		Map<String, ManifestEntry> existingFiles = null;

		try {
			// Passing a null version makes getBackupPath pick the newest directory that holds a
			// manifest, and it throws if there is none; that exception is caught below and leads
			// to a full backup.
			Path lastBackup = getBackupPath(backupDir, null);

			Path manifestPath = new Path(lastBackup, MANIFEST_NAME);
			existingFiles = S3DistCpOptions.loadManifest(manifestPath,
					backupContext.getConfig());
		} catch (Exception e) {

			log.warn("Failed to open manifest.  Performing full backup");
			log.debug(e);
		}

		if (existingFiles != null) {
			updateBackupMetrics(BackupStage.START);
			String actualBackupPath = makeUniqueBackupDir(backupDir);
			boolean haveHLogLock = false;
			// In a consistent backup the HLog write lock stays held across the log roll and until
			// the backup barrier is held, so the two locks overlap.
			if (consistentBackup) {
				log.info("Performing a consistent backup, obtaining the hlog write lock");
				HLogBarrier.getInstance(backupContext.getConfig())
						.obtainWriteLock(writeLockTimeout);
				haveHLogLock = true;
			}

			try {

				log.info("Incremental Backup directory: " + actualBackupPath);

				log.info("Roll the HLogs ");
				backupContext.getHBaseConnector().rollHLogs();

				log.info("Attempting to aquire the backup lock");
				SharedBarrier barrier = backupContext.getBarrierSingleton();
				barrier.obtainWriteLock(writeLockTimeout);
				try {
					if (haveHLogLock) {
						log.info("Performing a consistent backup, releasing the hlog write lock");

						HLogBarrier.getInstance(backupContext.getConfig())
								.releaseWriteLock();
						// Clearing the flag keeps the outer finally from releasing the HLog lock a
						// second time.
						haveHLogLock = false;
					}

					log.info("Aquired the write lock");
					log.info("Perform distcp");
					// The loaded manifest goes to distCp as the previous manifest, which makes
					// this copy differ from a full backup.
					distCp(backupContext.getHBaseConnector().getHBaseRootDir(),
							actualBackupPath, existingFiles, false);
					log.info("Finished copy. Output path was: "
							+ actualBackupPath);
					updateBackupMetrics(BackupStage.SUCCESS);
				} finally {
					log.info("Releasing the lock");
					barrier.releaseWriteLock();
				}
			} catch (RuntimeException e) {
				updateBackupMetrics(BackupStage.FAILURE);
				throw e;
			} finally {
				if (haveHLogLock) {
					log.info("Performing a consistent backup, releasing the hlog write lock");
					HLogBarrier.getInstance(backupContext.getConfig())
							.releaseWriteLock();
				}
			}
		} else {
			log.info("Performing full backup");

			backup(backupDir, consistentBackup);
		}

	}

	/**
	 * Full backup: the same lock sequence as the incremental path, but the copy gets a null
	 * previous manifest, and SUCCESS is reported only after every lock is released.
	 */
	void backup(String backupDir, boolean consistentBackup) {

		updateBackupMetrics(BackupStage.START);
		try {
			String actualBackupPath = makeUniqueBackupDir(backupDir);
			log.info("Backup directory: " + actualBackupPath);

			boolean haveHLogLock = false;
			if (consistentBackup) {
				log.info("Performing a consistent backup, obtaining the hlog write lock");
				HLogBarrier.getInstance(backupContext.getConfig())
						.obtainWriteLock(writeLockTimeout);
				haveHLogLock = true;
			}

			try {

				log.info("Roll the HLogs ");
				backupContext.getHBaseConnector().rollHLogs();

				log.info("Attempting to aquire the backup lock");
				SharedBarrier barrier = backupContext.getBarrierSingleton();
				barrier.obtainWriteLock(writeLockTimeout);
				log.info("Aquired the write lock");
				try {
					if (haveHLogLock) {
						log.info("Performing a consistent backup, releasing the hlog write lock");

						HLogBarrier.getInstance(backupContext.getConfig())
								.releaseWriteLock();
						haveHLogLock = false;
					}

					log.info("Perform distcp");
					distCp(backupContext.getHBaseConnector().getHBaseRootDir(),
							actualBackupPath, null, false);
					log.info("Finished copy. Output path was: "
							+ actualBackupPath);
				} finally {
					log.info("Releasing the lock");
					barrier.releaseWriteLock();
				}
			} finally {
				if (haveHLogLock) {
					log.info("Performing a consistent backup, releasing the hlog write lock");
					HLogBarrier.getInstance(backupContext.getConfig())
							.releaseWriteLock();
				}
			}
		} catch (RuntimeException e) {
			updateBackupMetrics(BackupStage.FAILURE);
			throw e;
		}
		updateBackupMetrics(BackupStage.SUCCESS);
	}

	/**
	 * Builds a fresh UpdateBackupMetrics for each call and always closes it. Failures while
	 * updating or creating it are only logged, so metrics errors never stop a backup.
	 */
	private void updateBackupMetrics(BackupStage stage){
		try {
			UpdateBackupMetrics updateBackupMetrics=new UpdateBackupMetrics();
			try {
				switch (stage) {
				case START:
					updateBackupMetrics.backupStarted();
					break;
				case SUCCESS:
					updateBackupMetrics.backupSucceeded();
					break;
				case FAILURE:
					updateBackupMetrics.backupFailed();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				log.error("Unable to update metrics"+e);
			}finally{
				updateBackupMetrics.close();	
			}
		} catch (Exception e) {
			log.error("Unable to create UpdateBackupMetrics."+e);
		}		
	}
	
	/**
	 * A null backupVersion restores the newest backup. The manifest is loaded before any lock is
	 * taken, so a missing manifest fails without touching the cluster.
	 */
	void restore(String backupDir, String backupVersion) {
		Path backupPath = getBackupPath(backupDir, backupVersion);
		Map<String, ManifestEntry> manifest = S3DistCpOptions
				.loadManifest(new Path(backupPath, MANIFEST_NAME),
						backupContext.getConfig());
		log.info("Restoring from " + backupPath.toString());

		log.info("Attempting to aquire the backup lock");
		Barrier lock = backupContext.getBackupLock();
		lock.obtainWriteLock(BACKUP_TIMEOUT);

		Barrier masterLock = backupContext.getMasterLock();
		// The master shutdown loop below gives up after ten minutes from this point.
		long expireTime = new DateTime().plusMinutes(10).getMillis();
		try {
			log.info("Have the backup lock");
			log.info("Attempting to shutdown the master");

			boolean haveMasterLock = false;
			// Each pass tries the master lock for one second; on failure it asks HBase to shut
			// down and tries again until Utils.throwIfExpired ends the loop.
			while (!haveMasterLock) {
				log.info("Attempting to aquire the master lock");

				Utils.throwIfExpired(expireTime, "Attempting to shutdown master");
				try {
					masterLock.obtainWriteLock(1000);
					haveMasterLock = true;
				} catch (Exception e) {
					log.info(
							"Unable to obtain master lock, attempting to shutdown master. "
									+ e.getMessage());
					try {
						backupContext.getHBaseConnector().shutdown();
					} catch (Exception e1) {
						log.info("Unable to issue shutdown", e1);
					}
				}
			}

			// The restore flag is set while the master lock is still held, and the master lock is
			// dropped right after; the backup lock stays held until the end.
			backupContext.getRestoreState().setRestoreInitiated(true);
			masterLock.releaseWriteLock();
			// A random UUID keeps each restore's staging directory distinct from earlier or
			// parallel ones.
			String tmpDir = "hdfs:///hbase-restore/"
					+ UUID.randomUUID().toString();

			String rootDir = backupContext.getHBaseConnector().getHBaseRootDir();
			
			// With restore true, the copy works from the manifest and writes no new manifest.
			distCp(backupPath.toString(), tmpDir, manifest,true);
			
			// The old root directory is deleted before the staged copy is renamed into its place,
			// so for a moment no root directory exists.
			rmDir(rootDir);
			moveDir(tmpDir,rootDir);

		} finally {
			log.info("Releasing the lock");
			lock.releaseWriteLock();
		}
	}
	
	private Path getBackupPath(String backupDir, String backupVersion){
		if (backupVersion == null) {
			backupVersion = getLatestVersion(backupDir);
		}

		if (backupVersion == null) {
			throw new RuntimeException("Unable to find backup version in "
					+ backupDir);
		}

		return new Path(new Path(backupDir), backupVersion);
	}
	
	/**
	 * Returns the greatest directory name, by string order, that contains Manifest.gz; directories
	 * without a manifest are skipped. An empty backup directory gives null, and any file system
	 * error becomes a RuntimeException.
	 */
	private String getLatestVersion(String backupDir) {

		try {
			Path backupPath = new Path(backupDir);
			FileSystem fs = FileSystem.get(backupPath.toUri(),
					backupContext.getConfig());
			String latestVersion = null;

			for (FileStatus status : fs.listStatus(backupPath)) {

				if (status.isDir() && (latestVersion == null
						|| status.getPath().getName()
								.compareTo(latestVersion) > 0)) {

					// The manifest check runs only for a name greater than the current best, so an
					// incomplete newer backup cannot win over a complete older one.
					if (fs.exists(new Path(status.getPath(), MANIFEST_NAME))) {
						latestVersion = status.getPath().getName();
					}
				}
			}
			return latestVersion;
		} catch (Exception e) {
			throw new RuntimeException("Unable to obtain file system for "
					+ backupDir);
		}
	}

	private void distCp(String srcPath, String backupDir,
			Map<String, ManifestEntry> existingFiles, boolean restore) {
		log.info("Distributed copy from " + srcPath + " to " + backupDir);
		S3DistCp distCp = new S3DistCp();
		distCp.setConf(backupContext.getConfig());

		S3DistCpOptions options = new S3DistCpOptions();
		options.setDest(backupDir);
		options.setSrcPath(srcPath);
		options.setPreviousManifest(existingFiles);
		options.setCopyFromManifest(restore);
		// Only backups write a manifest; it is saved under the name Manifest.gz in the
		// destination.
		if(!restore){
			options.setManifestPath(MANIFEST_NAME);
		}
		distCp.run(options);
	}

	/**
	 * Adds a timestamp directory and a trailing slash, with the slash inserted only when needed:
	 * "backups" and "backups/" both become "backups/<stamp>/", and an empty string becomes
	 * "<stamp>/".
	 */
	private String makeUniqueBackupDir(String backupDir) {

		DateTimeFormatter format = ISODateTimeFormat.basicDateTimeNoMillis();
		String suffix = new DateTime().toString(format);
		if (backupDir.length() > 0
				&& backupDir.charAt(backupDir.length() - 1) != '/') {
			return backupDir + "/" + suffix + "/";
		} else {
			return backupDir + suffix + "/";
		}
	}
	
	private void moveDir(String tmpDir, String rootDir) {

		try {
			log.info("Move " + tmpDir + " to " + rootDir);
			FileSystem fs = getFileSystem(rootDir);
			// A false return from rename is turned into an exception, so a failed move is never
			// silent.
			if (!fs.rename(new Path(tmpDir),new Path(rootDir))) {
				throw new IOException("Unable to move " + tmpDir + " to " + rootDir);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to remove directory " + rootDir,
					e);
		}
	}

	/**
	 * Makes up to ten delete attempts, ten seconds apart: numRetries counts down from 10 and the
	 * method throws once it reaches 0. That gives ten attempts and nine sleeps.
	 */
	private void rmDir(String rootDir) {

		int numRetries = 10;
		while (true) {
			try {
				log.info("Delete " + rootDir);
				FileSystem fs = getFileSystem(rootDir);
				// A false return only counts as failure when the path still exists, so a root
				// directory that is already gone passes.
				if (!fs.delete(new Path(rootDir), true) && fs.exists(new Path(rootDir))) {
					throw new IOException("Delete of " + rootDir + " returned false");
				}
				break;
			} catch (Exception e) {
				numRetries--;
				log.error("Unable to remove directory " + rootDir + ", retries="
						+ numRetries, e);
				if (numRetries <= 0) {
					throw new RuntimeException("Unable to remove directory "
							+ rootDir, e);
				}
				Utils.sleep(10 * 1000);
			}
		}
	}

	/**
	 * The URI's scheme selects which file system implementation is returned.
	 */
	private FileSystem getFileSystem(String rootDir) throws IOException, URISyntaxException {
		return FileSystem.get(new URI(rootDir), backupContext.getConfig());
	}

	private void stopHMaster() {
		writeToMasterRunFile("0");
	}

	void startHMaster() {
		log.info("Starting HMaster");
		writeToMasterRunFile("1");
	}

	/**
	 * Overwrites the run file with the single value given: "1" for start and "0" for stop.
	 */
	private void writeToMasterRunFile(String value) {
		File runFile = new File("/mnt/var/run/hbase/run-hbase-master");

		try {
			Files.write(value, runFile, Charsets.UTF_8);

		} catch (Exception e) {
			throw new RuntimeException("Unable to write to file " + runFile);
		}
	}

	/**
	 * Rereads the service-nanny state file every ten seconds until the hbase-master line no longer
	 * reports running, then waits ten more seconds. Unreadable or short lines end it with a
	 * RuntimeException.
	 */
	private void waitForHMasterToStop() {
		log.info("Waiting for HBase Master to stop");
		File serviceNannyStateFile = new File(
				"/mnt/var/run/service-nanny/service-nanny.state");
		boolean running = true;
		try {
			while (running) {
				running = Files.readLines(serviceNannyStateFile,
						Charsets.UTF_8, new LineProcessor<Boolean>() {
							Boolean running = false;

							@Override
							public Boolean getResult() {
								return running;
							}

							@Override
							public boolean processLine(String line)
									throws IOException {

								// Each line is tab-separated; field 0 is the process name and
								// field 3 is the running flag. A line with fewer than four fields
								// throws and ends the wait with an exception.
								List<String> fields = Lists
										.newArrayList(Splitter.on("\t").split(
												line));
								String processName = fields.get(0);
								String isRunning = fields.get(3);
								log.info("processName=" + processName
										+ ", isRunning=" + isRunning);
								if (processName.equals("hbase-master")) {
									running = isRunning.equals("true");
									// Returning false stops reading at the hbase-master line. If
									// no such line exists, the result stays false and the wait
									// ends.
									return false;
								}
								return true;
							}
						});

				log.info("running=" + running);
				if (running) {
					Utils.sleep(10000);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(
					"Unable to parse service nanny state file"
							+ serviceNannyStateFile);
		}

		log.info("Sleeping to give time for region servers to shutdown");
		Utils.sleep(10000);
	}

	public void flush() {

	}

	public void restartHBase() {
		// Holds a newly created backup lock, waiting up to BACKUP_TIMEOUT for it, while the
		// shutdown is issued, so the shutdown does not run during a backup holding that lock.
		Barrier barrier = backupContext.newBackupLock();
		barrier.obtainWriteLock(BACKUP_TIMEOUT);
		try {
			log.info("Perform shutdown of HBase");
			backupContext.getHBaseConnector().shutdown();
		} finally {
			log.info("Releasing the lock");
			barrier.releaseWriteLock();
		}
	}

}
