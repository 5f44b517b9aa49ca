/*
 * Stand-in for the cluster's metrics library (amazon.emr.metrics.MetricsSaver), which ships with
 * the cloud cluster's own software and is served by no registry. It records a measurement by
 * logging it.
 */
package amazon.emr.metrics;

import org.apache.log4j.Logger;

public class MetricsSaver {

    private static Logger log = Logger.getLogger(MetricsSaver.class);

    public static void addValue(String name, long value) {
        log.info("metric " + name + "=" + value);
    }

    /**
     * Measures the milliseconds since it was made or last reset.
     */
    public static class StopWatch {

        private long start = System.currentTimeMillis();

        public void reset() {
            start = System.currentTimeMillis();
        }

        public long elapsedTime() {
            return System.currentTimeMillis() - start;
        }
    }
}
