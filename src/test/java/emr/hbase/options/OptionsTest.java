/*
 * Tests the command-line parser. Options are registered with withArg and noArg, and parseArguments
 * then fills OptionWithArg.value and marks each SimpleOption as defined.
 */
package emr.hbase.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class OptionsTest {

    /**
     * Like assertFails, the AssertionError from fail() is not caught, so an accepted argument list
     * fails the test.
     */
    private static void assertRejected(Options options, String... args) {
        try {
            options.parseArguments(args);
            fail("accepted " + String.join(" ", args));
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void parsesValuesFlagsAndSharedNames() {
        Options options = new Options();
        OptionWithArg dir = options.withArg("--backup-dir", "Destination");
        OptionWithArg version = options.withArg("--backup-version", "Version");
        SimpleOption first = options.noArg("--restart-hbase", "Restart");
        // Registers the same name twice. One flag on the command line is expected to mark both as
        // defined.
        SimpleOption second = options.noArg("--restart-hbase", "Restart again");
        SimpleOption backup = options.noArg("--backup", "Backup");
        options.parseArguments(new String[] {"--restart-hbase", "--backup-dir", "hdfs:///b"});
        assertEquals("hdfs:///b", dir.value);
        assertTrue(first.defined() && second.defined());
        assertFalse(backup.defined());
        // Falls back to the given default because --backup-version was not passed.
        assertEquals("none", version.getValue("none"));
        // Passes silently for a given option. For a missing one it must throw with a message
        // naming that option.
        dir.require();
        try {
            version.require();
            fail("require passed for a missing option");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("--backup-version"));
        }
    }

    @Test
    public void rejectsUnknownOptionsAndMissingValues() {
        Options options = new Options();
        options.withArg("--backup-dir", "Destination");
        options.noArg("--backup", "Backup");
        assertRejected(options, "--bogus");
        // A value-taking option at the end, with no token after it, is rejected.
        assertRejected(options, "--backup-dir");
        // The next token, being an option name, is not taken as the value, so this is rejected
        // too.
        assertRejected(options, "--backup-dir", "--backup");
    }
}
