package com.esri.arcgis.discovery.security.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets a service stream its answer to the client of a request that asks for it (<code>stream=true</code>):
 * the client's response waits under the request's id, and the service posts the pieces of its answer to the
 * handler with the header <code>X-Stream-Id</code> (the last piece also with <code>X-Stream-End</code>), which
 * are written to the waiting response in turn.
 */
public class StreamManager {

    private static final Map<String, Stream> streams = new ConcurrentHashMap<String, Stream>();

    private static class Stream {
        final HttpServletResponse response;
        final CountDownLatch finished = new CountDownLatch(1);
        volatile boolean written = false;

        Stream(HttpServletResponse response) {
            this.response = response;
        }
    }

    /**
     * Returns the id of the request whose answer this request carries a piece of, or null.
     */
    public String isStreamResponse(HttpServletRequest request) {
        return request.getHeader("X-Stream-Id");
    }

    /**
     * Writes the piece that the request carries to the waiting response.
     */
    public void readFromRequest(String requestId, HttpServletRequest request) throws IOException {
        Stream stream = streams.get(requestId);
        if (stream == null)
            return;
        synchronized (stream) {
            OutputStream out = stream.response.getOutputStream();
            try (InputStream in = request.getInputStream()) {
                in.transferTo(out);
            }
            out.flush();
            stream.written = true;
        }
        if (request.getHeader("X-Stream-End") != null)
            stream.finished.countDown();
    }

    public boolean isStreamRequest(HttpServletRequest request) {
        return "true".equalsIgnoreCase(request.getParameter("stream"));
    }

    /**
     * Lets the request's answer be streamed to the response.
     */
    public void writeToResponse(String requestId, HttpServletResponse response) {
        streams.put(requestId, new Stream(response));
    }

    /**
     * Waits, up to the given milliseconds (0 for no limit), until a streamed answer is whole, and forgets the
     * request.
     *
     * @param unused not read
     * @return whether the answer was streamed to the response
     */
    public boolean awaitIfMergeInProgress(String requestId, long timeoutMillis, Object unused) throws InterruptedException {
        Stream stream = streams.get(requestId);
        if (stream == null)
            return false;
        if (stream.written && timeoutMillis == 0)
            stream.finished.await();
        else if (stream.written)
            stream.finished.await(timeoutMillis, TimeUnit.MILLISECONDS);
        streams.remove(requestId);
        return stream.written;
    }
}
