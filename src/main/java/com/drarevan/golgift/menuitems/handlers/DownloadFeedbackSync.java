/*
 * Downloads a URL into a caller-supplied stream on the calling thread, sending the current access
 * token as a Bearer header. It returns true after copying the whole body, and false when the
 * status is not 200 or the download is cancelled. Any other failure is rethrown unchecked. The
 * output stream is closed on every path, so callers must not reuse it.
 */
package com.drarevan.golgift.menuitems.handlers;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static java.net.HttpURLConnection.HTTP_OK;

public class DownloadFeedbackSync {
    /**
     * Volatile, so the download loop sees another thread's write.
     */
    public volatile boolean isCancelled = false;

    /**
     * Blocks until the body is read, so it must run off the main thread.
     */
    public boolean download(String urlToDownload, @NonNull OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {

            URL url = new URL(urlToDownload);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty("Authorization", "Bearer " + Authentication.instance.getToken());
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);


            urlConnection.connect();

            // Returning here still runs the finally block, which closes the output stream and
            // disconnects.
            if ( urlConnection.getResponseCode() != HTTP_OK){
                return false;
            }


            long contentLength = urlConnection.getContentLength();

            inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[4096];
            long receivedLength = 0;
            int bytesRead;
            // The flag is checked once per chunk of up to 4096 bytes, so a cancel takes effect
            // after the next read. Bytes already written stay in the output stream.
            while ( (bytesRead = inputStream.read(buffer)) != -1) {
                if (isCancelled) {
                    inputStream.close();
                    return false;
                }

                receivedLength += bytesRead;

                outputStream.write(buffer, 0, bytesRead);
            }

        } catch (Exception ex) {
            // Checked exceptions such as IOException reach the caller wrapped in RuntimeException.
            throw new RuntimeException(ex);
        } finally {

            try {
                // Close errors are ignored, so a failure here does not change the result.
                outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }

            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return true;
    }
}
