/*
 * Launches SettingsActivity with no sign-in and checks the view tree by position. Inside the
 * content root, the first child holds a ScrollView whose page LinearLayout holds the sections. The
 * page's first child carries the brand block with name and version. The second child is the
 * visible Account section. Every later section must be GONE. The casts and indexes follow the
 * layout order, so reordering sections breaks them.
 */
package dev.voicekey.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void opensWithBrandAndHidesSectionsUntilSignedIn() {
        var intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("dev.voicekey.ime", SettingsActivity.class.getName());
        var activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.findViewById(android.R.id.content);
        var page = (LinearLayout) ((ScrollView) ((android.view.ViewGroup)
                ((android.view.ViewGroup) root).getChildAt(0)).getChildAt(0)).getChildAt(0);
        var brand = (LinearLayout) ((LinearLayout) page.getChildAt(0)).getChildAt(1);
        assertEquals("VoiceKey", ((TextView) brand.getChildAt(0)).getText().toString());
        assertEquals("Version 0.6.20", ((TextView) brand.getChildAt(1)).getText().toString());
        var account = (LinearLayout) page.getChildAt(1);
        assertEquals(View.VISIBLE, account.getVisibility());
        assertEquals("Account", ((TextView) account.getChildAt(0)).getText().toString());
        // Guards the loop below against passing with no sections to check.
        assertTrue(page.getChildCount() > 2);
        for (int i = 2; i < page.getChildCount(); i++)
            assertEquals(View.GONE, page.getChildAt(i).getVisibility());
    }
}
