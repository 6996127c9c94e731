/*
 * Shows the contacts attached to one incident. When a contact row is tapped, it reports the
 * incident to the server with the device's last known position, then opens an SMS composer, a
 * phone call, or both. The contact's way value drives both the icons and label set during binding
 * and the intents the tap fires, so the two must agree: 0 sends SMS, 1 calls, 2 does both. The
 * site and template ids given to the constructor go with every report, alongside the tapped
 * contact's server id.
 */
package com.obmeren.qr.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obmeren.qr.R;
import com.obmeren.qr.classes.incidentDetails;
import com.obmeren.qr.helpers.SnackbarHelper;
import com.obmeren.qr.requests;
import com.obmeren.qr.utils.LocationHelper;

import java.util.List;

public class details_adapters extends RecyclerView.Adapter<details_adapters.detailsviewholder> {

    private final Activity activity;
    private List<incidentDetails> incidentList;
    private final int siteId;
    private final int incidentTemplateSiteId;


    public details_adapters(List<incidentDetails> incidentList, Activity activity, int siteId,int incidentTemplateSiteId) {
        this.activity = activity;
        this.incidentList = incidentList;
        this.siteId = siteId;
        this.incidentTemplateSiteId = incidentTemplateSiteId;
    }

    @NonNull
    @Override
    public detailsviewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.incident_detail_recycler_row, parent, false);
        return new detailsviewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull detailsviewholder holder, int position) {

        incidentDetails incident_details = incidentList.get(position);
        holder.name.setText(incident_details.name);
        holder.phone.setText(incident_details.phone);
        holder.avatar.setText(getInitials(incident_details.name));

        // Both icons are hidden first so a recycled row only shows the icons its own way value
        // enables. Any other way value leaves both hidden and the label empty.
        holder.actionIconCall.setVisibility(View.GONE);
        holder.actionIconSms.setVisibility(View.GONE);
        switch (incident_details.way) {
            case 0:
                holder.actionIconSms.setVisibility(View.VISIBLE);
                holder.actionLabel.setText("Send Alert SMS");
                break;
            case 1:
                holder.actionIconCall.setVisibility(View.VISIBLE);
                holder.actionLabel.setText("Emergency Call");
                break;
            case 2:
                holder.actionIconCall.setVisibility(View.VISIBLE);
                holder.actionIconSms.setVisibility(View.VISIBLE);
                holder.actionLabel.setText("Call & SMS");
                break;
            default:
                holder.actionLabel.setText("");
                break;
        }

        holder.details_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is sent from the location callback, while the intents below are
                // started right after the lookup is requested, without waiting for it. With no
                // known location the coordinates sent are 0.0, 0.0.
                LocationHelper.getLastKnown(activity, location -> {
                    double lat = (location != null) ? location.getLatitude() : 0.0;
                    double lng = (location != null) ? location.getLongitude() : 0.0;

                    // The contact's server id is sent as a one-element array.
                    requests.reportIncident(activity,siteId,incidentTemplateSiteId,lat,lng,new int[]{incident_details.id_on_server});
                });
                if (incident_details.way == 0 || incident_details.way == 2) {
                    // A failure to start the SMS composer is caught and shown as an error
                    // snackbar, so for way 2 the call intent below still runs.
                    try {
                        Intent sms = new Intent(Intent.ACTION_SENDTO);
                        // The smsto URI preselects the contact's number, and sms_body pre-fills
                        // the incident message for the user to send.
                        sms.setData(Uri.parse("smsto:" + incident_details.phone));
                        sms.putExtra("sms_body", incident_details.message);
                        sms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(sms);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        SnackbarHelper.showError(activity, "No SMS app available");
                    }
                }
                if (incident_details.way == 1 || incident_details.way == 2) {
                    Intent phone_intent = new Intent(Intent.ACTION_CALL);
                    phone_intent.setData(Uri.parse("tel:" + incident_details.phone));
                    phone_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(phone_intent);
                }
            }
        });
    }

    /**
     * Builds up to two upper-case initials: the first letters of the first two words, else the
     * first one or two characters of a single word. For example, "ann lee" gives "AL", "Bo" gives
     * "BO" and "X" gives "X"; null or blank gives an empty string.
     */
    private String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        String[] parts = name.trim().split("\\s+");
        if (parts.length >= 2) {
            return ("" + parts[0].charAt(0) + parts[1].charAt(0)).toUpperCase();
        }
        return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
    }

    @Override
    public int getItemCount() {
        return incidentList.size();
    }

    /**
     * Holds the row views looked up once per inflation; details_layout is the tap target for the
     * whole row.
     */
    public class detailsviewholder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView phone;
        public TextView avatar;
        public LinearLayout actionLayout;
        public LinearLayout actionIcons;
        public ImageView actionIconCall;
        public ImageView actionIconSms;
        public TextView actionLabel;
        private final ConstraintLayout details_layout;

        public detailsviewholder(@NonNull View view) {
            super(view);
            name           = view.findViewById(R.id.txt_details_name);
            phone          = view.findViewById(R.id.txt_details_phone);
            details_layout = view.findViewById(R.id.layout_details);
            avatar         = view.findViewById(R.id.details_avatar);
            actionLayout   = view.findViewById(R.id.details_action_layout);
            actionIcons    = view.findViewById(R.id.details_action_icons);
            actionIconCall = view.findViewById(R.id.details_action_icon_call);
            actionIconSms  = view.findViewById(R.id.details_action_icon_sms);
            actionLabel    = view.findViewById(R.id.details_action_label);
        }
    }
}
