/*
 * Checks how BackupConfig turns an interval and its TimeUnit into milliseconds and into a Joda
 * Period, and which settings its incremental constructor keeps when incremental backups are
 * disabled.
 */
package emr.hbase.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.junit.Test;

public class BackupConfigTest {

    @Test
    public void intervalsFollowTheirUnitsAndFallBackToHours() {
        DateTime start = new DateTime(2026, 1, 1, 0, 0, DateTimeZone.UTC);
        BackupConfig config = new BackupConfig(start, 90, TimeUnit.MINUTES, true, "hdfs:///b", false);
        // 90 minutes is 90 * 60 * 1000 = 5,400,000 ms.
        assertEquals(90 * 60 * 1000L, config.getIntervalTimeInMilliSeconds());
        config.setTimeUnitForFullBackupInterval(TimeUnit.DAYS);
        config.setFullBackupInterval(2);
        // The unit and the interval can both be changed after construction. 2 days is 2 * 24 *
        // 3600 * 1000 = 172,800,000 ms.
        assertEquals(2 * 24 * 3600 * 1000L, config.getIntervalTimeInMilliSeconds());
        // NANOSECONDS is not a backup unit, so 5 is read as 5 hours.
        assertEquals(Period.hours(5), config.getIntervalPeriod(TimeUnit.NANOSECONDS, 5));

        BackupConfig incremental = new BackupConfig(true, 2, TimeUnit.HOURS, true, "hdfs:///b", false);
        assertEquals(2 * 3600 * 1000L, incremental.getIncrementalBackupIntervalTimeInMilliSeconds());
        assertTrue(incremental.isIncrementalBackupEnabled());

        BackupConfig ignored = new BackupConfig(false, 2, TimeUnit.HOURS, true, "hdfs:///b", true);
        // Built with incremental disabled, the config reports interval 0 and an empty backup dir,
        // yet still reports consistent.
        assertFalse(ignored.isIncrementalBackupEnabled());
        assertEquals(0, ignored.getIncrementalBackupInterval());
        assertEquals("", ignored.getBackupDir());
        assertTrue(ignored.isConsistent());
    }
}
