// Stand-in for com.facebook.SessionDefaultAudience (Facebook SDK 3.x): who sees what the app posts.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
