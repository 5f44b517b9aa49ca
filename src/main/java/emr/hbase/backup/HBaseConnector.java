/*
 * Builds an HBase client configuration from the master address held in the backup context and uses
 * it for admin and table access, test-row writes, rolling every region server's HLog in parallel,
 * and a cluster shutdown that waits for the master and region servers to stop. One admin instance
 * is created lazily and shared by tableExists, createTable and rollHLogs, while tables are built
 * fresh on each request. Failures are rethrown as RuntimeException, except in shutdown, which logs
 * a warning and returns.
 */
package emr.hbase.backup;

import com.amazon.elasticmapreduce.s3distcp.SimpleExecutor;

import emr.hbase.fs.Utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.ipc.HMasterInterface;
import org.apache.log4j.Logger;

/**
 * Maintains connections to the HBase Master,
 * Allows crud on Htables
 *
 */
public class HBaseConnector extends  BackupHelper{
    /**
     * Static so the nested RollHLogTask can log through it too.
     */
    private static Logger log  = Logger.getLogger(HBaseConnector.class);

    /**
     * Configuration used to connect to the HBase master.
     */
    private Configuration config;
    /**
     * Null until the first getAdmin call, then reused by every admin-based method of this
     * connector.
     */
    private HBaseAdmin admin;
    /**
     * Constructs the connector
     * @param backupContext
     */
    HBaseConnector(BackupContext backupContext) {
        super(backupContext);

        //create hbase entities.

        String hbaseMasterAddress = backupContext.getHBaseMasterAddress();

        config = HBaseConfiguration.create();
        config.set("hbase.zookeeper.quorum", hbaseMasterAddress);
        // TODO: Make this not a hardcoded port
        config.set("hbase.rootdir","hdfs://"+hbaseMasterAddress+":9000/hbase");
        config.set("hbase.cluster.distributed", "true");


    }
    /**
     * Creates the admin on the first call and returns that same instance afterwards; if
     * construction fails, admin stays null, so a later call tries again.
     */
    public HBaseAdmin getAdmin(){
        if (admin==null){
            try {
               this.admin  = new HBaseAdmin(config);
            }
            catch (Exception e){
                throw new RuntimeException("Unable to get admin interface",e);
            }
        }
        return admin;
    }
    /**
     * Each call constructs a new HTable, so the caller owns what it gets back.
     */
    public HTable newTable(String tableName){
        try {
            // we don't cache tables
            return new HTable(config,tableName);
        }
        catch (Exception e){
            throw new RuntimeException("Unable to get table interface "+tableName,e);
        }
    }

    /**
     * Puts a test row into the given table
     * @param table
     */
    public void putTestRow(HTable table, long index ){
        try {

            String primaryKey = "one-"+index;

            String family = "fam1";
            String column = "col1";
            String value =  "value"+index;


            Put put = new Put(b(primaryKey));
            put.add(b(family),b(column),b(value));
            table.put(put);

        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }
    /**
     * Encodes with the platform default charset.
     */
    private static byte[] b(String primaryKey) {
        return primaryKey.getBytes();
    }

    public boolean tableExists(String tableName) {
        try {
            return getAdmin().tableExists(tableName);
        }
        catch (Exception e){
            throw new RuntimeException("Unable to test for table existance tableName="+tableName,e);
        }
    }

    public void createTable(String tableName, HTableDescriptor htd) {
        try {
            getAdmin().createTable(htd);
        }
        catch (Exception e){
            throw new RuntimeException("Unable to test for table existance tableName="+tableName,e);
        }
    }

    public String getHBaseRootDir() {
        return this.config.get("hbase.rootdir");
    }



    /**
     * One task per region server, so that the rolls for all servers can run side by side on the
     * executor.
     */
    static class RollHLogTask implements Runnable{
        HBaseAdmin admin;
        ServerName server;

        @Override
        public void run() {
            log.info("Rolling logs for "+server.getServerName());
            try {
                admin.rollHLogWriter(this.server.getServerName());
            }
            catch (Exception e){
                // run cannot declare checked exceptions, so failures leave it unchecked.
                throw new RuntimeException(e);
            }
        }

        private RollHLogTask(HBaseAdmin admin,ServerName server){
            this.admin = admin;
            this.server = server;
        }

    }
    /**
     * Submits one roll task for each server listed in the cluster status, then closes the executor
     * before checking it for task exceptions.
     */
    public void rollHLogs (){
        HBaseAdmin admin = getAdmin();
        log.info("Rolling logs");
        try {
            SimpleExecutor executor = new SimpleExecutor(50,50);
            for(ServerName server:admin.getClusterStatus().getServers()){
                executor.execute(new RollHLogTask(admin,server));
            }
            executor.close();
            executor.assertNoExceptions();
        }
        catch (Exception e){
            throw new RuntimeException("Unable to list tables for compaction ",e);

        }
    }
    /**
     * Opens a ZooKeeper connection, asks the master to shut down if it is running, and polls once
     * a second until it stops. It then waits for "/hbase/rs" to have no children and sleeps five
     * seconds so files can finish closing. Any exception, including a master that is not running,
     * is logged as a warning and the method returns. The connection is closed in finally whenever
     * it was opened.
     */
    public void shutdown() {
    	ZooKeeperConnection zc = null;
    	try {
    	    log.info("Listing nodes at beginning of shutdown");
    		zc = new ZooKeeperConnection(backupContext.getHBaseMasterAddress());
    		log.info("Get master");
    		HMasterInterface master = HConnectionManager.getConnection(config).getMaster();
            // Shutdown is requested only when the master reports itself running; the poll below
            // still runs in either case.
            if (master.isMasterRunning()){
                master.shutdown();
            }
            log.info("Is master running");

    		while(master.isMasterRunning()) {
    		    log.info("Master is still running, sleep for 1 second");
                Utils.sleep(1000);
            }
    		log.info("Waiting for all region servers to shutdown");
         	// The log text treats the children of this node as the live region servers.
         	zc.waitForNoChildren("/hbase/rs");
            log.info("Master is no longer running, sleeping to let files finished closing in HDFS");
         	Utils.sleep(5000);
    		log.info("Finished waiting for files to close");
    	}
    	catch (MasterNotRunningException e){
    	  log.warn("Master is not running, proceeding");
    	}
    	catch (Exception e){
    	   log.warn("Master is not running, proceeding");
    	}
    	finally {
    	    if (zc != null) {
    	        zc.close();
    	    }
    	}

    	
    }

}
