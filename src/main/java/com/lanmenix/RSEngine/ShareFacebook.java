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

  public void checkLike(String objectID, String userID, Map<String, String> options) {

	  // Calls made before init are ignored.
	  if (fbo != null) {

		  // With no options given, the request is limited to 25 results.
		  if (options == null) {
			  options = new HashMap<String, String>();
			  options.put("limit", "25");
			}

		  RSEngineFacebookRequests.RSFacebookCheckLikeRequest request = new RSEngineFacebookRequests.RSFacebookCheckLikeRequest(objectID, userID, options);
		  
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

  public void postFeed(ShareFacebookFeed feed, String permissions) {

	  if (fbo != null) {
		  RSEngineFacebookRequests.RSFacebookPostFeedRequest request = new RSEngineFacebookRequests.RSFacebookPostFeedRequest(permissions, feed);
		  
		  // Add the request to the queue
		  fbo.addRequestToQueue(request);
		  // Respect the queue
		  fbo.doPostRequestFromQueue();
	  }

  }

  public void publishLinkViaDialog(ShareFacebookFeed feed, String permissions) {

	  if (fbo != null) {
		  RSEngineFacebookRequests.RSFacebookPublishLinkViaDialogRequest request = new RSEngineFacebookRequests.RSFacebookPublishLinkViaDialogRequest(permissions, feed);

		  // Add the request to the queue
		  fbo.addRequestToQueue(request);
		  // Respect the queue
		  fbo.doPostRequestFromQueue();
	  }

  }

  public void requestFriendPicture(String userID, String pictureType, int width, int height, String permissions) {
	 
	  // Requires init to have been called first, because fbo is used directly.
	  RSEngineFacebookRequests.RSFacebookGetFriendPictureRequest request = new RSEngineFacebookRequests.RSFacebookGetFriendPictureRequest(userID, pictureType, width, height, permissions);
	  
	  // Add the request to the queue
	  fbo.addRequestToQueue(request);
	  // Respect the queue
	  fbo.doPostRequestFromQueue();

  }

  public void requestFriends(String permissions) {

	  // Same precondition as requestFriendPicture.
	  RSEngineFacebookRequests.RSFacebookGetFriendsRequest request = new RSEngineFacebookRequests.RSFacebookGetFriendsRequest(permissions);
	  
	  // Add the request to the queue
	  fbo.addRequestToQueue(request);
	  // Respect the queue
	  fbo.doPostRequestFromQueue();
  }

  public void requestMyCredentials(String permissions) {

	  // Same precondition as requestFriendPicture.
	  RSEngineFacebookRequests.RSFacebookGetMyCredentialsRequest request = new RSEngineFacebookRequests.RSFacebookGetMyCredentialsRequest(permissions);
	  
	  // Add the request to the queue
	  fbo.addRequestToQueue(request);
	  // Respect the queue
	  fbo.doPostRequestFromQueue();

  }

  public void sendRequestToUsers(String actionName, String message, String to, String data, String permissions) {

	  // Same precondition as requestFriendPicture.
	  RSEngineFacebookRequests.RSFacebookSendRequestToUserDialogRequest request = new RSEngineFacebookRequests.RSFacebookSendRequestToUserDialogRequest(actionName, message, data, to, permissions);
	  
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

  public void shareLike(String objectName, boolean like, String permissions) {

	  if (fbo != null) {
		  if (like) {
			  RSEngineFacebookRequests.RSFacebookLikeDialogRequest request = new RSEngineFacebookRequests.RSFacebookLikeDialogRequest(objectName, permissions);
			  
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

			  ShareFacebookRequest request = new ShareFacebookRequest(permissions, method, graphPath, null);
			  
			  // Add the request to the queue
			  fbo.addRequestToQueue(request);
			  // Respect the queue
			  fbo.doPostRequestFromQueue();

		  }
	  }
  }
  
  public void uploadPictureWithFeed(String message, byte[] data, boolean allow, ShareFacebookFeed feed, String permissions) {

	  if (fbo != null) {
		  RSEngineFacebookRequests.RSFacebookUploadPictureWithFeedRequest request = new RSEngineFacebookRequests.RSFacebookUploadPictureWithFeedRequest(permissions, message, data, allow, feed);
		  
		  // Add the request to the queue
		  fbo.addRequestToQueue(request);
		  // Respect the queue
		  fbo.doPostRequestFromQueue();
	  }
  }


}
