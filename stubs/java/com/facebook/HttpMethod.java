// Stand-in for com.facebook.HttpMethod (Facebook SDK 3.x): the method of a Graph API request.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
