/*
 * Tests the backup schedule kept in ZooKeeper, the scheduler that acts on it, and the backup
 * metrics. startScheduler creates one PeriodicBackupZookeeper for the class, and it runs the
 * scheduler in the background. Tests write a schedule with ScheduleBackup, then poll HDFS or the
 * stored last backup start time until the scheduler has acted. Each disables the schedule in a
 * finally block, so later tests do not find it still enabled. Metrics are read by parsing the JSON
 * from CalculateBackupMetrics.
 */
package emr.hbase.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import emr.hbase.backup.metrics.CalculateBackupMetrics;

import emr.hbase.fs.Barrier;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperListener;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScheduleTest {

    private static PeriodicBackupZookeeper scheduler;

    @BeforeClass
    public static void startScheduler() throws Exception {
        TestCluster.start();
        scheduler = new PeriodicBackupZookeeper();
    }

    private static JsonObject metrics() throws Exception {
        return JsonParser.parseString(CalculateBackupMetrics.getInstance().calculateMetrics()).getAsJsonObject();
    }

    @Test
    public void scheduleEditsMergeFullAndIncrementalSettingsAndDisableThem() throws Exception {
        ScheduleBackup schedule = new ScheduleBackup();
        // Both start times are a day ahead, so neither backup is due during the test and only the
        // stored settings are checked.
        DateTime tomorrow = DateTime.now().plusDays(1);
        BackupConfig full = new BackupConfig(3, TimeUnit.HOURS, true, "hdfs:///edits", false);
        full.setBackupStartTime(tomorrow);
        schedule.configureFullBackup(full);
        // The incremental settings merge into the same stored config. After both calls it reports
        // both kinds enabled, the config consistent, and each kind with its own interval and unit.
        BackupConfig incremental = new BackupConfig(true, 20, TimeUnit.MINUTES, true, "hdfs:///edits", true);
        incremental.setBackupStartTime(tomorrow);
        schedule.configureIncrementalBackup(incremental);

        BackupConfig stored = schedule.getBackupConfig();
        assertTrue(stored.isFullBackupEnabled() && stored.isIncrementalBackupEnabled() && stored.isConsistent());
        assertEquals(3, stored.getFullBackupInterval());
        assertEquals(TimeUnit.HOURS, stored.getTimeUnitForFullBackupInterval());
        assertEquals(20, stored.getIncrementalBackupInterval());
        assertEquals(TimeUnit.MINUTES, stored.getTimeUnitForIncrementalBackupInterval());
        assertEquals(tomorrow, stored.getBackupStartTime());

        // Disabling one kind leaves the other kind enabled.
        schedule.disableFullBackup();
        stored = schedule.getBackupConfig();
        assertFalse(stored.isFullBackupEnabled());
        assertTrue(stored.isIncrementalBackupEnabled());
        schedule.disableIncrementalBackup();
        assertFalse(schedule.getBackupConfig().isIncrementalBackupEnabled());
    }

    @Test
    public void schedulerTakesADueBackupSoonAfterTheScheduleIsWritten() throws Exception {
        ScheduleBackup schedule = new ScheduleBackup();
        BackupConfig full = new BackupConfig(1, TimeUnit.DAYS, true, "hdfs:///scheduled", false);
        // With a start time of now the backup is due at once. The loop below checks every 500 ms,
        // for up to 40 s, for a version folder that holds a Manifest.gz.
        full.setBackupStartTime(DateTime.now());
        schedule.configureFullBackup(full);
        try {
            FileSystem fs = FileSystem.get(TestCluster.conf);
            Path dir = new Path("/scheduled");
            long deadline = System.currentTimeMillis() + 40000;
            boolean taken = false;
            while (!taken && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                if (fs.exists(dir)) {
                    for (FileStatus version : fs.listStatus(dir)) {
                        taken |= fs.exists(new Path(version.getPath(), "Manifest.gz"));
                    }
                }
            }
            assertTrue("no scheduled backup within 40 s", taken);
            // The scheduler must also record a last backup start time later than the configured
            // start.
            assertTrue(schedule.getBackupConfig().getLastBackupStartTime().isAfter(full.getBackupStartTime()));
        } finally {
            schedule.disableFullBackup();
        }
    }

    @Test
    public void zooKeeperEventsStillArriveWhileAScheduledBackupWaitsForItsBarrier() throws Exception {
        // Uses the scheduler's own ZooKeeperWatcher, so the probe event below comes through the
        // same watcher the scheduler uses.
        ZooKeeperWatcher watcher = scheduler.getZookeeper();
        final CountDownLatch created = new CountDownLatch(1);
        watcher.registerListener(new ZooKeeperListener(watcher) {
            @Override
            public void nodeCreated(String path) {
                if (path.equals("/eventProbe")) {
                    created.countDown();
                }
            }
        });
        // A reader on the backup barrier keeps the scheduled backup waiting for its write lock.
        Barrier reader = new Barrier("/backupReadWriteLock", TestCluster.conf);
        reader.obtainReadLock(10000);
        ScheduleBackup schedule = new ScheduleBackup();
        BackupConfig full = new BackupConfig(1, TimeUnit.DAYS, true, "hdfs:///held", false);
        full.setBackupStartTime(DateTime.now());
        try {
            schedule.configureFullBackup(full);
            long deadline = System.currentTimeMillis() + 40000;
            // Polls every 200 ms, for up to 40 s, until the last backup start time moves past the
            // configured start, which shows the scheduler has begun the backup. It then waits one
            // more second, so the backup is waiting on the barrier.
            while (!schedule.getBackupConfig().getLastBackupStartTime().isAfter(full.getBackupStartTime())
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            Thread.sleep(1000);
            // The exists watch is set first, so ZooKeeper sends a created event for /eventProbe.
            // The latch shows whether the watcher's event thread still delivers events while the
            // backup waits.
            ZKUtil.watchAndCheckExists(watcher, "/eventProbe");
            ZKUtil.createWithParents(watcher, "/eventProbe");
            assertTrue("the event thread waits for the backup", created.await(10, TimeUnit.SECONDS));
        } finally {
            // Releasing the read lock lets the held backup go on. Disabling the schedule keeps it
            // from running again.
            reader.releaseReadLock();
            schedule.disableFullBackup();
        }
    }

    @Test
    public void metricsRecordASuccessfulAndThenAFailedBackup() throws Exception {
        BackupContext context = TestCluster.context();
        DateTime before = DateTime.now();
        // After a successful backup: backupFailed is false, time since the last successful start
        // is 0, and the last successful start is no earlier than before.
        new PerformBackup(context).backup("hdfs:///metrics", false);
        assertFalse(metrics().get("backupFailed").getAsBoolean());
        assertEquals(0, metrics().get("timeSinceLastSuccessfulBackupStarted").getAsLong());
        assertFalse(CalculateBackupMetrics.getInstance().getBackupMetricsInfo()
                .getLastSuccessfulBackupStartTime().isBefore(before));

        // A backup folder under a plain file cannot be made.
        FileSystem.get(TestCluster.conf).create(new Path("/metrics-file")).close();
        try {
            // A backup into a dir under the plain file /metrics-file must throw, and the metrics
            // must then report backupFailed.
            new PerformBackup(context).backup("hdfs:///metrics-file", false);
            fail("backup under a file succeeded");
        } catch (RuntimeException expected) {
        }
        assertTrue(metrics().get("backupFailed").getAsBoolean());
    }
}
