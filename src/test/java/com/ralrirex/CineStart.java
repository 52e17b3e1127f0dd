/*
 * Drives the launcher activity in a polling loop. Each 50 ms round renders the visible view tree
 * to one line with describe and prints it when it changes. It presses the head of the press queue
 * if find locates that button, then advances the main looper and checks whether another activity
 * was started. Once the launcher starts another activity, that one is built and its title,
 * background and logo are reported, followed by the static endpoint fields. Both intro and image
 * read the "start_cine_panel" preferences, so what they report depends on what has been stored
 * there by then.
 */
package com.ralrirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.PanelUrl;
import com.flextv.livestore.R;
import com.flextv.livestore.apps.Constants;
import com.obvidor.Config.mConfig;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.CineStandIn;

/**
 * The README's start command, not a test (surefire's default includes leave it out): starts the
 * stand-in of stubs/ on port 443 with the panel folder -Dpanel=DIR (DIR/hosts is its resolver's hosts
 * file), then the app as Android starts it under Robolectric: the Application from the manifest, the
 * launcher intent's activity, then the activity that it starts. It prints what a person sees, and
 * presses the controls named in -Dpress (comma-separated: Tentar novamente, Usar endereço inicial,
 * Pular intro, Back) when they show.
 */
@RunWith(RobolectricTestRunner.class)
public class CineStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Without -Dpanel the folder is stubs/example relative to the working directory; it is
        // made absolute once here so the printed path and the server's lookups agree.
        Path panel = Paths.get(System.getProperty("panel", "stubs/example")).toAbsolutePath();
        // The returned server is never stopped; it lives until the JVM ends.
        CineStandIn.start(443, panel.resolve("hosts"), panel);
        Deque<String> presses = new ArrayDeque<>();
        // Blank items are dropped, so an unset -Dpress or "a,,b" gives only the named presses, in
        // order, each used once.
        for (String press : System.getProperty("press", "").split(",")) if (!press.trim().isEmpty()) presses.add(press.trim());
        say("application " + app.getClass().getName() + ", panel folder " + panel);

        // Resolving a MAIN/LAUNCHER intent through the package manager finds the activity that the
        // manifest marks as the launcher, as a device would, instead of naming a class here.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // The intent is made explicit before it is passed to the built activity, which receives it
        // as its getIntent().
        launcher.setClassName(app, info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, so the first screen is laid
        // out before polling starts.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        say("opened " + activity.getClass().getName());

        // Waits on the launcher's worker and timers, the clock moving as time passes.
        String screen = "";
        Intent next = null;
        // The limit counts 50 ms steps up to 120 000, i.e. 2400 rounds, whatever real time they
        // take; the loop ends earlier when the launcher starts an activity or finishes.
        for (long waited = 0; next == null && !activity.isFinishing() && waited < 120_000; waited += 50) {
            String now = describe(activity.getWindow().getDecorView(), new StringJoiner(" ")).toString();
            // The assignment inside the message records the new screen; resetting screen to ""
            // after a press forces the next round to print even an unchanged screen.
            if (!now.equals(screen)) say("screen: " + (screen = now) + intro(activity));
            // Only the head of the queue is searched for, so presses happen strictly in order, and
            // a press whose button never shows blocks all later ones.
            View control = presses.isEmpty() ? null : find(activity.getWindow().getDecorView(), presses.peek());
            // Back has no button of its own; it is sent once any button, bracketed by describe, is
            // on screen, e.g. queue [Back] with screen "(Tentar novamente)" calls onBackPressed.
            if ("Back".equals(presses.peek()) && now.contains("(")) {
                say("press Back");
                presses.remove();
                screen = "";
                activity.onBackPressed();
            } else if (control != null) {
                say("press " + presses.remove());
                screen = "";
                control.performClick();
            } else if (presses.isEmpty() && now.contains("(Tentar novamente)")) {
                break;
            }
            // The real sleep gives background workers time to progress; idling the main looper by
            // 50 ms then runs the posted messages and timers due within that span.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // getNextStartedActivity removes the intent from the shadow's queue, so it is read
            // once per round.
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null) {
            say(activity.isFinishing() ? "the launcher closed" : "the launcher stays on this screen");
            return;
        }
        // The started intent's component names the next activity, which is built and set up the
        // same way as the launcher.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        say("opened " + main.getClass().getName());
        TextView title = main.findViewById(R.id.title);
        // %08X prints the ARGB colour as eight hex digits, e.g. opaque white as FFFFFFFF.
        say(String.format("title \"%s\" in #%08X", title.getText(), title.getCurrentTextColor()));
        say("background shows " + image(main.findViewById(R.id.background), "background", R.drawable.background1, "background1"));
        say("logo shows " + image(main.findViewById(R.id.logo), "logo", R.drawable.home_logo, "home_logo"));
        say("active panel " + PanelUrl._panelUrl + ", mConfig.mApiUrl " + mConfig.mApiUrl);
        say("auth " + Constants.second_response_url + ", create " + Constants.second_create_url
                + ", delete " + Constants.second_delete_url + ", update control " + Constants.second_update_control);
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    /** The texts shown, buttons in brackets, a playing video as <video>. */
    private static StringJoiner describe(View view, StringJoiner out) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) return out;
        // VideoView and Button are tested before TextView because Button extends TextView; empty
        // text views are skipped, and newlines become " / " so the screen stays on one line.
        if (view instanceof VideoView) out.add("<video>");
        else if (view instanceof Button) out.add("(" + ((Button) view).getText() + ")");
        else if (view instanceof TextView && ((TextView) view).length() > 0) out.add("\"" + ((TextView) view).getText().toString().replace("\n", " / ") + "\"");
        else if (view instanceof ProgressBar) out.add("<progress>");
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            describe(((ViewGroup) view).getChildAt(index), out);
        }
        return out;
    }

    /** The image intro shows the logo alone: no progress, video or button. */
    private String intro(Activity activity) {
        String shown = describe(activity.getWindow().getDecorView(), new StringJoiner(" ")).toString();
        // Any "<" (video, progress) or "(" (button) rules out the image intro; quoted text
        // containing those characters does too.
        if (shown.contains("<") || shown.contains("(")) return "";
        // intro_style prints empty when the preference is absent.
        return " (image intro, style " + app.getSharedPreferences("start_cine_panel", 0).getString("intro_style", "") + ")";
    }

    private static View find(View view, String text) {
        // The label must match exactly, case and spaces included, and only a shown button counts;
        // the first match in depth-first order wins.
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            View found = find(((ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Which image a view shows: the slot's branding file, the bundled drawable, or another (a cached image). */
    private String image(ImageView view, String slot, int drawable, String drawableName) {
        Drawable shown = view.getDrawable();
        // No drawable, or one that is not a bitmap such as a vector or colour, reports "nothing".
        if (!(shown instanceof BitmapDrawable)) return "nothing";
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        String name = app.getSharedPreferences("start_cine_panel", 0).getString(slot, "");
        Bitmap branding = BitmapFactory.decodeFile(new File(app.getFilesDir(), "cine-branding/" + name).getPath());
        // The name is checked first because an empty name points the path at the folder itself;
        // sameAs compares size, config and pixels, so a branding file equal to the bundled image
        // reports as branding.
        if (!name.isEmpty() && branding != null && branding.sameAs(bitmap)) return "branding file " + name;
        // A bitmap matching neither is reported as another image.
        if (BitmapFactory.decodeResource(app.getResources(), drawable).sameAs(bitmap)) return "bundled drawable " + drawableName;
        return "another image";
    }
}
