/*
 * Subclasses implement startBusiness to send their requests. Handlers call onProgressed as bytes
 * move, then either onCompleted with the result or recordError followed by onError. Both end calls
 * count down the single latch that waitForCompletion blocks on, so the first of them releases the
 * waiter and later ones change nothing. result and error are volatile because they are written in
 * HTTP client threads and read in the waiting thread.
 */
package com.aliyun.oas.ease.transfer;

import com.aliyun.oas.core.AliyunOASClient;
import com.aliyun.oas.ease.monitor.RangeProgressMonitor;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.exception.OASClientException;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the transfers. start() runs the transfer; its ranges go on in the HTTP client's
 * threads, and waitForCompletion() waits for the end. The *Ext methods let a subclass or a user
 * follow each step.
 */
public abstract class Transfer<T> {
    private static final Logger logger = LoggerFactory.getLogger(Transfer.class);

    protected AliyunOASClient aliyunOASClient;
    protected String identity;
    protected String vaultId;
    protected File file;
    protected String description;
    protected RangeProgressMonitor rangeProgressMonitor;
    /**
     * How many ranges are sent at once.
     */
    protected int numConcurrence = 3;
    protected volatile T result;

    private volatile Throwable error;
    /**
     * A count of one: the first end report releases every waiter.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    public void start() {
        onStart(identity);
        startBusiness();
    }

    /**
     * Waits until the transfer has completed or reported an error, then returns the result or
     * throws the recorded error.
     */
    public T waitForCompletion() throws InterruptedException {
        // error must be set before onError counts down, which is why the handlers call recordError
        // first; if onError runs without it, this returns result, which is null unless onCompleted
        // ran.
        finished.await();
        // OASClientException and OASServerException are runtime exceptions and are rethrown as
        // they are; only checked throwables such as an IOException get wrapped below.
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error != null) {
            throw new OASClientException(error.getMessage(), error);
        }
        return result;
    }

    public abstract void startBusiness();

    public abstract void onStartExt(String id);

    public abstract void onProgressedExt(Range range, long pace);

    public abstract void onCompletedExt(T result);

    public abstract void onErrorExt(Range range, Throwable t);

    public void onStart(String id) {
        onStartExt(id);
    }

    public void onProgressed(Range range, long pace) {
        // The monitor is updated before the extension hook, so a hook that reads it sees the new
        // value.
        rangeProgressMonitor.onProgressed(range, pace);
        onProgressedExt(range, pace);
    }

    public void onCompleted(T result) {
        // Stored before the countdown so the released waiter reads it.
        this.result = result;
        onCompletedExt(result);
        finished.countDown();
    }

    public void onError(Range range, Throwable t) {
        onErrorExt(range, t);
        finished.countDown();
    }

    public void recordError(Throwable t, String message) {
        this.error = t;
        logger.error(message, t);
    }

    public RangeProgressMonitor getRangeProgressMonitor() {
        return rangeProgressMonitor;
    }

    public File getFile() {
        return file;
    }
}
