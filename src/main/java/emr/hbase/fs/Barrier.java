package emr.hbase.fs;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

/**
 * This is a barrier implementation which reads are writes can block.
 *
 * Semantics:
 * Readers will not block other readers but will block writers.
 * writers will block both other writers and readers.
 *
 * known issues:
 * - Reads can be starved by writers.
 * - No ordering of the writers and readers is provided.
 *
 * Suggested dev practices
 * - dont wait forever (very long timeout) while holding the lock
 * - call whenever your code can tolerate slippage
 */

public class Barrier extends ZooAnimal {
  /**
   * A child's first data byte marks it as a writer ('W') or a reader ('R').
   */
  private static Logger log = Logger.getLogger(Barrier.class);
  private static byte[] writeNode = new byte [] {'W'};
  private static byte[] readNode = new byte [] {'R'};
  /**
   * Waits are capped at 10 seconds per loop so the lock state is polled again even if no
   * notification arrives.
   */
  private static long WAIT_TIMEOUT = 10000;
  private String node;
  private String lockPath;

  /**
   * Construct a barrier.
   *
   * @param lockPath zk path to use
   * @param conf configuration to use
   */
  public Barrier(String lockPath, Configuration conf) {
    // The parent constructor connects first; zk must be set before the lock path is checked.
    super(conf);
    this.lockPath = lockPath;
    ensureLockPathExists();
  }

  /**
   * Obtain a write lock, waiting until "timeout" until giving up.
   *
   * @param timeout in millis, 0 means to wait forever.
   */
  public synchronized void obtainWriteLock(long timeout) {
    log.debug("obtainWriteLock");
    // Deadline computed before node creation, so ZooKeeper latency counts against the timeout.
    long expireTime = Utils.getExpireTime(timeout);
    // One node per Barrier instance; a second obtain without a release is refused, not nested.
    if (node != null) {
      throw new RuntimeException("Attempt to aquire lock twice, lock is not " +
          "reentrant, node=" + node);
    }
    try {
      // The sequential suffix orders this request; only earlier-numbered children can block it.
      node = createNode(writeNode);
      // A writer waits for every earlier child, whether reader or writer.
      while (readOrWriteNodeExists()) {
        log.debug("obtainWriteLock read node already exists");
        Utils.throwIfExpired(expireTime, "obtaining write lock waiting for notification");
        log.debug("obtainWriteLock waiting " + WAIT_TIMEOUT);
        // Watches set while checking can end the wait early, if the connection code notifies this
        // object.
        this.wait(WAIT_TIMEOUT);
        log.debug("obtainWriteLock thread woken up");
      }
      log.debug("obtainWriteLock completed");
    } catch (Exception e) {
      // Deletes our own node on failure or timeout, so later requests are not blocked by it.
      releaseLock();
      handleZooException(e);
    }
  }

  /**
   * Obtain a read lock, waiting until "timeout" until giving up.
   *
   * @param timeout in millis, 0 means to wait forever.
   */
  public synchronized void obtainReadLock(long timeout) {
    long expireTime = Utils.getExpireTime(timeout);
    log.debug("obtainReadLock");
    if (node != null) {
      throw new RuntimeException("Already have the lock, these locks are not " +
          "reentrant");
    }
    try {
      node = createNode(readNode);
      // A reader waits only on earlier writers; earlier readers do not block it.
      while (writeNodeExists()) {
        Utils.throwIfExpired(expireTime, "obtaining read lock");
        this.wait(WAIT_TIMEOUT);
        // TODO Handle ordering.  ex: if the read lock fails but a
        // write lock is waiting then the read should wait for the write lock
        // to release.  Now we have to wait for lock timeouts.
      }
    } catch (Exception e) {
      releaseLock();
      throw new RuntimeException(e);
    }
  }


  /**
   * Release the read lock.
   *
   */
  public void releaseReadLock() {
    releaseLock(); // same code
  }

  /**
   * Release the write lock.
   *
   */
  public void releaseWriteLock() {
    releaseLock(); // same code
  }

  private synchronized void releaseLock() {
    if (node != null) {
      try {
        log.debug("Release node: " + node);
        // Deletes with the current version; a missing node gives a null Stat and an exception,
        // which is handled.
        zk.delete(node, zk.exists(node, false).getVersion());
      } catch (Exception e) {
        handleZooException(e);
      } finally {
        // Cleared even if the delete failed, so this instance can try to lock again.
        node = null;
      }
    }
  }

  /**
   * Please note that this method is necessarily a race condition. It returns
   * the status of writer locks at some point in time, which may change until
   * you have the result.
   *
   * @return true if there are writers waiting.
   */
  public boolean writerExists() {
    try {
      // Looks at every child, including our own node, without regard to order.
      for (String child : zk.getChildren(lockPath, true)) {
        try {
          String childPath = lockPath + "/" + child;
          Stat stat = zk.exists(childPath, false);
          if (stat != null) {
            if (isWriteNode(zk.getData(childPath, false, stat))) {
              return true;
            }
          }
        } catch (KeeperException.NoNodeException e) {
          // removed while we were iterating
        }
      }
    } catch (Exception e) {
      handleZooException(e);
    }
    return false;
  }

  private boolean writeNodeExists() throws Exception {
    for (String child : zk.getChildren(lockPath, true)) {
      String childPath = lockPath + "/" + child;
      // With no node of our own, every writer counts; otherwise only those sequenced before ours.
      if (node == null || childPath.compareTo(node) < 0) {
        try {
          Stat stat = zk.exists(childPath, true);
          if (isWriteNode(zk.getData(childPath, false, stat))) {
            zk.exists(childPath, true);
            log.debug("Existing write lock: " + node + " waiting on " + childPath);
            return true;
          }
        } catch (KeeperException.NoNodeException e) {
          // removed while we were iterating
        }
      }
    }
    return false;
  }

  private boolean readOrWriteNodeExists() throws Exception {
    boolean lockHeldByAnother = false;
    for (String child : zk.getChildren(lockPath, true)) {
      String childPath = lockPath + "/" + child;
      // Same-prefix names with zero-padded sequence numbers make string order match creation
      // order.
      if (childPath.compareTo(node) < 0) {
        try {
          // Sets a watch so that deletion of an earlier node can wake the waiting thread.
          zk.exists(childPath, true);
          log.debug("Existing lock: " + node + " waiting on " + childPath);
          lockHeldByAnother = true;
        } catch (KeeperException.NoNodeException e) {
          // removed while we were iterating
        }
      }
    }
    return lockHeldByAnother;
  }

  private boolean isWriteNode(byte[] data) {
    // Empty node data counts as a reader, never as a writer.
    return data.length > 0 && data[0] == writeNode[0];
  }

  private String createNode(byte[] type) throws Exception {
    String createdNode = zk.create(
        lockPath + "/node-", type, ZooDefs.Ids.OPEN_ACL_UNSAFE,
        CreateMode.EPHEMERAL_SEQUENTIAL);
    log.debug("Created node " + createdNode + " type=" + new String(type));
    return createdNode;
  }

  private void ensureLockPathExists() {
    // Up to 5 attempts about a second apart; after the last failure the error is passed on.
    int numRetries = 5;
    Exception lastException = null;
    while (numRetries > 0) {
      numRetries--;
      try {
        // Another process may create the path between exists and create; that failure is retried
        // and then seen as existing.
        if (zk.exists(lockPath, false) == null) {
          zk.create(lockPath, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
              CreateMode.PERSISTENT);
        }
        return;
      } catch (Exception e) {
        lastException = e;
        log.error("Unable to create lock path, sleeping and retrying " +
            "retries=" + numRetries, e);
        Utils.sleep(1000);
      }
    }
    handleZooException(lastException);
  }

  /**
   * Call when the barrier is misbehaving.  Use with extreme caution.
   */
  public void breakLocks() {
    log.debug("Breaking locks");
    if (zk == null) {
      log.error("Barrier not configured.");
      return;
    }
    try {
      for (String child : zk.getChildren(lockPath, true)) {
        try {
          String childPath = lockPath + "/" + child;
          Stat stat = zk.exists(childPath, false);
          if (stat != null) {
            log.debug("Deleting " + childPath);
            zk.delete(childPath, stat.getVersion());
          }
        } catch (KeeperException.NoNodeException e) {
          // removed while we were iterating
        }
      }
    } catch (Exception e) {
      handleZooException(e);
    }
  }

  public String getNode() {
    return node;
  }

  @Override
  protected void establishZookeeperConnection() {
    if (conf == null) {
      throw new RuntimeException("conf may not be null");
    }
    // Any previous node belonged to the old session and went with it, so it is forgotten on
    // reconnect.
    node = null;
    super.establishZookeeperConnection();
  }
}
