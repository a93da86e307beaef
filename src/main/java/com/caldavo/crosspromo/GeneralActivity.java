/*
 * Runs a self-check when the activity is created: it compares the hash of the APK's first signing
 * certificate with a fixed value and ends the process if they differ. After the check it shows its
 * layout, relaxes the main thread's StrictMode policy and initializes the cross-promo screen. A
 * click opens CrossPromoActivity. The static openCrossPromoActivity does the same from the context
 * stored by nativeInit, so nativeInit must run first. The class's static initializer loads the
 * native library.
 */
package com.caldavo.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;

public class GeneralActivity extends Activity
        implements View.OnClickListener {

    private static GeneralActivity instanse;

    /**
     * Holds the context passed to nativeInit and stays null until then; openCrossPromoActivity
     * dereferences it without a check.
     */
    private static Context sInstance;

    public static void nativeInit(Context context) {

        sInstance = context;
    }

    public static void openCrossPromoActivity() {

        Intent intent = new Intent(sInstance, CrossPromoActivity.class);
        sInstance.startActivity(intent);
    }

    void open() {

        Intent intent = new Intent(this, CrossPromoActivity.class);
        startActivity(intent);

        CrossPromoActivity.nativeGetDestinationPath();
    }

    @Override
    public void onClick(View v) {

        open();
    }

    // Kills the process if the APK signature does not match the expected hash
    private void verifySignature() {

        PackageInfo info;
        try {
            info = this.getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first entry of the signatures array is compared, using
            // Signature.hashCode().
            final int i = info.signatures[0].hashCode();
            if (1961694519 != i) {
                android.os.Process.killProcess(android.os.Process.myPid());
                // The throw makes sure the method never returns normally, even if the process is
                // still running after killProcess.
                throw new ArithmeticException("/ by zero");
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, and a failure is rethrown unchecked
            // through rethrow.
            throw rethrow(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The check runs before super.onCreate, so a mismatch stops the activity before any setup
        // is done.
        verifySignature();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        instanse = this;

        // permitAll lifts every thread-policy check on the main thread for the rest of the
        // process.
        StrictMode.ThreadPolicy policy
                = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        CrossPromoActivity.initCrossPromo(this);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown as it is, with no
        // wrapper. The declared return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

    static
    {
        // Runs once, when the class is initialized, before any instance or static method is used.
        System.loadLibrary("NativeLibAndroid");
    }

}
