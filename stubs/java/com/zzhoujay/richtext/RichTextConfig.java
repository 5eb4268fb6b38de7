// Stand-in for RichText (com.zzhoujay.richtext), which can't be had here (not served on Maven Central).
package com.zzhoujay.richtext;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

public class RichTextConfig {
    private RichTextConfig() {
    }

    public static class RichTextConfigBuild {
        private final String source;
        private int placeHolder;

        RichTextConfigBuild(String source) {
            this.source = source;
        }

        /** Drawable shown in place of each image of the HTML (images are not fetched). */
        public RichTextConfigBuild placeHolder(int drawableRes) {
            placeHolder = drawableRes;
            return this;
        }

        public RichText into(TextView textView) {
            Html.ImageGetter images = src -> {
                if (placeHolder == 0) return null;
                Drawable d = textView.getContext().getDrawable(placeHolder);
                if (d != null) d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            };
            return RichText.show(Html.fromHtml(source == null ? "" : source, Html.FROM_HTML_MODE_LEGACY, images, null), textView);
        }
    }
}
