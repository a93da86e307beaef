/*
 * Describes one Graph API call for the Facebook queue and reports its outcome to the native side.
 * The queue calls performRequest, and the graph callback hands the response back to
 * ShareFacebookObject. That object then calls requestDidLoad, requestDidFail or
 * requestDidCancelLogin, and each of these posts the result to NativeInterface on a new thread
 * under the sharer id facebook.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFacebookRequest
{
	private static String sharerId = "facebook";
	private Bundle mParameters = null;
	private HttpMethod mHttpMethod;
	private String mGraphPath;
	protected String mRequestId;
	
	public ShareFacebookRequest( String requestId, String httpMethod, String graphPath, Map<String, String > parameters )
	{
		mRequestId = requestId;
		// valueOf needs the exact constant name, such as GET or POST; any other text throws
		// IllegalArgumentException.
		mHttpMethod = HttpMethod.valueOf( httpMethod );
		mGraphPath = graphPath;
		setRequestParameters( parameters );
	}//ShareFacebookRequest
	
	/**
	 * Ids are compared ignoring case, so Share1 and share1 count as the same request.
	 */
	public boolean matchRequest( ShareFacebookRequest request )
	{
		// match if the request id is the same
		return mRequestId.equalsIgnoreCase( request.mRequestId );
	}//matchRequest
	
	public void performRequest( Activity activity, ShareFacebookObject fb )
	{
		// Uses whichever access token is current when the request is performed, not when it was
		// queued.
		final GraphRequest graphRequest = new GraphRequest(
				   AccessToken.getCurrentAccessToken(),
				   this.mGraphPath,
				   this.mParameters,
				   this.mHttpMethod
				);
		
		graphRequest.setCallback( new GraphRequest.Callback() {
			
			@Override
			public void onCompleted(GraphResponse response) {
				// The response goes back through the owning object so that the queue can advance
				// or clear.
				fb.handleRequestResult( mRequestId, response );
			}
		});
		
		// start the request from the UI thread
        activity.runOnUiThread( new Runnable () {
				public void run()
				{
					graphRequest.executeAsync();
				}
        } );
	}//performRequest
	
	public void requestDidCancelLogin( ShareFacebookObject facebook )
	{
		String requestId = mRequestId;
		// now tell the native side
        new Thread(new Runnable() {
            public void run() {
                // Reported as not succeeded and cancelled, with no message.
                NativeInterface.nativeGameOnShareDoneResult(sharerId, requestId, false, true, null);
            }
        }).start();
	}//requestDidCancelLogin
	
	public void requestDidFail( FacebookRequestError error, ShareFacebookObject facebook )
	{
		// Reports the failure first, then logs out, so the next queued post finds no token and
		// goes through login again.
		this.requestDidFailSilent(error, facebook);

		// now kick in the re-login
		facebook.doLogout();
	}//requestDidFail
	
	public void requestDidFailSilent( FacebookRequestError error, ShareFacebookObject facebook )
	{
        String requestId = mRequestId;
        final String errorMessage = error.getErrorMessage();
        // now tell the native side
        new Thread(new Runnable() {
            public void run() {
                NativeInterface.nativeGameOnShareDoneResult(sharerId, requestId, false, false, errorMessage);
            }
        }).start();
	}//requestDidFailSilent

	public void requestDidLoad( final String result, ShareFacebookObject facebook, final JSONObject object, final JSONArray array )
	{
		String requestId = mRequestId;
		// now tell the native side
        new Thread(new Runnable() {
            public void run() {
                NativeInterface.nativeGameOnShareDoneResult(sharerId, requestId, true, false, result);
            }
        }).start();
	}//requestDidLoad
	
	public void setRequestParameters( Bundle paramsBundle )
	{
		mParameters = paramsBundle;
	}//setRequestParameters
	
	public void setRequestParameters( Map<String, String> srcparam )
	{
		// A null map leaves the earlier parameters in place, which after the constructor means
		// null; otherwise each entry is copied into a new Bundle as a string.
		if( srcparam != null)
		{
			Bundle param = new Bundle();
			for( java.util.Map.Entry<String, String> p : srcparam.entrySet()  )
			{
				param.putString( p.getKey(), p.getValue() );
			}
			this.setRequestParameters( param );
		}
	}//setRequestParameters 
	
}//EOC
