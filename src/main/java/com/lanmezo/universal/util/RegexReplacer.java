/*
 * Replaces each pattern match with text computed by a callback from the live Matcher; for example,
 * "a1b22" with pattern \d+ and a callback returning "#" becomes "a#b#". Replacements are quoted,
 * so "$" and "\" stay literal, and a null replacement deletes the match.
 */
package com.lanmezo.universal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexReplacer {

    public interface Replacer {
        String replacement(Matcher matcher);
    }

    public static String replaceAll(String data, Pattern pattern, Replacer replacer) {
        final Matcher matcher = pattern.matcher(data);
        final StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            final String replacement = replacer.replacement(matcher);
            matcher.appendReplacement(sb, replacement != null ? Matcher.quoteReplacement(replacement) : "");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
