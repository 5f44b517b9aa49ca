/*
 * Command-line entry point: the constructor declares every option, parses the arguments and then
 * runs each requested action in a fixed order. The order is break locks, lock test, file-system
 * test, backup, restart, restore, start master, ZooKeeper dump, write test, read test and finally
 * backup scheduling. Load-test parameters are built on every run from their options or defaults.
 * Any Throwable in this sequence is logged as fatal and the process exits with -1.
 */
package emr.hbase.backup;

import emr.hbase.fs.Utils;
import emr.hbase.loadtest.SimpleMapReduceTest;
import emr.hbase.loadtest.TestParameters;
import emr.hbase.options.OptionWithArg;
import emr.hbase.options.Options;
import emr.hbase.options.SimpleOption;

import java.util.Arrays;
import java.util.UUID;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class Main {

    private static Logger log = Logger.getLogger(Main.class);

    private Options options;
    private BackupContext backupContext;

    /**
     * Accepted spellings for getIntervalTimeUnit; matching is exact, so letter case matters.
     */
    String[] mins = {"m", "Minute", "Minutes", "minute", "minutes"};
    String[] hours = {"h", "Hour", "Hours", "hour", "hours"};
    String[] days = {"d", "Day", "Days", "day", "days"};

    Main(String[] args) {
        this.backupContext = new BackupContext();
        this.options = new Options();



        OptionWithArg hbaseMasterOption = options.withArg("--hbase-master", "Internal ip address of the master node");
        SimpleOption testLocksOption = options.noArg("--lock-test","Perform a locks test");
        SimpleOption readTestOption = options.noArg("--read-test","Read test");
        SimpleOption writeTestOption = options.noArg("--write-test","Write test");
        SimpleOption fsTestOption = options.noArg("--fs-test","Blockable File System test");
        SimpleOption breakLocksOption = options.noArg("--break-locks","Break all deadlocks on the mutex");
        SimpleOption dumpZkStateOption = options.noArg("--dump-zk","Dump zookeeper state");
        SimpleOption restartOption = options.noArg("--restart-hbase","Restart HBase");
        SimpleOption backupOption = options.noArg("--backup","Perform a backup");
        SimpleOption incrementalBackupOption = options.noArg("--incremental","Perform a backup");
        OptionWithArg backupDirOption = options.withArg("--backup-dir", "Destination for the backup files");
        OptionWithArg backupVersionOption = options.withArg("--backup-version", "Destination for the backup files");
        SimpleOption consistentBackupOption = options.noArg("--consistent", "Block writes to get consistency at start of backup");



        SimpleOption restoreOption = options.noArg("--restore","Restore a backup");
        SimpleOption startMasterOption = options.noArg("--start-master","Start the HBase Master Node");
        SimpleOption helpOption = options.noArg("--help","Print help");
        // Parsed with Boolean.parseBoolean, so only "true" in any letter case enables scheduling;
        // every other value takes the disable branch.
        OptionWithArg scheduleBackupOption = options.withArg("--set-scheduled-backup","Boolean: Enable or disable scheduled regular backups");
        OptionWithArg backupStartTimeOption = options.withArg("--start-time","Startime for first backup in ISO DateTime format. You can also specify 'now'");
        OptionWithArg fullBackupIntervalOption = options.withArg("--full-backup-time-interval","Time difference between two full backups");
        OptionWithArg fullBackupIntervalTimeUnitOption = options.withArg("--full-backup-time-unit","TimeUnit Terminology: \n" +
                "m, Minute, Minutes, minute, minutes or\n"+"h, Hour, Hours, hour, hours or\n" +"d, Day, Days, day, days");
        OptionWithArg incrementalBackupIntervalOption = options.withArg("--incremental-backup-time-interval","Time difference between two incremental backups");
        OptionWithArg incrementalBackupIntervalTimeUnitOption = options.withArg("--incremental-backup-time-unit","TimeUnit Terminology: \n" +
                "m, Minute, Minutes, minute, minutes or\n"+"h, Hour, Hours, hour, hours or\n" + "d, Day, Days, day, days");
        SimpleOption disableFullBackupOption = options.noArg("--disable-full-backups","Disables the periodic scheduled full backups");
        SimpleOption disableIncrementalBackupOption = options.noArg("--disable-incremental-backups","Disables the periodic incremental full backups");
        OptionWithArg numFilesOption = options.withArg("--num-files","Test parameter");
        OptionWithArg numRecordsPerFileOption = options.withArg("--num-records-per-file","Test parameter");
        OptionWithArg numRecordsBytesOption = options.withArg("--num-record-bytes","Test parameter");
        OptionWithArg  numRecordsPerBatchOption = options.withArg("--num-records-per-batch","Test parameter");
        OptionWithArg numThreadsPerMapperOption = options.withArg("--num-threads-per-mapper","Test parameter");
        OptionWithArg numRecordsPerThreadOption = options.withArg("--num-records-per-thread","Test parameter");
        OptionWithArg numRegionsOption = options.withArg("--num-regions","Test parameter");
        SimpleOption writeToWallOption = options.noArg("--write-to-wall","Test parameter");
        OptionWithArg outputResultsOption = options.withArg("--output-file","Test parameter");
        OptionWithArg instanceTypeOption = options.withArg("--instance-type","Test parameter");
        OptionWithArg numSlaveInstancesOption = options.withArg("--num-slave-instances","Test parameter");
        OptionWithArg testTagOption = options.withArg("--test-tag","Test parameter");
        SimpleOption consistencyMarkersOption = options.noArg("--consistency-marker","Test parameter"); //defaults to false




        try {
            // Options are declared before parsing so that the parser can recognise them.
            this.options.parseArguments(args);

            // Help exits with status 0 before the master address is looked up or any action runs.
            if (helpOption.defined()){
                System.out.println(this.options.helpText());
                System.exit(0);

            }
            this.backupContext.setHBaseMaster(Utils.getHBaseMaster(hbaseMasterOption));

            if (breakLocksOption.defined()){
                new LockTest(backupContext).breakLocks();
            }

            if (testLocksOption.defined()){
                new LockTest(backupContext).testLocks();
            }
            if (fsTestOption.defined()){
                new BlockableFileSystemTest(backupContext).testBlockableFileSystem();
            }
            // A backup needs --backup-dir; --consistent is passed through as a flag to either the
            // full or the incremental call.
            if (backupOption.defined()){
                backupDirOption.require();
                if (incrementalBackupOption.defined())
                    new PerformBackup(backupContext).incrementalBackup(backupDirOption.value,consistentBackupOption.defined());
                else
                    new PerformBackup(backupContext).backup(backupDirOption.value,consistentBackupOption.defined());
            }
            else if (incrementalBackupOption.defined()){
                // This exit happens after any lock or file-system test earlier in the sequence has
                // already run.
                log.error("--incremental must be specified with --backup");
                System.exit(-1);

            }

            if (restartOption.defined()){
                new PerformBackup(backupContext).restartHBase();
            }

            if (restoreOption.defined()){
                // Restore needs --backup-dir; the version comes straight from the option.
                backupDirOption.require();
                new PerformBackup(backupContext).restore(backupDirOption.value,backupVersionOption.value);

            }

            if (startMasterOption.defined()){
                new PerformBackup(backupContext).startHMaster();
            }

           // Built on every run, even when no test is requested. A non-integer in any numeric
           // option throws NumberFormatException, which ends the run through the fatal handler.
           // With defaults that means 20 files of 100000 records of 1024 bytes each.
           TestParameters testParameters = new TestParameters();
            testParameters.setTestDate(String.valueOf(System.currentTimeMillis()));
            testParameters.setTestTag(testTagOption.getValue("none"));
            testParameters.setMasterAddress(Utils.getHBaseMaster(hbaseMasterOption));
            testParameters.setNumFiles(Integer.valueOf(numFilesOption.getValue("20")));
            testParameters.setNumRecordsPerFile(Integer.valueOf(numRecordsPerFileOption.getValue("100000")));
            testParameters.setNumRecordBytes(Integer.valueOf(numRecordsBytesOption.getValue("1024")));
            testParameters.setNumRecordsPerBatch(Integer.valueOf(numRecordsPerBatchOption.getValue("50")));
            testParameters.setNumThreadsPerMapper(Integer.valueOf(numThreadsPerMapperOption.getValue("20")));
            testParameters.setWriteToWall(writeToWallOption.defined());
            testParameters.setNumRecordsPerThread(Integer.valueOf(numRecordsPerThreadOption.getValue("400")));
            testParameters.setNumRegions(Integer.valueOf(numRegionsOption.getValue("10")));
            // The default path carries a random UUID, so each run writes to a distinct results
            // file.
            testParameters.setOutputFile(outputResultsOption.getValue("hdfs:///testResults/"+ UUID.randomUUID().toString()));
            testParameters.setInstanceType(instanceTypeOption.getValue("unknown"));
            testParameters.setNumSlaveInstances(Integer.valueOf(numSlaveInstancesOption.getValue("4")));
            testParameters.setConsistentMarkers(consistencyMarkersOption.defined());


            if (dumpZkStateOption.defined()){
                // The connection is opened, used to list the tree from the root and closed again.
                ZooKeeperConnection zk = new ZooKeeperConnection(backupContext.getHBaseMasterAddress());
                zk.listNodes("/");
                zk.close();
            }

            if (writeTestOption.defined()){
                SimpleMapReduceTest test = new SimpleMapReduceTest(testParameters);
                test.runTestJob(SimpleMapReduceTest.WriteMap.class);
            }

            if (readTestOption.defined()){

                SimpleMapReduceTest test = new SimpleMapReduceTest(testParameters);
                test.runTestJob(SimpleMapReduceTest.ReadMap.class);

            }



            // When enabled, a backup directory is required, and each of the full and incremental
            // schedules is configured only if its interval option is given.
            if (scheduleBackupOption.defined()){
                ScheduleBackup scheduleBackup = new ScheduleBackup();
                if (Boolean.parseBoolean(scheduleBackupOption.value)){

                    backupDirOption.require();

                    // Captured once so that full and incremental schedules given "now", or no
                    // start time, share one identical start.
                    DateTime currentTime =  DateTime.now();

                    if (fullBackupIntervalOption.defined()){
                        BackupConfig backupConfig;
                        try{
                            backupConfig = new BackupConfig(Integer.parseInt(fullBackupIntervalOption.value),
                                    getIntervalTimeUnit(fullBackupIntervalTimeUnitOption),true,backupDirOption.value,consistentBackupOption.defined());
                        }
                        catch (NumberFormatException e){
                            // The error is logged and rethrown, so the outer handler exits with
                            // -1.
                            log.error("The value passed for backupInterval option is not an Integer");
                            throw e;
                        }
                        backupConfig.setBackupStartTime(getBackupStartTime(backupStartTimeOption, currentTime));
                        scheduleBackup.configureFullBackup(backupConfig);

                    }

                    if (incrementalBackupIntervalOption.defined()){
                        BackupConfig incrementalBackupConfig;

                        try{
                            incrementalBackupConfig = new BackupConfig(true,
                                    Integer.parseInt(incrementalBackupIntervalOption.value),
                                    getIntervalTimeUnit(incrementalBackupIntervalTimeUnitOption),true,backupDirOption.value,consistentBackupOption.defined());

                        }
                        catch (NumberFormatException e){
                            log.error("The value passed for incrementalBackupInterval option is not an Integer");
                            throw e;
                        }
                        incrementalBackupConfig.setBackupStartTime(getBackupStartTime(backupStartTimeOption, currentTime));
                        scheduleBackup.configureIncrementalBackup(incrementalBackupConfig);
            }

        }
             else {
                // With scheduling disabled, only the explicitly requested disable flags are
                // applied.
                if(disableFullBackupOption.defined())
                    scheduleBackup.disableFullBackup();
                if(disableIncrementalBackupOption.defined())
                    scheduleBackup.disableIncrementalBackup();
            }
                // Runs after either branch.
                scheduleBackup.close();
           }


        }
        catch (Throwable e){
            // Catches Throwable, so errors as well as exceptions end the process with status -1.
            log.fatal("Exception raised in main",e);
            System.exit(-1);
        }


    }

    /**
     * Defaults to HOURS when no unit is given; otherwise the value must match one spelling
     * exactly. "Days" gives DAYS, while "HOURS" matches none and throws
     * UnknownFormatConversionException.
     */
    TimeUnit getIntervalTimeUnit(OptionWithArg intervalTimeUnitOption){
        TimeUnit intervalTimeUnit = TimeUnit.HOURS;
        if (intervalTimeUnitOption.defined()){
            String unit = intervalTimeUnitOption.value;
            if (Arrays.asList(days).contains(unit))
                intervalTimeUnit = TimeUnit.DAYS;
            else if (Arrays.asList(mins).contains(unit))
                intervalTimeUnit = TimeUnit.MINUTES;
            else if (Arrays.asList(hours).contains(unit))
                intervalTimeUnit = TimeUnit.HOURS;
            else {
                log.error("Unknow Input format. use m, Minute, Minutes, minute, minutes or\n" +
                        "h, Hour, Hours, hour, hours or\n" +
                        "d, Day, Days, day, days \n");
                throw new UnknownFormatConversionException(unit);
            }
        }
        return intervalTimeUnit;
    }

    /**
     * Returns currentTime for "now" or an absent option; any other value is parsed with Joda's ISO
     * date-time parser, which throws IllegalArgumentException on a malformed string.
     */
    DateTime getBackupStartTime(OptionWithArg backupStartTimeOption, DateTime currentTime){
        if ( backupStartTimeOption.defined()){
            if (backupStartTimeOption.value.equals("now"))
                return currentTime;
            else
                return ISODateTimeFormat.dateTimeParser().parseDateTime(backupStartTimeOption.value);
        }
        else {
            return currentTime;
        }
    }



    /**
     * All the work happens in the constructor.
     */
    public static void main(String[] args) {
        new Main(args);
    }





}
