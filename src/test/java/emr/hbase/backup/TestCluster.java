package emr.hbase.backup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Starts, once for the whole test run, the cluster the code assumes: ZooKeeper on 2181, a NameNode
 * on 9000, HBase over hdfs://127.0.0.1:9000/hbase, and an EC2 metadata answer on the port the
 * test JVM's emr.hbase.ec2MetadataUrl names.
 */
final class TestCluster {

    static Configuration conf;
    static MiniHBaseCluster hbase;

    static synchronized void start() throws Exception {
        // conf doubles as the started flag, so later calls from any test class return here.
        if (conf != null) {
            return;
        }
        File base = new File("target/test-cluster").getAbsoluteFile();
        // Wipes data from any earlier run so the cluster starts empty. test.build.data and
        // hadoop.log.dir place the mini clusters' storage and logs under target/test-cluster.
        FileUtil.fullyDelete(base);
        System.setProperty("test.build.data", new File(base, "dfs").getPath());
        System.setProperty("hadoop.log.dir", new File(base, "logs").getPath());
        Configuration c = HBaseConfiguration.create();
        MiniZooKeeperCluster zk = new MiniZooKeeperCluster(c);
        zk.setDefaultClientPort(2181);
        zk.startup(new File(base, "zk"));
        // NameNode on port 9000 with one DataNode, freshly formatted, with the cluster managing
        // its own dirs.
        new MiniDFSCluster(9000, c, 1, true, true, null, null).waitActive();
        c.set("fs.default.name", "hdfs://127.0.0.1:9000");
        c.set(HConstants.HBASE_DIR, "hdfs://127.0.0.1:9000/hbase");
        conf = c;
        startMetadata();
        startHBase();
    }

    /**
     * Starts HBase, for the first time or after a test shut it down, and waits until it serves.
     */
    static void startHBase() throws Exception {
        // Drops cached HBase client connections, which could still point at a cluster a test shut
        // down.
        HConnectionManager.deleteAllConnections(true);
        // One master and one region server.
        hbase = new MiniHBaseCluster(conf, 1, 1);
        hbase.waitForActiveAndReadyMaster(120000);
        // Scanning the catalog table to its end waits until it is assigned and readable, so tests
        // can create tables straight away.
        ResultScanner scanner = new HTable(conf, HConstants.META_TABLE_NAME).getScanner(new Scan());
        while (scanner.next() != null) {
        }
        scanner.close();
    }

    private static void startMetadata() throws Exception {
        String url = System.getProperty("emr.hbase.ec2MetadataUrl");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", java.net.URI.create(url).getPort()), 0);
        // Only local-ipv4 is served, with the answer 127.0.0.1. Any other metadata path gets the
        // server's 404.
        server.createContext("/latest/meta-data/local-ipv4", exchange -> {
            byte[] body = "127.0.0.1".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static BackupContext context() {
        BackupContext context = new BackupContext();
        context.setHBaseMaster("127.0.0.1");
        return context;
    }

    /**
     * Creates a table of one family fam1 holding rows one-0 .. one-(rows-1), flushed to a store file.
     */
    static void createFlushedTable(BackupContext context, String name, int rows) throws Exception {
        HBaseConnector connector = context.getHBaseConnector();
        HTableDescriptor htd = new HTableDescriptor(name);
        htd.addFamily(new HColumnDescriptor("fam1"));
        connector.createTable(name, htd);
        HTable table = connector.newTable(name);
        for (int i = 0; i < rows; i++) {
            connector.putTestRow(table, i);
        }
        table.close();
        // The flush writes the rows into a store file, which the backup tests look for under fam1.
        connector.getAdmin().flush(name);
    }
}
