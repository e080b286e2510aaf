package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen, every audio screen's parent: lists the eleven audio screens by title and
 * opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final String[] SCREENS = { "Audio534574", "Audio534575", "Audio534578", "Audio534579",
            "Audio534580", "Audio534581", "Audio534582", "Audio534583", "Audio534584",
            "Audio534585", "Audio534586" };
    static final int[] TITLES = { R.string.Audio534574_activity_title,
            R.string.Audio534575_activity_title, R.string.Audio534578_activity_title,
            R.string.Audio534579_activity_title, R.string.Audio534580_activity_title,
            R.string.Audio534581_activity_title, R.string.Audio534582_activity_title,
            R.string.Audio534583_activity_title, R.string.Audio534584_activity_title,
            R.string.Audio534585_activity_title, R.string.Audio534586_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
