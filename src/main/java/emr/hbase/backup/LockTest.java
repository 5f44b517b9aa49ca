/*
 * Exercises the Barrier and SharedBarrier locks and the restore-state flag through the backup
 * context, failing through Utils.assertTrue when a count or state is off. testLocks runs four
 * checks in order: restore state, writer preemption, barrier locking and same-instance re-locking.
 * Each lock test pits holders on one thread against competitors on SimpleExecutor threads and
 * compares Results counters. breakLocks clears the backup lock and the "/backupReadWriteLock"
 * barrier for the command-line option.
 */
package emr.hbase.backup;

import com.amazon.elasticmapreduce.s3distcp.SimpleExecutor;
import com.google.common.collect.Lists;

import emr.hbase.fs.Barrier;
import emr.hbase.fs.SharedBarrier;
import emr.hbase.fs.Utils;

import java.util.List;

import org.apache.log4j.Logger;

public class LockTest extends BackupHelper {
    /**
     * Ten seconds, in milliseconds.
     */
    static long DEFAULT_TIMEOUT= 10*1000;
    /**
     * Counters updated from executor threads as well as the caller; a counter that both may update
     * at the same moment is incremented under this object's lock, and the asserts read them without
     * synchronization.
     */
    static class Results {
        public int obtainedWriteLock=0;
        public int obtainedReadLock=0;
        public int releasedWriteLock=0;
        public int releasedReadLock=0;
    }
    private static Logger log = Logger.getLogger(LockTest.class);
   /**
     * Constructs the lock test
     *
     * @param backupContext
     */
    LockTest(BackupContext backupContext) {
        super(backupContext);
    }


    void testLocks() {
        testRestoreState();
        log.info("Testing locks");
        log.info("Testing Barrier Preemption");
        testSharedBarrierWriterPreEmption();
        log.info("Testing Barrier Lock");
        testBarrierLock();
        log.info("Testing Barrier Singleton Lock");
        testBarrierSingleton();
    }

    /**
     * Requires the flag to start out false, flips it true and back, and leaves it false.
     */
    void testRestoreState() {
        log.info("Testing restoreState");
        Utils.assertTrue(!backupContext.getRestoreState().isRestoreInitiated());
        backupContext.getRestoreState().setRestoreInitiated(true);
        Utils.assertTrue(backupContext.getRestoreState().isRestoreInitiated());
        backupContext.getRestoreState().setRestoreInitiated(false);
        Utils.assertTrue(!backupContext.getRestoreState().isRestoreInitiated());
    }

    /**
     * The "/backupTest" locks are broken first so that an earlier holder cannot block this test.
     * bs1 takes the write lock twice and the read lock once. A task on bs2 then takes and releases
     * a read lock and a write lock. The final totals are 3 write locks (bs1's 2 plus bs2's 1) and
     * 2 read locks (1 each), all released.
     */
    private void testBarrierSingleton() {
        new Barrier("/backupTest",backupContext.getConfig()).breakLocks();
        SimpleExecutor executor = new SimpleExecutor(5, 5);

        SharedBarrier bs1 = new SharedBarrier("/backupTest", backupContext.getConfig());

        // a second instance on the same path competes for the lock
        SharedBarrier bs2 = new SharedBarrier("/backupTest", backupContext.getConfig());

        final Results results = new Results();
        bs1.obtainWriteLock(DEFAULT_TIMEOUT);
        results.obtainedWriteLock++;

        bs1.obtainWriteLock(DEFAULT_TIMEOUT);
        results.obtainedWriteLock++;

        bs1.obtainReadLock(DEFAULT_TIMEOUT);
        results.obtainedReadLock++;

        // Sleeps before the competing task is submitted.
        Utils.sleep(1000);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                bs2.obtainReadLock(DEFAULT_TIMEOUT);
                results.obtainedReadLock++;
                bs2.releaseReadLock();
                // This counter can be bumped by the task and by the caller, so both increments
                // hold the results lock.
                synchronized (results) {
                    results.releasedReadLock++;
                }

                bs2.obtainWriteLock(DEFAULT_TIMEOUT);
                results.obtainedWriteLock++;
                bs2.releaseWriteLock();
                results.releasedWriteLock++;
            }
        });

        // These checks run while bs1 still holds its locks, so only bs1's counts are expected: 1
        // read and 2 writes.
        Utils.assertTrue(results.obtainedReadLock == 1);
        Utils.assertTrue(results.obtainedWriteLock == 2);
        bs1.releaseWriteLock();
        results.releasedWriteLock++;

        bs1.releaseWriteLock();
        results.releasedWriteLock++;

        bs1.releaseReadLock();
        synchronized (results) {
            results.releasedReadLock++;
        }

        // The final counts are read only after the executor is closed.
        executor.close();

        log.info("results.releasedWriteLock="+results.releasedWriteLock);
        log.info("results.obtainedWriteLock="+results.obtainedWriteLock);
        log.info("results.obtainedReadLock="+results.obtainedReadLock);
        log.info("results.releasedReadLock="+results.releasedReadLock);

        Utils.assertTrue(results.releasedWriteLock==results.obtainedWriteLock);
        Utils.assertTrue(results.releasedReadLock==results.obtainedReadLock);
        Utils.assertTrue(results.releasedReadLock==2);
        Utils.assertTrue(results.releasedWriteLock==3);
    }
    /**
     * Loops taking a read lock (30-second timeout), holding it for 500 ms and releasing it, until
     * finished is set. The field is volatile so the test thread's write reaches the reader
     * threads.
     */
    static class TestReader implements Runnable {

        private volatile boolean finished;
        SharedBarrier sharedBarrier;
        @Override
        public void run() {
            while (!finished) {
                sharedBarrier.obtainReadLock(30000);
                Utils.sleep(500);
                sharedBarrier.releaseReadLock();
            }

        }

        private TestReader(SharedBarrier sharedBarrier) {
            this.sharedBarrier = sharedBarrier;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
    /**
     * Five readers share one SharedBarrier and keep re-acquiring overlapping read locks. A second
     * instance on the same path must still get the write lock within 60 seconds, so the test
     * passes only if the writer can get in between the readers. The readers are then told to stop.
     */
    private void testSharedBarrierWriterPreEmption() {
        SimpleExecutor executor = new SimpleExecutor(5, 5);

        List<TestReader> readers = Lists.newArrayList();
        try {
            SharedBarrier sharedBarrier = new SharedBarrier("/testSharedBarrier", backupContext.getConfig());
            SharedBarrier sharedBarrier2 = new SharedBarrier("/testSharedBarrier", backupContext.getConfig());
            for (int i = 0; i < 5; i++) {

                TestReader reader = new TestReader(sharedBarrier);
                readers.add(reader);
                executor.execute(reader);
            }
            Utils.sleep(500);
            sharedBarrier2.obtainWriteLock(60000);
            sharedBarrier2.releaseWriteLock();
            for (TestReader reader : readers) {
                reader.setFinished(true);
            }
            executor.close();

            executor.assertNoExceptions();
        }
        catch (RuntimeException e){
            log.error("Test failed!",e);
            for (TestReader r : readers) {
                r.setFinished(true);
            }
            executor.close();
            throw e;

        }
    }
    /**
     * Four Barrier instances share one path. Instances 0 and 1 take read locks before a writer
     * (instance 2) and another reader (instance 3) are submitted. Each task counts once, so the
     * final asserts expect exactly 1 of each.
     */
    private void testBarrierLock() {

        SimpleExecutor executor = new SimpleExecutor(5, 5);
        final Barrier barriers[] = new Barrier[4];
        for (int i =0 ; i < barriers.length ;i++){
            barriers[i] = new Barrier("/backupReadWriteLock",backupContext.getConfig());

        }
        final Results results = new Results();
        // Any locks left on the path are broken before the test takes its own.
        barriers[0].breakLocks();
        barriers[0].obtainReadLock(DEFAULT_TIMEOUT);
        barriers[1].obtainReadLock(DEFAULT_TIMEOUT);
        Utils.sleep(1000);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                barriers[2].obtainWriteLock(DEFAULT_TIMEOUT);
                results.obtainedWriteLock++;
                Utils.sleep(1000);
                barriers[2].releaseWriteLock();
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                barriers[3].obtainReadLock(DEFAULT_TIMEOUT);
                results.obtainedReadLock++;
                Utils.sleep(1000);
                barriers[3].releaseReadLock();
            }
        });
        // These checks come right after the tasks are submitted and expect neither task to have
        // counted yet.
        Utils.assertTrue(results.obtainedReadLock==0);
        Utils.assertTrue(results.obtainedWriteLock==0);
        barriers[0].releaseWriteLock();
        barriers[1].releaseWriteLock();
        executor.close();
        // Read after close, once both tasks have run.
        Utils.assertTrue(results.obtainedReadLock==1);
        Utils.assertTrue(results.obtainedWriteLock==1);

    }

    /**
     * Clears the backup lock and then the read-write barrier. Any exception from either step is
     * caught and ignored, and the caller continues.
     */
    void breakLocks() {
        log.info("Breaking locks");
        try{
            backupContext.newBackupLock().breakLocks();
            Barrier barrier = new Barrier("/backupReadWriteLock",backupContext.getConfig());
            barrier.breakLocks();
        }
        catch (Exception e){

        }
    }
}
