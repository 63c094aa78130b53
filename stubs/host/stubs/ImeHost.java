// Stand-in for what Android does when it binds an input method to a field, which Robolectric does
// not do: it creates VoiceKeyboard with a display context (Robolectric hands a service the
// application's context, which has none), gives its soft-input window a token (attachToken fails
// under Robolectric), then gives a field's window the focus, starts input on the field's own
// connection and shows the window, as the system does when the field is tapped. As the system's
// connection does, it answers true for a key event once the event is sent (the field's own one
// dispatches it and answers false). The start and the tests share it.
package stubs;

import android.content.ContextWrapper;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.TextView;

import dev.voicekey.ime.VoiceKeyboard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ImeHost {
    public final ServiceController<VoiceKeyboard> controller;
    public final VoiceKeyboard service;
    private final InputMethod method;

    public ImeHost() {
        controller = Robolectric.buildService(VoiceKeyboard.class);
        service = controller.get();
        var app = RuntimeEnvironment.getApplication();
        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", app.createDisplayContext(display));
        controller.create();
        IBinder token = new Binder();
        ReflectionHelpers.setField(service, "mToken", token);
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken",
                ClassParameter.from(IBinder.class, token));
        method = service.onCreateInputMethodInterface();
    }

    /**
     * Binds the keyboard to a field, as when the user taps it, and shows the keyboard. The field's
     * window gets the window focus, without which it drops the keyboard's key events.
     */
    public void bind(TextView field) {
        field.requestFocus();
        ReflectionHelpers.callInstanceMethod(field.getViewRootImpl(), "windowFocusChanged",
                ClassParameter.from(boolean.class, true));
        EditorInfo info = new EditorInfo();
        info.packageName = field.getContext().getPackageName();
        info.fieldId = field.getId();
        var connection = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override public boolean sendKeyEvent(KeyEvent event) {
                super.sendKeyEvent(event);
                return true;
            }
        };
        method.startInput(connection, info);
        service.showWindow(true);
        ShadowLooper.idleMainLooper();
    }

    /** The keyboard's window content: the header bar and the keys. */
    public View view() {
        return service.getWindow().getWindow().getDecorView();
    }
}
