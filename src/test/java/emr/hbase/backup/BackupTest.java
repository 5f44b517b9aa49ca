/*
 * Integration tests for PerformBackup on the shared TestCluster: plain and consistent full
 * backups, incremental backups checked against their manifests, a restore after HBase is stopped,
 * and starting the master. Each backup lands in a timestamp-named folder under its target dir,
 * next to a Manifest.gz that S3DistCp's loader reads into a map keyed by relative path. The
 * helpers list folders recursively as relative paths, so the lists can be matched against manifest
 * keys and against files under /hbase. All tests share one cluster, so each one uses its own table
 * and backup dir.
 */
package emr.hbase.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.elasticmapreduce.s3distcp.ManifestEntry;
import com.amazon.elasticmapreduce.s3distcp.S3DistCp.S3DistCpOptions;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.junit.BeforeClass;
import org.junit.Test;

public class BackupTest {

    private static FileSystem fs;

    @BeforeClass
    public static void startCluster() throws Exception {
        TestCluster.start();
        fs = FileSystem.get(TestCluster.conf);
    }

    /** The newest backup folder under dir. */
    private static Path newestVersion(String dir) throws Exception {
        FileStatus[] versions = fs.listStatus(new Path(dir));
        // The last listed entry is taken as the newest. Names of eight digits, T, six digits and Z
        // sort in time order.
        Path newest = versions[versions.length - 1].getPath();
        // If anything other than a version folder sits last, the test fails and shows that name.
        assertTrue(newest.getName(), newest.getName().matches("\\d{8}T\\d{6}Z"));
        return newest;
    }

    private static Map<String, ManifestEntry> manifest(Path version) {
        return S3DistCpOptions.loadManifest(new Path(version, "Manifest.gz"), TestCluster.conf);
    }

    /**
     * Adds only files, each with its path relative to the starting dir and parts joined by '/', as
     * in table/region/fam1/file. Directories are walked but not added.
     */
    private static List<String> files(Path dir, String prefix, List<String> into) throws Exception {
        for (FileStatus status : fs.listStatus(dir)) {
            String name = prefix + status.getPath().getName();
            if (status.isDir()) {
                files(status.getPath(), name + "/", into);
            } else {
                into.add(name);
            }
        }
        return into;
    }

    /**
     * Returns the first path under the table's dir that lies in a fam1 folder, or null if none
     * does. Test tables have only family fam1, so a match is a store file.
     */
    private static String storeFileOf(String table, Iterable<String> paths) {
        for (String path : paths) {
            if (path.startsWith(table + "/") && path.contains("/fam1/")) {
                return path;
            }
        }
        return null;
    }

    @Test
    public void fullBackupsPlainAndConsistentCopyTheRootWithAManifest() throws Exception {
        BackupContext context = TestCluster.context();
        TestCluster.createFlushedTable(context, "fullTable", 10);
        for (boolean consistent : new boolean[] {false, true}) {
            String dir = "hdfs:///full-" + consistent;
            new PerformBackup(context).backup(dir, consistent);
            // Each run writes into a new dir, so exactly one version folder must exist.
            assertEquals(1, fs.listStatus(new Path(dir)).length);
            Path version = newestVersion(dir);
            List<String> copied = files(version, "", new ArrayList<String>());
            assertTrue(copied.contains("Manifest.gz"));
            String storeFile = storeFileOf("fullTable", copied);
            assertNotNull("no store file in " + copied, storeFile);
            // Every copied file except Manifest.gz counts toward the manifest's size, so the
            // counts must match.
            assertEquals(copied.size() - 1, manifest(version).size());
            // Every file under /hbase/fullTable must appear in the backup under the same relative
            // path, with the manifest holding its current length.
            for (String tableFile : files(new Path("/hbase/fullTable"), "fullTable/", new ArrayList<String>())) {
                assertTrue(tableFile, copied.contains(tableFile));
                assertEquals(fs.getFileStatus(new Path("/hbase/" + tableFile)).getLen(),
                        manifest(version).get(tableFile).size);
            }
        }
    }

    @Test
    public void incrementalBackupCopiesOnlyNewFilesAndListsThemAll() throws Exception {
        BackupContext context = TestCluster.context();
        TestCluster.createFlushedTable(context, "incTable", 5);
        // With no backup yet, an incremental backup is a full one.
        new PerformBackup(context).incrementalBackup("hdfs:///inc", false);
        Path first = newestVersion("hdfs:///inc");
        Map<String, ManifestEntry> firstManifest = manifest(first);
        String oldStoreFile = storeFileOf("incTable", files(first, "", new ArrayList<String>()));
        assertNotNull(oldStoreFile);

        // Waits over a second so that the second folder name, which has one-second resolution,
        // differs from the first.
        Thread.sleep(1100);
        HTable table = context.getHBaseConnector().newTable("incTable");
        context.getHBaseConnector().putTestRow(table, 100);
        table.close();
        // The flush puts the new row into a new store file, which the second backup has to copy.
        context.getHBaseConnector().getAdmin().flush("incTable");
        new PerformBackup(context).incrementalBackup("hdfs:///inc", false);
        Path second = newestVersion("hdfs:///inc");
        assertFalse(second.equals(first));

        Map<String, ManifestEntry> secondManifest = manifest(second);
        List<String> copied = files(second, "", new ArrayList<String>());
        copied.remove("Manifest.gz");
        // A copied file passes only if the first manifest lacks it or lists it with another size.
        // An unchanged file that was copied again fails here.
        for (String path : copied) {
            ManifestEntry old = firstManifest.get(path);
            assertTrue(path + " was copied again", old == null || old.size != secondManifest.get(path).size);
        }
        // The old store file was not copied again, yet the second manifest still lists it. The
        // manifest therefore covers the whole root, not just the copied files.
        assertTrue(secondManifest.containsKey(oldStoreFile));
        assertFalse(copied.contains(oldStoreFile));
        List<String> newStoreFiles = new ArrayList<String>(copied);
        newStoreFiles.remove(oldStoreFile);
        assertNotNull("no new store file in " + copied, storeFileOf("incTable", newStoreFiles));
        assertTrue(secondManifest.keySet().containsAll(copied));
    }

    @Test
    public void stopHBaseThenRestoreBringsBackTheBackedUpRows() throws Exception {
        BackupContext context = TestCluster.context();
        TestCluster.createFlushedTable(context, "restoreTable", 3);
        new PerformBackup(context).backup("hdfs:///restore", false);
        HTable table = context.getHBaseConnector().newTable("restoreTable");
        Put put = new Put("one-0".getBytes());
        put.add("fam1".getBytes(), "col1".getBytes(), "changed".getBytes());
        table.put(put);
        table.close();

        // Records whether HBase has been brought back, so the finally block can restart it for
        // later tests if an assertion fails first.
        boolean started = false;
        try {
            // After restartHBase, HBase must be down: no live region server threads and no live
            // master threads.
            new PerformBackup(context).restartHBase();
            assertTrue(TestCluster.hbase.getLiveRegionServerThreads().isEmpty());
            assertTrue(TestCluster.hbase.getLiveMasterThreads().isEmpty());

            // A backup whose manifest lists no files leaves nothing to move into the root's place.
            new GZIPOutputStream(fs.create(new Path("/restore-empty/20000101T000000Z/Manifest.gz"))).close();
            try {
                // A restore from the manifest with no entries must throw a RuntimeException.
                new PerformBackup(TestCluster.context()).restore("hdfs:///restore-empty", null);
                fail("a restore that left no root succeeded");
            } catch (RuntimeException expected) {
            }

            BackupContext restoreContext = TestCluster.context();
            // The real restore must mark the context's restore state as initiated. The flag is
            // cleared before HBase starts again.
            new PerformBackup(restoreContext).restore("hdfs:///restore", null);
            assertTrue(restoreContext.getRestoreState().isRestoreInitiated());
            restoreContext.getRestoreState().setRestoreInitiated(false);

            TestCluster.startHBase();
            started = true;
            table = TestCluster.context().getHBaseConnector().newTable("restoreTable");
            // The row one-0 was changed after the backup. Once restored it must hold value0 again.
            assertEquals("value0", new String(table.get(new Get("one-0".getBytes())).getValue(
                    "fam1".getBytes(), "col1".getBytes())));
            table.close();
        } finally {
            if (!started) {
                TestCluster.startHBase();
            }
        }
    }

    @Test
    public void startMasterWritesOneToTheRunFile() throws Exception {
        // The run file's path is fixed. Its parent dirs are made and any old file is removed, so
        // the assertion sees only what startHMaster writes.
        File runFile = new File("/mnt/var/run/hbase/run-hbase-master");
        runFile.getParentFile().mkdirs();
        runFile.delete();
        new PerformBackup(TestCluster.context()).startHMaster();
        assertEquals("1", Files.toString(runFile, Charsets.UTF_8));
    }
}
