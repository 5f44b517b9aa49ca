/*
 * Wraps HDFS so that deletes and renames under /hbase take a read lock on the shared file-system
 * barrier. The lock is held for the whole operation and released in a finally block; other paths
 * pass straight through.
 */
package emr.hbase.fs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.log4j.Logger;

public class BlockableFileSystem extends DistributedFileSystem {

  private static Logger log = Logger.getLogger(BlockableFileSystem.class);
  // 16 hrs.
  static long DEFAULT_TIMEOUT = 16*60*60*1000;

  @Override
  public void setConf(Configuration conf) {
    super.setConf(conf);
  }

  public void obtainReadLock(String methodName, Path f) {
    log.debug("obtainReadLock test: method=" + methodName + " path=" + f);
    if (isHBasePath(f)) {
      log.debug("  obtain lock");
      // Waits up to DEFAULT_TIMEOUT, which is 57,600,000 ms (16 hours), on the barrier rooted at
      // /backupReadWriteLock.
      FileSystemBarrier.getInstance(getConf()).obtainReadLock(DEFAULT_TIMEOUT);
    } else {
      log.debug("  not an hbase path");
    }
  }

  private boolean isHBasePath(Path f) {
    String p = f.makeQualified(this).toUri().getPath();
    // Qualifying makes the path absolute first. /hbase/data/t1 matches, but /hbase itself does
    // not, because the prefix needs the trailing slash.
    return p.startsWith("/hbase/") || p.startsWith("hbase/");
  }

  public void releaseReadLock(Path f) {
    if (isHBasePath(f)) {
      FileSystemBarrier.getInstance(getConf()).releaseReadLock();
    }
  }

  public boolean delete(Path f) throws IOException {
    obtainReadLock("delete", f);
    try {
      // Calls super directly, so the lock is not requested a second time through the overriding
      // two-argument delete.
      return super.delete(f, true);
    } finally {
      releaseReadLock(f);
    }
  }

  @Override
  public boolean delete(Path f, boolean recursive) throws IOException {
    obtainReadLock("delete", f);
    try {
      return super.delete(f, recursive);
    } finally {
      releaseReadLock(f);
    }
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    obtainReadLock("rename", src);
    try {
      return super.rename(src, dst);
    } finally {
      releaseReadLock(src);
    }
  }
}
