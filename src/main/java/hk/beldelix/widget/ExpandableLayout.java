/*
 * Shows a block of text clipped to a few lines, with a "more" control that switches between the
 * clipped and full view. Each constructor stores the context and calls initView. initView inflates
 * the layout, wires the toggle, and shows the control only when the text wraps past four lines.
 * setText and setTitleAndText replace the content and read pushMode each time, so setIsPush must
 * come before them to take effect. setHtmlText and extractUrls are standalone helpers for link
 * handling in other TextViews and plain strings.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class ExpandableLayout extends LinearLayout {

    /**
     * Read by both setText overloads. When true, the text uses 14dp and the text view gets new
     * wrap-content params with a zero top margin.
     */
    private boolean pushMode;
    OnTextClickListener textClickListener;
    ExpandableTextView textView;
    View rootView;
    String text = "";
    /**
     * Picks which arrow and label the toggle shows. It starts false, matching the text view's
     * initial four-line limit. Both this flag and the text view's limit flip on each click, so
     * they stay in step.
     */
    boolean expanded;
    Context context;

    public void initView() {
        // Inflating with this as the root attaches the layout's views inside this LinearLayout and
        // returns this, so later lookups through rootView search this view's own children.
        rootView = inflate(context, R.layout.expandable_text_layout, this);
        // The cast requires the expandText element in the layout to be an ExpandableTextView; any
        // other type throws ClassCastException.
        textView = (ExpandableTextView) rootView.findViewById(R.id.expandText);
        rootView.findViewById(R.id.view_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The argument is not read: each call flips the limit between 4 and 100 lines, so
                // this click always moves to the other state.
                textView.setExpandable(true);
                // expanded still holds the state from before the click. If it was true, the text
                // has just collapsed, so the down arrow and the expand label are offered next.
                if (expanded) {
                    rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_read_more_down);
                    ((TextView) rootView.findViewById(R.id.text_more)).setText(context.getString(R.string.desc_spread));
                } else {
                    rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_read_more_up);
                    ((TextView) rootView.findViewById(R.id.text_more)).setText(context.getString(R.string.desc_shrinkup));
                }

                // The flip comes after the UI update, so the branch above decides from the old
                // state.
                expanded = !expanded;
            }
        });
        // Before the first layout pass the line count is 0. The listener then stays attached and
        // repeats the check on every layout change, so later setText calls also update the
        // control. The else branch checks only once.
        if (textView.getLineCount() == 0) {

            textView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {

                    // The threshold of 4 matches ExpandableTextView's collapsed limit. INVISIBLE
                    // keeps the control's space reserved, so the overall height does not jump when
                    // it appears.
                    if(textView.getLineCount()>4){
                        rootView.findViewById(R.id.view_more).setVisibility(VISIBLE);
                    }else{
                        rootView.findViewById(R.id.view_more).setVisibility(INVISIBLE);
                    }

                }
            });

        } else {

            if(textView.getLineCount()>4){

                rootView.findViewById(R.id.view_more).setVisibility(VISIBLE);
            }else{

                rootView.findViewById(R.id.view_more).setVisibility(INVISIBLE);
            }
        }

    }

    /**
     * Example: title "News" and text "Hi" become "News\nHi". The size and colour spans cover only
     * positions 0 to 4, so the newline and the body keep the plain style.
     */
    public void setTitleAndText(String text, String title) {

        // Called first so the text size and push-mode params are applied. The spanned text below
        // then replaces only the content.
        setText(text);

        if(!TextUtils.isEmpty(title)) {


            SpannableString spannableString = new SpannableString(title + "\n" + text);
            // AbsoluteSizeSpan takes pixels, so the title gets the size DensityUtils.dpToPx
            // returns for 10.
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(DensityUtils.dpToPx(getContext(),10));
            spannableString.setSpan(sizeSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#646464"));
            spannableString.setSpan(redSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }

    }

    /**
     * Stands in for each URLSpan in setHtmlText, so a tap reaches this onClick with the link
     * target and only prints it, instead of opening it.
     */
    private class UrlClickSpan extends ClickableSpan {
        private String url;

        UrlClickSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            System.out.println("===" + url);
        }
    }

    /**
     * Parses the HTML into the given TextView, then rebuilds the text with the same characters.
     * Every URLSpan is swapped for a UrlClickSpan over the same range. Because clearSpans removes
     * everything, other HTML formatting is dropped too.
     */
    public void setHtmlText(String url, TextView text) {
        text.setText((Spannable) Html.fromHtml(url));
        // LinkMovementMethod is what routes taps to ClickableSpans; without it
        // UrlClickSpan.onClick would never fire.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text2 = text.getText();
        // If the stored text is not Spannable, the parsed HTML is left as is with its original
        // link spans.
        if (text2 instanceof Spannable) {
            int end = text2.length();
            Spannable sp = (Spannable) text.getText();
            // The link spans and their positions are read from sp before the copy is cleared,
            // since clearSpans on style would leave nothing to copy.
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text2);
            style.clearSpans();
            for (URLSpan c : urls) {
                UrlClickSpan urlspan = new UrlClickSpan(c.getURL());
                style.setSpan(urlspan, sp.getSpanStart(c), sp.getSpanEnd(c), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setText(style);
        }
        invalidate();

    }

    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        // The host is either a dotted name ending in a 2–6 letter suffix or four groups of 1–3
        // digits. It is followed by optional ":port" parts and an optional path.
        String reg = "((http|https)://|www)" +
                "(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))" +
                "(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
        Pattern pattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            String url = matcher.group();
            if (url.indexOf("www") == 0) {
                result.add("http://" + matcher.group());
            } else {
                result.add(matcher.group());
            }
        }
        return result;
    }

    public ExpandableTextView getTextView(){

        return textView;
    }

    /**
     * Only stores the flag; it applies at the next setText call.
     */
    public void setIsPush(boolean pushMode){

        this.pushMode = pushMode;
    }

    public void setOnTextClickLisenter(OnTextClickListener listener) {
        this.textClickListener = listener;
    }

    /**
     * Each call resets the size to 16sp (setTextSize(float) uses sp). In push mode it then uses
     * 14dp and replaces the text view's layout params wholesale, dropping any margins set earlier.
     */
    public void setText(Spanned text) {
        textView.setText(text);
        textView.setTextSize(16);

        if(pushMode) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 0;
            textView.setLayoutParams(layoutParams);
        }
    }

    public void setText(String text) {
        textView.setText(text);
        textView.setTextSize(16);

        if(pushMode) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 0;
            textView.setLayoutParams(layoutParams);
        }
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextGravity(int gravity) {
        // Gravity set here replaces the CENTER gravity ExpandableTextView applies at construction.
        if (textView != null) textView.setGravity(gravity);
    }

    public ExpandableLayout(Context context) {
        super(context);
        // The context is stored before initView because initView inflates and reads strings
        // through this field.
        this.context = context;
        initView();
    }

    public ExpandableLayout(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public interface OnTextClickListener {
        void onClick(View view);
    }

}
