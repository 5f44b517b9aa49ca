/*
 * Tests Main's option handling: the help text, how interval units and start times are parsed, and
 * where the master's address comes from. MAIN is built once. Its parsing methods get OptionWithArg
 * values from option(), which registers a single --value option and parses it only when a value is
 * passed. option() with no argument therefore gives an option that is not defined.
 */
package emr.hbase.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emr.hbase.fs.Utils;
import emr.hbase.options.OptionWithArg;
import emr.hbase.options.Options;

import java.lang.reflect.Field;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class MainTest {

    /**
     * Every option Main is expected to register. Each must occur exactly once in the help text.
     */
    private static final String[] OPTIONS = {"--hbase-master", "--lock-test", "--read-test", "--write-test",
        "--fs-test", "--break-locks", "--dump-zk", "--restart-hbase", "--backup", "--incremental", "--backup-dir",
        "--backup-version", "--consistent", "--restore", "--start-master", "--help", "--set-scheduled-backup",
        "--start-time", "--full-backup-time-interval", "--full-backup-time-unit",
        "--incremental-backup-time-interval", "--incremental-backup-time-unit", "--disable-full-backups",
        "--disable-incremental-backups", "--num-files", "--num-records-per-file", "--num-record-bytes",
        "--num-records-per-batch", "--num-threads-per-mapper", "--num-records-per-thread", "--num-regions",
        "--write-to-wall", "--output-file", "--instance-type", "--num-slave-instances", "--test-tag",
        "--consistency-marker"};

    /** A Main that was given only the master's address, and so ran no job. */
    private static final Main MAIN = new Main(new String[] {"--hbase-master", "127.0.0.1"});

    private static OptionWithArg option(String... value) {
        Options options = new Options();
        OptionWithArg option = options.withArg("--value", "");
        if (value.length > 0) {
            options.parseArguments(new String[] {"--value", value[0]});
        }
        return option;
    }

    @Test
    public void helpListsEveryOptionOnce() throws Exception {
        Field field = Main.class.getDeclaredField("options");
        field.setAccessible(true);
        String help = ((Options) field.get(MAIN)).helpText();
        for (String name : OPTIONS) {
            // A name followed by one whitespace splits the help into two pieces only if it occurs
            // once. The appended space covers a name at the very end. The required whitespace also
            // keeps --backup from matching inside --backup-dir.
            assertEquals(name, 2, (help + " ").split(name + "[\\s]").length);
        }
        assertTrue(help.contains("Perform a backup"));
    }

    @Test
    public void intervalUnitsAreExactSpellingsAndDefaultToHours() {
        // Spellings are matched exactly: m and Minutes give minutes, hour gives hours and d gives
        // days. An option that is not defined gives hours.
        assertEquals(TimeUnit.MINUTES, MAIN.getIntervalTimeUnit(option("m")));
        assertEquals(TimeUnit.MINUTES, MAIN.getIntervalTimeUnit(option("Minutes")));
        assertEquals(TimeUnit.HOURS, MAIN.getIntervalTimeUnit(option("hour")));
        assertEquals(TimeUnit.DAYS, MAIN.getIntervalTimeUnit(option("d")));
        assertEquals(TimeUnit.HOURS, MAIN.getIntervalTimeUnit(option()));
        // Upper-case M and an unknown word such as weeks must throw
        // UnknownFormatConversionException instead of falling back to hours.
        for (String unit : new String[] {"M", "weeks"}) {
            try {
                MAIN.getIntervalTimeUnit(option(unit));
                fail(unit);
            } catch (UnknownFormatConversionException expected) {
            }
        }
    }

    @Test
    public void startTimeIsNowWhenAbsentOrNowAndOtherwiseIsoText() {
        DateTime now = DateTime.now();
        // The given now is returned unchanged when the option is absent or reads now.
        assertEquals(now, MAIN.getBackupStartTime(option(), now));
        assertEquals(now, MAIN.getBackupStartTime(option("now"), now));
        // ISO text is compared by millis, because the parsed DateTime may carry a zone other than
        // UTC.
        assertEquals(new DateTime(2026, 1, 2, 3, 4, 5, DateTimeZone.UTC).getMillis(),
                MAIN.getBackupStartTime(option("2026-01-02T03:04:05Z"), now).getMillis());
        try {
            MAIN.getBackupStartTime(option("tomorrow"), now);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void masterAddressComesFromTheInstanceMetadataUnlessGiven() throws Exception {
        TestCluster.start();
        // A given address is used as it stands. An absent option takes the address from the
        // metadata server TestCluster starts, which answers 127.0.0.1. localhost also ends up as
        // 127.0.0.1.
        assertEquals("hbase-master-host", Utils.getHBaseMaster(option("hbase-master-host")));
        assertEquals("127.0.0.1", Utils.getHBaseMaster(option()));
        assertEquals("127.0.0.1", Utils.getHBaseMaster(option("localhost")));
        try {
            // The metadata server answers only local-ipv4, so asking for the instance id must
            // fail. The message must name the requested URL, which is emr.hbase.ec2MetadataUrl
            // plus meta-data/instance-id.
            new Ec2MetaData().getInstanceId();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                    System.getProperty("emr.hbase.ec2MetadataUrl") + "meta-data/instance-id"));
        }
    }
}
