/*
 * Recolours tagged views in each resumed activity with an accent colour chosen from
 * CineConfig.theme. install registers the listener, and each resume walks the whole decor view
 * tree recursively. Views whose tag matches one of the "cine:" strings get a text colour, a flat
 * colour or a drawable. Drawables are built by shape and button, tinted with mix, and swapped in
 * by setBackground so padding survives.
 */
package com.ralrirex;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class CineSkin implements Application.ActivityLifecycleCallbacks {
    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new CineSkin());
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    /**
     * The theme is read again on every resume, so a changed setting applies when an activity
     * returns; any other theme value falls through to the green accent.
     */
    @Override public void onActivityResumed(Activity activity) {
        String theme = CineConfig.theme(activity);
        int accent = "amber".equals(theme) ? 0xFFFFCB80
                : "ocean".equals(theme) ? 0xFF83D8FF
                        : 0xFFA8EE81;
        apply(activity.getWindow().getDecorView(), accent);
    }
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    private static void apply(View view, int accent) {
        Object tag = view.getTag();
        // Views with no tag or an unmatched tag are left unstyled but are still recursed into
        // below.
        if ("cine:accent".equals(tag) && view instanceof TextView) {
            ((TextView) view).setTextColor(accent);
        } else if ("cine:primary".equals(tag)) {
            setBackground(view, button(view, accent, true));
        } else if ("cine:surface".equals(tag)) {
            setBackground(view, button(view, accent, false));
        } else if ("cine:panel".equals(tag)) {
            float density = view.getResources().getDisplayMetrics().density;
            setBackground(view, shape(mix(0xFF111B17, accent, .04f), mix(0xFF314439, accent, .18f), density, 1));
        } else if ("cine:line".equals(tag)) {
            view.setBackgroundColor(mix(0xFF23352C, accent, .42f));
        } else if ("cine:shade".equals(tag)) {
            int plate = mix(0xFF090E0E, accent, .08f);
            // Same colour, fading from nearly opaque to partly transparent.
            int rgb = plate & 0xFFFFFF;
            // mix returns an opaque colour, so the alpha is replaced rather than combined after
            // masking to RGB.
            setBackground(view, new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { rgb | 0xEF000000, rgb | 0xB4000000 }));
        }
        // Recursion runs after styling, so the children of a tagged container are styled too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) apply(group.getChildAt(index), accent);
        }
    }

    private static void setBackground(View view, Drawable drawable) {
        // setBackground can reset padding to the drawable's own padding, so the relative padding
        // is saved first and restored afterwards.
        int left = view.getPaddingStart(), top = view.getPaddingTop(), right = view.getPaddingEnd(), bottom = view.getPaddingBottom();
        view.setBackground(drawable);
        view.setPaddingRelative(left, top, right, bottom);
    }

    private static StateListDrawable button(View view, int accent, boolean filled) {
        float density = view.getResources().getDisplayMetrics().density;
        int surface = filled ? accent : 0xFF17231E;
        // Filled buttons lighten 24% toward white when highlighted, while outline buttons shift
        // 26% toward the accent.
        int selected = filled ? mix(accent, 0xFFFFFFFF, .24f) : mix(surface, accent, .26f);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so focus takes priority over press and
        // the empty default must come last.
        states.addState(new int[] { android.R.attr.state_focused }, shape(selected, filled ? 0xFFFFFFFF : accent, density, 2));
        states.addState(new int[] { android.R.attr.state_pressed }, shape(selected, accent, density, 2));
        states.addState(new int[] {}, shape(surface, filled ? accent : 0xFF465C50, density, 1));
        return states;
    }

    private static GradientDrawable shape(int fill, int line, float density, int width) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(10f * density);
        // Converts the width to pixels with a floor of one, for example width 2 at density 2.625
        // gives round(5.25) = 5.
        shape.setStroke(Math.max(1, Math.round(width * density)), line);
        return shape;
    }

    /**
     * Linear per-channel blend, for example a red channel of 17 mixed with 255 at .04 gives
     * round(16.32 + 10.2) = 27; the result is always opaque.
     */
    private static int mix(int base, int overlay, float amount) {
        float keep = 1f - amount;
        return Color.rgb(
                Math.round(Color.red(base) * keep + Color.red(overlay) * amount),
                Math.round(Color.green(base) * keep + Color.green(overlay) * amount),
                Math.round(Color.blue(base) * keep + Color.blue(overlay) * amount));
    }
}
