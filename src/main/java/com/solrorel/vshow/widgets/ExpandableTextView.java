/*
 * Keeps the full text and the folded line count, and rebuilds the shown text in updateText
 * whenever the text, the open state or the width changes. It measures candidates with StaticLayout
 * using the view's own paint and line spacing, so the result matches what the view lays out. It
 * also records where the suffix begins, so onTouchEvent can hit-test it. Suffix text, colour and
 * newline settings are only read by updateText, so they take effect at the next setOriginalText,
 * open, close or width change.
 */
package com.solrorel.vshow.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that folds text longer than its max lines: folded it ends in "..." and the open
 * suffix, unfolded it shows all the text followed by the close suffix. A tap on a suffix switches
 * between the two and reports it to the {@link OpenAndCloseCallback}.
 * <p>
 * Fields carry no initialisers: TextView's constructor may call setMaxLines before they would run.
 */
public class ExpandableTextView extends AppCompatTextView {
    /**
     * 0 or less means no limit, so the text is never folded.
     */
    private int foldedMaxLines;
    /**
     * Fixed width from initWidth; 0 means the view's measured width is used.
     */
    private int availableWidth;
    private CharSequence originalText;
    private String openSuffix;
    private String closeSuffix;
    private int openSuffixColor;
    private int closeSuffixColor;
    private boolean closeInNewLine;
    private boolean opened;
    /** Start of the suffix in the shown text, or -1 when none is shown. */
    private int suffixStart;
    private OpenAndCloseCallback openAndCloseCallback;

    public interface OpenAndCloseCallback {
        void onOpen();

        void onClose();
    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExpandableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        suffixStart = -1;
    }

    /**
     * Width in pixels the text is measured against; without it the view's own width is used.
     */
    public void initWidth(int width) {
        availableWidth = width;
    }

    /**
     * Lines shown while folded.
     */
    @Override
    public void setMaxLines(int maxLines) {
        // updateText changes the shown line limit through super, so this field alone holds the
        // folded count.
        foldedMaxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    public void setOpenSuffix(String suffix) {
        openSuffix = suffix;
    }

    public void setOpenSuffixColor(int color) {
        openSuffixColor = color;
    }

    public void setCloseSuffix(String suffix) {
        closeSuffix = suffix;
    }

    public void setCloseSuffixColor(int color) {
        closeSuffixColor = color;
    }

    /**
     * Whether the close suffix starts a line of its own.
     */
    public void setCloseInNewLine(boolean closeInNewLine) {
        this.closeInNewLine = closeInNewLine;
    }

    public void setOpenAndCloseCallback(OpenAndCloseCallback callback) {
        openAndCloseCallback = callback;
    }

    public void setOriginalText(CharSequence text) {
        // Null is shown as empty text.
        originalText = text == null ? "" : text;
        updateText();
    }

    public void open() {
        opened = true;
        updateText();
    }

    public void close() {
        opened = false;
        updateText();
    }

    private int measureWidth() {
        if (availableWidth > 0) {
            return availableWidth;
        }
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private StaticLayout layoutOf(CharSequence text, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
    }

    private void updateText() {
        if (originalText == null) {
            return;
        }
        int width = measureWidth();
        if (width <= 0) {
            // Not laid out yet: shown once the size is known.
            suffixStart = -1;
            super.setText(originalText);
            return;
        }
        int lines = foldedMaxLines > 0 ? foldedMaxLines : Integer.MAX_VALUE;
        // With no limit, or when the full text fits, the text is shown unchanged and no suffix is
        // tappable.
        if (lines == Integer.MAX_VALUE || layoutOf(originalText, width).getLineCount() <= lines) {
            suffixStart = -1;
            super.setMaxLines(lines);
            super.setText(originalText);
            return;
        }
        SpannableStringBuilder shown = new SpannableStringBuilder();
        if (opened) {
            shown.append(originalText);
            if (closeSuffix != null && !closeSuffix.isEmpty()) {
                shown.append(closeInNewLine ? "\n" : " ");
                suffixStart = shown.length();
                shown.append(closeSuffix);
                shown.setSpan(new ForegroundColorSpan(closeSuffixColor), suffixStart, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                suffixStart = -1;
            }
            // MAX_VALUE, so the unfolded text and its close suffix are never clipped.
            super.setMaxLines(Integer.MAX_VALUE);
        } else {
            // The ellipsis and open suffix that must fit together with the kept text; a null
            // suffix leaves just "... ".
            String tail = "... " + (openSuffix == null ? "" : openSuffix);
            // Offset just past the last character that fits in the folded lines, used as the
            // starting guess for the cut.
            int end = layoutOf(originalText, width).getLineEnd(lines - 1);
            // Cut back until the text, the ellipsis and the suffix fit in the folded lines.
            while (end > 0) {
                CharSequence candidate = new SpannableStringBuilder(originalText, 0, end).append(tail);
                if (layoutOf(candidate, width).getLineCount() <= lines) {
                    break;
                }
                // One character at a time. Example: with 2 lines, if the text up to offset 80 plus
                // the tail wraps onto a third line, 79, 78 and so on are tried; at 0 only the tail
                // remains.
                end--;
            }
            // Rebuilt from the same pieces as the accepted candidate, so it fits in the same
            // lines, with suffixStart marking where the coloured suffix starts.
            shown.append(originalText, 0, end).append("... ");
            suffixStart = shown.length();
            shown.append(openSuffix == null ? "" : openSuffix);
            shown.setSpan(new ForegroundColorSpan(openSuffixColor), suffixStart, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setMaxLines(lines);
        }
        super.setText(shown);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only when the width comes from the view and has changed; posted, so the text is rebuilt
        // after the current size change rather than inside it.
        if (availableWidth <= 0 && w != oldw && originalText != null) {
            post(this::updateText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Layout layout = getLayout();
        if (suffixStart >= 0 && layout != null) {
            // Converts the touch coordinates into the layout's own space.
            int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
            int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            // The x check keeps a tap in the empty space after a line's end from counting as a tap
            // on that line's last character.
            if (offset >= suffixStart && x <= layout.getLineRight(line)) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (opened) {
                        close();
                        if (openAndCloseCallback != null) {
                            // Callbacks run after the text is rebuilt, so they see the new state.
                            openAndCloseCallback.onClose();
                        }
                    } else {
                        open();
                        if (openAndCloseCallback != null) {
                            openAndCloseCallback.onOpen();
                        }
                    }
                }
                // Every event on the suffix is consumed, so the view keeps getting events through
                // to the up that toggles it.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
