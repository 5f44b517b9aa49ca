package emr.hbase.fs;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * Shares one underlying Barrier among threads of this process: local counters track nested read
 * and write holders, and a daemon releaser thread gives the underlying lock back once no local
 * holder remains and either a writer is waiting or the grant is older than its timeout.
 */
public class SharedBarrier implements Runnable {

  private static Logger log = Logger.getLogger(Barrier.class);

  static long WAIT_TIMEOUT = 20000;
  static long READ_LOCK_TIMEOUT = 8000;
  static long WRITE_LOCK_TIMEOUT = 8000;
  
  private Barrier barrier;
  private Thread thread;
  
  private volatile boolean finished = false;
  
  private volatile boolean haveReadLock = false;
  private volatile boolean haveWriteLock = false;
  private volatile boolean waitingForLock = false;
  private volatile int numReadLocks = 0;
  private volatile int numWriteLocks = 0;
  
  private volatile long readLockGrantedTime = 0;
  private volatile long writeLockGrantedTime = 0;
  
  private volatile boolean waitingWritersExist = false;
  
  public SharedBarrier(String path, Configuration conf) {
    barrier = new Barrier(path, conf);
    thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
  }
  
  public void internalWait(long expireTime, String msg) {
    Utils.waitAndExpire(barrier, WAIT_TIMEOUT, expireTime, msg);
  }
  
  @Override
  public void run() {
    // The releaser holds the barrier monitor for its whole life and gives it up only inside wait,
    // so every state change below happens under the same monitor as the obtain and release
    // methods.
    synchronized(barrier) {
      while (!finished) {
        try {
          logState("running releaser thread");
          if (isReadLockExpired())
            releaseReadLockInternal();
          
          if (isWriteLockExpired())
            releaseWriteLockInternal();
          
          updateExistsWaitingWriter();
          
          long timeout = WAIT_TIMEOUT;
          long now = System.currentTimeMillis();
          // Shorten the wait so the thread wakes right when an idle read grant passes
          // READ_LOCK_TIMEOUT; for example, a grant 3000 ms ago with an 8000 ms timeout gives a
          // 5000 ms wait instead of 20000.
          if (haveReadLock && numReadLocks == 0)
            timeout = Math.min(timeout, readLockGrantedTime + READ_LOCK_TIMEOUT - now);
          
          if (haveWriteLock && numReadLocks == 0 && numWriteLocks == 0) 
            timeout = Math.min(timeout, writeLockGrantedTime + WRITE_LOCK_TIMEOUT - now);
          
          log.debug("Waiting, timeout=" + timeout);
          Utils.internalWait(barrier, timeout);
        } catch (Exception e) {
          // Swallow exceptions in the releaser thread
          log.error("Error in releaser thread", e);
        }
      }
    }
  }
  
  private void updateExistsWaitingWriter() throws Exception {
    boolean previousWaitingWritersExistsValue = waitingWritersExist;
    // Recomputed each pass; when waiting writers disappear, readers blocked in obtainReadLock on
    // this flag are woken to retry.
    waitingWritersExist = barrier.writerExists();
    
    if (previousWaitingWritersExistsValue && !waitingWritersExist)
      barrier.notifyAll();    
  }
  
  /**
   * Dropping the write lock also clears the read state, since a held write lock satisfies local
   * readers too.
   */
  private void releaseWriteLockInternal() {
    barrier.releaseWriteLock();
    haveWriteLock = false;
    haveReadLock = false;
    writeLockGrantedTime = 0;
    readLockGrantedTime = 0;
    
    barrier.notifyAll();
  }
  
  private void releaseReadLockInternal() {
    barrier.releaseReadLock();
    haveReadLock = false;
    readLockGrantedTime = 0;
    barrier.notifyAll();
  }
  
  private void logState(String msg) {
    log.debug("msg=" + msg + ", id=" + System.identityHashCode(this) + ", waitingWritersExist=" + waitingWritersExist + ", numReadLocks=" + numReadLocks + ", numWriteLocks=" + numWriteLocks + ", haveReadLock=" +
        haveReadLock + ", haveWriteLock=" + haveWriteLock + ", readLockGrantTime=" + readLockGrantedTime + ", writeLockGrantTime=" + writeLockGrantedTime + ", node=" + barrier.getNode());        
  }
  
  private boolean isReadLockExpired() {
    // A read grant is released only while no local thread counts as a reader, either early because
    // a writer is waiting or after READ_LOCK_TIMEOUT of holding it.
    return haveReadLock && numReadLocks == 0 && (waitingWritersExist || System.currentTimeMillis() - readLockGrantedTime > READ_LOCK_TIMEOUT);
  }
  
  private boolean isWriteLockExpired() {
    return haveWriteLock && numReadLocks == 0 && numWriteLocks == 0 && (waitingWritersExist || System.currentTimeMillis() - writeLockGrantedTime > WRITE_LOCK_TIMEOUT);
  }
  
  /**
   * finished is set before notifying so the releaser sees it when it wakes and leaves its loop.
   */
  public void stop() {
    finished = true;
    synchronized(barrier) {
      barrier.notifyAll();
    }
  }
  
  public void obtainReadLock(long timeout) {
    synchronized(barrier) {
      log.debug("obtainReadLock haveReadLock=" + haveReadLock + ", haveWriteLock=" + haveWriteLock);
      long expireTime = Utils.getExpireTime(timeout);
      // While block prevents write lock starvation from read locks
      while(!haveWriteLock && waitingWritersExist)
        Utils.waitAndExpire(barrier, Utils.getTimeout(expireTime), expireTime, "Blocked by waiting write lock");     
      
      /*
       * Increment counter to mark that we are reading any requests to release read lock while we are waiting for the underlying lock will block until we are finished.
       */
      numReadLocks++;
      try {
        // A held write lock also lets a reader through, so only the counter changes here.
        if (haveReadLock || haveWriteLock) {
          log.debug("obtainReadLock already have aquired underlying lock");
          return;
        }
        
        while (waitingForLock)
          internalWait(expireTime, "Waiting to obtainReadLock");
         
        // Checked again because another thread may have finished acquiring the lock while this one
        // waited.
        if (haveReadLock || haveWriteLock) {
          log.debug("obtainReadLock already have aquired underlying lock");
          return;
        }
        
        // Block the nested obtainLock call until we know that we are in in the proper queues of the zookeeper lock.
        waitingForLock = true;
        try {        
          // Obtain the underlying lock. 
          barrier.obtainReadLock(Utils.getTimeout(expireTime));        
          readLockGrantedTime = System.currentTimeMillis();
          haveReadLock = true;
        } finally {
          waitingForLock = false;
        }
      } catch (RuntimeException e) {
        log.error("Unable to obtain read lock ", e);
        numReadLocks--;
        throw e;
      }
    }
  }

  public void obtainWriteLock(long timeout) {
    synchronized(barrier) {
      long expireTime = Utils.getExpireTime(timeout);
      // The read lock cannot be upgraded in place; it is released once no local readers remain,
      // otherwise this waits for them to release it.
      while (haveReadLock) {
        // Need to release the read lock. 
        logState("obtain write lock while read lock is currently owned");
        if (numReadLocks == 0) {
          releaseReadLockInternal();
          continue;
        } else {
          log.debug("Already have the read lock, waiting for read lock to be released.");
          internalWait(expireTime, "waiting for read lock to be released");
        }
      }
      
      // Mark that someone wants the global write lock. Any requests to release write lock will block until we call releaseWriteLock
      numWriteLocks++;
      
      try {
        // Is it possible that we are already the owner of the global write lock?
        if (haveWriteLock) 
          return;
  
        // We need to obtain the global zookeeper lock. Wait if another thread is already trying to obtain the zookeeper lock
        while (waitingForLock) {
          log.info("Waiting behind another thread that is attempting to aquire the write lock");
          internalWait(expireTime, "Waiting to obtainWriteLock");
        }
        
        // Is it possible that we are already the owner of the global write lock?        
        if (haveWriteLock)
          return;
  
        // Block the nested obtainLock call until we know that we are in in the proper queues of the zookeeper lock.
        waitingForLock = true;
        
        try {
          log.info("Waiting to obtain write lock in internal barrier");
          barrier.obtainWriteLock(Utils.getTimeout(expireTime));
          writeLockGrantedTime = System.currentTimeMillis();
          haveWriteLock = true;
        } finally {
          waitingForLock = false;
        }
      } catch (RuntimeException e) {
        log.error("Unable to obtain write lock ", e);
        numWriteLocks--;
        throw e;
      }
    }
  }
  
  public void releaseReadLock() {
    synchronized(barrier) {
      // Calling release more times than obtain throws instead of letting the counter go negative.
      if (numReadLocks <= 0) {
        logState("releasing read lock, but no read locks outstanding");
        throw new RuntimeException("No read locks to release.");       
      }
      
      // Allow another thread to acquire the lock
      numReadLocks--;
      
      // Wake up another client so that it will ask for the lock. Its likely that the next thread will acquire the lock again.
      barrier.notifyAll();
    }
  }
    
  public void releaseWriteLock() {
    synchronized(barrier) {      
      if (numWriteLocks <= 0) {
        logState("releasing write lock, but no write locks outstanding");
        throw new RuntimeException("No write locks to release.");        
      }
      numWriteLocks--;
      
      // Wake up another client so that it will ask for the lock. Its likely that the next thread will acquire the lock again.      
      barrier.notifyAll();
    }
  }

}
