/*
 * Runs ImageDecoder.decodeRawData on the file path captured at construction and returns its result
 * as the job output.
 */
package com.solronia.snap.data;

import com.solronia.snap.util.Job;
import com.solronia.snap.util.JobContext;

public final class LocalImageDataJob implements Job {
    String filePath;

    public LocalImageDataJob(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public Object run(JobContext jobContext) {
        return ImageDecoder.decodeRawData(filePath);
    }
}
