package emr.hbase.backup;

/**
 * BackupHelper is a parent class which is extended by
 * backup related classes. The class is mainly used to make information
 * such as backup context available across classes.
 */

public class BackupHelper
{
   /**
    * Package-visible so subclasses in this package read the context directly.
    */
   BackupContext backupContext;

   BackupHelper(BackupContext backupContext)
   {
      this.backupContext = backupContext;
   } 

   public BackupContext getBackupContext()
   {
      return backupContext;
   }
     
   public void setBackupContext(BackupContext backupContext)
   {
      this.backupContext = backupContext;
   } 

}
