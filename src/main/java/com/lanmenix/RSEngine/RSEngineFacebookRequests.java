/*
 * Builds the game's Facebook operations as subclasses of ShareFacebookRequest. Each one sets its
 * Graph path, HTTP method and parameters in its constructor. Most reshape the Graph response into
 * a quoted string before passing it to the base requestDidLoad. Requests that need a dialog or a
 * plain download override performRequest and report through the ShareFacebookObject handleExternal
 * methods instead. Multi-step operations are the photo then feed post, the picture URL then file
 * download, and the paged like lookup. Each queues a follow-up request under the original id and
 * renames its own id with a "dismissing-request:" prefix.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSEngineFacebookRequests {
	/**
	 * Counts whole years from first to last: the calendar-year difference, minus one when last's
	 * month and day fall before first's. For example, first in month 6 day 15 and last 34 years
	 * later in month 6 day 14 gives 34, then the equal month with day 15 > 14 drops it to 33.
	 */
	public static int getDiffYears(Date first, Date last) {
	    Calendar firstCalendar = Calendar.getInstance();
	    firstCalendar.setTime(first);
	    Calendar lastCalendar = Calendar.getInstance();
	    lastCalendar.setTime(last);
	    int diff = lastCalendar.get(Calendar.YEAR) - firstCalendar.get(Calendar.YEAR);
	    if (firstCalendar.get(Calendar.MONTH) > lastCalendar.get(Calendar.MONTH) || 
	        (firstCalendar.get(Calendar.MONTH) == lastCalendar.get(Calendar.MONTH) && firstCalendar.get(Calendar.DATE) > lastCalendar.get(Calendar.DATE))) {
	        diff--;
	    }
	    return diff;
	}
	
	/**
	 * Posts a story to the user's own feed with POST on me/feed.
	 */
	public static class RSFacebookPostFeedRequest extends ShareFacebookRequest {
		public RSFacebookPostFeedRequest(String requestId, final ShareFacebookFeed feed) {
			super(requestId, "POST", "me/feed", null);
			// Link, name and message come straight from the feed and the caption is fixed; picture
			// is only sent when the feed has an image.
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("link", feed.appLink);
			parameters.put("name", feed.appName);
			parameters.put("caption", "by Example Games");
			parameters.put("message", feed.postDescription);
			if (feed.postImg != null) {
				parameters.put("picture", feed.postImg);
			}
			setRequestParameters(parameters);
		}

		/**
		 * Skips the permission check below and runs the base class request directly.
		 */
		public void performOriginalRequest(Activity activity, ShareFacebookObject fbObject) {
			super.performRequest(activity, fbObject);
		}
		
		/**
		 * Runs on the UI thread. With no current access token it returns without reporting
		 * anything. Without publish_actions it starts a publish-permission login and does not run
		 * the request here. The Graph call is made only when the permission is already granted.
		 */
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			final RSFacebookPostFeedRequest originalRequest = this;
			activity.runOnUiThread(new Runnable() {
	            @Override
				public void run() {
		        Log.i("RSFacebookPostFeedRequest", "performRequest.run()");
				if (AccessToken.getCurrentAccessToken() == null) {
					return; // already logged out
				}
				
				  Set<String> permissions = com.facebook.AccessToken.getCurrentAccessToken().getPermissions();
				  Log.i("RSFacebookPostFeedRequest", "permissions " + permissions.toString());
				  
				  if (!permissions.contains("publish_actions") ) {
					  LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
				  } else {
					  originalRequest.performOriginalRequest(activity, fb);
				  }	  
				}});
		}
		
	}
	
	/**
	 * Shares the feed as a link through the Share dialog; this override does not perform the base
	 * request with path NA.
	 */
	public static class RSFacebookPublishLinkViaDialogRequest extends ShareFacebookRequest {
		ShareFacebookFeed mFeed;

		RSFacebookPublishLinkViaDialogRequest(String requestId, final ShareFacebookFeed feed) {
			super(requestId, "GET", "NA", null);
			mFeed = new ShareFacebookFeed(feed); 
		}
		
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {		
			final String _requestId = mRequestId;
			final ShareDialog shareDialog = new ShareDialog(activity);
			// The callback is registered on the object's CallbackManager before the dialog is
			// shown, so the dialog's outcome reaches these handlers. A success with a null or
			// empty post id is reported as a cancel; otherwise the post id is the result.
			shareDialog.registerCallback(fb.getCallbackManager(), new FacebookCallback<Sharer.Result>() {

				@Override
				public void onCancel() {
					fb.handleExternalRequestCancelled(_requestId);
				}

				@Override
				public void onError(FacebookException error) {
					fb.handleExternalRequestFailed(_requestId, new FacebookRequestError(-1, error.getMessage(), "PublishLinkViaDialog failed"));
					
				}

				@Override
				public void onSuccess(Sharer.Result result) {
					boolean success = true;
					if ( (result.getPostId() == null) || (result.getPostId().isEmpty()) ) {
						success = false;
					}
					if (!success) {
						fb.handleExternalRequestCancelled(_requestId);
					} else {
						String postId = result.getPostId();
						fb.handleExternalRequestLoaded(_requestId, postId, null, null);
					}
				}});
			
    		// Each feed field is set only when non-null, and the link and image strings are parsed
    		// into Uris before the dialog is shown on the UI thread.
    		activity.runOnUiThread(new Runnable() {
               @Override
				public void run() {
					ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
					
					if (mFeed.appName != null) {
						builder.setContentTitle(mFeed.appName);
					}
					if (mFeed.appLink != null) {
						builder.setContentUrl(Uri.parse(mFeed.appLink));
					}
					if (mFeed.postDescription != null) {
						builder.setContentDescription(mFeed.postDescription);
					}
					if (mFeed.postImg != null) {
						builder.setImageUrl(Uri.parse(mFeed.postImg));
					}

					shareDialog.show(builder.build());
		        }});
		}
	}

	/**
	 * Uploads image bytes to me/photos and, when a feed is given, follows up with a feed post that
	 * links to the new photo.
	 */
	public static class RSFacebookUploadPictureWithFeedRequest extends ShareFacebookRequest {

		public RSFacebookUploadPictureWithFeedRequest(String requestId,
				String description, byte[] data, boolean allowPublishSeparateFeedPost,
				final ShareFacebookFeed feed) {
			super(requestId, "POST", "me/photos", null);
			// The photo bytes go in object_attachment and the description in caption; no_story
			// takes the flag exactly as passed.
			Bundle bundle = new Bundle();
			bundle.putByteArray("object_attachment", data);
			bundle.putString("caption", description);
			bundle.putBoolean("no_story", allowPublishSeparateFeedPost);
			setRequestParameters(bundle);
			mPendingFeed = feed;
		}
		
		/**
		 * Reads the new photo id from the Graph response. With a pending feed, the feed's link is
		 * pointed at the photo page and a post-feed request is queued under the original id, while
		 * this request's id gets the dismissing prefix. Without one, the photo id itself becomes
		 * the result. A missing id is reported through requestDidFail.
		 */
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fbObject, JSONObject graphResponse, JSONArray files) {
			try {
				String photoId = graphResponse.getString("id");
				// if publish separate feed post,  do it now...
				if (mPendingFeed != null) {
					mPendingFeed.appLink = "https://www.facebook.com/" + photoId;
					RSFacebookPostFeedRequest feedRequest = new RSFacebookPostFeedRequest(mRequestId, mPendingFeed);
					mRequestId = "dismissing-request:" + mRequestId;
					fbObject.addRequestToQueue(feedRequest);
				} else {
					super.requestDidLoad(photoId, fbObject, graphResponse, files);
				}
			} catch (JSONException e) {
				super.requestDidFail(new FacebookRequestError(-1, "Parse error", "RSFacebookUploadPictureWithFeedRequest: Failed to read photo id"), fbObject);
			}
		}
		
		public void performOriginalRequest(Activity activity, ShareFacebookObject fbObject) {
			super.performRequest(activity, fbObject);
		}
		
		/**
		 * Same gate as the feed post: nothing happens without a token, a missing publish_actions
		 * starts a permission login, and only a granted permission runs the upload.
		 */
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			final RSFacebookUploadPictureWithFeedRequest originalRequest = this;
			activity.runOnUiThread(new Runnable() {
	            @Override
				public void run() {
		        if (AccessToken.getCurrentAccessToken() != null) {
				Set<String> permissions = com.facebook.AccessToken.getCurrentAccessToken().getPermissions();
				Log.i("RSFacebookUploadPictureWithFeedRequest", "permissions " + permissions.toString());
				 
				if (!permissions.contains("publish_actions") ) {
					LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
				} else {
					originalRequest.performOriginalRequest(activity, fb);
				}	  
		        		}}});
		}
		
		/**
		 * Feed to publish after the upload; null means the photo id is reported directly.
		 */
		private ShareFacebookFeed mPendingFeed; 
	}
	
	/**
	 * Fetches me/friends and turns the data array into comma-separated "id":"name" pairs, such as
	 * "1":"A","2":"B".
	 */
	public static class RSFacebookGetFriendsRequest extends ShareFacebookRequest {
		RSFacebookGetFriendsRequest(String requestId) {
			super(requestId, "GET", "me/friends", null);
		}

		@Override
		public void requestDidLoad(String result,
				ShareFacebookObject fbObject, JSONObject graphResponse,
				JSONArray files) {
			StringBuilder sb = new StringBuilder();
			try {
				Object obj = graphResponse.get("data");
				if (obj instanceof JSONArray) {
					JSONArray array = (JSONArray)obj;
					for (int i = 0; i < array.length(); ++i) {
						// Entries that are not objects or lack id or name are skipped; a missing
						// or non-array data leaves the string empty, and it is still passed on as
						// a load.
						try {
							obj = array.get(i);
							if (obj instanceof JSONObject) {
								JSONObject json = (JSONObject)obj;
								if (sb.length() > 0) {
									sb.append(",");
								}
								sb.append("\"").append(json.getString("id")).append("\":\"").append(json.getString("name")).append("\"");
							}
						} catch (JSONException e) {
							// getting object failed
						}
					}
				}
			} catch (Exception e) {
				
			}
			super.requestDidLoad(sb.toString(), fbObject, graphResponse, files);
		}
	}
	
	/**
	 * Fetches the user's id, name, birthday, age range and gender in one Graph call.
	 */
	public static class RSFacebookGetMyCredentialsRequest extends ShareFacebookRequest {
		RSFacebookGetMyCredentialsRequest(String requestId) {
			super(requestId, "GET", "me", null);
			Bundle bundle = new Bundle();
			bundle.putString("fields", "id,name,birthday,age_range,gender");
			setRequestParameters(bundle);
		}

		@Override
		public void requestDidLoad(String result,
				ShareFacebookObject fbObject, JSONObject graphResponse,
				JSONArray files) {
			// Builds "id":"token":"name":"gender":"age". A missing name gives an empty string, a
			// missing gender gives ?, and gender is lowercased. An exception stops the building,
			// and whatever was built so far, possibly empty, is still passed on as loaded.
			String credentials = "";
			try {
				credentials = "\"" + graphResponse.get("id") + "\":\"" + fbObject.getAccessToken().getToken() + "\"";
				credentials += ":\"" + (graphResponse.has("name") ? (String)graphResponse.get("name") : "") +  "\"";
				credentials += ":\"" + (graphResponse.has("gender") ? ((String)graphResponse.get("gender")).toLowerCase() : "?") + "\"";
				// Age starts at -1. A birthday in MM/dd/yyyy form gives whole years up to now
				// through getDiffYears. If that leaves zero or less, or the birthday is absent or
				// unparsable, the min of age_range is used when present; otherwise -1 stays.
				int age = -1;
				if (graphResponse.has("birthday")) {
					SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
					try { 
						Date date = df.parse((String)graphResponse.get("birthday"));
				        System.out.println(date);
					    age = RSEngineFacebookRequests.getDiffYears(date, new Date());
				    } catch (Exception e) {
				        e.printStackTrace();
				    }	
				}
				if ( (age <= 0) && (graphResponse.has("age_range") )){
					try {
						age = ((JSONObject)graphResponse.get("age_range")).getInt("min");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				credentials += ":\"" + age + "\"";
			} catch (Exception e) {
				
			}
			super.requestDidLoad(credentials, fbObject, graphResponse, files);
		}
	}
	
	/**
	 * Reads a friend's picture URL from Graph, then hands the actual file download to
	 * RSFacebookDownloadFriendPictureRequest.
	 */
	public static class RSFacebookGetFriendPictureRequest extends ShareFacebookRequest {
		RSFacebookGetFriendPictureRequest(String friendId, String path,
				int width, int height, String requestId) {
			super(requestId, "GET", friendId + "/picture", null);
			Bundle bundle = new Bundle();
			// Width and height are sent only when both are positive; redirect=false is always
			// sent.
			if ( (width > 0) && (height > 0) ) {
				bundle.putString("width", String.format("%d", width));
				bundle.putString("height", String.format("%d", height));
			}
			bundle.putString("redirect", "false");
			setRequestParameters(bundle);
			mPath = path;
			mFriendId = friendId;
		}

		@Override
		public void requestDidLoad(String result,
				ShareFacebookObject fbObject, JSONObject graphResponse,
				JSONArray files) {
			try {
				Object obj = graphResponse.get("data");
				if (obj instanceof JSONObject) {
					JSONObject jobject = (JSONObject)obj;
					String url = jobject.getString("url");
					String filename = null;
					String path = mPath;
					// The extension is taken from the URL with any query string removed, and only
					// if its last dot follows the last slash and backslash. It replaces the target
					// path's extension or is appended: a URL ending .../b.jpg?s=1 turns pic.png
					// into pic.jpg and pic into pic.jpg. With no extension in the URL the path is
					// kept.
					int idx = url.indexOf('?');
					if (idx >= 0) {
						filename = url.substring(0, idx);
					} else {
						filename = url;
					}
					idx = filename.lastIndexOf('.');
					if ( (idx >= 0) && (idx > filename.lastIndexOf('/')) && (idx > filename.lastIndexOf('\\')) ) {
						String extension = filename.substring(idx+1);
						idx = path.lastIndexOf('.');
						if ( (idx >= 0) && (idx > path.lastIndexOf('/')) && (idx > path.lastIndexOf('\\')) ) {
							path = path.substring(0, idx+1) + extension;
						} else {
							path = path + "." + extension;
						}
						mPath = path;
					}

					// run second request to download file from internet
					String pathResult = String.format("\"%s\":\"%s\"", mFriendId, path); 
					// The string reported on success is "friendId":"path" with the possibly
					// changed path. The download is queued under the original id and this request
					// is renamed with the dismissing prefix.
					RSFacebookDownloadFriendPictureRequest downloadRequest = new RSFacebookDownloadFriendPictureRequest(url, path, pathResult, mRequestId);
					mRequestId = "dismissing-request:" + mRequestId;
					fbObject.addRequestToQueue(downloadRequest);
					return;
				}
			} catch (JSONException e) {
				// Original request failed
			}			
			// Reached when data is not an object or has no url; reported as a silent failure.
			super.requestDidFailSilent(new FacebookRequestError(-1, "facebook", "failed to save picture"), fbObject);
		}
		String mPath;
		String mFriendId;
	}
	
	/**
	 * Downloads a URL to a local file in an AsyncTask; this override does not use the Graph path
	 * NA.
	 */
	public static class RSFacebookDownloadFriendPictureRequest extends ShareFacebookRequest {

		class DownloadFriendPictureHttpRequest extends AsyncTask<String, Void, Boolean> {

			public DownloadFriendPictureHttpRequest(String requestId, ShareFacebookObject fbo) {
				refFbo = fbo;
				this.requestId = requestId;
			}

			@Override
			protected Boolean doInBackground(String... params) {
				boolean success = true;
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
				HttpClient client = new DefaultHttpClient(httpParams);
				try {
					String url = params[0];
					String path = params[1];
					// do get image bytes from URL
					HttpGet request = new HttpGet(url);
					HttpResponse response = client.execute(request);
					final StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
						final HttpEntity entity = response.getEntity();
						if (entity != null) {
							final InputStream inputStream = entity.getContent();
							inputStream.close();
						}
						throw new IOException(statusLine.getReasonPhrase()); 
					}
					File f = new File(path);
					f.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(f);
					try {
						response.getEntity().writeTo(fos);
					} finally {
						fos.close();
					}
				} catch (ClientProtocolException e) {
					success = false;
				} catch (IOException e) {
					success = false;
				} finally {
					client.getConnectionManager().shutdown();
				}
				return success;
			}
			/**
			 * Runs on the main thread; success reports the outer request's resultStr, the
			 * "friendId":"path" pair, under the stored id.
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					refFbo.handleExternalRequestLoaded(requestId, resultStr, null, null);
				} else {
					refFbo.handleExternalRequestFailed(requestId, new FacebookRequestError(-1, "facebbok", "Failed to download friend's picture"));
				}
			}
			
			private final ShareFacebookObject refFbo;
			private final String requestId;
		}
		
		RSFacebookDownloadFriendPictureRequest(String url, String path, String resultStr, String requestId) {
			super(requestId, "GET", "NA", null);
			this.url = url;
			this.path = path;
			this.resultStr = resultStr;
		}
		
		/**
		 * The AsyncTask is created and started from the UI thread.
		 */
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			final RSFacebookDownloadFriendPictureRequest originalRequest = this;
			activity.runOnUiThread(new Runnable() {
	            @Override
				public void run() {
					try {
						DownloadFriendPictureHttpRequest request = new DownloadFriendPictureHttpRequest(mRequestId, fb);
						// The download reports through onPostExecute. A task that fails to
						// start is reported as a silent failure.
						request.execute(url, path);
					} catch (Exception e) {
						originalRequest.requestDidFailSilent(new FacebookRequestError(-1, "facebook", "failed to load picture"), fb);
					}
				}});
		}

		/**
		 * URL to fetch, local file path, and the string reported once the file is written.
		 */
		String url;
		String path;
		String resultStr;
	}
	
	/**
	 * Checks whether the user likes a given object by scanning me/likes one page at a time.
	 */
	public static class RSFacebookCheckLikeRequest extends ShareFacebookRequest {
		
		RSFacebookCheckLikeRequest(String likeObject, String requestId, Map<String, String> params) {
			super(requestId, "GET", "me/likes", params);
			this.likeObject = likeObject;
		}

		@Override
		public void requestDidLoad(String result,
				ShareFacebookObject fbObject, JSONObject graphResponse,
				JSONArray files) {
			// A case-insensitive id match on this page ends the check with likeObject as the
			// result.
			try {
				Object obj = graphResponse.get("data");
				if (obj instanceof JSONArray) {
					JSONArray array = (JSONArray)obj;
					for (int i = 0; i < array.length(); ++i) {
						try {
							obj = array.get(i);
							if (obj instanceof JSONObject) {
								JSONObject json = (JSONObject)obj;
								String id = json.getString("id");
								if (id.equalsIgnoreCase(likeObject)) {
									super.requestDidLoad(likeObject, fbObject, graphResponse, files);
									return;
								}
							}
						} catch (JSONException e) {
							// getting object failed
						}
					}
				}
			} catch (Exception e) {
				
			}
			// No match: when paging.next and cursors.after are both non-empty, the next page of 25
			// is requested through checkLike under the original id and this request is renamed.
			// With no next page the check ends through requestDidCancelLogin.
			try {
				Object obj = graphResponse.get("paging");
				if ( (obj != null) && (obj instanceof JSONObject) && (!((JSONObject)obj).getString("next").isEmpty() ) ){
					obj = ((JSONObject)obj).get("cursors");
					if ( (obj != null) && (obj instanceof JSONObject) ) {
						String after = ((JSONObject)obj).getString("after");
						if (!after.isEmpty()) {
							Map<String, String> params = new HashMap<String, String>();
							params.put("limit", "25");
							params.put("after", after);
							String id = mRequestId;
							mRequestId = "dismissing-request:" + id;
							NativeInterface.getFacebook().checkLike(likeObject, id, params);
							return;
						}
					}
				}
			} catch (JSONException e) {
				// Failed to read paging, cursors, next, after....
			}
			super.requestDidCancelLogin(fbObject);
		}
		
		String likeObject;
	}
	
	/**
	 * Like through a dialog: performRequest reports a failure at once with the message Not
	 * implemented.
	 */
	public static class RSFacebookLikeDialogRequest extends ShareFacebookRequest {
		
		RSFacebookLikeDialogRequest(String likeObject, String requestId) {
			super(requestId, "GET", "NA", null);
			this.likeObject = likeObject;
		}

		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fbObject) {
			fbObject.handleExternalRequestFailed(mRequestId, new FacebookRequestError(-1, "Not implemented", "Like via dialog failed"));
		}
	
		
		String likeObject;
	}
	
	/**
	 * Shows the game request dialog with a message, an optional title, and either a recipient or a
	 * user filter.
	 */
	public static class RSFacebookSendRequestToUserDialogRequest extends ShareFacebookRequest {

		RSFacebookSendRequestToUserDialogRequest(String message, String to, String filter,
				String title, String requestId) {
			super(requestId, "GET", "NA", null);
			this.message = message;
			this.to = to;
			this.filter = filter;
			this.title = title;
		}
		
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {		

			final String _requestId = mRequestId;
			final GameRequestDialog requestDialog = new GameRequestDialog(activity);
			requestDialog.registerCallback(fb.getCallbackManager(), new FacebookCallback<GameRequestDialog.Result>() {

				@Override
				public void onCancel() {
					fb.handleExternalRequestCancelled(_requestId);
				}

				@Override
				public void onError(FacebookException error) {
					fb.handleExternalRequestFailed(_requestId, new FacebookRequestError(-1, error.getMessage(), "RequestToUserDialog failed"));
					
				}

				// Success needs at least one recipient, and an empty list counts as a cancel; a
				// success reports a null result string.
				@Override
				public void onSuccess(GameRequestDialog.Result result) {
					boolean success = false;
					if (!result.getRequestRecipients().isEmpty()) {
						success = true;
					}
					if (!success) {
						fb.handleExternalRequestCancelled(_requestId);
					} else {
						fb.handleExternalRequestLoaded(_requestId, null, null, null);
					}
				}});

    		activity.runOnUiThread(new Runnable() {
               @Override
				public void run() {
			        Bundle params = new Bundle();
			        if (filter != null){
			        	params.putString("filters", filter);
			        }

					GameRequestContent.Builder requestBuilder = new GameRequestContent.Builder();
					requestBuilder.setMessage(message);
					if (title != null) {
						requestBuilder.setTitle(title);
					}
					// A non-empty to takes precedence over filter. Only app_users and
					// app_non_users, in any letter case, set a filter; any other filter value
					// leaves the dialog unfiltered.
					if ( (to != null) && (!to.isEmpty()) ) {
						// specific recipient
						requestBuilder.setTo(to);
					} else if ( (filter != null) && (filter.equalsIgnoreCase("app_users")) ) {
						// "app_users", "app_non_users", or null
						requestBuilder.setFilters(GameRequestContent.Filters.APP_USERS);
					} else if ( (filter != null) && (filter.equalsIgnoreCase("app_non_users")) ) {
						requestBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
					}

					requestDialog.show(requestBuilder.build());
				}});
			
		}
		
		String message;
		String to;
		String filter;
		String title;
		
	}
}
