/*
 * Base for classes that talk to ZooKeeper: it holds a client built from the hbase.zookeeper.quorum
 * setting with a 200000 ms session timeout and registers itself as that client's watcher. Each
 * watched event wakes every thread waiting on this object's monitor, so subclasses can wait on
 * this and recheck their state. handleZooException turns any failure into a RuntimeException; on
 * session expiry it first replaces the client, yet still fails the current operation.
 */
package emr.hbase.fs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZooAnimal implements Watcher, Abortable {

  private static Logger log = Logger.getLogger(ZooAnimal.class);

  protected boolean aborted = false;
  protected ZooKeeper zk;
  protected Configuration conf;
  
  protected ZooAnimal(Configuration conf) {
    this.conf = conf; 
    establishZookeeperConnection();
  }
  
  protected void establishZookeeperConnection() {
    try {
      // The old client is closed before a new one is made, and a failed close is only logged so
      // reconnection still goes ahead.
      if (zk != null)
        zk.close();
    } catch (Exception e) {
      log.warn("Unable to close the old zookeeper client connection.");
    }
    try {
      zk = new ZooKeeper(conf.get("hbase.zookeeper.quorum"), getSessionTimeout(), this);
    } catch (IOException e) {
      throw new RuntimeException("Unable to re-establish a connection with ZooKeeper");
    }
  }

  private int getSessionTimeout() {
    // Session timeout in milliseconds
    return 200000;
  }
  
  @Override
  public void abort(String why, Throwable e) {
    aborted = true;
  }
  
  @Override
  public boolean isAborted() {
    return aborted;
  }

  @Override
  public synchronized void process(WatchedEvent event) {
    log.debug("WatchedEvent " + event);
    notifyAll();
  }
  
  protected void handleZooException(Exception e) {
    if (e instanceof KeeperException.SessionExpiredException) {
      establishZookeeperConnection();
      throw new RuntimeException("Session lost to zookeeper, reconnection was attempted, but this operation should fail");
    }
    throw new RuntimeException(e);
  }  
}
