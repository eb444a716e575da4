package com.sellalia.common.app;

/**
 * EventBus event of a horizontal swipe outside the K-line chart: direction 0 to the right, 1 to the left.
 */
public class PageSwitchEvent {
    public final int direction;

    public PageSwitchEvent(int direction) {
        this.direction = direction;
    }
}
