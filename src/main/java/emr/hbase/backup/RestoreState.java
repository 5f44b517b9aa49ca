/*
 * Keeps a single restore-initiated flag in a StateNode at "/restoreState". A missing state reads
 * as false, and a write loads the current state before saving it.
 */
package emr.hbase.backup;

import emr.hbase.fs.StateNode;

import org.apache.hadoop.conf.Configuration;

public class RestoreState {
	
	private StateNode<Data> restoreStateNode;
	
	static class Data {

		boolean restoreInitiated = false;
	}
	
	RestoreState(Configuration conf){
		restoreStateNode = new StateNode<>("/restoreState", conf);
	}
	
	public boolean isRestoreInitiated(){
		Data state = restoreStateNode.get(Data.class);
		return state != null && state.restoreInitiated;
	}
	
	public void setRestoreInitiated(boolean restoreInitiated){
		Data data = restoreStateNode.get(Data.class);
		if(data == null){
			data = new Data();
		}
		data.restoreInitiated = restoreInitiated;
		restoreStateNode.put(data);
	}
}
