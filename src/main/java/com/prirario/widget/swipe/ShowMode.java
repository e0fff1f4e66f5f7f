package com.prirario.widget.swipe;

/**
 * How a ZSwipeItem shows its bottom view: PullOut moves it in with the surface, LayDown leaves it
 * lying under the surface.
 */
public enum ShowMode {
    PullOut, LayDown
}
