package emr.hbase.fs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

/**
 * Stores an object as JSON in a ZooKeeper node.
 * 
 * @param <T>
 */
public class StateNode<T> extends ZooAnimal {

  /**
   * Calls on one instance are serialized by the synchronized methods.
   */
  private static Logger log = Logger.getLogger(StateNode.class);

  private String path;
  private Gson gson;

  public StateNode(String path, Configuration conf) {
    super(conf);
    this.path = path;
    gson = new GsonBuilder().disableHtmlEscaping().create();
  }

  /**
   * Returns null when the node does not exist; any other ZooKeeper error is thrown by
   * handleZooException.
   */
  public synchronized T get(Class<T> klass) {
    try {
      Stat stat = zk.exists(path, false);
      if (stat == null)
        return null;
      else
        return gson.fromJson(new String(zk.getData(path, false, stat)), klass);
    } catch (Exception e) {
      handleZooException(e);
      return null;
    }
  }

  public synchronized void put(T obj) {
    try {
      byte[] data = gson.toJson(obj).getBytes();
      Stat stat = zk.exists(path, false);
      // Creating can race with another client; a node created meanwhile is looked up again and
      // updated below. Other failures are kept, and after four attempts the last one is rethrown
      // through handleZooException.
      int retries = 4;
      Exception lastException = null;
      while (stat == null) {
        if (--retries < 0)
          handleZooException(lastException);
        try {
          zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
          return;
        } catch (KeeperException.NodeExistsException e) {
          lastException = e;
          stat = zk.exists(path, false);
        } catch (Exception e) {
          lastException = e;
        }
      }
      // A version-checked update fails if someone else changed the node after the exists call.
      zk.setData(path, data, stat.getVersion());
    } catch (Exception e) {
      handleZooException(e);
    }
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
  public void process(WatchedEvent event) {
  }
}
