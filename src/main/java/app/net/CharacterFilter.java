/*
 * Input filter that keeps only the inserted characters matching the class chosen by mode and drops
 * the rest.
 */
package app.net;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public final class CharacterFilter implements InputFilter {
    /**
     * 1 allows kana plus ASCII and ideographic spaces, 2 printable ASCII with space, 3 digits, 4
     * printable ASCII without space; any other value allows every character except line
     * terminators.
     */
    public final int mode;

    public CharacterFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final CharSequence filter(CharSequence value, int start, int end, Spanned spanned, int dstart, int dend) {
        if (value instanceof Spanned) {
            // Styled keyboard text is filtered as plain text and keeps its spans (the composing
            // region among them).
            SpannableString styled = new SpannableString(filter(value.toString(), start, end, spanned, dstart, dend));
            TextUtils.copySpansFrom((Spanned) value, start, start + styled.length(), null, styled, 0);
            return styled;
        }

        StringBuilder builder = new StringBuilder();
        String replace;
        switch (mode) {
            case 1:
                replace = "[ぁ-ヾ 　]";
                break;

            case 2:
                replace = "[ -~]";
                break;

            case 3:
                replace = "[0-9]";
                break;

            case 4:
                replace = "[!-~]"; //[ -~] except space
                break;

            default:
                replace = ".";
                break;
        }

        // Each character is tested alone against the class; in mode 3, "a1b2" becomes "12".
        while (start < end) {
            String value2 = String.valueOf(value.charAt(start));
            if (value2.matches(replace)) {
                builder.append(value2);

            }
            start++;
        }
        // A new string is returned even when nothing was removed, so the source text is always
        // replaced.
        return builder.toString();
    }
}
