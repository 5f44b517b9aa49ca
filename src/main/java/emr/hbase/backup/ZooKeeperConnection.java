/*
 * Wraps a plain ZooKeeper client, with a 3000 ms session timeout, whose watcher only logs events.
 * It can dump a subtree or wait until a node has no children. Checked errors are rethrown as
 * RuntimeException.
 */
package emr.hbase.backup;

import emr.hbase.fs.Utils;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZooKeeperConnection implements Watcher {
	private static Logger log = Logger.getLogger(ZooKeeperConnection.class);
	private ZooKeeper zookeeper;

	ZooKeeperConnection(String masterAddress) {
		try {
			zookeeper = new ZooKeeper(masterAddress, 3000, this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void process(WatchedEvent event) {
		log.info("Event received " + event);
	}

	/**
	 * Walks depth-first, logging each node's data before its children. The path join avoids a
	 * double slash at the root: "/" plus "a" gives "/a", and "/a" plus "b" gives "/a/b".
	 */
	public void listNodes(String node) {
		try {

			byte[] data = zookeeper.getData(node, false, zookeeper.exists(node,
					false));
			log.info("Node " + node + " data=[" + (data == null ? null : new String(data)) + "]");
			List<String> childNodes = zookeeper.getChildren(node, false);
			for (String childNode : childNodes) {
				if (!node.equals("/")) {
					listNodes(node + "/" + childNode);
				} else {
					listNodes(node + childNode);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Polls once a second with no time limit, so it returns only when the node has no children, or
	 * throws if the node cannot be read.
	 */
	public void waitForNoChildren(String node) {
		try {
			while (zookeeper.getChildren(node, false).size() > 0) {
				log.info("Found children for node " + node + " waiting");
				Utils.sleep(1000);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ends the ZooKeeper session and its threads.
	 */
	public void close() {
		try {
			zookeeper.close();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

}
