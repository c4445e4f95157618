/*
 * Callbacks for scroll position changes and for reaching the top or bottom.
 */
package com.renraro.shoplys.components.scrollview;

public interface ScrollListener {
    
    void onScrollUpdate(int oldY, int currentY);
    
    void onScrollToBottom();
    
    void onScrollToTop();
}
