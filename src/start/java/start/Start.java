package start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import dev.voicekey.ime.KeyboardTestDialog;
import dev.voicekey.ime.R;
import dev.voicekey.ime.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.ApiServer;
import stubs.ImeHost;

/**
 * The start, not a test: the API stand-in, SettingsActivity as the launcher starts it, the
 * keyboard test page opened from its menu, and VoiceKeyboard bound to the page's text field as
 * when the user taps it. It draws both screens to PNG files and prints where they are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        ApiServer.start();
        var launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("dev.voicekey.ime", SettingsActivity.class.getName());
        var settings = Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        var pictures = new File(System.getProperty("pictures.dir", "target/pictures"));
        pictures.mkdirs();
        draw(settings.getWindow().getDecorView(), new File(pictures, "settings.png"));

        settings.findViewById(R.id.keyboard_test_menu).performClick();
        ShadowLooper.idleMainLooper();
        var page = (KeyboardTestDialog) settings.getFragmentManager().findFragmentByTag("keyboard-test");
        EditText field = page.getDialog().findViewById(R.id.test_general);
        var keyboard = new ImeHost();
        keyboard.bind(field);
        draw(keyboard.view(), new File(pictures, "keyboard.png"));
    }

    private static void draw(View view, File file) throws Exception {
        var bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (var out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
