package emr.hbase.fs;

import org.apache.hadoop.conf.Configuration;

public class FileSystemBarrier {
  /**
   * Package-private; volatile because it is read outside the lock on the fast path.
   */
  static volatile SharedBarrier instance = null;

  /**
   * Process-wide SharedBarrier created lazily; later conf arguments are ignored once it exists.
   */
  public static SharedBarrier getInstance(Configuration conf) {
    if (instance == null) {
      synchronized(FileSystemBarrier.class) {
        if (instance == null) {
          instance = new SharedBarrier(getPath(), conf);
        }
      }
    }
    return instance;
  }

  private static String getPath() {
    // Same path as BackupBarrier, so both coordinate on one set of lock nodes, through separate
    // instances.
    return "/backupReadWriteLock";
  }
}
