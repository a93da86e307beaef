/*
 * Stand-in for the Google Play store's purchase screen, started by the in-app billing helper
 * com.android.trivialdrivesample.util (which no registry serves) for a result. No payment can be
 * made here: shown, the screen finishes at once with RESULT_CANCELED, so the purchase is not paid.
 */
package com.android.trivialdrivesample.util;

import android.app.Activity;
import android.os.Bundle;

public class PlayStoreActivity extends Activity {
    /** The product to buy (String extra). */
    public static final String EXTRA_SKU = "ITEM_ID";
    /** The developer payload the store carries into the purchase (String extra). */
    public static final String EXTRA_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
