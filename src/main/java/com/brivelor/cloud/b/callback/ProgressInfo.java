/*
 * Holds one progress report: its kind, the total amount, and the amount done so far.
 */
package com.brivelor.cloud.b.callback;

public class ProgressInfo
{
	private int type; //3 completed Bytes
	private long total;
	private long done;

	public ProgressInfo(int type,long total,long done){
		this.type = type;
		this.total = total;
		this.done = done;
	}
}
