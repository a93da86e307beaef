/*
 * Downloads a URL on an AsyncTask worker thread into a new randomly named file under
 * NativeInterface.GetTempPath(). onPostExecute reports the file's absolute path to native, or
 * reports failure with the last status code. The method and URL come as execute parameters; no
 * body or extra headers are sent. Only status 200 is treated as a success.
 */
package com.lanmenix.RSEngine;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpFileRequest extends AsyncTask<String, Void, String> {
	private String requestId = null;
	/**
	 * Written on the worker thread and read in onPostExecute; it is 0 when no response arrived.
	 */
	private int mStatusCode = 0;
	public HttpFileRequest(String requestId) {
		this.requestId = requestId;
		mStatusCode = 0;
	}
	@Override
	protected String doInBackground(String... params) {
        HttpParams httpParameters = new BasicHttpParams();

        // The connect timeout and the socket read timeout are both 60000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters,  60000);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpRequestBase httpRequestBase = null;
		String result = null;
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
				httpRequestBase = new HttpPost(url);
	        }
	        else if(method.compareToIgnoreCase("DELETE") == 0){
				httpRequestBase = new HttpDelete(url);
	        }
            // execute
	        HttpResponse response = httpClient.execute(httpRequestBase);
	        StatusLine statusLine = response.getStatusLine();
			mStatusCode = statusLine.getStatusCode();
	        // For a non-200 reply, the entity stream is closed to release the connection. The
	        // thrown IOException lands in the catch below, so result stays null while mStatusCode
	        // keeps the server's code.
	        if(mStatusCode != HttpStatus.SC_OK){
	        	if(response.getEntity() != null)
	        		response.getEntity().getContent().close();
	            throw new IOException(statusLine.getReasonPhrase());
	        }
	        // read
	        File file = new File(NativeInterface.GetTempPath(), UUID.randomUUID().toString());
	        // Creates the temp directory if it does not exist yet.
	        file.getParentFile().mkdirs();
	        FileOutputStream outStream = new FileOutputStream(file);
	        HttpEntity httpEntity = response.getEntity();
	        try {
	        	httpEntity.writeTo(outStream);
	        } catch (IOException e) {
	        	// A partial file is closed and removed.
	        	outStream.close();
	        	file.delete();
	        	throw e;
	        }
	        outStream.close();
	        // save file path for result
	        result = file.getAbsolutePath();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// Null on any failure, which onPostExecute turns into a failure report.
		return result;
	}
	@Override
	protected void onPostExecute(String result) {
		// Success carries the file path and no data or headers, because the body is in the file.
		super.onPostExecute(result);
		// send result to native
		if(result == null)
			NativeInterface.nativeHttpRequestHandler(false, requestId, mStatusCode, null, null, null);
		else
			NativeInterface.nativeHttpRequestHandler(true, requestId, mStatusCode, result, null, null);
	}
}
