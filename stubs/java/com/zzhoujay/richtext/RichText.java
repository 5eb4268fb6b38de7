// Stand-in for RichText (com.zzhoujay.richtext), which can't be had here (not served on Maven Central).
package com.zzhoujay.richtext;

import android.widget.TextView;

/** Shows HTML in a TextView through android.text.Html. */
public class RichText {
    private final CharSequence text;

    RichText(CharSequence text) {
        this.text = text;
    }

    public static RichTextConfig.RichTextConfigBuild fromHtml(String source) {
        return new RichTextConfig.RichTextConfigBuild(source);
    }

    static RichText show(CharSequence text, TextView textView) {
        textView.setText(text);
        return new RichText(text);
    }
}
