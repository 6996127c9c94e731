package com.obmeren.qr;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmeren.qr.adapters.details_adapters;
import com.obmeren.qr.helpers.dbhelper;

/**
 * Lists the contacts of one incident; tapping a contact reports the incident and alerts it.
 */
public class incident_details_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        int incident_id = getIntent().getIntExtra("incident_id", 0);
        int site_id = getIntent().getIntExtra("site_id", 0);
        int id_on_server = getIntent().getIntExtra("id_on_server", 0);
        setTitle(getIntent().getStringExtra("incident_name"));

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new details_adapters(new dbhelper(this).get_incident_details(incident_id, false),
                this, site_id, id_on_server));
    }
}
