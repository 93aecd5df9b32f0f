/*
 * Services called from native code: path composition, whole-file text and binary IO, URL encoding,
 * SharedPreferences storage, time zone queries, and conditional HTTP downloads. A download starts
 * in one of the two public download methods. Each sets If-Modified-Since from the destination's
 * modification time or If-None-Match from a ".etag" sidecar file, then hands off to downloadData.
 * downloadData creates the parent folder and runs DownloadFile, an AsyncTask that writes the body
 * in the background. Its onPostExecute stores any new ETag and reports a DownloadStatus value to
 * the native downloadCallback under the caller's id. Failures are reported as return values or
 * status codes, not as exceptions.
 */
package com.norrino.calendarplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public final class PlatformApi
{
    // The message tag for cross application log.
    private static final String TAG = "CalendarPlugin";

    /**
     * The int values are what downloadCallback receives, so the native side relies on this
     * numbering.
     */
    public enum DownloadStatus {
        COMPLETE (0),
        NOT_MODIFIED(1),
        ERROR (2),
        WRITE_ERROR (3);

        private final int value;

        DownloadStatus(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Context context;

    public PlatformApi(Context context)
    {
        this.context = context;
    }

    ///
    /// @brief Not supported on this platform
    ///
    /// @return (OUTPUT) - always null
    ///
    public String combineContainerPath(String bundledPath, String relativePath) {
        return null;
    }

    public String combinePath(String dir, String fileName)
    {
        // Joins with the platform separator, for example "/data/cache" and "a.txt" give
        // "/data/cache/a.txt".
        final File directory = new File(dir);
        final File file = new File(directory, fileName);

        return file.getPath();
    }

    public String combineTempPath(String fileName) {
        // There is no separate temp directory; temp paths resolve into the app cache directory.
        return combineCachePath(fileName);
    }

    public String combineCachePath(String fileName) {
        return combinePath(context.getCacheDir().getPath(), fileName);
    }

    ///
    /// @brief Reads whole text file
    ///
    ///	@return (OUTPUT) - content of text file as String or null if file could not be read
    ///	@param filePath (INPUT) - full file path
    ///
    public String readTextFile(String filePath)
    {
        String text = null;
        try {
            final File file = new File(filePath);

            // A missing file returns null, the same result as a read failure, but without logging.
            if (!file.exists()) {
                return null;
            }

            final FileInputStream fs = new FileInputStream(file);
            text = readTextStream(fs);
            fs.close();

        } catch (final FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        catch (final IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return text;
    }

    ///
    /// @brief Writes whole text file. If file already exists it will be overwritten. All needed folders will be created automatically.
    ///
    ///	@return (OUTPUT) - true if file was written successfully
    /// @param content (INPUT) - content which should be written
    /// @param filePath (INPUT) - full file path with file extension
    ///
    public boolean writeTextFile(String filePath, String content)
    {
        try {
            // Parent folders are created before the file is opened.
            if (!createFilePath(filePath)) {
                return false;
            }

            final File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            // With append false, any existing content is truncated before writing.
            final boolean append = false;
            final FileOutputStream fos = new FileOutputStream(file, append);

            // getBytes encodes with the platform default charset.
            fos.write(content.getBytes());
            fos.close();

            return true;
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }

    ///
    /// @brief Reads binary file into byte array
    ///
    /// @return (OUTPUT) - buffer or null if file does not exist or could not be read
    /// @param filePath (INPUT) - file path
    ///
    public byte[] readBinFile(String filePath)
    {
        try {
            final File file = new File(filePath);

            if (!file.exists()) {
                return null;
            }

            final FileInputStream fis = new FileInputStream(file);
            // A single read call must fill the whole buffer; a shorter count is treated as failure
            // and returns null rather than a partial buffer.
            final int size = (int)file.length();
            final byte[] buffer = new byte[size];
            final int bytesRead = fis.read(buffer);
            fis.close();

            if (size != bytesRead) {
                Log.e(TAG, "Size of file " + filePath + " is wrong");
                return null;
            }

            return buffer;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    ///
    /// @brief Writes binary file. If needed intermediate folders will be created automatically
    ///
    /// @return (OUTPUT) - true if buffer was written
    /// @param filePath (INPUT) - file path
    /// @param buffer (INPUT) - file content
    ///
    public boolean writeBinFile(String filePath, byte[] buffer)
    {
        try {
            if (!createFilePath(filePath)) {
                return false;
            }

            final File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }

            final boolean append = false;
            final FileOutputStream fos = new FileOutputStream(file, append);
            fos.write(buffer);
            fos.close();

            return true;
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }

    ///
    /// @brief URL-encodes a string using UTF-8
    ///
    /// @return (OUTPUT) - encoded string, or the input unchanged if encoding fails
    /// @param str (INPUT) - string to encode
    ///
    public String encodeUrl(String str) {
        try {
            // For example "a b&c" encodes to "a+b%26c", with spaces becoming plus signs.
            return URLEncoder.encode(str, "utf-8");
        }
        catch (final UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }

        return str;
    }

    ///
    /// @brief Downloads data with last modified time in order to check if file must be downloaded.
    ///
    /// @param url (INPUT) - path to download
    /// @param destination (INPUT) - save path
    /// @param callbackId (INPUT) - Id used for calling downloadCallback function.
    ///
    public void downloadDataWithIfModifiedSinceCheck(String url, String destination, int callbackId) {

        try {
            final URL remoteUrl = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection)remoteUrl.openConnection();
            // 0 means no local copy, so the header is skipped and a full download is requested.
            final long lastModified = fileModifiedTime(destination);
            if (lastModified != 0) {
                connection.setIfModifiedSince(lastModified);
            }

            downloadData(remoteUrl, connection, destination, callbackId);
        }
        catch (IOException e) {
            // Errors from parsing the URL or opening the connection are reported as ERROR on the
            // calling thread, before any background work starts.
            Log.e(TAG, e.getMessage());

            downloadCallback(callbackId, DownloadStatus.ERROR.getValue());
        }
    }

    ///
    /// @brief Downloads data with a stored ETag in order to check if file must be downloaded.
    ///
    /// @param url (INPUT) - path to download
    /// @param destination (INPUT) - save path
    /// @param callbackId (INPUT) - Id used for calling downloadCallback function.
    ///
    public void downloadDataWithETagCheck(String url, String destination, int callbackId) {
        try {
            final URL remoteUrl = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection)remoteUrl.openConnection();

            // readTextFile returns null when no sidecar exists, so the first download sends no
            // If-None-Match; nor is it sent when the file itself is gone, so that it is fetched again.
            final String etag = loadEtag(destination);
            if (etag != null && new File(destination).exists()) {
                connection.addRequestProperty("If-None-Match", etag);
            }

            downloadData(remoteUrl, connection, destination, callbackId);
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
            downloadCallback(callbackId, DownloadStatus.ERROR.getValue());
        }
    }

    ///
    /// @brief Loads text file from app resources folder
    ///
    /// @return (OUTPUT) - file contents or null if file could not be read
    /// @param fileName (INPUT) - file name
    ///
    public String readTextResource(String fileName) {
        final AssetManager assetManager = context.getAssets();
        String text = null;
        try {
            assetManager.list("");
            final InputStream is = assetManager.open(fileName);
            text = readTextStream(is);
            is.close();

        } catch (final IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return text;
    }

    ///
    /// @brief Reads preference values from persistent storage
    ///
    /// @return preference values for specified keys, null if keys not found
    /// @param fields (INPUT) - preference property names
    /// @param collectionName (INPUT) - Collection name used for grouping properties in one collection.
    ///
    public String[] readPreferences(String[] fields, String collectionName) {
        final String container = preferencesContainerName(collectionName);
        final SharedPreferences pref = context.getSharedPreferences(container, Context.MODE_PRIVATE);
        final String[] data = new String[fields.length];

        // Reading through getAll returns values of any stored type as text via toString, for
        // example a stored int 5 becomes "5".
        final Map<String, ?> all = pref.getAll();
        for (int i = 0; i < fields.length; ++i) {
            final Object value = all.get(fields[i]);
            // The result always has one slot per field, and a slot stays null when its key is
            // absent.
            data[i] = value  != null ? value.toString() : null;
        }

        return data;
    }

    ///
    /// @brief Writes preference values to persistent storage
    ///
    /// @param fields (INPUT) - preference property names
    /// @param values (INPUT) - preference values corresponding to property names
    /// @param collectionName (INPUT) - Collection name used for grouping properties in one collection.
    ///
    public void writePreferences(String[] fields, String[] values, String collectionName) {
        final String container = preferencesContainerName(collectionName);
        final SharedPreferences pref = context.getSharedPreferences(container, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        // values is indexed by the fields position, so it needs at least fields.length entries.
        for (int i = 0; i < fields.length; ++i) {
            editor.putString(fields[i], values[i]);
        }

        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    private String preferencesContainerName(String collectionName) {
        return (collectionName == null || collectionName.length() == 0) ? "Default" : collectionName;
    }

    ///
    /// @brief Returns current offset in seconds of the given time zone from UTC.
    ///
    /// @return offset in seconds from UTC
    ///
    /// @param timeZoneName (INPUT) - time zone name
    ///
    public int getTimeZoneOffset(String timeZoneName)
    {
        final TimeZone timeZone = TimeZone.getTimeZone(timeZoneName);
        final Calendar cal = GregorianCalendar.getInstance(timeZone);

        // getOffset includes daylight saving at the current instant, and milliseconds are divided
        // down to seconds, for example +05:30 gives 19800. An unrecognised name resolves to GMT
        // and gives 0.
        return timeZone.getOffset(cal.getTimeInMillis()) / 1000;
    }

    ///
    /// @brief Returns local time zone name
    ///
    /// @return time zone name
    ///
    public String getLocalTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    //
    // Utils
    //

    private boolean createFilePath(String filePath)
    {
        try {
            // Only the parent directory of the file is created, never the file itself.
            final File file = new File(removeLastPathComponent(filePath));

            if (file.exists()) {
                return true;
            }

            return file.mkdirs();
        }
        catch (final SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    // Removes the last file or folder from path.
    // Example:
    //    /some/path/to/file.txt -> /some/path/to
    private String removeLastPathComponent(String path)
    {
        if (path == null || path.length() == 0) {
            return path;
        }

        // Only '/' counts as a separator, and a path without one is returned whole.
        final int index = path.lastIndexOf("/");

        if (index == -1) {
            return path;
        }

        return path.substring(0, index);
    }

    // Reads whole file from InputStream and returns it as String
    private String readTextStream(InputStream is)
    {
        String text = null;
        try {
            final InputStreamReader ir = new InputStreamReader(is);
            final BufferedReader in = new BufferedReader(ir);
            final StringBuilder builder = new StringBuilder();

            while((text = in.readLine()) != null){
                // readLine strips line terminators, so a separator is re-added after every line,
                // including the last.
                builder.append(text + System.getProperty("line.separator"));
            }

            // Removes the trailing separator, so "a\nb\n" read from a file comes back as "a\nb";
            // only one character is deleted, which covers a one-character separator. An empty
            // stream yields "".
            final int lastSeparator = builder.lastIndexOf(System.getProperty("line.separator"));
            if (lastSeparator >= 0) {
                builder.deleteCharAt(lastSeparator);
            }
            text = builder.toString();

            in.close();

        }
        catch (final IOException e) {
            Log.e(TAG, e.getMessage());
            text = null;
        }

        return text;
    }

    private String loadEtag(String destination) {
        return readTextFile(etagPath(destination));
    }

    private void saveEtag(String destination, String etag) {
        writeTextFile(etagPath(destination), etag);
    }

    private String etagPath(String destination) {
        // For example "/cache/x.json" keeps its ETag in "/cache/x.json.etag".
        return destination + ".etag";
    }

    // file system date for a file or 0 if file does not exist
    private long fileModifiedTime(String path) {
        final File file = new File(path);

        if (!file.exists()) {
            return 0;
        }

        return file.lastModified();
    }

    private void downloadData(final URL url, final HttpURLConnection connection, final String destination, final int callbackId) {
        // If the folder cannot be prepared, WRITE_ERROR is reported at once and no request is
        // made.
        if (!createFilePath(destination)) {
            downloadCallback(callbackId, DownloadStatus.WRITE_ERROR.getValue());
            return;
        }

        // The local class captures callbackId and destination, tying the async result back to
        // this request.
        class Delegate implements DownloadDelegate {

            @Override
            public void onDownloadCompleted(DownloadStatus status) {
                downloadCallback(callbackId, status.getValue());
            }

            @Override
            public void onSaveEtag(String etag) {
                saveEtag(destination, etag);
            }
        }

        final DownloadFile download = new DownloadFile(url, destination, new Delegate());
        // The prepared connection, carrying the conditional header, is the AsyncTask parameter.
        download.execute(connection);
    }

    private interface DownloadDelegate {

        void onDownloadCompleted(DownloadStatus status);
        void onSaveEtag(String etag);
    }

    /**
     * Receives the caller's id and a DownloadStatus value.
     */
    public static native void downloadCallback(int callbackId, int status);

    public static native void setApplicationContext(Context context);

    /**
     * url, path and delegate are set in the constructor. etag is written in doInBackground and
     * read in onPostExecute, which AsyncTask runs afterwards on the main thread.
     */
    private class DownloadFile extends AsyncTask<HttpURLConnection, Void, DownloadStatus> {
        private URL url;
        private DownloadDelegate delegate;
        private String path;
        private String etag;

        public DownloadFile(URL url, String path, DownloadDelegate delegate) {
            super();
            this.url = url;
            this.path = path;
            this.delegate = delegate;
        }

        @Override
        protected DownloadStatus doInBackground(HttpURLConnection... connections) {
            try {
                final HttpURLConnection connection = connections[0];

                connection.connect();

                final int responseCode = connection.getResponseCode();

                // A 304 counts as not modified only if the file still exists. Otherwise it falls
                // through to the next check, and since 304 is at least 300 it ends as ERROR.
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    if ((new File(path)).exists()) {
                        return DownloadStatus.NOT_MODIFIED;
                    }
                }

                if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    return DownloadStatus.ERROR;
                }

                // url.openStream opens a new connection, so the body comes from a second request
                // without the conditional headers set above.
                final InputStream is = new BufferedInputStream(url.openStream());
                // FileOutputStream without append overwrites any existing file at the destination.
                try (final OutputStream os = new FileOutputStream(path)) {
                    final byte[] data = new byte[1024];
                    int count = 0;
                    while((count = is.read(data)) != -1){
                        os.write(data, 0, count);
                    }
                    os.flush();
                }
                catch (final IOException e) {
                    // A partial body is removed, so that its fresh modification time cannot make a
                    // later If-Modified-Since check report it as not modified.
                    new File(path).delete();
                    throw e;
                }
                finally {
                    is.close();
                }

                // The ETag comes from the first connection's response headers, and an empty value
                // is ignored.
                final String etag = connection.getHeaderField("ETag");
                if (etag != null && !etag.isEmpty()) {
                    this.etag = etag;
                }

                return DownloadStatus.COMPLETE;
            }
            catch (final IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

            // Any IOException, including network failures during the copy, is reported as
            // WRITE_ERROR.
            return DownloadStatus.WRITE_ERROR;
        }

        @Override
        protected void onPostExecute(DownloadStatus status) {
            if (delegate == null) {
                return;
            }

            // The ETag is saved before the completion callback, so the sidecar is written by the
            // time native code is notified.
            if (status == DownloadStatus.COMPLETE && etag != null) {
                delegate.onSaveEtag(etag);
            }

            delegate.onDownloadCompleted(status);
        }
    }
}
