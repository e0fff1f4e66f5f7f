/*
 * Handles taps on links in a TextView's spannable text and lets an optional interceptor consume a
 * tapped URL before the span's own click runs. On a press or release, it maps the touch point to a
 * character offset and looks for a clickable span there. A press selects the span's text; a
 * release on a URL span asks the interceptor and, if the interceptor does not consume it, clicks
 * the span. Touches away from any link clear the selection and fall through to the parent movement
 * method.
 */
package hk.beldelix.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement method that lets a {@link UrlInterceptor} handle a tapped URL
 * before the link's own click is run.
 */
public class LinkTouchMovement extends LinkMovementMethod {
	/**
	 * May be null; then a released URL span is clicked directly.
	 */
	private UrlInterceptor listener;

	public LinkTouchMovement(UrlInterceptor _listener){
		super();
		this.listener = _listener;
	}

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: padding is removed, then scroll is
            // added so that text scrolled out of view is counted.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range at off returns the clickable spans covering that character; only
            // the first one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                	// only URL spans are clicked
                	if(link[0] instanceof URLSpan){
                		URLSpan src = (URLSpan) link[0];
                		if(null != listener && listener.interceptUrl(src.getURL())){
                			return true; 
                		}
                		link[0].onClick(widget);
                	}
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                        buffer.getSpanStart(link[0]),
                        buffer.getSpanEnd(link[0]));
                }
                // Any press or release on a link returns true here, so the parent method never
                // sees that event.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
	
	
	
    public interface UrlInterceptor{
    	/**
    	 * Returning true consumes the URL, and the span's onClick is then skipped.
    	 */
    	public boolean interceptUrl(String srcUrl);
    }


}
