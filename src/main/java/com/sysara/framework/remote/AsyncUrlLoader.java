package com.sysara.framework.remote;

import android.os.AsyncTask;
import android.util.Log;

import com.sysara.framework.util.CheckUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class asynchronously connects to the specified URL using the specified request method and
 * (optionally specified) arguments.
 * The response to that request can be obtained in two formats: Either written to memory in byte
 * array form, or more memory efficient directly in a newly created file in the local filesystem.
 * Workflow to send a new request:
 * Construction the AsyncUrlLoader object with the URL, request method and request arguments as well
 * as a callback to notify listeners about the preogress of the loading operation.
 * Optionally, additional request properties can be set and another option is to switch the
 * response data format. Both has to be done BEFORE starting the actual loading by calling
 * {@link #execute} on the AsyncUrlLoader object.
 * During the loading process, the current {@link #getProgress() progress} can be polled if progress
 * callbacks are not enough.
 * The actual downloaded data (if any) can be obtained with the {@link #getResponseAsBytes()} and
 * {@link #getResponseAsFile()} methods. Both must be called after a completed request.
 * @see CallbackHandler#onUrlLoaderCallback(AsyncUrlLoader, LoaderEvent)
 */
public class AsyncUrlLoader extends AsyncTask<Void, Float, Boolean> {

    // Internals
    // ============================================================================================
    private LoaderStatus _loaderStatus = LoaderStatus.NOT_STARTED;
    private ResponseFormat _responseFormat = ResponseFormat.WRITE_TO_MEMORY;
    private String _responseFilename = "";
    private byte[] _responseBytes = null;
    private AsyncUrlLoaderHeaderInfo _header = null;
    private long _totalBytes = 0;
    private long _loadedBytes = 0;
    /**
     * Progress is a fraction from 0 to 1. It reaches 1.0 only on success and keeps its last
     * partial value after failure or cancel.
     */
    private Float _progress = (float) 0.0;
    /**
     * This holds the last value passed to the callback and is used to throttle progress reports.
     */
    private Float _lastReportedProgress = (float) 0.0;
    private Exception _lastError = null;
    private String _url;
    private RequestMethod _requestMethod;
    private CallbackHandler _callback;
    private HashMap<String, Object> _requestArguments;
    private HashMap<String, String> _additionalRequestProperties;
    // ============================================================================================

    // Logging
    // ============================================================================================
    private static final String TAG = "AsyncUrlLoader";
    // ============================================================================================

    /**
     * Contains the connection timeout in seconds. In case the connection has not been established
     * after this amount of seconds, the operation is terminated in an error state.
     */
    private static final int CONNECTION_TIMEOUT = 30;

    /**
     * Creates a new AsyncUrlLoader instance, initializes it with the provided data and simply
     * returns. No operation is started until the object gets actually started with
     * {@link #execute()}, {@link #executeOnExecutor} or any other AsyncTask form.
     * Constructing the object will fail if callback is null or url is empty, or if the request
     * arguments don't match the request method
     * @param url The target URL as string object. Cannot be empty
     * @param method Request method to use for the operation
     * @param callback Callback reference to notify about progress or finished state
     * @param requestArguments Optional request arguments to send along (depending on specified
     *      request method). Currently there is only support for string types, which are URL
     *      encoded for GET and HEAD requests only. PUT requests take a single byte array.
     *      Can be null for no arguments at all (not supported for PUT, otherwise it
     *      will fail)
     */
    public AsyncUrlLoader(String url, RequestMethod method, CallbackHandler callback,
                          HashMap<String, Object> requestArguments) {
        // A null url throws NullPointerException from isEmpty before checkArg runs.
        CheckUtil.checkArg(!url.isEmpty());
        CheckUtil.checkArg(callback != null);

        // Verify specified request arguments are valid for the desired request method
        if (method == RequestMethod.PUT) {
            // PUT request - only a single entry for an empty string as key is allowed,
            // and the value must be a byte array
            if (requestArguments == null
                    || requestArguments.size() != 1
                    || !requestArguments.containsKey("")
                    || !(requestArguments.get("") instanceof byte[])) {
                // The PUT body travels under the empty key, and doInBackground reads it back with
                // get("").
                throw new IllegalArgumentException("Failed creating AsyncUrlLoader! To perform a " +
                        "PUT request, the arguments hashmap must contain only a single entry with " +
                        "they key being an empty string. The value must be a byte array and " +
                        "contain all data to send. ");
            }
        } else {
            // GET, POST or HEAD - the actual arguments are passed as string.
            if (requestArguments != null) {
                // Check entry values are all of type string, otherwise there is an invalid argument
                for (HashMap.Entry<String, Object> arg : requestArguments.entrySet()) {
                    // instanceof is false for null, so a null value is rejected too.
                    if (!(arg.getValue() instanceof String)) {
                        throw new IllegalArgumentException("Failed creating AsyncUrlLoader! To " +
                                "perform a GET, POST or HEAD request, the arguments hashmap must " +
                                "contain only values of type String!");
                    }
                }
            }
        }
        _url = url;
        _requestMethod = method;
        _callback = callback;
        // A null map is replaced by an empty one so doInBackground can iterate without a null
        // check. PUT never reaches here with null.
        _requestArguments = (requestArguments != null ? requestArguments : new HashMap<String, Object>());
        _additionalRequestProperties = new HashMap<>();
    }

    /**
     * Disposes and unloads this object. If the loader is still running, it gets cancelled.
     */
    public void dispose() {
        // Cancel internal operation if there is currently an active thread
        if (!isCancelled()) {
            // cancel(true) may interrupt the worker thread. The read loop also checks isCancelled
            // after every chunk, and AsyncTask then skips onPostExecute.
            cancel(true);
        }
    }

    /**
     * Specifies how the response data is formatted. Default means as byte array directly in memory.
     * If a filename is provided and the format is set to WRITE_TO_FILE, a new file will be created
     * and all downloaded data written into it. It can be retrieved as a File object when the loader
     * has completely finished (with success). If the specified file already exists, its content
     * will be overwritten
     * Cannot be changed at runtime!
     * @param format the response data format to use for writing downloaded data
     * @param filename desired filename for the downloaded data as file in the local file system.
     *                 Must be empty if format is WRITE_TO_MEMORY to prevent data loss
     */
    public void setResponseDataFormat(ResponseFormat format, String filename) {
        // Check additional request properties cannot be changed when the loader is at any state
        // other than NOT_STARTED
        if (_loaderStatus != LoaderStatus.NOT_STARTED) {
            // The status leaves NOT_STARTED only inside doInBackground.
            throw new IllegalStateException("Additional request properties can only be set before " +
                    "a request is started!");
        }

        // Filename can only be set when the file is actually written to file
        if (format == ResponseFormat.WRITE_TO_FILE) {
            // The filename must be non-empty for WRITE_TO_FILE and empty for WRITE_TO_MEMORY. A
            // null filename throws from isEmpty.
            CheckUtil.checkArg(!filename.isEmpty());
        } else {
            CheckUtil.checkArg(filename.isEmpty());
        }

        _responseFormat = format;
        _responseFilename = filename;
    }

    /**
     * Adds a custom request property which will be send as HTTP header when connecting to the
     * target address. Useful if authentication shall use the basic auth way.
     * Cannot be changed at runtime!
     * @param key Key
     * @param value Value
     */
    public void setAdditionalRequestProperty(String key, String value) {
        // Check additional request properties cannot be changed when the loader is at any state
        // other than NOT_STARTED
        if (_loaderStatus != LoaderStatus.NOT_STARTED) {
            throw new IllegalStateException("Additional request properties can only be set before " +
                    "a request is started!");
        }
        // A repeated key replaces the earlier value, because properties are kept in a HashMap.
        CheckUtil.checkArg(!key.isEmpty());
        CheckUtil.checkArg(!value.isEmpty());
        _additionalRequestProperties.put(key, value);
    }

    /**
     * Override of predefined method of AsyncTask. See documentation of AsyncTask::OnPreExecute.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Override of predefined method of AsyncTask. See documentation of AsyncTask::doInBackground.
     * @param voids -
     * @return If the loader finished loading data successfully
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        // A loader runs only once. Any state other than NOT_STARTED means doInBackground already
        // ran.
        if (_loaderStatus != LoaderStatus.NOT_STARTED) {
            throw new RuntimeException("AsyncUrlLoader must not yet be started!");
        }
        _loaderStatus = LoaderStatus.IN_PROGRESS;
        HttpURLConnection httpConnection = null;

        try {
            _progress = 0f;
            // publishProgress takes Float varargs, so one array is reused for every report instead
            // of allocating a new one.
            Float[] progressReportThread = {0f};

            // Depending on what kind of request shall perform, populate the URL connection object
            // as desired by passing the required request arguments
            boolean isGetOrHeadRequest = (_requestMethod == RequestMethod.GET ||
                    _requestMethod == RequestMethod.HEAD);
            StringBuilder requestArgumentsBuilder = new StringBuilder();
            String separator = "";
            if (_requestMethod != RequestMethod.PUT) {
                for (HashMap.Entry<String, Object> arg : _requestArguments.entrySet()) {
                    // Only GET and HEAD arguments are URL-encoded, because they go into the query
                    // string. POST values are sent exactly as given. For GET, key "a b" with value
                    // "x&y" becomes "a+b=x%26y".
                    String key = (isGetOrHeadRequest ?
                            URLEncoder.encode(arg.getKey(), "UTF-8") : arg.getKey());
                    String value = (isGetOrHeadRequest ?
                            URLEncoder.encode((String) arg.getValue(), "UTF-8")
                            : (String) arg.getValue());
                    // The emptiness test uses the raw key, and an empty key appends only its
                    // value. For example, {"": "raw"} yields the argument string "raw".
                    if (!arg.getKey().isEmpty()) {
                        requestArgumentsBuilder.append(separator)
                                .append(key)
                                .append("=")
                                .append(value);
                    } else {
                        // Entries with an empty key are appended as plain value
                        requestArgumentsBuilder.append(separator)
                                .append(value);
                    }
                    // HashMap iteration order is unspecified, so the order of arguments in the
                    // string can differ from insertion order.
                    separator = "&";
                }
            } // else: Put request with byte[] data
            String requestArguments = requestArgumentsBuilder.toString();
            String urlString = _url;
            HttpURLConnection connection = null;
            URL url;
            // With no arguments the URL is used unchanged, without a trailing "?".
            if ((_requestMethod == RequestMethod.GET || _requestMethod == RequestMethod.HEAD)
                    && !requestArguments.isEmpty()) {
                // GET and HEAD requests pass a query string in the URL string by specification
                urlString = urlString + "?" + requestArguments;
                url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
            } else {
                // No query string needed, POST and PUT send their data in the body
                url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
            }
            httpConnection = connection;
            // The constant is in seconds and the API takes milliseconds, so 30 becomes 30000. This
            // limits only connection setup.
            connection.setConnectTimeout(CONNECTION_TIMEOUT * 1000);
            connection.setUseCaches(false);

            // Apply custom request properties
            if (_additionalRequestProperties.size() > 0) {
                for (HashMap.Entry<String, String> prop : _additionalRequestProperties.entrySet()) {
                    // Custom properties are applied before the switch below, so for POST a custom
                    // Content-Type is replaced by the form content type.
                    connection.setRequestProperty(prop.getKey(), prop.getValue());
                }
            }

            switch (_requestMethod) {
                case GET:
                    connection.setRequestMethod("GET");
                    break;
                case HEAD:
                    connection.setRequestMethod("HEAD");
                    break;
                case POST:
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.setDoOutput(true);
                    byte[] postDataBytes = requestArguments.getBytes(StandardCharsets.UTF_8);
                    // The fixed length counts UTF-8 bytes, not characters. "ä" counts as 2, and a
                    // wrong length would make the stream reject the write.
                    connection.setFixedLengthStreamingMode(postDataBytes.length);
                    // The body must be fully written before getResponseCode below, which completes
                    // the request and waits for the reply.
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(postDataBytes);
                    }
                    break;
                case PUT:
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    byte[] putData = (byte[]) _requestArguments.get("");
                    connection.setFixedLengthStreamingMode(putData.length);
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(putData);
                    }
                    break;
                default:
                    throw new RuntimeException("Must not happen!");
            }


            // Populate the header field with an instance of the expected object - it holds the
            // response code and, on success, the remote header data
            _header = new AsyncUrlLoaderHeaderInfo();

            // Read header and other properties first to check if download is valid
            _header.responseCode = connection.getResponseCode();

            // Only HTTP 200 is accepted as successful response
            if (_header.responseCode == HttpURLConnection.HTTP_OK) {
                // Start downloading the data for the URL
                _totalBytes = connection.getContentLength();
                // getContentLength returns -1 when the server sends no length. That case is
                // resolved after the read loop.
                _loadedBytes = 0;

                // Load remote header data
                _header.lastModified = connection.getLastModified();
                _header.contentLength = connection.getContentLength();
                _header.fields = connection.getHeaderFields();
                if (_requestMethod != RequestMethod.HEAD) {
                    // HEAD responses carry no body, so only the header data above is collected.
                    InputStream input = connection.getInputStream();

                    // Depending on requested data output format, make adjustments to read process
                    OutputStream output = null;
                    if (_responseFormat == ResponseFormat.WRITE_TO_MEMORY) {
                        output = new ByteArrayOutputStream();
                    } else {
                        // FileOutputStream truncates an existing file, so earlier content is lost
                        // as soon as the body starts downloading.
                        output = new FileOutputStream(_responseFilename);
                    }
                    byte[] data = new byte[1024];
                    long total = 0;
                    int count;

                    // read returns -1 at end of stream. With a non-empty buffer it blocks until at
                    // least one byte arrives, so 0 is not returned.
                    while ((count = input.read(data)) > 0) {
                        if (!isCancelled()) {
                            output.write(data, 0, count);
                            total += count;
                            _loadedBytes = total;

                            // Calculate relative download progress. This can only work if file size
                            // is available
                            if (_totalBytes > 0) {
                                // The result is a fraction from 0 to 1, not a percentage. For
                                // example, 512 of 2048 bytes gives 0.25.
                                _progress = (float) total / _totalBytes;
                            } else {
                                _progress = 0f;
                            }

                            // And notify observers about new download status
                            progressReportThread[0] = _progress;
                            // publishProgress only queues the value. onProgressUpdate handles it
                            // later on the main thread.
                            publishProgress(progressReportThread);
                        }

                        // If running thread was already cancelled, stop reading any data and
                        // return
                        if (isCancelled()) {
                            // Also abort the writing to prevent a corrupted file
                            // Also log message it was forcefully canceled
                            Log.i(TAG, "Running download was canceled before finishing!");
                            output.close();
                            connection.disconnect();
                            _loaderStatus = LoaderStatus.FAILED;
                            return false;
                        }
                    }

                    // Write output data as byte array if targeted to memory is requested
                    if (_responseFormat == ResponseFormat.WRITE_TO_MEMORY) {
                        _responseBytes = ((ByteArrayOutputStream) output).toByteArray();
                    }

                    // Save number of actually downloaded bytes in case the content length value
                    // was not sent or transmitted from the server side
                    if (_totalBytes <= -1) {
                        // A length of -1 means unknown, so it is replaced by the bytes actually
                        // read. For example, 3000 bytes read gives _totalBytes 3000.
                        _totalBytes = _loadedBytes;
                    }
                    output.close();
                }
            } else {
                // Any code other than 200, including 204 or 206, becomes a failure through the
                // catch below. getHeader refuses to return the recorded code because the status is
                // FAILED.
                throw new IOException("HTTP error code: " + _header.responseCode);
            }

            // Set downloaded content length to actual number of downloaded bytes if this value
            // wasn't supported server side
            if (_header.contentLength <= -1) {
                // For HEAD nothing is read, so an absent Content-Length stays -1 here.
                _header.contentLength = _totalBytes;
            }

            // The status is set before the final publishProgress. By the time onProgressUpdate
            // runs, the status is no longer IN_PROGRESS, so that 1.0 report is dropped and
            // completion reaches the callback only through onPostExecute.
            _loaderStatus = LoaderStatus.SUCCESSFUL;

            // Notify observer about 100% download progress
            _progress = 1.0f;
            progressReportThread[0] = _progress;
            publishProgress(progressReportThread);

            return true;
        } catch (Exception e) {
            // This also catches malformed URLs, encoding errors and failures to open the output
            // file, and records them for getLastError.
            _loaderStatus = LoaderStatus.FAILED;
            _lastError = e;
            Log.e(TAG, "Failed loading URL " + _url + ": " + e.getMessage());
            return false;
        } finally {
            if (httpConnection != null) {
                // This also runs after the early return on cancel, so disconnect is called a
                // second time on that path.
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Override of predefined method of AsyncTask. See documentation of AsyncTask::onProgressUpdate.
     * @param progressValue New progress value ranging from 0-1 (0-100%)
     */
    @Override
    protected void onProgressUpdate(Float... progressValue) {
        // If the loading was already marked as failed or finished, drop any progress callback
        if (_loaderStatus != LoaderStatus.IN_PROGRESS) {
            // Progress posted from the worker may arrive on the main thread after doInBackground
            // has set a final status. Such late reports are dropped here.
            return;
        }

        // Limit callback frequency to 1% resolution
        if (progressValue[0] < _lastReportedProgress + 0.01f) {
            return;
        } else {
            _lastReportedProgress = progressValue[0];
            _callback.onUrlLoaderCallback(this, LoaderEvent.PROGRESS);
        }
    }

    /**
     * Override of predefined method of AsyncTask. See documentation of AsyncTask::onPostExecute.
     * @param value -
     */
    @Override
    protected void onPostExecute(Boolean value) {
        // Invoke data loaded callback or even failed, depending on the loader status
        if (_loaderStatus == LoaderStatus.SUCCESSFUL || _loaderStatus == LoaderStatus.FAILED) {
            // AsyncTask calls onCancelled instead of this method after cancel, so a cancelled
            // loader delivers neither COMPLETED nor FAILED.
            _callback.onUrlLoaderCallback(this, _loaderStatus == LoaderStatus.SUCCESSFUL ?
                    LoaderEvent.COMPLETED : LoaderEvent.FAILED);
        } else {
            // doInBackground sets SUCCESSFUL or FAILED on every path that returns normally.
            throw new AssertionError();
        }
    }

    /**
     * Override of predefined method of AsyncTask. See documentation of AsyncTask::onCancelled.
     */
    @Override
    protected void onCancelled() {
    }

    public LoaderStatus getLoaderStatus() {
        return _loaderStatus;
    }

    /**
     * Returns the configured request method for the currently active (or last) request
     * @return Configured request method
     */
    public RequestMethod getRequestMethod() {
        return _requestMethod;
    }

    /**
     * Returns the configured response format for the currently active or last request
     * @return Configured response format, default is memory storage
     */
    public ResponseFormat getResponseFormat() {
        return _responseFormat;
    }

    public AsyncUrlLoaderHeaderInfo getHeader() {
        if (_loaderStatus != LoaderStatus.SUCCESSFUL) {
            throw new IllegalStateException("Can only query header info after successful request! " +
                    "Request has either failed or hasn't started yet.");
        } else if (_header == null) {
            throw new AssertionError();
        }
        return _header;
    }

    /**
     * For a successful non-HEAD request in WRITE_TO_MEMORY format, _responseBytes is always set,
     * though it may be zero-length.
     */
    public byte[] getResponseAsBytes() {
        if (_loaderStatus != LoaderStatus.SUCCESSFUL) {
            throw new IllegalStateException("Can only query response data after successful request!" +
                    " Request has either failed or hasn't started yet.");
        } else if (_requestMethod == RequestMethod.HEAD) {
            throw new IllegalStateException("Cannot retrieve body data for HEAD requests");
        } else if (_responseFormat != ResponseFormat.WRITE_TO_MEMORY) {
            throw new IllegalStateException("Can only retrieve response data as bytes if response " +
                    "format is set to WRITE_TO_MEMORY");
        } else if (_responseBytes == null) {
            throw new AssertionError();
        }
        return _responseBytes;
    }

    public File getResponseAsFile() {
        if (_loaderStatus != LoaderStatus.SUCCESSFUL) {
            throw new IllegalStateException("Can only query response data after successful request!" +
                    " Request has either failed or hasn't started yet.");
        } else if (_requestMethod == RequestMethod.HEAD) {
            throw new IllegalStateException("Cannot retrieve body data for HEAD requests");
        } else if (_responseFormat != ResponseFormat.WRITE_TO_FILE) {
            throw new IllegalStateException("Can only retrieve response data as file object if" +
                    " response format is set to WRITE_TO_FILE");
        } else if (_responseFilename.isEmpty()) {
            throw new AssertionError();
        }
        File outputFile = new File(_responseFilename);
        // Existence is checked at call time, because the file can be removed after the download
        // finished.
        if (!outputFile.exists()) {
            throw new IllegalStateException("Output response file with the specified name doesn't " +
                    "exist. It looks like it wasn't created by the request or was deleted");
        }
        return outputFile;
    }

    public Exception getLastError() {
        if (_loaderStatus != LoaderStatus.FAILED) {
            throw new IllegalStateException("Can only query last error if loader has failed previously.");
        } else if (_lastError == null) {
            throw new AssertionError();
        }
        return _lastError;
    }

    public long getTotalBytes() {
        // A HEAD request downloads no body, so these counters are never filled.
        if (_requestMethod == RequestMethod.HEAD) {
            throw new IllegalStateException("Cannot retrieve total bytes for HEAD requests");
        }
        return _totalBytes;
    }

    public long getLoadedBytes() {
        if (_requestMethod == RequestMethod.HEAD) {
            throw new IllegalStateException("Cannot retrieve loaded bytes for HEAD requests");
        }
        return _loadedBytes;
    }

    public Float getProgress() {
        return _progress;
    }

    /**
     * Type of the loader event. Is delivered via the attached callback handler of an
     * AsyncUrlLoader object when registered to it.
     * @see CallbackHandler
     */
    public enum LoaderEvent {
        /**
         * Something in the download progress changed - this can be the total bytes, loaded bytes
         * or progress value change.
         * The loading operation is still active
         */
        PROGRESS,

        /**
         * Loading operation has just completed successfully.
         * This will be called only once, and cannot be called again for a loading operation
         */
        COMPLETED,

        /**
         * Loading operation has just failed.
         * This will be called only once, and cannot be called again for a loading operation
         */
        FAILED
    }

    public enum LoaderStatus {
        NOT_STARTED,
        IN_PROGRESS,
        SUCCESSFUL,
        FAILED
    }

    /**
     * Type of the request method that is used for sending data to the target URL
     */
    public enum RequestMethod {
        /**
         * GET as standard way to query a passive result from the server side
         */
        GET,

        /**
         * HEAD to query the header information only
         */
        HEAD,

        /**
         * POST to also send data to the server sie
         */
        POST,

        /**
         * Similar to POST, but used to normalize things (i.e. a file upload or profile change)
         */
        PUT
    }

    /**
     * Determines the data format how the response information of the actual request is returned
     * once the async operation has finished. This must be set before the request is started
     */
    public enum ResponseFormat {
        /**
         * Stores the downloaded data in memory, a byte[] object can be obtained later
         */
        WRITE_TO_MEMORY,

        /**
         * Memory saving storage of the downloaded data by a file object which is created
         * as soon as the loading process is started. A File object can be obtained later
         */
        WRITE_TO_FILE
    }

    /**
     * Specifies a listener and callback method which should be notified about any progress or
     * completed event of a web request. In the callback, the proper answer to the operation can be
     * queried depending on the LoaderStatus, the total and loaded bytes and the progress information
     */
    public interface CallbackHandler {
        /**
         * Should be called if the progress or loading state of a running loader object changed.
         * This is the case for new download progress values, a finished progress, or errors.
         * Calling this method for the same object multiple times must return the same result
         * @param loader reference to the loader object which performed a callback
         * @param event Type of event - see {@link LoaderEvent}
         */
        void onUrlLoaderCallback(AsyncUrlLoader loader, LoaderEvent event);
    }

    /**
     * As an inner class, each instance keeps a reference to its loader. contentLength is -1 only
     * when neither the server nor a download supplied a length.
     */
    public class AsyncUrlLoaderHeaderInfo {
        public Map<String, List<String>> fields;
        public int responseCode;
        public long lastModified;
        public long contentLength;
    }

}
