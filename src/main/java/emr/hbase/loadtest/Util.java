/*
 * Declares an empty class with no fields or methods.
 */
package emr.hbase.loadtest;

public class Util {
}
