/*
 * Plain holder for the fields of a shared feed post. The four-argument constructor leaves
 * appLinkCaption null, while the copy constructor copies all five fields, the caption included.
 */
package com.lanmenix.RSEngine;

public class ShareFacebookFeed {

  public String appName;
  public String appLink;
  public String postDescription;
  public String postImg;
  public String appLinkCaption;

  public ShareFacebookFeed(String _appName, String _appLink, String _postDescription, String _postImg) {

	  appName = _appName;
	  appLink = _appLink;
	  postDescription = _postDescription;
	  postImg = _postImg;
  }
  
  public ShareFacebookFeed(ShareFacebookFeed feed) {

	  appName = feed.appName;
	  appLink = feed.appLink;
	  postDescription = feed.postDescription;
	  postImg = feed.postImg;
	  appLinkCaption = feed.appLinkCaption;
  }
}
