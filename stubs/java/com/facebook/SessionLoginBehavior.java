// Stand-in for com.facebook.SessionLoginBehavior (Facebook SDK 3.x): how a login is attempted.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
