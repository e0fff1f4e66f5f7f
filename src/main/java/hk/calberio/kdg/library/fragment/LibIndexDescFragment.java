/*
 * Inflates a scrolling text view and stops its parent from intercepting touches while a finger is
 * down, so the text can scroll inside a container that scrolls too.
 */
package hk.calberio.kdg.library.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;

public class LibIndexDescFragment extends BaseFragment2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_index_desc, null);
        TextView textView = rootView.findViewById(R.id.text_tv);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The request to the parent is made on every event and released only on ACTION_UP.
                // Returning false leaves the event to the text view's own scrolling movement
                // method.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }
}
