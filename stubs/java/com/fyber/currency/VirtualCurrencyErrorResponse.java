/*
 * Stand-in for the Fyber SDK, which no registry serves: the stand-in server refused a virtual
 * currency request (an HTTP error status).
 */
package com.fyber.currency;

public class VirtualCurrencyErrorResponse {
}
