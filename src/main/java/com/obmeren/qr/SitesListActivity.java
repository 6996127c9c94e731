package com.obmeren.qr;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmeren.qr.adapters.SitesAdapter;
import com.obmeren.qr.adapters.incidents_adapter;
import com.obmeren.qr.helpers.dbhelper;

/**
 * Lists the device's sites with the duty site marked; picking one lists that site's incidents.
 */
public class SitesListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        dbhelper db = new dbhelper(this);
        list.setAdapter(new SitesAdapter(db.get_all_sites(),
                AndroidCurrentSite.getCurrentSiteName(this), siteName -> {
            setTitle(siteName);
            list.setAdapter(new incidents_adapter(db.get_incidents_by_site_name(siteName), this));
        }));
    }
}
