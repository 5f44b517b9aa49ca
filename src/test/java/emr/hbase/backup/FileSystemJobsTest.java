/*
 * Tests the blockable file system in two ways: the fs-test job, and a delete under /hbase that
 * waits while a backup holds BackupBarrier's write lock. Hadoop's FileSystem cache is keyed by
 * user. asFreshUser uses a new login, so FileSystem.get builds an instance from the given
 * configuration instead of returning one cached by earlier tests.
 */
package emr.hbase.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emr.hbase.fs.BackupBarrier;
import emr.hbase.fs.BlockableFileSystem;
import emr.hbase.fs.SharedBarrier;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileSystemJobsTest {

    @BeforeClass
    public static void startCluster() throws Exception {
        TestCluster.start();
    }

    /** Runs as a new login of this user, for which Hadoop's FileSystem cache holds no instance yet. */
    private static <T> T asFreshUser(PrivilegedExceptionAction<T> action) throws Exception {
        return UserGroupInformation.createRemoteUser(UserGroupInformation.getCurrentUser().getShortUserName())
                .doAs(action);
    }

    @Test
    public void fsTestFindsTheBlockableFileSystem() throws Exception {
        asFreshUser(() -> {
            new BlockableFileSystemTest(TestCluster.context()).testBlockableFileSystem();
            return null;
        });
    }

    @Test
    public void deleteUnderHBaseWaitsWhileABackupHoldsTheWriteBarrier() throws Exception {
        final Configuration conf = new Configuration();
        conf.set("fs.hdfs.impl", BlockableFileSystem.class.getName());
        final FileSystem fs = asFreshUser(() -> FileSystem.get(conf));
        assertTrue(fs instanceof BlockableFileSystem);
        final Path path = new Path("/hbase/blockTest");
        fs.mkdirs(path);
        SharedBarrier backup = BackupBarrier.getInstance(conf);
        // Takes the backup's side of the barrier before the delete starts, so the delete has to
        // wait.
        backup.obtainWriteLock(30000);
        Thread deleter = new Thread(() -> {
            try {
                fs.delete(path, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            deleter.start();
            // After 2 s the deleter must still be blocked and the dir must still exist. The
            // finally block releases the lock even if these checks fail, so the deleter can end.
            Thread.sleep(2000);
            assertTrue(deleter.isAlive());
            assertTrue(fs.exists(path));
        } finally {
            backup.releaseWriteLock();
        }
        // Once the lock is released, the delete gets up to 30 s to finish, and then the dir must
        // be gone.
        deleter.join(30000);
        assertFalse(fs.exists(path));
    }
}
