/*
 * Runs the load-test MapReduce jobs on the test cluster. A write job and then a read job with the
 * same parameters must both leave their output files. A read job whose record size differs by one
 * byte must then throw.
 */
package emr.hbase.backup;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emr.hbase.loadtest.SimpleMapReduceTest;
import emr.hbase.loadtest.TestParameters;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadTestJobsTest {

    @BeforeClass
    public static void startCluster() throws Exception {
        TestCluster.start();
    }

    /**
     * Small sizes keep the jobs short: 2 files of 20 records, batches of 10, 2 threads per mapper
     * handling 10 records each, and 2 regions. Only the record size and the output path change
     * between runs.
     */
    private static TestParameters parameters(int recordBytes, String outputFile) {
        TestParameters parameters = new TestParameters();
        parameters.setMasterAddress("127.0.0.1");
        parameters.setNumFiles(2);
        parameters.setNumRecordsPerFile(20);
        parameters.setNumRecordBytes(recordBytes);
        parameters.setNumRecordsPerBatch(10);
        parameters.setNumThreadsPerMapper(2);
        parameters.setNumRecordsPerThread(10);
        parameters.setNumRegions(2);
        parameters.setOutputFile(outputFile);
        return parameters;
    }

    @Test
    public void writeTestThenReadTestPassAndReadTestFailsOnOtherRows() throws Exception {
        new SimpleMapReduceTest(parameters(64, "hdfs:///testResults/write")).runTestJob(SimpleMapReduceTest.WriteMap.class);
        new SimpleMapReduceTest(parameters(64, "hdfs:///testResults/read")).runTestJob(SimpleMapReduceTest.ReadMap.class);
        FileSystem fs = FileSystem.get(TestCluster.conf);
        assertTrue(fs.exists(new Path("/testResults/write")) && fs.exists(new Path("/testResults/read")));
        try {
            // The rows were written with 64-byte records, so a read that expects 65 bytes must
            // fail with a RuntimeException.
            new SimpleMapReduceTest(parameters(65, "hdfs:///testResults/other")).runTestJob(SimpleMapReduceTest.ReadMap.class);
            fail("read-test passed on rows written with other parameters");
        } catch (RuntimeException expected) {
        }
    }
}
