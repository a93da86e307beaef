package com.lanmenix.RSEngine.GooglePlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.trivialdrivesample.util.IabHelper;
import com.android.trivialdrivesample.util.IabResult;
import com.android.trivialdrivesample.util.Inventory;
import com.android.trivialdrivesample.util.Purchase;
import com.android.trivialdrivesample.util.SkuDetails;
import com.lanmenix.RSEngine.IInAppPurchase;
import com.lanmenix.RSEngine.InAppPurchaseTransaction;
import com.lanmenix.RSEngine.NativeInterfaceHelper;
import com.lanmenix.RSEngine.RSEngineInAppProductInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayInAppPurchase implements IInAppPurchase {
	private static String TAG = "GooglePlayInAppPurchase";
	
	public GooglePlayInAppPurchase(Context context) 
	{
		this.context = context;
		this.publicKeyBase64 = null;
	}
	
	
	public void initGooglePlayPurchases0(String s)
	{
		this.publicKeyBase64 = s;
	}

	public void initGooglePlayPurchases1(String s)
	{
		this.publicKeyBase64 = this.publicKeyBase64 + s;
	}
	
	@Override
	public void onResume()
	{
	}


	private String mDeveloperPayload;

	private Context context;
	private String publicKeyBase64;
	private IabHelper mHelper;
	  
	private boolean mRequestInProgress = false;
	
	private boolean mRestorePurchasesPending = false;
	private String mMakePurchasePending = null;
	private String mConsumePurchasePending = null;
    private String mRequestAvailableProductsPending = null;
    private ArrayList<String> mRequestAvailableProductsSkus = null;
    

	private String CreateTransactionId(Purchase purchase)
	{
		return purchase.getOrderId();
	}
	
	private String CreateTransactionReceipt(Purchase purchase)
	{
		String result = null;
		
		try
		{
	    	JSONObject purchaseData = new JSONObject();
			purchaseData.put	("INAPP_PURCHASE_DATA",		purchase.getOriginalJson());
			purchaseData.put	("INAPP_DATA_SIGNATURE",	purchase.getSignature());
			result = purchaseData.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void failPendingRequests()
	{
		// fail requests
		if (this.mMakePurchasePending != null)
		{
			String sku = this.mMakePurchasePending;
			this.mMakePurchasePending = null;
			
			NativeInterfaceHelper.onPurchaseFailed(sku, "Failed to start pending transaction");
		}
		
		if (this.mRestorePurchasesPending)
		{
			this.mRestorePurchasesPending = false;

			NativeInterfaceHelper.onRestoreInventoryFailed("Failed to start pending transaction");
		}
		
		if (this.mConsumePurchasePending != null)
		{
			String sku = this.mConsumePurchasePending;
			this.mConsumePurchasePending = null;
			
			NativeInterfaceHelper.onPurchaseFailed(sku, "Failed to start pending transaction");
		}
		
		if (this.mRequestAvailableProductsPending != null)
		{
			this.mRequestAvailableProductsPending = null;
			
			NativeInterfaceHelper.onAvailableProductsFailed("failed", "Failed to start pending transaction");
		}
		
	}
	
	private IabHelper getHelper()
	{
		if (this.mHelper == null)
		{
			this.mHelper = new IabHelper(this.context, this.publicKeyBase64);
			this.mHelper.enableDebugLogging(true, "INAPP");
			
			this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) 
				{
					if (!result.isSuccess()) 
					{
						// Oh noes, there was a problem.
						Log.d(TAG, "Problem setting up In-app Billing: " + result);
						
						try
						{
							GooglePlayInAppPurchase.this.mHelper.dispose();
							GooglePlayInAppPurchase.this.mHelper = null;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						GooglePlayInAppPurchase.this.failPendingRequests();
					}
					else
					{
						// Hooray, IAB is fully set up!
						Log.d(TAG, "In-app Billing was successfully set up!");
						
						GooglePlayInAppPurchase.this.performPendingRequests();
					}
				}
			});
			
			return null;
		}
		
		return this.mHelper;
	}

	private void performConsumeRequest(final IabHelper helper, final String productId)
	{
	      // Callback for when the inventory query is finished
		IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	      {
	    	  public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	           {
	        	   	GooglePlayInAppPurchase.this.mRequestInProgress = false;
	        	   	
	               if (result.isFailure()) 
	               {
	            	   NativeInterfaceHelper.onPurchaseFailed(productId, result.getMessage());
	            	   GooglePlayInAppPurchase.this.performPendingRequests();
	               }
	               else
	               {
	            	   Purchase purchase = inventory.getPurchase(productId);
	            	   if (purchase != null)
	            	   {
	            		   IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener()
				           {
				        	   public void onConsumeFinished(Purchase purchase, IabResult result) 
				        	   {
				        		   	GooglePlayInAppPurchase.this.mRequestInProgress = false;
				    				
				        		   	String sku = purchase.getSku();
				   					String orderId = purchase.getOrderId();
				   					
				   					if (result.isFailure()) 
				   					{
				   						NativeInterfaceHelper.onPurchaseFailed(sku, result.getMessage());
				   						GooglePlayInAppPurchase.this.performPendingRequests();
				   					}
				   					else
				   					{
				   		            	String transactionId = GooglePlayInAppPurchase.this.CreateTransactionId(purchase);
				   		    	   		String transactionReceipt = GooglePlayInAppPurchase.this.CreateTransactionReceipt(purchase);
				   		    	   		
				   		    	   		NativeInterfaceHelper.onPurchaseConsumed(new InAppPurchaseTransaction(sku, transactionId, transactionReceipt, orderId));
				   		    	   		
				   		    	   		GooglePlayInAppPurchase.this.performPendingRequests();
				   					}
				   		       }
				           };
				           
				           GooglePlayInAppPurchase.this.mRequestInProgress = true;
				           try
				           {
				        	   GooglePlayInAppPurchase.this.mHelper.consumeAsync(purchase, consumeListener);
				           }
				           catch (Exception e)
				           {
				        	   GooglePlayInAppPurchase.this.mRequestInProgress = false;
				        	   Log.d(TAG, "performConsumeRequest/2 exception: " + e.getMessage() + " caused by: " + e.getCause());
				           }
	            	   }
	            	   else
	            	   {
	            		   NativeInterfaceHelper.onPurchaseFailed(productId, "performConsumeRequest: purchase not owned!");
		            	   GooglePlayInAppPurchase.this.performPendingRequests();
	            	   }
	               }
	           }
	       };
		
	       mRequestInProgress = true;
	       
	       ((Activity)context).runOnUiThread(new Runnable()
    	   {
    		   public void run() 
    		   {
    			   try
		           {
    				   helper.queryInventoryAsync(mQueryFinishedListener);
        	       }
        	       catch (Exception e)
        	       {
        	    	   mRequestInProgress = false;
        	    	   Log.d(TAG, "performConsumeRequest/1 exception: " + e.getMessage() + " caused by: " + e.getCause());
        	       }
    		   }
    	   });

	}

	private void performPendingRequests()
	{
		if (this.mHelper == null)
		{
			this.failPendingRequests();
			return;
		}
		
		if (this.mMakePurchasePending != null)
		{
			String sku = this.mMakePurchasePending;
			this.mMakePurchasePending = null;
			
			this.performPurchaseRequest(this.getHelper(), sku);
		}
		
		if (this.mRestorePurchasesPending)
		{
			this.mRestorePurchasesPending = false;
			this.performRestorePurchasesRequest(this.getHelper());
		}
		
		if (this.mConsumePurchasePending != null)
		{
			String sku = this.mConsumePurchasePending;
			this.mConsumePurchasePending = null;
			
			this.performConsumeRequest(this.getHelper(), sku);
		}
		
		if (this.mRequestAvailableProductsPending != null)
		{
			String sku = this.mRequestAvailableProductsPending;
			this.mRequestAvailableProductsPending = null;
			
			this.performRequestAvailableProducts(this.getHelper(), sku);
		}
	}
	
	@Override
	public void consumePurchase(String sku) 
	{
		IabHelper helper = this.getHelper();
		
		if ((helper == null) || (this.mRequestInProgress == true))
		{
			this.mConsumePurchasePending = sku;
		}
		else
		{
			this.performConsumeRequest(helper, sku);
		}
	}

	@Override
	public void destroy() 
	{
		this.mHelper = null;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (this.mHelper != null) 
		{
		    if (this.mHelper.handleActivityResult(requestCode, resultCode, data)) 
		    {
		    	return true;
		    }
		}
		
		return false;
	}

	@Override
	public void makePurchase(String sku) 
	{
		IabHelper helper = this.getHelper();
		
		if ((helper == null) || (this.mRequestInProgress == true))
		{
			this.mMakePurchasePending = sku;
		}
		else
		{
			this.performPurchaseRequest(helper, sku);
		}
	}
	
	private void performPurchaseRequest(final IabHelper helper, final String productId)
	{
	      // Callback for when a purchase is finished
	      final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	      {
	           public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	           {
	        	   	GooglePlayInAppPurchase.this.mRequestInProgress = false;
	        	   	
	               if (result.isFailure()) 
	               {
	           		   // Handle error
		               Log.d(TAG, "Error purchasing: " + result);
		               
		               if (result.getResponse() == (-1005))
		               {
		            	   NativeInterfaceHelper.onPurchaseCancelled(productId);
		            	   GooglePlayInAppPurchase.this.performPendingRequests();
		               }
		               else
		               if (result.getResponse() == 7)
		               {
		            	   // Purchase restore case
		            	   try
		            	   {
			            	   helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() 
							   {
								    public void onQueryInventoryFinished(IabResult queryResult, Inventory inventory) 
							        {
									   if (queryResult.isFailure()) 
							           {
							        	   NativeInterfaceHelper.onPurchaseFailed(productId, queryResult.getMessage());
							           }
									   else
									   {
							            	Purchase restoredPurchase = inventory.getPurchase(productId);
							            	
							            	if (restoredPurchase != null)
							            	{
									    		String sku = restoredPurchase.getSku();
									    		String orderId = restoredPurchase.getOrderId();
							            		
							            		String transactionId = GooglePlayInAppPurchase.this.CreateTransactionId(restoredPurchase);
								    	   		String transactionReceipt = GooglePlayInAppPurchase.this.CreateTransactionReceipt(restoredPurchase);
								    	   		
								    	   		NativeInterfaceHelper.onPurchaseRestored(new InAppPurchaseTransaction(sku, transactionId, transactionReceipt, orderId));
							            	}
							            	else
							            	{
							            		NativeInterfaceHelper.onPurchaseFailed(productId, "Restored item info not found!");
							            	}
									   }
									   
									   GooglePlayInAppPurchase.this.performPendingRequests();
							        }
							   });
		            	   }
		            	   catch (Exception e)
		            	   {
		            		   Log.d(TAG, "performPurchaseRequest/queryInventoryAsync exception: " + e.getMessage());
		            		   NativeInterfaceHelper.onPurchaseFailed(productId, e.getMessage());
		            		   GooglePlayInAppPurchase.this.performPendingRequests();
		            	   }
		               }
		               else
		               {
		            	   NativeInterfaceHelper.onPurchaseFailed(productId, result.getMessage());
		            	   GooglePlayInAppPurchase.this.performPendingRequests();
		               }
	               }
	               else
	               {
	            	   		String sku = purchase.getSku();
				    		String orderId = purchase.getOrderId();
				    		
				    		String transactionId = GooglePlayInAppPurchase.this.CreateTransactionId(purchase);
			    	   		String transactionReceipt = GooglePlayInAppPurchase.this.CreateTransactionReceipt(purchase);
	            		   
	            		   if (!orderId.startsWith("GPA"))
	            		   {
	            			   NativeInterfaceHelper.onPurchaseFraud(sku, transactionId);
	            			   NativeInterfaceHelper.onPurchaseFailed(sku, "Internal error");
	            		   }
	            		   else
	            		   if (   (GooglePlayInAppPurchase.this.mDeveloperPayload == null) 
	            				||(GooglePlayInAppPurchase.this.mDeveloperPayload.compareTo(purchase.getDeveloperPayload()) != 0)
	            			   )
	            		   {
	            			   NativeInterfaceHelper.onPurchaseFraud(sku, transactionId);
	            			   NativeInterfaceHelper.onPurchaseFailed(sku, "Internal error");
	            		   }
	            		   else
	            		   {
				    		   NativeInterfaceHelper.onPurchaseSucceded(new InAppPurchaseTransaction(sku, transactionId, transactionReceipt, orderId));
	            		   }
	            		   
    		    		   GooglePlayInAppPurchase.this.performPendingRequests();
	               }
	           }
	       };

	       mRequestInProgress = true;
		   mDeveloperPayload = UUID.randomUUID().toString();
       
	   ((Activity)context).runOnUiThread(new Runnable()
	   {
		   public void run() 
		   {
			   try
		       {
				   helper.launchPurchaseFlow((Activity)context, productId, 1001, mPurchaseFinishedListener, mDeveloperPayload);
	       	   }
	       	   catch (Exception e)
	       	   {
	       		   Log.d(TAG, "Purchase exception: " + e.getMessage() + " caused by: " + e.getCause());
	       	   }
		   }
	   });
	}

	@Override
	public void requestAvailableProducts(String productsIds) 
	{
		IabHelper helper = this.getHelper();
		
		if ((helper == null) || (this.mRequestInProgress == true))
		{
			this.mRequestAvailableProductsPending = productsIds;
		}
		else
		{
			this.performRequestAvailableProducts(helper, productsIds);
		}
	}

	private void performRequestAvailableProducts(final IabHelper helper, final String productsIdsStr)
	{
		String [] skus = productsIdsStr.split(";");
		this.mRequestAvailableProductsSkus = new ArrayList<String>(Arrays.asList(skus));
		
	      // Callback for when the inventory query is finished
		IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	      {
	    	  public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	           {
	        	   	GooglePlayInAppPurchase.this.mRequestInProgress = false;
	        	   	
	               if (result.isFailure()) 
	               {
	            	   NativeInterfaceHelper.onAvailableProductsFailed(result.getMessage(), result.getMessage());
	            	   GooglePlayInAppPurchase.this.performPendingRequests();
	               }
	               else
	               {
		    		   List<RSEngineInAppProductInfo> availableProducts = new ArrayList<RSEngineInAppProductInfo>();
		    		   List<String> skusWithNoInfo = new ArrayList<String>();

		               for (String productId : mRequestAvailableProductsSkus) 
		               {
		                   try 
		                   {
				               SkuDetails product = inventory.getSkuDetails(productId);
				               RSEngineInAppProductInfo info = new RSEngineInAppProductInfo(productId);
				               info.setProductInfo(product.getTitle(), product.getDescription(), product.getPrice(), 0.0f);
				               availableProducts.add(info);
		                   } 
		                   catch (Exception e) 
		                   {
			               	   skusWithNoInfo.add(productId);
		                   }
		               }
		       
		               NativeInterfaceHelper.onAvailableProductsFinished(availableProducts, skusWithNoInfo);
		               GooglePlayInAppPurchase.this.performPendingRequests();
	               }
	           }
	       };
		
	       mRequestInProgress = true;
	       
	       ((Activity)context).runOnUiThread(new Runnable()
    	   {
    		   public void run() 
    		   {
    			   try
		           {
    				   helper.queryInventoryAsync(true, mRequestAvailableProductsSkus, mQueryFinishedListener);
        	       }
        	       catch (Exception e)
        	       {
        	       	   Log.d(TAG, "RequestAvailableProducts exception: " + e.getMessage() + " caused by: " + e.getCause());
        	       }
    		   }
    	   });
	}

	@Override
	public void restorePurchases() 
	{
		IabHelper helper = this.getHelper();
		
		if ((helper == null) || (this.mRequestInProgress == true))
		{
			this.mRestorePurchasesPending = true;
		}
		else
		{
			this.performRestorePurchasesRequest(helper);
		}
	}
	
	private void performRestorePurchasesRequest(final IabHelper helper)
	{
	      // Callback for when the inventory query is finished
		IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	      {
	    	  public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	           {
	        	   	GooglePlayInAppPurchase.this.mRequestInProgress = false;
	        	   	
	               if (result.isFailure()) 
	               {
	            	   NativeInterfaceHelper.onRestoreInventoryFailed(result.getMessage());
	            	   GooglePlayInAppPurchase.this.performPendingRequests();
	               }
	               else
	               {
		            	List<Purchase> availablePurchases = inventory.getAllPurchases();
		            	ArrayList<InAppPurchaseTransaction> inventoryToRestore = new ArrayList<InAppPurchaseTransaction>();
		            	
		            	for (Purchase purchase : availablePurchases) 
		            	{
		            		String sku = purchase.getSku();
				    		String orderId = purchase.getOrderId();
				    		
				    		String transactionId = GooglePlayInAppPurchase.this.CreateTransactionId(purchase);
			    	   		String transactionReceipt = GooglePlayInAppPurchase.this.CreateTransactionReceipt(purchase);
			    	   		
			    	   		inventoryToRestore.add(new InAppPurchaseTransaction(sku, transactionId, transactionReceipt, orderId));
		            	}
		            	
		            	NativeInterfaceHelper.onInventoryRestored(inventoryToRestore);
        			   	GooglePlayInAppPurchase.this.performPendingRequests();
	               }
	           }
	       };

	       mRequestInProgress = true;
	       
	       ((Activity)context).runOnUiThread(new Runnable()
    	   {
    		   public void run() 
    		   {
    			   try
		           {
        	       		helper.queryInventoryAsync(mQueryFinishedListener);
        	       }
        	       catch (Exception e)
        	       {
        	       	   Log.d(TAG, "RestorePurchases exception: " + e.getMessage() + " caused by: " + e.getCause());
        	       }
    		   }
    	   });
	}

	@Override
	public void simulatorMode() 
	{
		Log.i(TAG, "No in app purchase simulator for Google Play");
	}
}
