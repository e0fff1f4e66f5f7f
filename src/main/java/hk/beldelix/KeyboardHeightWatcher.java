/*
 * Detects the soft keyboard showing or hiding by watching layout changes on a root view. The
 * constructor registers the watcher as a global layout listener. On each layout pass it measures
 * the keyboard as the root view's height minus the visible display frame's height. Listeners are
 * notified only when that height crosses a 100 dp threshold in the opposite direction to the
 * current keyboardShown state. setKeyboardShown changes that state directly, which decides the
 * next transition that can fire.
 */
package hk.beldelix;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardHeightWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Set only in notifyShown and never cleared on hide, so after the keyboard closes
     * getKeyboardHeight still returns the last shown height (0 before any show).
     */
    private int lastKeyboardHeight;
    private final List<OnKeyboardChangeListener> listeners = new LinkedList<>();
    private boolean keyboardShown;
    private final View rootView;

    public KeyboardHeightWatcher(View rootView){
        this(rootView, false);
    }

    /**
     * Starting with keyboardShown true means the first layout below the threshold reports hidden,
     * and no shown event fires until that has happened.
     */
    public KeyboardHeightWatcher(View rootView, boolean keyboardShown){
        this.rootView = rootView;
        this.keyboardShown = keyboardShown;
        // Nothing in this class removes this listener, so it stays registered with the observer
        // from here on.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void notifyHidden(){
        for (OnKeyboardChangeListener listener : listeners){
            // Null entries can be added through addListener; they are skipped here rather than
            // called.
            if (listener != null){
                listener.onHidden();
            }
        }
    }

    private void notifyShown(int height){
        lastKeyboardHeight = height;
        for (OnKeyboardChangeListener listener : listeners){
            if (listener != null){
                listener.onShown(height);
            }
        }
    }

    public void addListener(OnKeyboardChangeListener listener){
        listeners.add(listener);
    }

    public int getKeyboardHeight(){
        return lastKeyboardHeight;
    }

    public boolean isKeyboardShown(){
        return keyboardShown;
    }

    public void removeListener(OnKeyboardChangeListener listener){
        listeners.remove(listener);
    }

    public void setKeyboardShown(boolean keyboardShown){
        this.keyboardShown = keyboardShown;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        // Example: root height 2000 px and visible frame top 0, bottom 1200 gives a keyboard
        // height of 800 px.
        int keyboardHeight = rootView.getRootView().getHeight() - (rect.bottom - rect.top);
        // The 100 dp threshold fires only on state changes. A height exactly at the threshold
        // changes nothing in either direction.
        float threshold = 100 * rootView.getResources().getDisplayMetrics().density;
        // With density 3 the threshold is 300 px, so the 800 px above switches the state to shown
        // and reports 800 once; later layouts above 300 px report nothing until a drop below it.
        if (!keyboardShown && keyboardHeight > threshold){
            //show
            keyboardShown = true;
            notifyShown(keyboardHeight);
        }else if (keyboardShown && keyboardHeight < threshold){
            keyboardShown = false;
            notifyHidden();
        }
    }

    public interface OnKeyboardChangeListener {
        void onHidden();
        void onShown(int keyboardHeight);
    }

}
