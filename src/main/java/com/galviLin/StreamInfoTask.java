package com.galviLin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches the SHOUTcast status page (/7.html on the stream's server) of a live stream. Its body is one
// comma list: current listeners, stream status, peak, max, unique listeners, bitrate, song title.
final class StreamInfoTask extends MetadataTask<String, DownloadResult> {
    // onError (may run on the worker thread) comes before onResult; onResult always comes, with
    // DownloadResult.empty() after a failure, unless the task is cancelled. Error codes: -1 the server
    // answers with an error, -3 the page is not a status page (both recur: callers remember the URL),
    // -2 the server could not be reached or read.
    interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String url, int code);
    }

    private final DownloadListener listener;

    StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // the server sends the page only to browsers; others get the audio
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(url, -1);
                    return DownloadResult.empty();
                }
                // the page is tiny: read no more than this, in case audio comes instead
                byte[] buffer = new byte[4096];
                int length = 0;
                InputStream in = connection.getInputStream();
                for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1; )
                    length += n;
                page = new String(buffer, 0, length, "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(url, -2);
            return DownloadResult.empty();
        }

        // the title comes last and may hold commas
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7)
                return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
        }
        listener.onError(url, -3);
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onResult(result);
    }
}
