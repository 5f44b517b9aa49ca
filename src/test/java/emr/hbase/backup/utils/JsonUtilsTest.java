/*
 * Round-trips a BackupConfig through the Gson from JsonUtils.createGson. It checks that the
 * DateTime and TimeUnit fields come back equal and that re-serializing gives the same JSON.
 */
package emr.hbase.backup.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import emr.hbase.backup.BackupConfig;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void backupConfigSurvivesTheJsonRoundTrip() {
        Gson gson = JsonUtils.createGson();
        // The fixed instant 1234567 ms after the epoch and the time three hours back make the
        // DateTime fields differ, so a field mix-up would show.
        BackupConfig config = new BackupConfig(DateTime.now(), true, "hdfs:///backups", 2, TimeUnit.MINUTES,
                1, TimeUnit.DAYS, new DateTime(1234567L), DateTime.now().minusHours(3), true);
        String json = gson.toJson(config);
        BackupConfig back = gson.fromJson(json, BackupConfig.class);
        assertEquals(config.getBackupStartTime(), back.getBackupStartTime());
        assertEquals(config.getLastBackupStartTime(), back.getLastBackupStartTime());
        assertEquals(config.getLastIncrementalBackupStartTime(), back.getLastIncrementalBackupStartTime());
        assertEquals(TimeUnit.DAYS, back.getTimeUnitForIncrementalBackupInterval());
        // Comparing the JSON text also covers fields that are not asserted one by one.
        assertEquals(json, gson.toJson(back));
    }
}
