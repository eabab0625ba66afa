package com.lanmezo.universal.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text in one pass: a span begun with {@link #beginSpan} covers everything appended
 * until the matching {@link #endSpan}. Spans nest; each endSpan closes the latest open one.
 */
public final class SpannableBuilder {

    private final SpannableStringBuilder text = new SpannableStringBuilder();

    private final Deque<OpenSpan> openSpans = new ArrayDeque<>();

    public SpannableBuilder beginSpan(Object span) {
        openSpans.push(new OpenSpan(span, text.length()));
        return this;
    }

    /**
     * An empty range gets no span.
     */
    public SpannableBuilder endSpan() {
        OpenSpan open = openSpans.pop();
        if (text.length() > open.start) {
            text.setSpan(open.span, open.start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /**
     * A null string appends nothing.
     */
    public SpannableBuilder appendString(CharSequence string) {
        if (string != null) {
            text.append(string);
        }
        return this;
    }

    public SpannableBuilder appendChar(char c) {
        text.append(c);
        return this;
    }

    public SpannableBuilder appendInt(int value) {
        text.append(String.valueOf(value));
        return this;
    }

    /**
     * Spans still open are closed at the end of the text.
     */
    public CharSequence build() {
        while (!openSpans.isEmpty()) {
            endSpan();
        }
        return text;
    }

    private static final class OpenSpan {
        final Object span;
        final int start;

        OpenSpan(Object span, int start) {
            this.span = span;
            this.start = start;
        }
    }
}
