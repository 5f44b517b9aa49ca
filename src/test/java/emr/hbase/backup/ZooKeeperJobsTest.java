/*
 * Checks the ZooKeeper-side jobs against a local test cluster started once for the whole class.
 * The tests cover four things: node listing as logged through log4j, lock breaking and lock
 * checking through LockTest, and the read and write rules of Barrier and SharedBarrier. One raw
 * ZooKeeper client, made in setup and shared by every test, creates nodes and reads children
 * directly. The tests share one ZooKeeper namespace, so each lock test works on its own path.
 */
package emr.hbase.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emr.hbase.fs.Barrier;
import emr.hbase.fs.SharedBarrier;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZooKeeperJobsTest {

    private static ZooKeeper zk;
    private static Configuration conf = new Configuration();

    @BeforeClass
    public static void startCluster() throws Exception {
        TestCluster.start();
        // The empty watcher ignores session events, and 2181 is ZooKeeper's usual client port. The
        // cluster must already be up, which is why start() comes first.
        zk = new ZooKeeper("127.0.0.1:2181", 30000, event -> { });
    }

    /**
     * Passes only when the action throws a RuntimeException. The AssertionError from fail() is an
     * Error, so it escapes the catch and fails the test.
     */
    private static void assertFails(Runnable action) {
        try {
            action.run();
            fail("no exception");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void dumpZkLogsEveryNodeWithItsData() throws Exception {
        // ZooKeeper's create throws if the node already exists, so this test needs a fresh cluster
        // on each run.
        zk.create("/dumpTest", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/dumpTest/child", "hello".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Captures what listNodes logs. The appender is removed in finally so that later logging
        // doesn't land in this StringWriter.
        Logger.getLogger(ZooKeeperConnection.class).addAppender(appender);
        try {
            new ZooKeeperConnection("127.0.0.1").listNodes("/");
        } finally {
            Logger.getLogger(ZooKeeperConnection.class).removeAppender(appender);
        }
        assertTrue(log.toString().contains("Node /dumpTest/child data=[hello]"));
        // Only the prefix is matched, so any data stored under the HBase node passes.
        assertTrue(log.toString().contains("Node /hbase/rs data="));
    }

    @Test
    public void breakLocksDeletesTheBackupLockNodes() throws Exception {
        // Both locks are held by separate Barrier instances and never released, so breakLocks must
        // remove nodes it does not own.
        new Barrier("/backupLock", conf).obtainWriteLock(10000);
        new Barrier("/backupReadWriteLock", conf).obtainReadLock(10000);
        new LockTest(TestCluster.context()).breakLocks();
        assertTrue(zk.getChildren("/backupLock", false).isEmpty());
        assertTrue(zk.getChildren("/backupReadWriteLock", false).isEmpty());
    }

    @Test
    public void lockTestPasses() {
        new LockTest(TestCluster.context()).testLocks();
    }

    @Test
    public void barrierQueuesReadersBehindEarlierWritersAndIsNotReentrant() {
        final Barrier writer = new Barrier("/barrierRules", conf);
        final Barrier reader = new Barrier("/barrierRules", conf);
        Barrier otherReader = new Barrier("/barrierRules", conf);
        writer.obtainWriteLock(5000);
        // A second write lock from the same holder is expected to fail, which shows Barrier is not
        // reentrant.
        assertFails(() -> writer.obtainWriteLock(1000));
        assertFails(() -> reader.obtainReadLock(1500));
        // After the timeout the reader must have dropped its queued node. Otherwise it would block
        // later writers.
        assertNull("a timed-out request keeps no node", reader.getNode());
        writer.releaseWriteLock();
        // Releasing a lock that is no longer held is tolerated here. SharedBarrier instead throws
        // in this case.
        writer.releaseWriteLock();
        reader.obtainReadLock(5000);
        otherReader.obtainReadLock(5000);
        // Two readers hold the lock together, and a writer must wait until both release it.
        assertFails(() -> writer.obtainWriteLock(1500));
        assertFails(() -> reader.obtainReadLock(1000));
        reader.releaseReadLock();
        otherReader.releaseReadLock();
        writer.obtainWriteLock(5000);
        writer.releaseWriteLock();
    }

    @Test
    public void sharedBarrierHandsItsReadLockToAWaitingWriterAndRefusesUnheldReleases() throws Exception {
        final SharedBarrier shared = new SharedBarrier("/sharedBarrierRules", conf);
        final SharedBarrier other = new SharedBarrier("/sharedBarrierRules", conf);
        assertFails(shared::releaseReadLock);
        assertFails(shared::releaseWriteLock);
        shared.obtainReadLock(5000);
        shared.obtainReadLock(5000);
        final AtomicBoolean written = new AtomicBoolean();
        // A failure inside this thread doesn't reach the test thread. It only leaves written
        // false, so the check after join fails.
        Thread writer = new Thread(() -> {
            other.obtainWriteLock(30000);
            written.set(true);
            other.releaseWriteLock();
        });
        writer.start();
        // Gives the writer time to queue. This shows only that it has not got in yet.
        Thread.sleep(1500);
        assertFalse("a writer got in past two local readers", written.get());
        shared.releaseReadLock();
        shared.releaseReadLock();
        // Waits at most 20 seconds. If the writer is still blocked, the next assertion fails.
        writer.join(20000);
        assertTrue(written.get());
        shared.stop();
        other.stop();
    }
}
