package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Front end for ShareFacebookObject: each call builds a request, queues it and asks the queue to
 * run.
 */
public class ShareFacebook {

  ShareFacebookObject fbo;

  public void checkLike(String objectID, String requestId, Map<String, String> options) {

	  // Calls made before init are ignored.
	  if (fbo != null) {

		  // With no options given, the request is limited to 25 results.
		  if (options == null) {
			  options = new HashMap<String, String>();
			  options.put("limit", "25");
			}

		  RSEngineFacebookRequests.RSFacebookCheckLikeRequest request = new RSEngineFacebookRequests.RSFacebookCheckLikeRequest(objectID, requestId, options);
		  
		  // Add the request to the queue
		  fbo.addRequestToQueue(request);
		  // Respect the queue
		  fbo.doPostRequestFromQueue();
	  }

  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

	  if (fbo != null) {
		  return fbo.handleActivityResult(requestCode, resultCode, data);
	  }

	  // false means the result was not handled here.
	  return false;
  }

  public void init(String app_id) {
	  
	  // Only the first init creates the object; later app ids are ignored.
	  if (fbo == null) {
		  fbo = new ShareFacebookObject(app_id);
		  fbo.setActivity(NativeInterface.activity);
	  }
  }

  public void logout() {
	  
	  if (fbo != null) {
		  fbo.doLogout();
	  }
  }

  public void postFeed(ShareFacebookFeed feed, String requestId) {

	  if (fbo != null) {
		  RSEngineFacebookRequests.RSFacebookPostFeedRequest request = new RSEngineFacebookRequests.RSFacebookPostFeedRequest(requestId, feed);
		  
		  // Add the request to the queue
		  fbo.addRequestToQueue(request);
		  // Respect the queue
		  fbo.doPostRequestFromQueue();
	  }

  }

  public void publishLinkViaDialog(ShareFacebookFeed feed, String requestId) {

	  if (fbo != null) {
		  RSEngineFacebookRequests.RSFacebookPublishLinkViaDialogRequest request = new RSEngineFacebookRequests.RSFacebookPublishLinkViaDialogRequest(requestId, feed);

		  // Add the request to the queue
		  fbo.addRequestToQueue(request);
		  // Respect the queue
		  fbo.doPostRequestFromQueue();
	  }

  }

  public void requestFriendPicture(String userID, String path, int width, int height, String requestId) {
	 
	  // Requires init to have been called first, because fbo is used directly.
	  RSEngineFacebookRequests.RSFacebookGetFriendPictureRequest request = new RSEngineFacebookRequests.RSFacebookGetFriendPictureRequest(userID, path, width, height, requestId);
	  
	  // Add the request to the queue
	  fbo.addRequestToQueue(request);
	  // Respect the queue
	  fbo.doPostRequestFromQueue();

  }

  public void requestFriends(String requestId) {

	  // Same precondition as requestFriendPicture.
	  RSEngineFacebookRequests.RSFacebookGetFriendsRequest request = new RSEngineFacebookRequests.RSFacebookGetFriendsRequest(requestId);
	  
	  // Add the request to the queue
	  fbo.addRequestToQueue(request);
	  // Respect the queue
	  fbo.doPostRequestFromQueue();
  }

  public void requestMyCredentials(String requestId) {

	  // Same precondition as requestFriendPicture.
	  RSEngineFacebookRequests.RSFacebookGetMyCredentialsRequest request = new RSEngineFacebookRequests.RSFacebookGetMyCredentialsRequest(requestId);
	  
	  // Add the request to the queue
	  fbo.addRequestToQueue(request);
	  // Respect the queue
	  fbo.doPostRequestFromQueue();

  }

  public void sendRequestToUsers(String message, String to, String title, String filter, String requestId) {

	  // Same precondition as requestFriendPicture.
	  RSEngineFacebookRequests.RSFacebookSendRequestToUserDialogRequest request = new RSEngineFacebookRequests.RSFacebookSendRequestToUserDialogRequest(message, to, filter, title, requestId);
	  
	  // Add the request to the queue
	  fbo.addRequestToQueue(request);
	  // Respect the queue
	  fbo.doPostRequestFromQueue();

  }

  public void setActivity(Activity activity) {
	  
	  if (fbo != null) {
		  fbo.setActivity(activity);
	  }
  }

  public void shareLike(String objectName, boolean like, String requestId) {

	  if (fbo != null) {
		  if (like) {
			  RSEngineFacebookRequests.RSFacebookLikeDialogRequest request = new RSEngineFacebookRequests.RSFacebookLikeDialogRequest(objectName, requestId);
			  
			  // Add the request to the queue
			  fbo.addRequestToQueue(request);
			  // Respect the queue
			  fbo.doPostRequestFromQueue();
		  }
		  else {
			  // Without a like, this sends a Graph POST to the object's likes edge with no
			  // parameters instead of a dialog. Example: "123" gives "123/likes".
			  final String graphPath = objectName + "/likes";
			  String method = "POST";

			  ShareFacebookRequest request = new ShareFacebookRequest(requestId, method, graphPath, null);
			  
			  // Add the request to the queue
			  fbo.addRequestToQueue(request);
			  // Respect the queue
			  fbo.doPostRequestFromQueue();

		  }
	  }
  }
  
  public void uploadPictureWithFeed(String description, byte[] data, boolean allow, ShareFacebookFeed feed, String requestId) {

	  if (fbo != null) {
		  RSEngineFacebookRequests.RSFacebookUploadPictureWithFeedRequest request = new RSEngineFacebookRequests.RSFacebookUploadPictureWithFeedRequest(requestId, description, data, allow, feed);
		  
		  // Add the request to the queue
		  fbo.addRequestToQueue(request);
		  // Respect the queue
		  fbo.doPostRequestFromQueue();
	  }
  }


}
