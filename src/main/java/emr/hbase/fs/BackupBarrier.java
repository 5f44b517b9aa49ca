package emr.hbase.fs;

import org.apache.hadoop.conf.Configuration;

/**
 * Lazily creates one process-wide SharedBarrier on the same lock path that FileSystemBarrier uses.
 */
public class BackupBarrier {
  /**
   * Package-private; volatile because it is read outside the lock on the fast path.
   */
  static volatile SharedBarrier instance = null;

  public static SharedBarrier getInstance(Configuration conf) {
    if (instance == null) {
      synchronized(BackupBarrier.class) {
        if (instance == null) {
          instance = new SharedBarrier(getPath(), conf);
        }
      }
    }
    return instance;
  }

  private static String getPath() {
    return "/backupReadWriteLock";
  }
}
