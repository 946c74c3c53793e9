/*
 * Static helpers for views. They size navigation and label views from platform bar heights,
 * convert dp to pixels, render mention markers as profile links, and format how long ago a
 * timestamp was.
 */
package cz.zenrarex.justtalk.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.zenrarex.justtalk.Activity.ActivityNavigation;
import cz.zenrarex.justtalk.R;

import java.util.function.Consumer;

public class UiUtils {

    public static int getResourceHeight(Context context, String resourceId) {
        Resources resources = context.getResources();
        // The dimension is looked up by name in the "android" package, and a negative result is
        // clamped to zero.
        return Math.max(0, resources.getDimensionPixelSize(resources.getIdentifier(resourceId, "dimen", "android")));
    }

    public static void applyTopMargin(Activity activity) {
        if (activity.findViewById(R.id.navigation) != null) {
            View navigation = activity.findViewById(R.id.navigation);

            int barHeight = UiUtils.getResourceHeight(activity, "navigation_bar_height");
            // Navigation activities pad the view's bottom by the bar height, while other
            // activities set the view's height to the bar height. Either way, record_label always
            // gets a top margin equal to the status bar height.
            if (activity instanceof ActivityNavigation) {
                navigation.setPadding(0, 0, 0, barHeight);
            } else {
                navigation.getLayoutParams().height = barHeight;
            }
        }

        ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.record_label).getLayoutParams()).topMargin = UiUtils.getResourceHeight(activity, "status_bar_height");
    }

    public static int convertDpToPixels(int dp) {
        // The scale is the horizontal dpi over 160. For example, an xdpi of 320 gives a scale of
        // 2, so 10 dp becomes 20 px.
        float scale = Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * scale);
    }

    public static void applyMentionAnchors(TextView textView, String input) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Spannable sp = (Spannable) Html.fromHtml(input
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replaceAll("/mention,([^/]*)/", "<b><a href='profile://$1'>@$1</a></b>"));

        // Each link gets an extra span that turns the underline off, while the link stays
        // clickable through LinkMovementMethod.
        for (final URLSpan span : sp.getSpans(0, sp.length(), URLSpan.class)) {
            sp.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, sp.getSpanStart(span), sp.getSpanEnd(span), 0);
        }

        textView.setText(sp);
    }

    public static void setDate(Consumer<String> date, int timestamp) {
        // timestamp is in seconds, and the result is whole minutes since then. The division
        // truncates, so 90 minutes gives "1h" and 3000 minutes (50 hours) gives "2d".
        long timeAgo = (System.currentTimeMillis() - (timestamp * (long) 1000)) / 60000;
        long hrs = timeAgo / 60;
        long days = hrs / 24;
        long weeks = days / 7;

        if (timeAgo < 60) {
            date.accept(timeAgo + "m");
        } else if (hrs < 24) {
            date.accept(hrs + "h");
        } else if (days < 7) {
            date.accept(days + "d");
        } else {
            date.accept(weeks + "w");
        }
    }
}
