/*
 * Stand-in for the Fyber SDK, which no registry serves: the coins the stand-in server reports as
 * earned since the previous virtual currency request.
 */
package com.fyber.currency;

public class VirtualCurrencyResponse {
    private final double deltaOfCoins;

    public VirtualCurrencyResponse(double deltaOfCoins) {
        this.deltaOfCoins = deltaOfCoins;
    }

    public double getDeltaOfCoins() {
        return deltaOfCoins;
    }
}
