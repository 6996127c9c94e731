/*
 * Lists incidents with their name, type label and site name, colouring each type chip by a
 * severity chosen from the numeric type. Tapping a row opens incident_details_Activity with the
 * incident's local id, name, site id and server id as extras. It starts that screen with a
 * new-task flag from whatever Context the adapter was built with.
 */
package com.obmeren.qr.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obmeren.qr.R;
import com.obmeren.qr.classes.incident;
import com.obmeren.qr.constants;
import com.obmeren.qr.incident_details_Activity;

import java.util.List;

public class incidents_adapter extends RecyclerView.Adapter<incidents_adapter.recviewholder> {

    private final Context c;
    private List<incident> incidentList;

    public incidents_adapter(List<incident> incidentList, Context c) {
        this.incidentList = incidentList;
        this.c = c;
    }

    @NonNull
    @Override
    public recviewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.incident_recycler_row, parent, false);
        return new recviewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull recviewholder holder, int position) {

        incident incident = incidentList.get(position);
        holder.name.setText(incident.name);
        // The label comes from constants.types keyed by the incident type; the colour switch below
        // uses the same key.
        holder.type.setText(constants.types.get(incident.type));
        holder.site.setText(incident.site_name);

        // Colour the severity chip based on type
        int severityColor;
        // Types 1, 2 and 3 map to the low, medium and high severity colours; every other value,
        // including 0, falls back to the routine colour.
        switch (incident.type) {
            case 1: severityColor = R.color.severity_low;     break;
            case 2: severityColor = R.color.severity_medium;  break;
            case 3: severityColor = R.color.severity_high;    break;
            default: severityColor = R.color.severity_routine; break;
        }
        // mutate gives this row its own drawable state, so setting the colour here does not
        // recolour the chips of other rows that use the same resource.
        GradientDrawable bg = (GradientDrawable) ContextCompat
                .getDrawable(c, R.drawable.severity_label_bg).mutate();
        bg.setColor(ContextCompat.getColor(c, severityColor));
        holder.type.setBackground(bg);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(c, incident_details_Activity.class);

                // This flag is required to start a new activity outside of an Activity context
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // incident.id is the local id, which stays 0 for incidents built with the
                // constructor that takes no local id.
                intent.putExtra("incident_id"       ,incident.id);
                intent.putExtra("incident_name"     ,incident.name);
                intent.putExtra("site_id"           ,incident.site_id);
                intent.putExtra("id_on_server" ,incident.id_on_server);

                c.startActivity(intent);
            }
        });
    }



    @Override
    public int getItemCount() {
        return incidentList.size();
    }

    /**
     * Holds the row views; card is the tap target that opens the details screen.
     */
    public class recviewholder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView type;
        public TextView site;
        public ImageView icon;
        private final ConstraintLayout card;

        public recviewholder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.txt_incident_name);
            type = view.findViewById(R.id.txt_incident_type);
            site = view.findViewById(R.id.txt_incident_site);
            card = view.findViewById(R.id.layout_incident);
            icon = view.findViewById(R.id.incident_icon);
        }
    }
}
