/*
 * Checks that MainActivity's views are recoloured from the theme name stored in the
 * start_cine_panel preferences on every resume. The first case changes the stored theme between
 * pause and resume cycles of one activity and reads the title's text colour. The second adds views
 * with cine: tags under the content view and, after one resume, checks what each tag did to its
 * background. Expected colours are exact ARGB values.
 */
package com.flextv.livestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** CineSkin, registered by the Application, recolours tagged views on every resume. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void storeTheme(String theme) {
        context.getSharedPreferences("start_cine_panel", Context.MODE_PRIVATE).edit().putString("theme", theme).commit();
    }

    @Test
    public void everyResumeRecoloursTheTitleFromTheStoredTheme() {
        // Confirms the running application is LiveStoreApp, so its onCreate has run
        // CineSkin.install.
        assertTrue(context instanceof LiveStoreApp);
        storeTheme("amber");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView title = controller.get().findViewById(R.id.title);
        // Read straight after setup, so the first resume has already applied the stored theme.
        assertEquals(0xFFFFCB80, title.getCurrentTextColor());
        storeTheme("ocean");
        // Pause then resume on the same instance, with no recreation, must still change this title
        // view's colour.
        controller.pause().resume();
        assertEquals(0xFF83D8FF, title.getCurrentTextColor());
        storeTheme("purple");
        controller.pause().resume();
        assertEquals(0xFFA8EE81, title.getCurrentTextColor());
    }

    private static int fill(Drawable drawable) {
        // Assumes a solid GradientDrawable; the default colour of its ColorStateList is the fill
        // when no particular state applies.
        return ((GradientDrawable) drawable).getColor().getDefaultColor();
    }

    private static int stateFill(StateListDrawable states, int... state) {
        // setState picks the item that getCurrent returns; with no arguments that is the default
        // item.
        states.setState(state);
        return fill(states.getCurrent());
    }

    private static <T extends View> T tagged(T view, String tag, ViewGroup parent) {
        // The tag string chooses the rule; adding the view to the tree puts it where a resume can
        // reach it.
        view.setTag(tag);
        parent.addView(view);
        return view;
    }

    @Test
    public void eachTagGetsItsRule() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        FrameLayout panel = tagged(new FrameLayout(activity), "cine:panel", activity.findViewById(android.R.id.content));
        Button primary = tagged(new Button(activity), "cine:primary", panel);
        // Padding set beforehand shows that installing the new background keeps it.
        primary.setPadding(7, 8, 9, 10);
        Button surface = tagged(new Button(activity), "cine:surface", panel);
        View line = tagged(new View(activity), "cine:line", panel);
        View shade = tagged(new View(activity), "cine:shade", panel);
        ImageView icon = tagged(new ImageView(activity), "cine:accent", panel);
        // One pause and resume applies the rules to views added after setup.
        controller.pause().resume();

        assertEquals(0xFF17231B, fill(panel.getBackground()));
        StateListDrawable primaryStates = (StateListDrawable) primary.getBackground();
        // Primary and surface become state lists: one fill by default and another when focused or
        // pressed.
        assertEquals(0xFFA8EE81, stateFill(primaryStates));
        assertEquals(0xFFBDF29F, stateFill(primaryStates, android.R.attr.state_focused));
        assertEquals(0xFFBDF29F, stateFill(primaryStates, android.R.attr.state_pressed));
        assertArrayEquals(new int[] {7, 8, 9, 10}, new int[] {primary.getPaddingStart(), primary.getPaddingTop(),
                primary.getPaddingEnd(), primary.getPaddingBottom()});
        StateListDrawable surfaceStates = (StateListDrawable) surface.getBackground();
        assertEquals(0xFF17231E, stateFill(surfaceStates));
        assertEquals(0xFF3D5838, stateFill(surfaceStates, android.R.attr.state_focused));
        assertEquals(0xFF5B8350, ((ColorDrawable) line.getBackground()).getColor());
        // shade receives a two-colour gradient and line a plain ColorDrawable; the accent tag
        // leaves the background unset.
        assertArrayEquals(new int[] {0xEF162017, 0xB4162017}, ((GradientDrawable) shade.getBackground()).getColors());
        assertNull(icon.getBackground());
    }
}
