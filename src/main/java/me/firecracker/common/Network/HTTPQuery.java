/*
 * Builds and runs HTTP requests over HttpURLConnection and reports the results through listener
 * callbacks. A caller creates an HTTPQuery with a method and a URL. It can then attach Parameters
 * and Headers, choose where the parameters go, and call query or queryInThisThread. The query
 * variants run queryInThisThread as a background task and pass the Response to the listener's
 * background callback. They then pass the Response and that callback's boolean to the main-thread
 * callback. A static counter shared by all requests drives a network progress indicator, which is
 * shown when a request starts and hidden only after it has stayed idle. downloadBitmap is a
 * separate static GET that saves the response body to a file.
 */
package me.firecracker.common.Network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import me.firecracker.common.TheApp;
import me.firecracker.common.utils.AsyncParralelTask;
import me.firecracker.common.utils.FileUtils;
import me.firecracker.common.utils.StoreUtils;
import me.firecracker.common.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPQuery
{
	private static final String LOG_TAG = "HTTPQuery";

    /**
     * Each constant's name() goes straight to setRequestMethod, so the constant names are the HTTP
     * method names sent on the wire.
     */
    public enum Method
    {
    	POST,
    	GET,
    	DELETE,
    	PUT,
    	PATCH;
    }

    /**
     * Chooses where queryInThisThread puts the parameters. IN_URL appends them as a query string
     * through getURLWithParam, IN_BODY writes Parameters.getBytes as the body, and IN_JSONBODY
     * writes the JSON text of the parameters; both body types turn on setDoOutput.
     */
    public enum ParametersType
    {
    	IN_URL,
        IN_BODY,
        IN_JSONBODY
    }

    /**
     * Wraps an HTTP response code; the static fields are plain ints compared by value. NONE (-1)
     * marks a Response whose code was never read.
     */
    public static class StatusCode
    {
        public static int SC_OK = 200;
        public static int SC_Created = 201;
        public static int SC_TokenExpired = 401;
        public static int SC_MembershipExpired = 403;
        public static int SC_UnprocessableEntity = 422;
        public static int SC_SSLHandshakeException = -10;
        public static int SC_ServerError = 500;
        public static int NONE = -1;
        public static int SC_NoContent = 204;

        private final int mCode;

        /**
         * Default used by a fresh Response until setStatus replaces it.
         */
        public StatusCode()
        {
            mCode = NONE;
        }


        public StatusCode(int code)
        {
            mCode = code;
        }

        /**
         * Only 200 and 201 count as success. 204 and every other 2xx code return false, so
         * queryInThisThread does not read their body.
         */
        public boolean isSuccess()
        {
            return (mCode == SC_OK || mCode == SC_Created);
        }

        public int getCode()
        {
            return mCode;
        }

        @Override
        public String toString()
        {
            // Concatenating with an empty string gives the decimal code, e.g. 404 becomes "404" in
            // the log line.
            return mCode + "";
        }
    }

    /**
     * Holds the outcome of one request. The status starts as NONE and the raw data as null.
     * queryInThisThread sets the status once a code is read, and sets the raw data only for a
     * successful status, so a failed or non-success request leaves getRawData null.
     */
    public static class Response
    {
        private StatusCode mStatusCode = new StatusCode();
        private String mRawData;

        public void setStatus(StatusCode status)
        {
            mStatusCode = status;
        }

        public StatusCode getStatusCode()
        {
            return mStatusCode;
        }

        /**
         * Reads the stream into a string through FileUtils during the call, which is before
         * queryInThisThread closes the stream and disconnects.
         */
        public void setRawData(InputStream is)
        {
            mRawData = FileUtils.InputStreamToString(is);
        }

        public String getRawData()
        {
            return mRawData;
        }
    }

    /**
     * Keeps name/value pairs in a JSONObject and renders them as a URL query string, a form-style
     * body, or JSON through toJSONObject. A repeated name replaces the earlier value, and every
     * add returns this for chaining.
     */
    public static class Parameters
    {
        protected JSONObject mParams = new JSONObject();


        /**
         * The given object is stored by reference, not copied, so later add calls also change the
         * caller's JSONObject.
         */
        public static Parameters createParametersByJSON(JSONObject json)
        {
            Parameters result = new Parameters();

            result.mParams = json;

            return result;
        }


        /**
         * If put throws JSONException the pair is not stored; the error is printed and the builder
         * is still returned, so the caller is not told.
         */
        public Parameters add(String name, String value)
        {
            try
            {
                mParams.put(name, value);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return this;
        }

        public Parameters add(String name, int value)
        {
            try
            {
                mParams.put(name, value);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return this;
        }

        public Parameters add(String name, JSONObject json)
        {
            try
            {
                mParams.put(name, json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return this;
        }

        public Parameters add(String name, JSONArray jarr)
        {
            try
            {
                mParams.put(name, jarr);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return this;
        }

        /**
         * names() returns null for an empty JSONObject, so that case counts as 0.
         */
        public int getCount()
        {
            JSONArray names = mParams.names();

            return (names == null ? 0 : names.length());
        }

        public JSONObject toJSONObject()
        {
            return mParams;
        }

        public String getURLWithParam(String url)
        {
            String result = new String(url);

            JSONArray names = mParams.names();

            if (names != null)
            {
                try
                {
                    for (int i = 0; i < names.length(); i++)
                        result += "" + ((i == 0 && !url.contains("?") ? "?" : "&")) + names.getString(i) + "=" + mParams.getString(names.getString(i));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Joins the pairs as name=value with '&' in names() order, without encoding them; a value
         * under an empty name goes in as it is. For example, {"a":"1","b":"2"} gives "a=1&b=2".
         * The bytes use the platform default charset, and empty parameters give an empty array.
         */
        public byte[] getBytes()
        {
            String result = new String();

            JSONArray names = mParams.names();

            if (names != null)
            {
                try
                {
                    for (int i = 0; i < names.length(); i++)
                        result += (i > 0 ? "&" : "") + (names.getString(i).isEmpty() ? "" : names.getString(i) + "=") + mParams.getString(names.getString(i));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            if (TheApp.isTesting()) Log.i(LOG_TAG,"getBytes params=" + result);

            return result.getBytes();
        }
    }

    /**
     * Stores request headers in the Parameters JSONObject; each pair becomes one
     * setRequestProperty call in queryInThisThread. A null token adds no Authorization header;
     * otherwise the value is "Bearer " plus the token, e.g. "abc" gives "Bearer abc".
     */
    public static class Headers extends Parameters
    {
        public Headers(String accessToken)
        {
            if(accessToken != null) add("Authorization", "Bearer " + accessToken);
        }

        /**
         * Narrows the return type to Headers, so a chained add result can be passed straight to
         * setHeaders.
         */
        @Override
        public Headers add(String name, String value)
        {
            super.add(name, value);
            return this;
        }

        /**
         * Converts each stored pair to a Pair in names() order, reading each value through
         * getString. An empty store yields an empty list, not null.
         */
        public ArrayList<android.support.v4.util.Pair<String, String>> getPairs()
        {
        	ArrayList<android.support.v4.util.Pair<String, String>> result = new ArrayList<android.support.v4.util.Pair<String, String>>();

            JSONArray names = mParams.names();

            if (names != null)
            {
                try
                {
                    for (int i = 0; i < names.length(); i++)
                        result.add(new android.support.v4.util.Pair<String, String>(names.getString(i), mParams.getString(names.getString(i))));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return result;
        }
    }

    /**
     * With no addParameters call, mParams stays empty and no parameters are sent. A null mHeaders
     * means only User-Agent is set, and the parameter type defaults to IN_URL.
     */
    private Parameters mParams = new Parameters();
    private Headers mHeaders = null;
    private Method mMethod;
    private String mPath;
    private ParametersType mParametersType = ParametersType.IN_URL;

    public HTTPQuery(Method method, String path)
    {
        mMethod = method;
        mPath = path;
    }

    public String getCurrentUrl()
    {
    	return mPath;
    }

    /**
     * Replaces the whole parameter set rather than merging it, so calling this twice keeps only
     * the second set.
     */
    public HTTPQuery addParameters(Parameters params)
    {
        mParams = params;

        return this;
    }

    public int getParamsCount()
    {
        return mParams.getCount();
    }

    private JSONObject getJSONObjectParams()
    {
        return mParams.toJSONObject();
    }

    /**
     * Returns url unchanged when mParams is null.
     */
    public String getURLWithParam(String url)
    {
        return (mParams != null ? mParams.getURLWithParam(url) : url);
    }


    public void setHeaders(Headers headers) { mHeaders = headers; }

    public void query(final ResponseListener listener)
    {
        query(listener, false);
    }

    /**
     * When queryIfLogouted is true the request runs even with no current user; otherwise, with no
     * user, neither listener callback is called.
     */
    public void query(final ResponseListener listener, boolean queryIfLogouted)
    {
        query(listener, queryIfLogouted, false);
    }

    /**
     * Uses the download executor instead of the query executor, and runs only while a user is
     * signed in.
     */
    public void queryInDownloadThread(ResponseListener listener)
    {
        query(listener, false, true);
    }

    /**
     * doInBackground runs the request only if queryIfLogouted is set or ServerAPI has a current
     * user. It then calls the listener's background callback on the worker thread and keeps that
     * callback's boolean. onPostExecute checks the user again, so if the user logs out while the
     * request is in flight the main-thread callback is skipped.
     */
    private void query(final ResponseListener listener, final boolean queryIfLogouted, final boolean isInDownloadThread)
    {
        final AsyncParralelTask<Void, Void, Response> task = new AsyncParralelTask<Void, Void, Response>()
        {
            // The background callback's return value, passed on as backgroundResult; it stays
            // false when the request is skipped.
            boolean mBackgroundResult = false;

            @Override
            protected Response doInBackground(Void... urls)
            {
                Response result;

                if (queryIfLogouted || (ServerAPI.getInstance().getCurrentUser() != null))
                {
                    result = queryInThisThread();

                    mBackgroundResult = listener.onResponseBackgroundThread(result);
                }
                else
                    result = null;

                return result;
            }

            protected void onPostExecute(Response result)
            {
                if ((result != null) && (queryIfLogouted || (ServerAPI.getInstance().getCurrentUser() != null)))
                    listener.onResponseMainThread(result, mBackgroundResult);
            }
        };

        if (isInDownloadThread)
            task.NetworkDownloadExecute();
        else
            task.NetworkQueryExecute();
    }

    public void setParametersType(ParametersType parametersType)
    {
        mParametersType = parametersType;
    }

    /**
     * Builds a query-string-like value such as
     * app=X&platform=android&ver=1.2(12)&device=Maker_Model, with the device part passed through
     * TextUtils.removeSpaces. If the package lookup fails, the ver field holds the literal text
     * NameNotFoundException.
     */
    private String getUserAgentString()
    {
        PackageInfo packageInfo = null;

        try
        {
            packageInfo = TheApp.getStaticApplicationContext().getPackageManager().getPackageInfo(
                    TheApp.getStaticApplicationContext().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return "app=" + TheApp.getInstance().getUserAgentApp() + "&platform=android&ver=" + (packageInfo == null ? "NameNotFoundException" : (packageInfo.versionName + "(" + packageInfo.versionCode + ")")) + "&device=" + TextUtils.removeSpaces(Build.MANUFACTURER + "_" + Build.MODEL);
    }

    /**
     * Runs the request synchronously on the calling thread, so it belongs off the Android main
     * thread, as the query variants arrange. Exception and OutOfMemoryError are caught and printed
     * rather than thrown. The returned Response keeps whatever status was set, or NONE if the
     * failure came before the response code. Outside unit tests, the shared progress counter is
     * raised before any work and lowered after the finally block.
     */
    public Response queryInThisThread()
    {
        if (TheApp.isTesting()) Log.i(LOG_TAG,"doConnection" + mMethod.name() + " HttpURLConnection");

        if (!TheApp.isUnitTesting()) setNetworkActivityVisible(true);

        Response answer = new Response();
        InputStream instream = null;
        HttpURLConnection connection = null;
        URL url;

        try
        {
            String path;

            // Only IN_URL adds parameters to the URL; both body types send to mPath exactly as
            // given.
            if (mParametersType == ParametersType.IN_URL)
                path = getURLWithParam(mPath);
            else
                path = mPath;

            if (TheApp.isTesting()) Log.d(LOG_TAG,"NETWORK queryInThisThread path="+path + " mParametersType="+mParametersType);

            url = new URL(path);
            connection = (HttpURLConnection)url.openConnection();

            if (TheApp.isTesting()) Log.i(LOG_TAG + mMethod.name(), "url=" + path);


            // With caching off, each call reaches the server. DoOutput has to be set before
            // getOutputStream is called in the two body branches.
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput((mParametersType == ParametersType.IN_JSONBODY) || (mParametersType == ParametersType.IN_BODY));

            connection.setRequestMethod(mMethod.name());

            // Set before the custom headers, so a User-Agent entry in mHeaders replaces this
            // value, since setRequestProperty overwrites.
            connection.setRequestProperty("User-Agent", getUserAgentString());

            if(mHeaders != null) for(android.support.v4.util.Pair<String, String> pair : mHeaders.getPairs())
                connection.setRequestProperty(pair.first, pair.second);

            // With no parameters, the JSON branch opens no output stream and sends no body. The
            // JSON bytes use the platform default charset, and this method sets no Content-Type;
            // any content type comes from mHeaders.
            if (mParametersType == ParametersType.IN_JSONBODY)
            {
                if (getParamsCount() > 0)
                {
                    byte[] outputBytes = getJSONObjectParams().toString().getBytes();
                    OutputStream os = connection.getOutputStream();

                    if (getParamsCount() > 0)
                    {
                        if (TheApp.isTesting()) Log.i(LOG_TAG + connection.getRequestMethod(), "params=" + getJSONObjectParams().toString());

                        os.write(outputBytes);
                    }

                    os.close();
                }
            }
            else if (mParametersType == ParametersType.IN_BODY)
            {
                // Unlike the JSON branch, this always opens and writes the body stream, so an
                // empty parameter set still sends an empty body.
                OutputStream os = connection.getOutputStream();

                if (TheApp.isTesting())
                {
                    Log.i(LOG_TAG + connection.getRequestMethod(), "mParams=" + mParams.toJSONObject().toString());
                    Log.i(LOG_TAG + connection.getRequestMethod(), "mParams.getBytes()=" + new String(mParams.getBytes()));
                }

                os.write(mParams.getBytes());

                os.close();
            }

            if (TheApp.isTesting()) Log.i(LOG_TAG + connection.getRequestMethod(), "connect");

            // If getOutputStream has already opened the connection, this connect call is ignored.
            connection.connect();

            // getResponseCode returns -1 when the reply has no valid status line, which equals
            // StatusCode.NONE.
            StatusCode status = new StatusCode(connection.getResponseCode());

            if (TheApp.isTesting())
            {
                Log.i(LOG_TAG + connection.getRequestMethod(), "ResponseCode=" + status + " url=" + path);
                Log.e(LOG_TAG + "", "Response: " + connection.getResponseMessage());
            }

                // An error status makes getInputStream throw (FileNotFoundException on Android,
                // a plain IOException for most codes on other Java runtimes); instream stays null
                // and the status is still set below.
                try
                {
                    instream = connection.getInputStream();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            answer.setStatus(status);

            // Only 200 and 201 get their body read. A gzip Content-Encoding, matched without
            // regard to case, wraps the stream so setRawData receives decoded text.
            if (status.isSuccess())
            {
            	String contentEncoding = connection.getHeaderField("Content-Encoding");

            	if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip"))
            		instream = new GZIPInputStream(instream);


                answer.setRawData(instream);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the stream first, then disconnects. Either one may still be null if setup
            // failed early.
            try
            {
                if (instream != null) instream.close();
                if (connection != null) connection.disconnect();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (!TheApp.isUnitTesting()) setNetworkActivityVisible(false);

        return answer;
    }

    /**
     * These fields are shared by every request on any thread. mNetworkProgressCount is the number
     * of requests in flight, sNetProgressCheckCount counts consecutive idle checks, and
     * sIsNetProgressCheckRunned marks that a delayed check is pending, so finishing requests
     * schedule at most one chain of checks at a time.
     */
    private static Integer mNetworkProgressCount = 0;
    private static int sNetProgressCheckCount = 0;
    private static boolean sIsNetProgressCheckRunned = false;

    /**
     * Synchronized on the class so that concurrent requests change the count one at a time. Each
     * start posts showNetProgress to the UI thread. Each finish schedules the checker one second
     * later, unless a check is already pending.
     */
    private static synchronized void setNetworkActivityVisible(boolean visibility)
    {
        if (visibility)
            mNetworkProgressCount++;
        else
            mNetworkProgressCount--;

        if (visibility)
        {
            TheApp.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    TheApp.getInstance().showNetProgress();
                }
            });
        }
        else
        {
            if (!sIsNetProgressCheckRunned)
            {
                sIsNetProgressCheckRunned = true;

                TheApp.getInstance().runOnUiThreadDelayed(sNetProgressChecker, 1000);
            }
        }
    }

    // Hides the network progress only after it stayed idle for several consecutive checks
    private static Runnable sNetProgressChecker = new Runnable()
    {
        @Override
        public void run()
        {
            if (mNetworkProgressCount <= 0)
            {
                sNetProgressCheckCount++;

                // Worked timing: after the last request ends, checks run at about 1, 2, 3 and 4
                // seconds. Counts 1 to 3 reschedule, and the fourth check hides the progress and
                // resets the count.
                if (sNetProgressCheckCount <= 3)
                {
                    sIsNetProgressCheckRunned = true;

                    TheApp.getInstance().runOnUiThreadDelayed(this, 1000);

                    return;
                }
                else
                {
                    TheApp.getInstance().hideNetProgress();

                    sNetProgressCheckCount = 0;
                }
            }

            // Clearing the flag lets the next finishing request schedule a fresh check.
            sIsNetProgressCheckRunned = false;
        }
    };

    /**
     * Downloads path with a plain GET and writes the body to bmpFile through StoreUtils, but only
     * while ServerAPI.canRequest allows it. It adds no headers or User-Agent and does not touch
     * the progress counter. Only status 200 writes the file. isHighPriority picks the query
     * executor; otherwise the download executor is used.
     */
    public static void downloadBitmap(final String path, final File bmpFile, final OnBitmapDownloadedListener onFinish, final boolean isHighPriority)
    {
        AsyncParralelTask<String, Void, Void> task = new AsyncParralelTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... urls)
            {
                if (ServerAPI.getInstance().canRequest())
                {
                    // urls[0] is the path given to the execute call, the same value as the outer
                    // path parameter it shadows.
                    String path = urls[0];

                    if (TheApp.isTesting()) Log.d(LOG_TAG,"NETWORK downloadBitmapInThisThread path="+path);

                    InputStream instream = null;
                    HttpURLConnection connection = null;
                    int responseCode;

                    try
                    {
                        URL url = new URL(path);
                        connection = (HttpURLConnection)url.openConnection();

                        if (TheApp.isTesting()) Log.i(LOG_TAG + "POST", "downloadBitmapInThisThread url=" + path);

                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(false);

                        connection.setRequestMethod(Method.GET.name());

                        connection.connect();

                        responseCode = connection.getResponseCode();

                        if (TheApp.isTesting())
                        {
                            Log.i(LOG_TAG, "downloadBitmapInThisThreadResponseCode=" + responseCode);
                            Log.e(LOG_TAG, "downloadBitmapInThisThread Response: " + connection.getResponseMessage());
                        }

                        if (responseCode == 200)
                        {
                            try
                            {
                                instream = connection.getInputStream();
                            }
                            catch (java.io.FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }

                            String contentEncoding = connection.getHeaderField("Content-Encoding");

                            if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip"))
                                instream = new GZIPInputStream(instream);

                            StoreUtils.InputStreamToFile(instream, bmpFile);
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            if (instream != null) instream.close();
                            if (connection != null) connection.disconnect();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }

            protected void onPostExecute(Void result)
            {
                // onFinish runs whenever canRequest still holds, whether or not the file was
                // written, so a listener should check the file itself.
                if (onFinish != null)
                {
                    if (ServerAPI.getInstance().canRequest()) onFinish.OnBitmapDownloaded();
                }
            }
        };

        if (isHighPriority)
            task.NetworkQueryExecute(path);
        else
            task.NetworkDownloadExecute(path);
    }

    public interface OnBitmapDownloadedListener
    {
        void OnBitmapDownloaded();
    }

    /**
     * onResponseBackgroundThread runs on the worker thread right after the request, and its return
     * value reaches onResponseMainThread as backgroundResult. Neither method is called when the
     * request is skipped for lack of a user.
     */
    public interface ResponseListener
    {
        boolean onResponseBackgroundThread(Response response);
        void onResponseMainThread(Response response, boolean backgroundResult);
    }
}
