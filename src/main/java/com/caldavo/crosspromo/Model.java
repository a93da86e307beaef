/*
 * Plain data holder for one promoted item: an ID, a title, a store URL, and a main image and a
 * banner image, each given by a URI, an image type and an admin name.
 */
package com.caldavo.crosspromo;

class Model
{
	int ID;
	public String getTitle()
    {
	    return title;
    }

    public String getUrlStore()
    {
	    return urlStore;
    }

    public void setTitle(String title)
    {
	    this.title = title;
    }

    String title;
	String urlStore;
	String adminName;
	String uri, imageType;

    String bannerUri, bannerImageType, bannerAdminName;
	
	Model()
	{
		// An ID of -1 marks a model built without data.
		ID = -1;
	}
	
	Model(int ID, String title, String uri, String adminName, String urlStore, String imageType,
          String bannerAdminName, String bannerImageType, String bannerUri)
	{
		this.ID = ID;
		this.title = title;
		this.uri = uri;
		this.adminName = adminName;
		this.urlStore = urlStore;
		this.imageType = imageType;
		this.bannerAdminName = bannerAdminName;
		this.bannerImageType = bannerImageType;
		this.bannerUri = bannerUri;
	}
}
