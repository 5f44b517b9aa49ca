/*
 * Lazily creates and caches the objects a backup run shares: a Hadoop Configuration, an
 * HBaseConnector built from this context, and Barrier locks on fixed paths. The locks and the
 * restore state are built from getConfig() on first use. So setConfiguration must come before the
 * first lock or restore-state call for them to see the new Configuration. The lazy getters for the
 * connector, the locks and the Configuration are synchronized, so concurrent first calls create
 * one instance.
 */
package emr.hbase.backup;

import emr.hbase.fs.BackupBarrier;
import emr.hbase.fs.Barrier;
import emr.hbase.fs.SharedBarrier;

import org.apache.hadoop.conf.Configuration;

public class BackupContext
{
    private HBaseConnector hBaseConnector;
    private Barrier backupLock;
    private String backupLockPath = "/backupLock";
    private Barrier masterLock;
    private String masterLockPath = "/masterLock";
    private RestoreState restoreState;

    /**
     * 240 min × 60 s × 1000 = 14,400,000 ms, which is four hours. The master-lock timeout below is
     * 10 × 1000 = 10,000 ms.
     */
    private Long backupTimeout = 240L * 60L * 1000L;
    private Long masterLockTimeout = 10L * 1000L;

    private Configuration conf;
    private String hBaseMaster;

    public synchronized String getHBaseMasterAddress()
    {
        return hBaseMaster;
    }

    public synchronized void setHBaseMaster(String hBaseMaster)
    {
        this.hBaseMaster= hBaseMaster;
    }

    public synchronized HBaseConnector getHBaseConnector()
    {
        if (hBaseConnector==null)
        {
            hBaseConnector =  new HBaseConnector(this);
        }

        return hBaseConnector;
    }

    public synchronized Barrier getBackupLock()
    {
        if (backupLock ==null)
        {
            backupLock = new Barrier(backupLockPath, getConfig());
        }

        return backupLock;
    }

    public synchronized Barrier getMasterLock()
    {
        if (masterLock ==null)
        {
            masterLock = new Barrier(masterLockPath, getConfig());
        }

        return masterLock;
    }

    /**
     * Unlike getBackupLock, each call returns a fresh Barrier on the same path, and this context
     * caches none of them.
     */
    public synchronized Barrier newBackupLock()
    {
        return new Barrier(backupLockPath, getConfig());
    }

    public synchronized Configuration getConfig()
    {
        if (conf==null)
            conf = new Configuration();

        return conf;
    }

    public synchronized void setConfiguration(Configuration conf)
    {
        this.conf = conf;
    }

    /**
     * Delegates to BackupBarrier.getInstance with this context's Configuration; nothing is stored
     * in this object.
     */
    public SharedBarrier getBarrierSingleton()
    {
        return BackupBarrier.getInstance(getConfig());
    }

    public Long getBackupTimeout()
    {
        return backupTimeout;
    }

    public void setBackupTimeout(Long backupTimeout)
    {
        this.backupTimeout = backupTimeout;
    }

    public Long getMasterLockTimeout()
    {
        return masterLockTimeout;
    }

    public void setMasterLockTimeout(Long masterLockTimeout)
    {
        this.masterLockTimeout = masterLockTimeout;
    }

    /**
     * The RestoreState is created once from getConfig() and reused on later calls.
     */
    public RestoreState getRestoreState()
    {
        if (restoreState==null)
        {
            restoreState = new RestoreState(getConfig());
        }
        return restoreState;
    }
}
