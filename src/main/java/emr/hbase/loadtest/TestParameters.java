/*
 * Parameter bean that Gson turns into JSON to carry test settings from the driver to the mappers
 * and to write the final results file. Its fields are package-private and read directly by
 * HBaseTester and SimpleMapReduceTest as well as through the accessors, so the field names are the
 * JSON keys.
 */
package emr.hbase.loadtest;

import java.util.ArrayList;

public class TestParameters {
	String masterAddress;
	String testTag;
	String testDate;
	int numRecordsPerFile;
	int numFiles;
	int numRecordsPerBatch;
	int numThreadsPerMapper;
	/**
	 * Passed to setWriteToWAL on every Put, data and marker rows alike.
	 */
	boolean writeToWall;
	int numRecordBytes;
	int numRegions;
	/**
	 * Rows per mapper thread chunk, further cut into batches of numRecordsPerBatch.
	 */
	long numRecordsPerThread;
	/**
	 * Destination of the saved JSON results; outputPath holds the job's output directory.
	 */
	String outputFile;
	/**
	 * Throughput samples in MB/s, appended by the driver while the job runs.
	 */
	ArrayList<Double> metrics;
	String testType;
	String outputPath;
	String instanceType;
	int numSlaveInstances;
	/**
	 * When true, each write batch adds a marker row and each read checks for it first.
	 */
	boolean consistentMarkers;
	/**
	 * Key range bounds set by the driver to 0 and numFiles * numRecordsPerFile;
	 * getConsistencyIndex wraps within them.
	 */
	long minIndex;
	long maxIndex;

	public boolean getConsistentMarkers() {
		return this.consistentMarkers;
	}

	public void setConsistentMarkers(boolean val) {
		this.consistentMarkers = val;
	}

	public long getMinIndex() {
		return minIndex;
	}

	public void setMinIndex(long val) {
		minIndex = val;
	}

	public long getMaxIndex() {
		return maxIndex;
	}

	public void setMaxIndex(long val) {
		maxIndex = val;
	}

	public String getMasterAddress() {
		return masterAddress;
	}

	public void setMasterAddress(String masterAddress) {
		this.masterAddress = masterAddress;
	}

	public int getNumRecordsPerFile() {
		return numRecordsPerFile;
	}

	public void setNumRecordsPerFile(int numRecordsPerFile) {
		this.numRecordsPerFile = numRecordsPerFile;
	}

	public int getNumFiles() {
		return numFiles;
	}

	public void setNumFiles(int numFiles) {
		this.numFiles = numFiles;
	}

	public int getNumRecordsPerBatch() {
		return numRecordsPerBatch;
	}

	public void setNumRecordsPerBatch(int numRecordsPerBatch) {
		this.numRecordsPerBatch = numRecordsPerBatch;
	}

	public int getNumThreadsPerMapper() {
		return numThreadsPerMapper;
	}

	public void setNumThreadsPerMapper(int numThreadsPerMapper) {
		this.numThreadsPerMapper = numThreadsPerMapper;
	}

	public boolean isWriteToWall() {
		return writeToWall;
	}

	public void setWriteToWall(boolean val) {
		writeToWall = val;
	}

	public int getNumRecordBytes() {
		return numRecordBytes;
	}

	public void setNumRecordBytes(int numRecordBytes) {
		this.numRecordBytes = numRecordBytes;
	}

	public long getNumRecordsPerThread() {
		return numRecordsPerThread;
	}

	public void setNumRecordsPerThread(long numRecordsPerThread) {
		this.numRecordsPerThread = numRecordsPerThread;
	}

	public int getNumRegions() {
		return numRegions;
	}

	public void setNumRegions(int numRegions) {
		this.numRegions = numRegions;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public String getOutputFile() {
		return this.outputFile;
	}

	public ArrayList<Double> getMetrics() {
		return metrics;
	}

	public void setMetrics(ArrayList<Double> metrics) {
		this.metrics = metrics;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String path) {
		this.outputPath = path;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}

	public int getNumSlaveInstances() {
		return numSlaveInstances;
	}

	public void setNumSlaveInstances(int num) {
		this.numSlaveInstances = num;
	}

	public String getTestTag() {
		return testTag;
	}

	public void setTestTag(String testTag) {
		this.testTag = testTag;
	}

	public String getTestDate() {
		return testDate;
	}

	public void setTestDate(String testDate) {
		this.testDate = testDate;
	}

}
