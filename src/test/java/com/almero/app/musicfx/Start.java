/*
 * Builds the host for the chosen model and opens the settings panel as the music player would. It
 * then walks the decor view tree, printing one indented line for each visible control, and renders
 * the same tree into a bitmap.
 */
package com.almero.app.musicfx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.panel.AudioEffectSettingPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host: the music player opens the effect settings panel for its audio
 * session, as it does with startActivityForResult. Prints each control on the screen and saves
 * a PNG of it. The model is -Dmodel (IM-A880S unless named).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // -Dmodel picks the phone and also names the saved PNG.
        String model = System.getProperty("model", "IM-A880S");
        Host host = new Host(model);
        Intent intent = new Intent(Global.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                .putExtra("android.media.extra.AUDIO_SESSION", 4711);
        // A non-null calling package makes the panel see a player's startActivityForResult. open
        // also runs setup, which lays the views out before they are printed and drawn.
        Activity panel = host.open(AudioEffectSettingPanel.class, intent, Host.MUSIC).get();
        show(panel, model);
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " (" + Global.getModelInfo().mModelName
                + ", " + Global.getSolutionName() + ") title: " + activity.getActionBar().getTitle());
        print(root, "");
        // The bitmap takes the decor view's laid-out size, so the panel must be laid out first; a
        // zero size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under target relative to the working directory, replacing an earlier file for
        // the same model. FileOutputStream fails if that directory does not exist.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        // Ids of zero or below, NO_ID among them, have no resource name to look up.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                // An id with no resource entry throws a RuntimeException, and the line is left
                // without a name.
                line += " " + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException noName) {
                // a view with a generated id
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof CompoundButton) {
            line += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        if (view instanceof ProgressBar) {
            line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        }
        if (view instanceof AbsSpinner) {
            line += " selected: " + ((AbsSpinner) view).getSelectedItem();
        }
        if (!view.isEnabled()) {
            line += " (disabled)";
        }
        // Leaves and spinners always print. Any other group prints only when something was added
        // to its class name, such as an id name or the disabled mark. An unnamed, enabled
        // LinearLayout prints nothing, and its children keep its indent.
        boolean shown = !(view instanceof ViewGroup) || view instanceof AbsSpinner || !line.equals(view.getClass().getSimpleName());
        if (shown) {
            System.out.println(indent + line);
        }
        // A spinner's children are not walked, since its selected item is already on its line.
        if (view instanceof ViewGroup && !(view instanceof AbsSpinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), shown ? indent + "  " : indent);
            }
        }
    }
}
