/*
 * Lazily creates one SharedBarrier on /backupHLogLock, kept apart from the /backupReadWriteLock
 * path that FileSystemBarrier uses.
 */
package emr.hbase.fs;

import org.apache.hadoop.conf.Configuration;

public abstract class HLogBarrier {
  static volatile SharedBarrier instance = null;

  public static SharedBarrier getInstance(Configuration conf) {
    if (instance == null) {
      synchronized(HLogBarrier.class) {
        if (instance == null) {
          instance = new SharedBarrier(getPath(), conf);
        }
      }
    }
    return instance;
  }

  private static String getPath() {
    return "/backupHLogLock";
  }
}
