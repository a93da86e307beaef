// Stand-in for the Facebook SDK, which no registry serves as a plain jar: a Graph request's method.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
