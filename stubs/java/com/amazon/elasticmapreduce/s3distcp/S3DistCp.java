/*
 * Stand-in for the cluster's copy tool S3DistCp (com.amazon.elasticmapreduce.s3distcp), which
 * ships with the cloud cluster's own software and is served by no registry. Unlike the tool, it
 * does not run a MapReduce job: it copies in this process through Hadoop's FileSystem, so any
 * scheme (hdfs://, file://, ...) works on both sides.
 *
 * A copy takes every file under the source folder to the same relative path under the
 * destination, except a file that the previous manifest lists with the same size: that one is not
 * copied again and its old entry, which says where its bytes lie, goes into the new manifest. The
 * manifest is gzip text, one line per file: relative path, location of the bytes, size, separated
 * by tabs. With copyFromManifest, exactly the files of the given manifest are copied, each from
 * where its entry says, and no manifest is written.
 */
package com.amazon.elasticmapreduce.s3distcp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class S3DistCp {

    private static Logger log = Logger.getLogger(S3DistCp.class);

    private Configuration conf;

    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public void run(S3DistCpOptions options) {
        try {
            Path dest = new Path(options.dest);
            FileSystem destFs = dest.getFileSystem(conf);
            dest = destFs.makeQualified(dest);
            Map<String, ManifestEntry> manifest = new TreeMap<String, ManifestEntry>();
            if (options.copyFromManifest) {
                for (ManifestEntry entry : options.previousManifest.values()) {
                    copy(new Path(entry.location), new Path(dest, entry.path), destFs);
                }
            } else {
                Path src = new Path(options.srcPath);
                FileSystem srcFs = src.getFileSystem(conf);
                src = srcFs.makeQualified(src);
                copyTree(srcFs, src, "", dest, destFs, options.previousManifest, manifest);
            }
            if (options.manifestPath != null) {
                Writer out = new OutputStreamWriter(new GZIPOutputStream(
                        destFs.create(new Path(dest, options.manifestPath))), "UTF-8");
                try {
                    for (ManifestEntry entry : manifest.values()) {
                        out.write(entry.path + "\t" + entry.location + "\t" + entry.size + "\n");
                    }
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Copy from " + options.srcPath + " to " + options.dest + " failed", e);
        }
    }

    private void copyTree(FileSystem srcFs, Path dir, String relativeDir, Path dest, FileSystem destFs,
            Map<String, ManifestEntry> previous, Map<String, ManifestEntry> manifest) throws Exception {
        for (FileStatus status : srcFs.listStatus(dir)) {
            String relative = relativeDir + status.getPath().getName();
            if (status.isDir()) {
                copyTree(srcFs, status.getPath(), relative + "/", dest, destFs, previous, manifest);
                continue;
            }
            ManifestEntry old = previous == null ? null : previous.get(relative);
            if (old != null && old.size == status.getLen()) {
                manifest.put(relative, old);
                continue;
            }
            Path target = new Path(dest, relative);
            copy(status.getPath(), target, destFs);
            manifest.put(relative, new ManifestEntry(relative, target.toString(), status.getLen()));
        }
    }

    private void copy(Path src, Path target, FileSystem destFs) throws Exception {
        log.debug("Copy " + src + " to " + target);
        if (!FileUtil.copy(src.getFileSystem(conf), src, destFs, target, false, true, conf)) {
            throw new RuntimeException("Unable to copy " + src + " to " + target);
        }
    }

    public static class S3DistCpOptions {

        private String srcPath;
        private String dest;
        private Map<String, ManifestEntry> previousManifest;
        private boolean copyFromManifest;
        private String manifestPath;

        public void setSrcPath(String srcPath) {
            this.srcPath = srcPath;
        }

        public void setDest(String dest) {
            this.dest = dest;
        }

        public void setPreviousManifest(Map<String, ManifestEntry> previousManifest) {
            this.previousManifest = previousManifest;
        }

        public void setCopyFromManifest(boolean copyFromManifest) {
            this.copyFromManifest = copyFromManifest;
        }

        /**
         * A file name under the destination.
         */
        public void setManifestPath(String manifestPath) {
            this.manifestPath = manifestPath;
        }

        /**
         * Reads a manifest into a map keyed by relative path; throws when it cannot be read.
         */
        public static Map<String, ManifestEntry> loadManifest(Path manifest, Configuration conf) {
            Map<String, ManifestEntry> entries = new TreeMap<String, ManifestEntry>();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(
                        manifest.getFileSystem(conf).open(manifest)), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        String[] fields = line.split("\t");
                        entries.put(fields[0], new ManifestEntry(fields[0], fields[1], Long.parseLong(fields[2])));
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to load manifest " + manifest, e);
            }
            return entries;
        }
    }
}
