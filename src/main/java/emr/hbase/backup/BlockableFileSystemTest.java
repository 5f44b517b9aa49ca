/*
 * Checks that setting fs.hdfs.impl to BlockableFileSystem makes FileSystem.get return that class.
 * It then switches the setting back to DistributedFileSystem and still expects the
 * BlockableFileSystem instance. That second result comes from FileSystem.get's instance cache.
 */
package emr.hbase.backup;

import emr.hbase.fs.BlockableFileSystem;
import emr.hbase.fs.Utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.log4j.Logger;

/**
 * Makes sure that BlockableFileSystem is properly changing file system to be used.
 */
public class BlockableFileSystemTest extends BackupHelper
{

    static class Results
    {
        public int obtainedWriteLock;
        public int obtainedReadLock;

        public Results()
        {
            obtainedWriteLock = 0;
            obtainedReadLock = 0;
        }
    }

    private static Logger log = Logger.getLogger(BlockableFileSystemTest.class);

    BlockableFileSystemTest(BackupContext backupContext)
    {
        super(backupContext);
    }

    void testBlockableFileSystem() throws Exception
    {
        Configuration conf = backupContext.getConfig();
        conf.set( "fs.hdfs.impl", BlockableFileSystem.class.getName() );
        // Relies on the Configuration's default file system being an hdfs URI; otherwise
        // fs.hdfs.impl is never consulted.
        Utils.assertTrue( FileSystem.get(conf).getClass().equals(BlockableFileSystem.class) );
        conf.set( "fs.hdfs.impl", DistributedFileSystem.class.getName() );
        // FileSystem.get caches instances by scheme, authority and user, so the changed
        // fs.hdfs.impl is not read again and the earlier instance comes back.
        Utils.assertTrue( FileSystem.get(conf).getClass().equals(BlockableFileSystem.class) );
    }




}
