/*
 * Shows the app selection screen by filling its RecyclerView with an AppListAdapter laid out as a
 * vertical list. The adapter loads installed apps and saved choices at construction.
 */
package com.belvonex.controlcenter.otherapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.inoty.control.center.R;

public class SelectAppsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_apps);
        RecyclerView otherAppsView = (RecyclerView)findViewById(R.id.apps_recyclerView);
        otherAppsView.setAdapter(new AppListAdapter(this));
        otherAppsView.setLayoutManager(new LinearLayoutManager(this));
    }
}
