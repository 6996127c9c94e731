/*
 * Binds a list of site records to RecyclerView rows and marks the row whose name equals the given
 * duty site with a badge, a dot drawable and a card colour. Whether a click listener is passed
 * decides two things: which row layout is inflated, and whether rows respond to taps. A tap
 * reports the tapped site's name to that listener.
 */
package com.obmeren.qr.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.obmeren.qr.R;
import com.obmeren.qr.classes.general;

import java.util.List;

/**
 * Adapter for the sites list.
 * Highlights the duty site in green and shows its duty badge.
 * Supports an optional click listener, which switches to the site-picker layout.
 */
public class SitesAdapter extends RecyclerView.Adapter<SitesAdapter.SiteViewHolder> {

    public interface OnSiteClick {
        void onClick(String siteName);
    }

    private final List<general> sites;
    /**
     * Matched against each site's site_name by exact string equality; null means no row is marked
     * as the duty site.
     */
    private final String dutySite;
    private final OnSiteClick onClick;

    public SitesAdapter(List<general> sites, String dutySite, OnSiteClick onClick) {
        this.sites = sites;
        this.dutySite = dutySite;
        this.onClick = onClick;
    }

    @NonNull
    @Override
    public SiteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The listener's presence picks the layout, so a picker list and a read-only list differ
        // in layout as well as in tap behaviour.
        boolean interactive = onClick != null;
        int layout = interactive ? R.layout.item_site_picker : R.layout.item_site;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new SiteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SiteViewHolder holder, int position) {
        general site = sites.get(position);

        holder.siteName.setText(site.site_name);

        boolean isDutySite = dutySite != null && dutySite.equals(site.site_name);
        holder.dutyBadge.setVisibility(isDutySite ? View.VISIBLE : View.GONE);

        // The dot is looked up by id and can be absent from the inflated layout, so it is only
        // styled when found.
        if (holder.siteDot != null) {
            holder.siteDot.setBackgroundResource(isDutySite ? R.drawable.site_dot : R.drawable.site_dot_red);
        }
        // The colour is only set when the row root is a MaterialCardView. Both branches assign a
        // colour, so a recycled row never keeps the previous site's shade.
        if (holder.itemView instanceof MaterialCardView) {
            ((MaterialCardView) holder.itemView).setCardBackgroundColor(
                    isDutySite ? Color.parseColor("#C8E6C9") : Color.WHITE);
        }

        if (onClick != null) {
            holder.itemView.setOnClickListener(v -> onClick.onClick(site.site_name));
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    public static class SiteViewHolder extends RecyclerView.ViewHolder {

        TextView siteName;
        TextView dutyBadge;
        View     siteDot;

        public SiteViewHolder(@NonNull View itemView) {
            super(itemView);
            siteName  = itemView.findViewById(R.id.txt_site_name_item);
            dutyBadge = itemView.findViewById(R.id.txt_site_duty_badge);
            siteDot   = itemView.findViewById(R.id.site_dot);
        }
    }
}
