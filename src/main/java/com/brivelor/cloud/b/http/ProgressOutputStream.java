/*
 * Counts bytes passed to the wrapped stream and, after each write, sends the CloudRequest a
 * ProgressInfo of type 3 with the fixed total and the running count.
 */
package com.brivelor.cloud.b.http;

import com.brivelor.cloud.b.callback.ProgressInfo;
import com.brivelor.cloud.task.CloudRequest;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {

    private final CloudRequest listener;
    private long total;
    private long written;

    public ProgressOutputStream(OutputStream out,CloudRequest listener,long finalTotal) {
        super(out);
        this.listener = listener;
        this.written = 0;
        this.total = finalTotal;
    }

	@Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        written++;

        if( listener != null ){
			ProgressInfo info = new ProgressInfo(3, total, written);
			listener.notifyListener(info);
		}
    }

	@Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        out.write(buffer, offset, count);
        written += count;

		if( listener != null ){
			ProgressInfo info = new ProgressInfo(3, total, written);
			listener.notifyListener(info);
		}
    }
}
