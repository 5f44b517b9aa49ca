package emr.hbase.backup.metrics;

/**
 * Prints the backup metrics JSON, as a cluster's monitoring asks for it.
 */
public class PrintBackupMetrics {

  public static void main(String[] args) throws Exception {
    // The metrics JSON is the only thing written to standard output.
    System.out.println(CalculateBackupMetrics.getInstance().calculateMetrics());
  }
}
