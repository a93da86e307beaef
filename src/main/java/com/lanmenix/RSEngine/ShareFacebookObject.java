/*
 * Queues Facebook Graph requests and runs them one at a time, logging in first when there is no
 * access token. Callers add requests with addRequestToQueue and start the queue with
 * doPostRequestFromQueue. That method either moves the head into mRequestBeingProcessed and posts
 * it, or starts a login whose callback resumes posting. Each graph result returns through
 * handleRequestResult, which on success frees the slot and moves on, and on failure or a cancelled
 * login empties the whole queue. setActivity must run with a non-null activity before login or
 * handleActivityResult, since it initialises the SDK and creates the callback manager.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Java wrapper that queues graph requests and performs the Facebook login when needed

    public class ShareFacebookObject
    {
        String FB_APP_ID = null;
        private CallbackManager mCallbackManager = null;
        private Activity activity = null;
        
        /**
         * Waiting requests in arrival order; index 0 is the next to run, and also the one that a
         * login reports to.
         */
        List<ShareFacebookRequest> mPendingRequests = new ArrayList<ShareFacebookRequest>();
        /**
         * The request whose graph call is in flight, or null when idle; the result handlers below
         * call it directly, so they assume it is set when a result arrives.
         */
        ShareFacebookRequest mRequestBeingProcessed = null;
        
        ShareFacebookObject(String appId)
        {
            try {
                activity = null;
                FB_APP_ID = appId;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }//ShareFacebookObject
        
        /**
         * Returns false and leaves the queue unchanged when a request with the same id (compared
         * ignoring case) is in flight or already waiting; otherwise appends it and returns true.
         * It does not start processing; doPostRequestFromQueue does that.
         */
        public boolean addRequestToQueue( ShareFacebookRequest request )
        {
        	boolean ans = true;
        	
        	if( (mRequestBeingProcessed != null) && mRequestBeingProcessed.matchRequest( request ) )
        	{// request being processed have the same request already
        		ans = false;
        	}
        	else
        	{
        		for( ShareFacebookRequest queuedRequest : mPendingRequests )
        		{
        			if( queuedRequest.matchRequest( request ) )
        			{
        				ans = false;
        				break;
        			}
        		}
        	}
        	
        	if( ans )
        	{
        		mPendingRequests.add( request );
        	}
        	
        	return ans;
        }//addRequestToQueue
        
        // login callbacks report the result of the login to the waiting request
        private FacebookCallback<LoginResult> mLoginCallback = new FacebookCallback<LoginResult>() {
            // After a successful login the token is current, so attemptToPost either posts the
            // active request or, when none is set, lets doPostRequestFromQueue take the head of
            // the queue.
            @Override
            public void onSuccess(LoginResult loginResult) {
            	attemptToPost();
            }

            @Override
            public void onCancel() {
            	// need to check which request is currently processing
            	ShareFacebookRequest request = mRequestBeingProcessed;
            	try
            	{
            		// A login is only started while no request is in flight, so the head of the
            		// queue is the request that asked for it.
            		if( ( request == null ) && (mPendingRequests.size() > 0) )
            		{
                		request = mPendingRequests.get( 0 );
            		}
            		if( request != null )
            		{
            			request.requestDidCancelLogin( ShareFacebookObject.this );
            		}
            	}
            	catch( Exception e )
            	{
            		e.printStackTrace();
            	}
            	
            	// A cancelled login drops every waiting request, not only the one that was
            	// notified.
            	clearPengingRequests();
            }

            @Override
            public void onError(FacebookException exception) {
            	// need to check which request is currently processing
            	ShareFacebookRequest request = mRequestBeingProcessed;
            	if( ( request == null ) && (mPendingRequests.size() > 0) )
            	{
            		request = mPendingRequests.get( 0 );
            	}
            	if( request != null )
            	{
                	String errorMessage = "login failed";
            		// A local error object is built so that a login failure reaches the request
            		// through the same path as a failed graph call; requestDidFail also logs out.
            		request.requestDidFail( new FacebookRequestError( -1, "login", errorMessage ), ShareFacebookObject.this );
            	}

            	clearPengingRequests();
            }
        };

    	/**
    	 * Posts with the activity given to setActivity; the graph callback comes back to
    	 * handleRequestResult.
    	 */
    	protected void attemptToPost()
    	{
    		if( mRequestBeingProcessed != null )
    		{
    			mRequestBeingProcessed.performRequest( activity, this );
    		}
    		else
    		{// look for the next in queue
    			doPostRequestFromQueue();
    		}
    	}
        
        /**
         * Run after any failure or cancel so that the next doPostRequestFromQueue starts from an
         * empty, idle state.
         */
        protected void clearPengingRequests()
        {
            mPendingRequests.clear();
            mRequestBeingProcessed = null;
        }//clearPengingRequests
        
        public void doLogout() {
            LoginManager.getInstance().logOut();
        }//doLogout

        protected void doPostRequestFromQueue()
        {
        	// Does nothing while a request is in flight, so only one graph call runs at a time.
        	if( ( mRequestBeingProcessed == null ) && (mPendingRequests.size() > 0) )
        	{
        		AccessToken token = AccessToken.getCurrentAccessToken();
        		if(token != null)
        		{	// do the request
        			// The request leaves the queue before it is posted, so a later duplicate check
        			// finds it through mRequestBeingProcessed.
        			mRequestBeingProcessed = mPendingRequests.remove(0);
        			attemptToPost();
        		}
        		else
        		{
            		// The request stays queued during login; mLoginCallback later resumes it or
            		// clears the queue.
            		attemptToLogin();
        		}
        	}
        }//doPostRequestFromQueue
        
        public AccessToken getAccessToken()
        {
            return AccessToken.getCurrentAccessToken();
        }//getAccessToken
        
        CallbackManager getCallbackManager()
        {
            return mCallbackManager;
        }//getCallbackManager
        
        protected boolean getPosting()
        {
        	return (mRequestBeingProcessed != null);
        }//getPosting
        
        /**
         * Hands activity results to the callback manager, which delivers login outcomes to
         * mLoginCallback; setActivity must have created mCallbackManager first.
         */
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
        {
            return mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }//handleActivityResult
        
        public void handleExternalRequestCancelled(String requestType)
        {
        	mRequestBeingProcessed.requestDidCancelLogin(this);
        	clearPengingRequests();
        }//handleExternalRequestCancelled
        
        public void handleExternalRequestFailed(String requestType, FacebookRequestError error)
        {
        	mRequestBeingProcessed.requestDidFail(error, this );
        	clearPengingRequests();
        }//handleExternalRequestFailed
        
        /**
         * Success path for a request that finished outside the graph callback: reports the result,
         * goes idle and starts the next queued request.
         */
        public void handleExternalRequestLoaded(String requestType, String response, JSONObject object, JSONArray array)
        {
        	mRequestBeingProcessed.requestDidLoad(response, this, object, array);
        	mRequestBeingProcessed = null;
        	doPostRequestFromQueue();
        }//handleExternalRequestLoaded

        /**
         * On an error the active request fails, which also logs out, and the queue is dropped.
         * Otherwise the result is reported as OK, the slot is freed and the next queued request
         * starts, which may need a new login.
         */
        void handleRequestResult( String requestId, GraphResponse response )
        {
        	if (response.getError()!=null) 
        	{
        		mRequestBeingProcessed.requestDidFail(response.getError(), this);
        		
                clearPengingRequests();
            } 
        	else 
        	{
                mRequestBeingProcessed.requestDidLoad("OK", this, response.getJSONObject(), response.getJSONArray() );
                mRequestBeingProcessed = null;
                
                doPostRequestFromQueue();
            }
        }//handleRequestResult
        
        protected void attemptToLogin()
        {
        	// The callback is registered on every attempt, before login starts, so the result
        	// reaches mLoginCallback.
        	LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
            List<String> permissionNeeds = Arrays.asList("public_profile","user_friends");
        	LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
        }
        
        void setActivity(Activity innerActivity)
        {
        	try
        	{
        		activity = innerActivity;
        		if(null != activity)
        		{
        			// The SDK is initialised with the application context and the stored app id
        			// before the callback manager is made.
        			FacebookSdk.sdkInitialize(activity.getApplicationContext());
                    FacebookSdk.setApplicationId(FB_APP_ID);
                    // now create a callback tracker so use our facebook sdk
                    if( null == mCallbackManager )
                    {
                        // Created once and kept across later setActivity calls.
                        mCallbackManager = CallbackManager.Factory.create();
                    }
        		}
        	}
        	catch( Exception e ) {
        		e.printStackTrace();
        	}
        }//setActivity
        
        /**
         * Marks a request as in flight; the result handlers then report to it.
         */
        protected void setRequestBeingProccessed( ShareFacebookRequest request )
        {
        	mRequestBeingProcessed = request;
        }//setRequestBeingProccessed
        
    }
