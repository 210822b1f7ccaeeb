/*
 * Builds styled text in which each case-insensitive occurrence of a keyword is wrapped in strong
 * tags, then parses the result as HTML.
 */
package de.brabevia.android.search;

import android.text.Html;
import android.text.Spanned;

import java.util.Locale;

public class SearchUtil {
    private static final String LOG = SearchUtil.class.getSimpleName();

    /**
     * An empty keyword skips highlighting and only parses the original as HTML.
     */
    public static Spanned replace(String original, String keyword) {
        if (keyword.length() == 0) {
            return Html.fromHtml(original);
        }

        String open = "<strong>";
        String close = "</strong>";

        StringBuilder result = new StringBuilder(original);
        // The lowercase copy is searched while the original-case copy is edited; both receive the
        // same replacement so their indices stay aligned.
        StringBuilder lowerCaseOrginal = new StringBuilder(original.toLowerCase(Locale.getDefault()));

        String lowerCaseKeyword = keyword.toLowerCase(Locale.getDefault());

        int idx = 0;
        do {
            idx = lowerCaseOrginal.indexOf(lowerCaseKeyword, idx);

            if (idx != -1) {
                String replacement = open + result.substring(idx, idx + lowerCaseKeyword.length()) + close;
                result.replace(idx,
                        idx + lowerCaseKeyword.length(),
                        replacement);
                lowerCaseOrginal.replace(idx, idx + lowerCaseKeyword.length(), replacement);
                // Moving past the inserted tags keeps the next search from matching inside them;
                // e.g. Foo foo with keyword foo wraps both words and keeps their original case.
                idx += replacement.length();
            }
        } while (idx != -1 && idx < result.length());

        lowerCaseOrginal.setLength(0);
        lowerCaseOrginal.trimToSize();

        return Html.fromHtml(result.toString());
    }
}
