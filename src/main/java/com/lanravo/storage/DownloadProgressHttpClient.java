/*
 * Runs a blocking HTTP GET and wraps the response body so that each read reports to a
 * ProgressListener. It uses the app's shared OkHttp client when LanravoApplicationDelegate has
 * one, and otherwise a new client. Progress only arrives while the caller reads the returned body,
 * which the caller must also close.
 */
package com.lanravo.storage;

import com.lanravo.LanravoApplicationDelegate;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * An HTTP GET that reports progress while the body is read, over the app's OkHttp client (and
 * so its ETag handling) when there is one.
 */
class DownloadProgressHttpClient
{

    interface ProgressListener
    {
        /**
         * contentLength is -1 when the server sends no length, as OkHttp reports it; done is true
         * only on the read that hits end of stream.
         */
        void update(long bytesRead, long contentLength, boolean done);
    }

    private final ProgressListener mListener;

    DownloadProgressHttpClient(ProgressListener listener)
    {
        mListener = listener;
    }

    Response get(String url) throws IOException
    {
        OkHttpClient appClient = LanravoApplicationDelegate.getOkHttpClient();
        OkHttpClient client = appClient != null ? appClient : new OkHttpClient();
        Request request;
        try
        {
            request = new Request.Builder().url(url).build();
        }
        catch (IllegalArgumentException e)
        {
            // A malformed URL makes Request.Builder throw IllegalArgumentException; rethrowing it
            // as IOException lets callers catch every failure the same way.
            throw new IOException("Invalid URL: " + url, e);
        }
        Response response = client.newCall(request).execute();
        // Progress follows the body the caller reads, which the HTTP cache serves when the server
        // answers its own revalidation with 304.
        return response.newBuilder().body(new ProgressResponseBody(response.body(), mListener)).build();
    }

    private static class ProgressResponseBody extends ResponseBody
    {
        private final ResponseBody mBody;
        private final ProgressListener mListener;
        private BufferedSource mSource;

        ProgressResponseBody(ResponseBody body, ProgressListener listener)
        {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType()
        {
            return mBody.contentType();
        }

        @Override
        public long contentLength()
        {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source()
        {
            // Built once and cached, so repeated source() calls share one running byte count
            // instead of starting again at zero.
            if (mSource == null)
            {
                mSource = Okio.buffer(new ForwardingSource(mBody.source())
                {
                    long mBytesRead = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException
                    {
                        long read = super.read(sink, byteCount);
                        // End of stream returns -1, which must not lower the count: reads of 8192,
                        // 4000, then -1 report 8192, 12192, 12192, with done true only on the
                        // last.
                        mBytesRead += read != -1 ? read : 0;
                        mListener.update(mBytesRead, mBody.contentLength(), read == -1);
                        return read;
                    }
                });
            }
            return mSource;
        }
    }
}
