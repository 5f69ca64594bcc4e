/*
 * Uploads a file as a request entity while reporting bytes sent: writeTo wraps the output stream
 * in a ProgressOutputStream that passes running counts to the CloudRequest.
 */
package com.brivelor.cloud.b.http;

import com.brivelor.cloud.task.CloudRequest;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class ProgressFileEntity extends FileEntity{

    private long totalLength;
    private CloudRequest listener = null;

	public ProgressFileEntity(File file, String contentType, CloudRequest listener) {
		super(file, contentType);

        // Read once here, so the reported total is the file size at construction time.
        this.totalLength = file.length();
        this.listener = listener;
    }

	@Override
    public void writeTo(final OutputStream outstream) throws IOException {
       super.writeTo(new ProgressOutputStream(outstream,listener,totalLength));
    }
}
