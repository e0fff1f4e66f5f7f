package com.prirario.widget.swipe;

/**
 * The edge of a ZSwipeItem its bottom view is pulled out from.
 */
public enum DragEdge {
    Left, Right
}
