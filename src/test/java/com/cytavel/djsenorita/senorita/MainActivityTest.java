/*
 * Opens the main activity and checks that its list shows the five screen names in order, and that
 * tapping the fourth one starts the Audio551266 activity.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFiveScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) activity.findViewById(R.id.screens);
        String[] expected = {"Audio 551263", "Audio 551264", "Audio 551265", "Audio 551266", "Audio 551268"};
        assertEquals(expected.length, screens.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], screens.getAdapter().getItem(i));
        }

        // Position 3 is the fourth entry, Audio 551266.
        shadowOf(screens).performItemClick(3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cytavel.djsenorita.senorita.Audio551266", started.getComponent().getClassName());
    }
}
