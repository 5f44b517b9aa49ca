/*
 * Wraps an HBase client for load tests. The constructor points the configuration at the master,
 * and the admin and table handles are created on first use and then cached. ensureTableExists
 * creates a three-family table pre-split on keys from getIdealSplits. putTestRows writes rows
 * "one-<index>" holding a text value and a byte pattern derived from the index, and can add a
 * marker row after them; readTestRows reads the same range back and rebuilds the expected values
 * to check them. Each batch call is timed into MetricsSaver.
 */
package emr.hbase.loadtest;

import amazon.emr.metrics.MetricsSaver;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.log4j.Logger;

/**
 * Library of common methods used in HBase load tests.
 */

public class HBaseTester {
	private static Logger log = Logger.getLogger(HBaseTester.class);

	private Configuration  config;
	private HBaseAdmin admin;
	private String tableName;
	private HTable table;
	private TestParameters testParameters;
	/**
	 * Buffer of numRecordBytes bytes that putTestRows and readTestRows refill for each row with
	 * the index-derived pattern.
	 */
	private byte[] rowData;

	/**
	 * Only family fam1 is written or read by these methods, though the table is created with three
	 * families.
	 */
	private byte[] family = b("fam1");
	private byte[] column = b("col1");
	private byte[] col2 = b("col2");

	HBaseTester(TestParameters testParameters) {
		log.info("Starting...");

		this.testParameters = testParameters;

		config = HBaseConfiguration.create();
		// The master address serves both as the ZooKeeper quorum and as the host of the HDFS root
		// directory on port 9000.
		config.set("hbase.zookeeper.quorum", testParameters.masterAddress);
		config.set("hbase.rootdir", "hdfs://" + testParameters.masterAddress + ":9000/hbase");
		config.set("hbase.cluster.distributed", "true");

		// Fixed name used by every table and admin operation in this class, whatever name is
		// passed to getTable.
		tableName = "inputTable";

		rowData = new byte[testParameters.numRecordBytes];
	}

	/**
	 * Builds the admin handle on the first call and returns the same one afterwards; construction
	 * failures surface as RuntimeException.
	 */
	public HBaseAdmin getAdmin() {
		if (admin == null) {
			try {
				admin = new HBaseAdmin(config);
			} catch (Exception e) {
				throw new RuntimeException("Unable to get admin interface", e);
			}
		}
		return admin;
	}

	/**
	 * Caches the first table opened; later calls return that table even when given a different
	 * name.
	 */
	public HTable getTable(String tableName) {
		try {
			if (table == null) {
				table = new HTable(config, tableName);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to get table interface " + tableName, e);
		}
		return table;
	}

	/**
	 * Creates the table only when absent, pre-split with getIdealSplits(startIndex, endIndex,
	 * numSplits); an existing table keeps its current regions.
	 */
	public void ensureTableExists(long startIndex, long endIndex, int numSplits) {
		try {
			if (!getAdmin().tableExists(tableName)) {
				HTableDescriptor htd = new HTableDescriptor(tableName);
				htd.addFamily(new HColumnDescriptor("fam1"));
				htd.addFamily(new HColumnDescriptor("fam2"));
				htd.addFamily(new HColumnDescriptor("fam3"));
				getAdmin().createTable(htd, getIdealSplits(startIndex, endIndex, numSplits));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Covers indices from startIndex up to but excluding endIndex in one batch call; an empty
	 * range sends an empty batch.
	 */
	public void putTestRows(Long startIndex, Long endIndex) {
		try {
			HTable table = getTable(tableName);

			List<Row> puts = Lists.newArrayList();
			for (long index = startIndex; index < endIndex; index++) {
				// Row keys compare as bytes, so "one-10" sorts before "one-9"; region boundaries
				// follow this string order, not numeric order.
				String primaryKey = "one-" + index;
				String value = "value" + index;

				// Byte i is (index + i % 256) cast to a byte, e.g. index 3 gives 3, 4, 5, ...;
				// readTestRows rebuilds the same bytes to verify.
				for(int i = 0 ; i < rowData.length; i++)
				   rowData[i] = (byte)(index+(i%256));

				Put put = new Put(b(primaryKey));
				put.add(family, column, b(value));
				put.add(family, col2, rowData);
				put.setWriteToWAL(testParameters.writeToWall);
				puts.add(put);
			}

			// Times only the batch call, not the building of the puts.
			MetricsSaver.StopWatch stopWatch = new MetricsSaver.StopWatch();
			table.batch(puts, new Object[puts.size()]);
			MetricsSaver.addValue("HBaseTester.PutTestRow",
							stopWatch.elapsedTime());

			// The marker is sent only after the data batch call returns, so a reader that finds it
			// knows that call completed.
			if (testParameters.getConsistentMarkers()) {
				stopWatch.reset();
				puts = Lists.newArrayList();
				String primaryKey = getConsistencyIndex(startIndex);

				Put put = new Put(b(primaryKey));
				put.add(family, b("startIndex"), b(startIndex.toString()));
				put.add(family, b("endIndex"), b(endIndex.toString()));
				put.setWriteToWAL(testParameters.writeToWall);
				puts.add(put);

				table.batch(puts, new Object[puts.size()]);
				MetricsSaver.addValue("HBaseTester.PutTestRowMarker",
								stopWatch.elapsedTime());

			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// The idea here is to generate a range of common keys from this one .
	private String getConsistencyIndex(Long startIndex) {
		// Maps startIndex to a key half the range away, wrapping within minIndex to maxIndex: min
		// 0, max 1000, start 100 gives 0 + (100 + 500) % 1000 = 600, so "one-600-consistent". A
		// zero range makes the modulo throw ArithmeticException.
		long maxKey = testParameters.getMaxIndex();
		long minKey = testParameters.getMinIndex();
		long range = maxKey - minKey;
		long index = minKey + ((startIndex + (range / 2)) % range);
		return "one-" + index + "-consistent";
	}

	/**
	 * With markers enabled, returns without reading or checking any data row if the marker row or
	 * either of its columns is missing.
	 */
	public void readTestRows(Long startIndex, Long endIndex) {

		try {

			// Started before the marker lookup, so the ReadTestRows timing includes it.
			MetricsSaver.StopWatch stopWatch = new MetricsSaver.StopWatch();
			HTable table = getTable(tableName);
			List<Row> gets = Lists.newArrayList();


			if (testParameters.getConsistentMarkers()) {
				// Check if we have the consistent marker
				String primaryKey = getConsistencyIndex(startIndex);
				Get get = new Get(b(primaryKey));
				get.addColumn(family, b("startIndex"));
				get.addColumn(family, b("endIndex"));
				gets.add(get);

				Object[] results = table.batch(gets);
				Result result = (Result) results[0];
				if (result == null)
					return;

				if (result.getValue(family, b("startIndex")) == null)
					return;

				if (result.getValue(family, b("endIndex")) == null)
					return;

				log.info("marker="+ new String(result.getValue(family, b("startIndex")))+", end="+new String(result.getValue(family, b("endIndex"))));
				// Fresh list so the marker Get is not sent again and the results line up
				// one-to-one with indices from startIndex.
				gets = Lists.newArrayList();
			}
			for (long index = startIndex; index < endIndex; index++) {
				String primaryKey = "one-" + index;
				Get get = new Get(b(primaryKey));
				get.addColumn(family, column);
				get.addColumn(family, col2);
				gets.add(get);
			}

			Object[] results = table.batch(gets);
			MetricsSaver.addValue("HBaseTester.ReadTestRows",
							stopWatch.elapsedTime());

			// Results come back in the order of the gets, so index advances in step with them.
			long index = startIndex;
			for (Object o : results) {
				Result result = (Result) o;

				for(int i = 0 ; i < rowData.length; i++)
				   rowData[i] = (byte)(index+(i%256));

				byte[] value = result.getValue(family, column);
				String expectedValue = "value" + index;
				// A missing or different text cell fails the whole batch with a RuntimeException.
				if (value == null || !new String(value).equals(expectedValue))
					throw new RuntimeException(
							"Value read was not expected expectedValue="
									+ expectedValue + ", value=" + value);
				byte value2[]= result.getValue(family, col2);
 				// The second cell must equal the rebuilt pattern byte for byte; on a mismatch both
 				// are logged as hex before throwing.
 				if (!Arrays.equals(value2,rowData))
 				{
 				    log.error("Value read was not expected in rowData");
 				    log.info("  rowData   "+getHexString(rowData));
 				    log.info("  readValue "+getHexString(value2));
 					throw new RuntimeException(	"Value read was not expected in rowData");
 				}
				index++;
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Two lowercase hex digits per byte, e.g. {0x0a, (byte) 0xff} gives "0aff".
	 */
	private String getHexString(byte[] b)
	{
		StringBuffer buf = new StringBuffer();
	      for (int i = 0; i < b.length; i++)
	      {
	            buf.append(String.format("%02x", b[i]));
	      }
	      return buf.toString();
	}

	/**
	 * Encodes with the platform default charset.
	 */
	private static byte[] b(String primaryKey) {
		return primaryKey.getBytes();
	}

	public String getHBaseMasterAddress() { return testParameters.masterAddress; }

	/**
	 * For each of numRegions evenly spaced boundary keys, finds the first listed region containing
	 * it and splits there unless the region already starts at that key; the region list is taken
	 * once, before any split.
	 */
	public void splitFile(long firstKey, long lastKey, int numRegions) {
		HBaseAdmin admin = getAdmin();
		try {
			List<HRegionInfo> regions = admin.getTableRegions(tableName.getBytes());

			for (int index = 0; index < numRegions; index++) {
				long regionEnd = firstKey + (lastKey - firstKey) * (index + 1) / numRegions;

				String regionEndString = "one-" + regionEnd;
				for (HRegionInfo region:regions) {
					if (!region.containsRow(regionEndString.getBytes()))
						continue;
					if (!Arrays.equals(regionEndString.getBytes(), region.getStartKey())) {
						admin.split(region.getRegionNameAsString(), regionEndString);
					}
					break;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/***
	 * Get the split keys needed to split an HBase table
	 */
	private byte[][] getIdealSplits(long firstKey, long lastKey, int numRegions) {
		int index = 0;
		byte[][] splits = new byte[numRegions][];
		for (index = 0; index < numRegions; index++) {
			// Multiplies before dividing so the spacing stays even: firstKey 0, lastKey 1000,
			// numRegions 4 gives "one-250", "one-500", "one-750", "one-1000", the last being the
			// end key itself.
			long regionEnd = firstKey + (lastKey - firstKey) * (index + 1) / numRegions;
			String regionEndString = "one-" + regionEnd;
			log.info("Computed split " + regionEndString);
			splits[index] = regionEndString.getBytes();
		}
		return splits;
	}

}
