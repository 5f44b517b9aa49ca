/*
 * Runs a map-only Hadoop job that drives HBase writes or reads through HBaseTester. The driver
 * writes one input file per slice of the key range, creates the pre-split table, stores
 * TestParameters as JSON in the job configuration and submits the job. Each mapper decodes the
 * parameters, cuts its slice into per-thread chunks and each chunk into batches that call
 * performTest, emitting one output record per batch. While the job runs the driver polls the
 * map-output counter every 10 seconds to log a throughput figure, and on success saves the
 * parameters together with those figures.
 */
package emr.hbase.loadtest;

import com.amazon.elasticmapreduce.s3distcp.SimpleExecutor;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import emr.hbase.fs.Utils;

import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;

/**
 * Runs HBase load tests as MapReduce jobs.
 */

public class SimpleMapReduceTest {
	private static Logger log = Logger.getLogger(SimpleMapReduceTest.class);

	/**
	 * Configuration key carrying the JSON-encoded TestParameters from the driver to the mappers.
	 */
	private static String TEST_PARAMETERS = "test.parameters";

	HBaseTester tester;
	TestParameters testParameters;

	public SimpleMapReduceTest(TestParameters testParameters) {
		this.testParameters = testParameters;
		this.tester = new HBaseTester(testParameters);

	}

	/**
	 * Per-batch timing in milliseconds per record, in the JSON shape processOutput parses.
	 */
	public static class MetricRecord
	{
		double durationPerRecord;
	}

	public static abstract class TestMap extends Mapper<LongWritable, LongWritable, LongWritable, Text> {

		/**
		 * Built in setup from numThreadsPerMapper; runs the PerformTest chunks submitted by map.
		 */
		protected SimpleExecutor executor;
		private TestParameters testParameters;

		 @Override
		  protected void setup(Context context) throws IOException, InterruptedException
		  {
			super.setup(context);
			// Parameters arrive only through the job configuration, so changes made on the driver
			// after serialization are not seen here.
			testParameters = new GsonBuilder().disableHtmlEscaping().create().fromJson(context.getConfiguration().get(TEST_PARAMETERS), TestParameters.class);
			executor = new SimpleExecutor(testParameters.numThreadsPerMapper,testParameters.numThreadsPerMapper);
		  }

		abstract public void performTest(HBaseTester tester, long startIndex, long endIndex);

		/**
		 * Runs one chunk from start to end on its own HBaseTester, so threads share no table
		 * handle or row buffer.
		 */
		class PerformTest implements Runnable {
			protected long start;
			protected long end;
			protected Context context;
			protected HBaseTester tester;

			PerformTest(long start, long end, Context context) {
				this.start = start;
				this.end = end;
				this.context = context;
				this.tester = new HBaseTester(testParameters);
			}
			public void run() {
				LongWritable startTime = new LongWritable();
				Text metricRecordText = new Text();
				MetricRecord metricRecord = new MetricRecord();
				long incr = testParameters.numRecordsPerBatch;
				// Batches of numRecordsPerBatch, the last one clipped to end: start 0, end 250,
				// batch 100 gives 0-100, 100-200, 200-250.
				for (long i = start; i < end; i+=incr) {
					startTime.set(System.currentTimeMillis());
					performTest(tester, i , Math.min(i + incr, end));
					// Elapsed time divided by the full batch size, e.g. 50 ms over 100 records
					// gives 0.5.
					metricRecord.durationPerRecord = (System.currentTimeMillis() - startTime.get())/(double)incr;
					try {
						// The context is shared by this mapper's threads and is not thread-safe.
						synchronized (context) {
							// One output record per batch, keyed by its start time; the driver's
							// MAP_OUTPUT_RECORDS counter counts these to estimate throughput.
							context.write(startTime, metricRecordText);
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					context.progress(); // Tell MapReduce I'm alive
				}
			}
		}

		@Override
		protected void map(LongWritable key, LongWritable value, Context context) throws IOException, InterruptedException {
			// Each input record is a range from key to value written by createFile, cut into
			// numRecordsPerThread chunks: 0 to 1000 with 300 per thread gives 0-300, 300-600,
			// 600-900, 900-1000.
			long end = value.get();
			long start = key.get();
			long incr = testParameters.numRecordsPerThread;

			for (long i = start; i < end; i+=incr) {
				executor.execute(new PerformTest(i, Math.min(i+incr,end), context));
			}
			// Close and the exception check run only after every chunk has been handed to the
			// executor.
			executor.close();
			executor.assertNoExceptions();
		}
	}

	/**
	 * Write variant: each batch stores its rows through putTestRows.
	 */
	public static class WriteMap extends TestMap {
		@Override
		public void performTest(HBaseTester tester, long startIndex, long endIndex) {
			tester.putTestRows(startIndex, endIndex);
		}
	}

	/**
	 * Verification variant: each batch reads its rows back and throws on any mismatch.
	 */
	public static class ReadMap extends TestMap {
		@Override
		public void performTest(HBaseTester tester, long startIndex, long endIndex) {
			tester.readTestRows(startIndex, endIndex);
		}
	}

	/**
	 * Blocks until the job finishes; throws RuntimeException if it fails, so the results file is
	 * written only for a successful run.
	 */
	public void runTestJob(Class mapClass) throws IOException, InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();

		Path inputPath = new Path("/testInput/" + UUID.randomUUID().toString());
		Path outputPath = new Path("/testOutput/" + UUID.randomUUID().toString());

		log.info("Input path " + inputPath);
		log.info("Output path " + outputPath);

		long multiplier = testParameters.getNumRecordsPerFile();
		long numFiles = testParameters.getNumFiles();
		testParameters.setMinIndex(0);
		for (long index = 0; index < numFiles; index++) {
			createFile(conf, inputPath, index, multiplier);
		}
		// minIndex and maxIndex must be set before the parameters are serialized below, since
		// mappers compute marker keys from them.
		testParameters.setMaxIndex(multiplier * numFiles);

		log.info("Ensure table exists, creating splits");
		tester.ensureTableExists(0,numFiles*multiplier, testParameters.getNumRegions());

		conf.set(TEST_PARAMETERS, new GsonBuilder().disableHtmlEscaping().create().toJson(testParameters));

		Job job = new Job(conf);
		job.setJarByClass(SimpleMapReduceTest.class);
		job.setJobName("Simple HBase Test " + mapClass.getSimpleName());

		job.setOutputKeyClass(LongWritable.class);
		job.setOutputValueClass(Text.class);

		job.setMapperClass(mapClass);

		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);

		FileInputFormat.setInputPaths(job, inputPath);
		FileOutputFormat.setOutputPath(job, outputPath);

		// Map-only, so mapper output is written straight to sequence files under outputPath.
		job.setNumReduceTasks(0);

		job.submit();
		long before = System.currentTimeMillis();
		this.testParameters.metrics = Lists.newArrayList();
		testParameters.setTestType(mapClass.getName());
		testParameters.setOutputPath(outputPath.toString());
		// Kilobytes per batch; divided by milliseconds this gives MB/s: 1000-byte records, 100 per
		// batch and 500 output records after 10000 ms give 500 * 100 / 10000 = 5.
		double mult  = ((double)testParameters.numRecordBytes * (double)testParameters.numRecordsPerBatch) / 1000;
		while(!job.isComplete())
		{
			Utils.sleep(10000);
			Counter c = job.getCounters().findCounter("org.apache.hadoop.mapred.Task$Counter", "MAP_OUTPUT_RECORDS");
		        // Time counts from submission, so each figure is an average over the run so far,
		        // not over the last interval.
		        long now = System.currentTimeMillis(); 
			double rate = c.getValue()*mult/(now-before);
			log.info("Rate MB/s "+rate);
			testParameters.metrics.add(rate);

		}
		if (job.isSuccessful())
		{
			saveParameters(conf);
		}
		else
		{
			throw new RuntimeException("Job execution failed.");
		}
	}

	/**
	 * Reads every file under outputPath, parses each value as a JSON MetricRecord and logs its
	 * durationPerRecord.
	 */
	private void processOutput(Configuration conf, Path outputPath) throws IOException {
		log.info("Processing output");
		FileSystem fs = FileSystem.get(outputPath.toUri(), conf);

		LongWritable measurementTime = new LongWritable();
		Text measurementText = new Text();
		MetricRecord metricRecord;

		Gson gson = new GsonBuilder().disableHtmlEscaping().create();

		for (FileStatus outputFileStatus : fs.listStatus(outputPath)) {
			Path outputFilePath = outputFileStatus.getPath();
			log.info("Processing " + outputFilePath);
			SequenceFile.Reader reader = new SequenceFile.Reader(fs, outputFilePath, conf);

			while (reader.next(measurementTime, measurementText)) {
				metricRecord = gson.fromJson(measurementText.toString(),MetricRecord.class);
				log.info("durationPerRecord " + metricRecord.durationPerRecord);
			}
		}
	}

	/**
	 * Writes the parameters as JSON to outputFile, including the rate metrics, test type and
	 * output path set during the run; the file system is chosen from that path's URI.
	 */
	private void saveParameters(Configuration conf) throws IOException {
		log.info("Save parameters output");

		Path resultsPath = new Path(testParameters.getOutputFile());
		FileSystem fs = FileSystem.get(resultsPath.toUri(), conf);

		FSDataOutputStream out = fs.create(resultsPath);
		out.write((new GsonBuilder().disableHtmlEscaping().create().toJson(testParameters)).getBytes());
		out.close();

	}

	/**
	 * Writes one uncompressed sequence file named by index, holding the single pair (index *
	 * multiplier, (index + 1) * multiplier), e.g. index 2 with multiplier 1000 gives 2000 and
	 * 3000.
	 */
	private void createFile(Configuration conf, Path inputPath, long index, long multiplier) throws IOException {
		FileSystem fs = FileSystem.get(conf);

		Progressable nullProgress = new NullProgressable();

		SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, new Path(inputPath, String.valueOf(index)), LongWritable.class, LongWritable.class, SequenceFile.CompressionType.NONE, null, nullProgress);

		LongWritable key = new LongWritable(index * multiplier);
		LongWritable value = new LongWritable((index + 1) * multiplier);

		writer.append(key, value);

		writer.close();

	}

}
