// Stand-in for the Tapjoy SDK, which no registry serves: the answer to spendTapPoints.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
