/*
 * The launcher screen fills a ListView with the titles of the audio screens, and a tap starts the
 * activity whose class name is the app's package name followed by the matching screen name.
 */
package com.cytavel.djsenorita.senorita;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screens by their titles and opens the one tapped. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel arrays, and a list position indexes both. They must keep the
     * same length and order, or a tap opens a screen other than the title shown.
     */
    private static final String[] SCREENS = {
            "Audio551263", "Audio551264", "Audio551265", "Audio551266", "Audio551268"};
    private static final int[] TITLES = {
            R.string.Audio551263_activity_title, R.string.Audio551264_activity_title,
            R.string.Audio551265_activity_title, R.string.Audio551266_activity_title,
            R.string.Audio551268_activity_title};

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved from string resources at creation, so they follow the device's
        // current language.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView screens = (ListView) findViewById(R.id.screens);
        screens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        screens.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is built as package name plus "." plus the screen name, so each screen
        // class must sit directly in the package named by getPackageName(). For position 0 that is
        // "<package>.Audio551263".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
