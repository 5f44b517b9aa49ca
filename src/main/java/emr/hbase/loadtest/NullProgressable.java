/*
 * Progress callback that does nothing, used by createFile's writer.
 */
package emr.hbase.loadtest;

import org.apache.hadoop.util.Progressable;

public class NullProgressable implements Progressable
{
	public void progress() {

	}
}
