/*
 * Feeds an HTTP response to native code in order: the status line first, then each header for
 * codes below 300, then the body. The body is written into a BK2VerdeOutputStream for the same
 * handle, and the stream is then closed. Everything runs on the calling thread, so by the time the
 * stream is returned the body has been fully written.
 */
package com.drarovex;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;

public class BK2VerdeResponseHandler implements ResponseHandler<BK2VerdeOutputStream> {

    private static String TAG = "BK2VerdeResponseHandler";

    private long mDelegate;

    public BK2VerdeResponseHandler(long delegate) {
        mDelegate = delegate;
    }

    private static native void nativeStatus(long delegate, int statusCode, String reasonPhrase);

    private static native void nativeAddHeader(long delegate, String name, String value);

    @Override
    public BK2VerdeOutputStream handleResponse(final HttpResponse response) throws IOException {

        StatusLine statusLine = response.getStatusLine();

        // The status is reported even for codes of 300 and up; those return null with no headers
        // or body passed on.
        nativeStatus(mDelegate, statusLine.getStatusCode(), statusLine.getReasonPhrase());
        if(statusLine.getStatusCode() >= 300) {
            return null;
        }
        else
        {
            // hand all response headers over to native code
            Header headers[] = response.getAllHeaders();
            for(int i = 0; i < headers.length; ++i)
            {
                nativeAddHeader(mDelegate, headers[i].getName(), headers[i].getValue());
            }
        }

        // Created before the entity check, so a response without an entity still has its status
        // and headers reported but returns null instead of the stream.
        final BK2VerdeOutputStream outputStream = new BK2VerdeOutputStream(mDelegate);

        final HttpEntity entity = response.getEntity();

        if(entity == null)
        {
            return null;
        }

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    // Only gzip is unpacked here; any other Content-Encoding is handed over as the
                    // raw entity bytes.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        GZIPInputStream gzip = new GZIPInputStream(response.getEntity().getContent());
                        int bytesRead = 0;
                        byte[] buffer = new byte[1024];
                        // Each chunk forwarded holds at least one byte, so these writes never
                        // trigger the zero-length close; the explicit close below ends the stream.
                        while ((bytesRead = gzip.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        gzip.close();
                    } else {
                        entity.writeTo(outputStream);
                    }
                } catch (IOException e) {
                    // A read error reaches execute, which reports it to native code in place of a
                    // close.
                    throw new RuntimeException(e.getMessage(), e);
                }
                // Skipped when an IOException has been turned into a RuntimeException above.
                outputStream.close();
            }
        });

        // runs on the calling thread
        t.run();

        return outputStream;
    }
}
