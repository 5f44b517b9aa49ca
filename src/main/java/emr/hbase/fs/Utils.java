/*
 * Static helpers for JSON serialization with Gson, assertions that throw RuntimeException,
 * resolving the HBase master address, and deadline arithmetic for waits on a monitor. Timeouts are
 * relative milliseconds and expire times are absolute epoch milliseconds; getExpireTime and
 * getTimeout convert between them, and waitAndExpire pairs a bounded wait with a deadline check.
 * Callers must hold the lock object's monitor before any wait.
 */
package emr.hbase.fs;

import com.google.gson.GsonBuilder;

import emr.hbase.backup.Ec2MetaData;
import emr.hbase.backup.HBaseConnector;
import emr.hbase.options.OptionWithArg;

import org.apache.log4j.Logger;

public class Utils {
  private static Logger log = Logger.getLogger(HBaseConnector.class);

  public static String serialize(Object o) {
    return new GsonBuilder().disableHtmlEscaping().create().toJson(o);
  }
  
  public static void assertTrue(boolean value) {
    if (!value)
      throw new RuntimeException("Assertion failed");
  }
  
  public static void assertFalse(boolean value) {
    if (value)
      throw new RuntimeException("Assertion failed");
  }
  
  public static String getHBaseMaster() {
    try {
      String address = new Ec2MetaData().getPrivateIp();
      log.info("Setting hbase-master to be " + address);
      return address;
    } catch (Exception e) {
      throw new RuntimeException("Unable to obtain localhost address");
    }
  }

  public static String getHBaseMaster(OptionWithArg hbaseMasterOption) {
    // An option set to "localhost" is treated like an unset one, so the private IP from instance
    // metadata is used instead.
    if (hbaseMasterOption.defined() && !hbaseMasterOption.value.equals("localhost")) {
      return hbaseMasterOption.value;  
    } else {
      try {
        String address = new Ec2MetaData().getPrivateIp();
        log.info("Setting hbase-master to be " + address);
        return address;
      } catch (Exception e) {
        throw new RuntimeException("Unable to obtain localhost address");
      }
    }
  }
  
  public static void sleep(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      throw new RuntimeException("Interupted");
    }
  }
  
  /**
   * Checks if the operation has exceeded the maximum timeout.
   * 
   */
  public static void throwIfExpired(long expireTime, String msg) {
    if (System.currentTimeMillis() > expireTime)
      throw new RuntimeException("Timeout while performing operation, expireTime=" + expireTime + " msg=" + msg);
  }

  public static long getTimeout(long expireTime) {
    // Goes negative once the deadline has passed; for example expireTime 10000 at now 10500 gives
    // -500.
    return expireTime - System.currentTimeMillis();
  }

  /**
   * The maximum deadline to finish the operation.
   * 
   */
  public static long getExpireTime(long timeout) {
    return System.currentTimeMillis() + timeout;
  }
  
  /**
   * Waits at most for the timeout, but also throws an exception if we timeout.
   * 
   */
  public static void waitAndExpire(Object lock, long timeout, long expireTime, String msg) {
    // Clamping keeps the wait inside the deadline: a timeout of 20000 with 3000 ms left waits at
    // most 3000. A notify can end the wait early, so the check after it throws only once the
    // deadline is actually past.
    timeout = Math.min(timeout, getTimeout(expireTime));
    internalWait(lock, timeout);
    throwIfExpired(expireTime, msg);
  }

  static void internalWait(Object lock, long timeout) {
    // Object.wait(0) would wait with no limit, so a zero or negative timeout skips the wait and
    // returns at once.
    if (timeout > 0) {
      try {
        lock.wait(timeout);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
