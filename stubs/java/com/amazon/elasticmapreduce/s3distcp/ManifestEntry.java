/*
 * Stand-in for ManifestEntry of the cluster's copy tool (com.amazon.elasticmapreduce.s3distcp),
 * which ships with the cloud cluster's own software and is served by no registry. One file of a
 * backup: its path relative to the backup, where its bytes lie, and its size.
 */
package com.amazon.elasticmapreduce.s3distcp;

public class ManifestEntry {

    public final String path;
    public final String location;
    public final long size;

    public ManifestEntry(String path, String location, long size) {
        this.path = path;
        this.location = location;
        this.size = size;
    }
}
