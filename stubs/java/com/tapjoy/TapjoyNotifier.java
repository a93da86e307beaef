// Stand-in for the Tapjoy SDK, which no registry serves: the answer to getTapPoints.
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
