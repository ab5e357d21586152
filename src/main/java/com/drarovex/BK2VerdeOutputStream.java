/*
 * Bridges Apache HttpClient responses to native code that is addressed by a long handle. execute
 * builds a fresh client with http and https schemes and runs the request with the given response
 * handler, which returns an instance of this stream. It reports any failure with nativeError and
 * shuts the connection manager down. The stream itself passes every write, flush and close to the
 * native functions with the same handle. It counts bytes so that it can close the native side once
 * an expected length is reached.
 */
package com.drarovex;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Scanner;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class BK2VerdeOutputStream extends OutputStream {

    private static String TAG = "BK2VerdeOutputStream";

    /**
     * Installed on the https scheme in execute. Each overload logs the host, then returns the
     * standard verifier's result or lets its SSLException propagate.
     */
    public static class VerdeHostNameVerifier
            implements X509HostnameVerifier
    {
        // real host name checks are delegated to the standard verifier
        private static final X509HostnameVerifier DEFAULT_VERIFIER = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        private long mDelegate = 0L;

        public VerdeHostNameVerifier(long delegate)
        {
            mDelegate = delegate;
        }

        public boolean verify(String hostname, SSLSession ssl)
        {
            Log.d(TAG, "verifying " + hostname);
            return DEFAULT_VERIFIER.verify(hostname, ssl);
        }

        public void verify(String host, SSLSocket ssl)
                throws IOException
        {
            Log.d(TAG, "Verifying socket for host " + host);
            DEFAULT_VERIFIER.verify(host, ssl);
        }


        public void verify(String host, X509Certificate cert)
                throws SSLException
        {
            Log.d(TAG, "Verifying certificate for host " + host);
            DEFAULT_VERIFIER.verify(host, cert);
        }


        public void verify(String host, String[] cns, String[] subjectAlts)
                throws SSLException
        {
            Log.d(TAG, "Verifying certificate data for host " + host);
            DEFAULT_VERIFIER.verify(host, cns, subjectAlts);
        }
    }


    private long mDelegate = 0L;
    /**
     * Zero means no expected length, so only a zero-length array write closes the native side
     * early; the one-argument constructor leaves it at zero.
     */
    private int mExpected = 0;
    /**
     * Running total of bytes passed to nativeWrite, compared with mExpected after each write.
     */
    private int mWritten = 0;

    public BK2VerdeOutputStream(long delegate) {
        mDelegate = delegate;
    }

    public BK2VerdeOutputStream(long delegate, int expected) {
        mDelegate = delegate;
        mExpected = expected;
    }

    private static native void nativeError(long delegate, String reason);

    private static native void nativeWrite(long delegate, byte[] data, int offset, int count);

    private static native void nativeFlush(long delegate);

    private static native void nativeClose(long delegate);

    public static BK2VerdeOutputStream execute(HttpUriRequest request, ResponseHandler<BK2VerdeOutputStream> response, long delegate)
    {
        DefaultHttpClient client;
        ClientConnectionManager cm = null;
        HttpParams            params;
        BK2VerdeOutputStream            out = null;

        try {

            SchemeRegistry registry = new SchemeRegistry();

            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslsocketfactory = SSLSocketFactory.getSocketFactory();
            sslsocketfactory.setHostnameVerifier(new VerdeHostNameVerifier(0L));
            registry.register(new Scheme("https", sslsocketfactory, 443));

            params = new BasicHttpParams();

            // Pool limits are 30 in total and 30 per route. Expect-continue is off, so a request
            // body is sent without first waiting for a 100 Continue reply.
            params.setParameter("http.conn-manager.max-total", Integer.valueOf(30));
            params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
            params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            // A new connection manager and client are built on each call and shut down in finally,
            // so nothing is reused between requests.
            cm = new SingleClientConnManager(params, registry);
            client = new DefaultHttpClient(cm, params);

            // Returns the handler's result, which may be null. In that case the native side has
            // only what the handler reported, with no nativeError.
            out = client.execute(request, response);
        } catch (HttpResponseException e)
        {
            nativeError(delegate, e.getLocalizedMessage());
        } catch (Exception e) {
            // Also receives RuntimeExceptions thrown out of the response handler. An exception
            // without a message is reported with fixed placeholder text, so this branch always
            // passes nativeError a non-null reason.
            if (e.getMessage() != null) {
                nativeError(delegate, e.getLocalizedMessage());
            }
            else {
                nativeError(delegate, "EXCEPTION HAD NO MESSAGE");
            }
        } finally {
            if (cm != null) {
                cm.shutdown();
            }
        }

        return out;
    }

    /**
     * Logs the URI and, for POST only, every header and the whole body; the \A delimiter makes
     * Scanner return all remaining content as one token. Reading getContent consumes the body
     * stream of a non-repeatable entity.
     */
    private static void dumpRequestInfo(HttpUriRequest request)
    {
        try {
            Log.d(TAG, "now making request to: " + request.getURI());
            if (request.getMethod().equals("POST"))
            {
                HttpEntityEnclosingRequest post = (HttpEntityEnclosingRequest) request;
                Log.d(TAG, "==========================================================================");
                for (Header header: post.getAllHeaders())
                {
                    Log.d(TAG, "HEADER:: " + header.getName() + " : " + header.getValue());
                }
                Log.d(TAG, "==========================================================================");
                Log.d(TAG, "-- request body: " + new Scanner(post.getEntity().getContent()).useDelimiter("\\A").next());
                Log.d(TAG, "==========================================================================");
            }
        } catch (IOException e) {

        }
    }

    @Override
    public void close() {
        // Synchronizing on this keeps close, flush and the writes from reaching native code at the
        // same time on one stream.
        synchronized (this) {
            nativeClose(mDelegate);
        }
    }

    @Override
    public void flush() {
        synchronized (this) {
            nativeFlush(mDelegate);
        }
    }

    @Override
    public void write(byte[] chunk, int offset, int count) {
        synchronized (this) {
            // Counts before writing. With mExpected 100, a write of 60 and then one of 40 reach
            // 100, so the native side closes after the second nativeWrite.
            mWritten += count;
            nativeWrite(mDelegate, chunk, offset, count);
            // Native close is called after the write when a zero-length write arrives, or when an
            // expected length is set and the total written has reached it.
            if ((mExpected > 0 && mWritten >= mExpected) || count == 0) {
                nativeClose(mDelegate);
            }
        }
    }

    @Override
    public void write(byte[] chunk) {
        synchronized (this) {
            // Same rule as the ranged write, with the whole array as the chunk.
            mWritten += chunk.length;
            nativeWrite(mDelegate, chunk, 0, chunk.length);
            if ((mExpected > 0 && mWritten >= mExpected) || chunk.length == 0) {
                nativeClose(mDelegate);
            }
        }
    }

    @Override
    public void write(int arg) {
        // A single byte never triggers the zero-length close, so only reaching mExpected closes
        // the stream from here.
        byte chunk[] = new byte[1];
        chunk[0] = (byte)arg;
        synchronized (this) {
            mWritten += 1;
            nativeWrite(mDelegate, chunk, 0, 1);
            if (mExpected > 0 && mWritten >= mExpected) {
                nativeClose(mDelegate);
            }
        }
    }
}
