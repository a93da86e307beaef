/*
 * Runs one HTTP request on an AsyncTask worker thread, then hands the status, body bytes and
 * response headers to native in onPostExecute on the UI thread. The method and URL come as execute
 * parameters, while the request id, extra headers and POST body come through the constructor.
 * doInBackground writes the fields that onPostExecute later reads, relying on AsyncTask running
 * the two in that order. Native sees success only for status 200.
 */
package com.lanmenix.RSEngine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

class HttpDataRequest extends AsyncTask<String, Void, Integer> {
	private String mRequestId = null;
    /**
     * Lines separated by "\r\n", each split at its first colon into a trimmed name and value.
     */
    private String mExtraHeaders = null;
	private byte[]mExtraData = null;
    private int mStatusCode = 0;
    /**
     * Empty array when the reply has no entity; null when execution failed before reading.
     */
    private byte[] mResponseData = null;
	/**
	 * Built as "Name:value" lines joined by "\r\n". It stays null if the request failed before the
	 * header loop.
	 */
	private String mResponseHeaders = null;
	private static String TAG = HttpDataRequest.class.getSimpleName();
	public HttpDataRequest(String requestId, String extraHeaders, byte[] extraData) {
        mRequestId = requestId;
        mExtraHeaders = extraHeaders;
        mExtraData = extraData;
		mStatusCode = 0;
	}
	@Override
    protected Integer doInBackground(String... params) {
        BasicHttpParams httpParameters = new BasicHttpParams();

        // Both the connect timeout and the socket read timeout are 60000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters,  60000);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpRequestBase httpRequestBase = null;
        // Cleared so onPostExecute sees null rather than stale data if execute fails.
        this.mResponseData = null;
        try {
            // GET, POST or DELETE
            String method = params[0];
            // http://....
            String url = params[1];
            // Create request, depending on the method
            if(method.compareToIgnoreCase("GET") == 0){
                httpRequestBase = new HttpGet(url);
            }
            else if(method.compareToIgnoreCase("POST") == 0){
				HttpPost httpPost = new HttpPost(url);
                httpRequestBase = httpPost;
				// if have extra data
                if(mExtraData != null){
					// The body is attached only for POST; extra data given for GET or DELETE is
					// not sent.
					ByteArrayEntity byteArrayEntity = new ByteArrayEntity(mExtraData);
					httpPost.setEntity(byteArrayEntity);
				}
            }
            else if(method.compareToIgnoreCase("DELETE") == 0){
                httpRequestBase = new HttpDelete(url);
            }
            // add vars, if not null
            if(mExtraHeaders != null){
                // split headers
                String []extraHeadersArray = mExtraHeaders.split("\r\n");
                // process
                for(String currentExtraHeader : extraHeadersArray){
                    String headerName = null;
                    String headerValue = null;
                    try{
                        // Limit 2 keeps colons inside values. "Host: a:80" gives name "Host" and
                        // value "a:80".
                        String[] headerStringArray = currentExtraHeader.split(":", 2);
                        headerName = headerStringArray[0];
                        headerName = headerName.trim();

                        headerValue = "";
                        try {
                            // A line without a colon has no second element; the exception is
                            // caught and the value stays "".
                            headerValue = headerStringArray[1];
                            headerValue = headerValue.trim();
                        }catch(Exception err){
                        }

                        // add header
                        httpRequestBase.addHeader(new BasicHeader(headerName, headerValue));
                    }catch(Exception err){
                        // A header that cannot be added is logged and skipped, and the remaining
                        // headers are still processed.
                        Log.e(TAG,
                                String.format("Error in extra headers: header ignored %s:%s",
                                        headerName != null ? headerName: "null",
                                        headerValue != null ? headerValue : "null"));
                        continue;
                    }
                }
            }
            // execute
            HttpResponse response = httpClient.execute(httpRequestBase);
            StatusLine statusLine = response.getStatusLine();
            // The status is recorded before the body is read; an IO failure while reading resets it
            // to 0 in the catch.
            mStatusCode = statusLine.getStatusCode();
            // read
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpEntity entity = response.getEntity();
            // A reply without a body (e.g. 204) has no entity and gives empty data.
            if (entity != null)
                entity.writeTo(out);
            out.close();
            this.mResponseData = out.toByteArray();
			// response headers
			try{
				this.mResponseHeaders = "";
				// Example: headers Content-Type=text/html and X-Empty with an empty value
				// serialize as "Content-Type:text/html\r\nX-Empty", with no space after the colon.
				Header[]headers = response.getAllHeaders();
				for(Header currentHeader : headers){
					if(!this.mResponseHeaders.isEmpty())
						this.mResponseHeaders += "\r\n";
					this.mResponseHeaders += currentHeader.getName();
					if(!currentHeader.getValue().isEmpty()){
						this.mResponseHeaders += ":";
						this.mResponseHeaders += currentHeader.getValue();
					}
				}
			}catch(Exception err){
				Log.e( TAG, String.format("Error parsing responseHeaders: %s", err.getMessage() ));
			}
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            // ClientProtocolException, a subclass of IOException, is caught first and leaves
            // mStatusCode untouched.
            mStatusCode = 0;
        }
        // Stays 0 when execution failed before a status line, and is 0 when reading the reply failed.
        return mStatusCode;
    }
    @Override
    protected void onPostExecute(Integer statusCode) {
    	// The file path argument is always null here. A 201 or 204 reaches native with success
    	// false but still carries its status code and body.
    	super.onPostExecute(statusCode);
    	// send result to native
    	NativeInterface.nativeHttpRequestHandler(statusCode == 200, mRequestId, statusCode, null, this.mResponseData, this.mResponseHeaders);
    }
}
