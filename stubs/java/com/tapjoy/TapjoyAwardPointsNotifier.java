// Stand-in for the Tapjoy SDK, which no registry serves: the answer to awardTapPoints.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
    void getAwardPointsResponse(String currencyName, int pointTotal);

    void getAwardPointsResponseFailed(String error);
}
