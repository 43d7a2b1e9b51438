/*
 * Turns the list shared with TopListView into toplist_cell rows for a ListView. getCount and
 * getItem read that list directly, so TopListView's refills show on the next redraw. setToplist
 * decides whether the score column shows wins instead of score. getView reuses a passed cell when
 * it can and sets every field, background included, so a reused cell keeps nothing of an earlier
 * row.
 */
package com.daldezo.turf.android.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldezo.turf.ZoneGameType;

import java.util.List;

import app.TurfMapFragment;
import app.events.RankedItem;
import app.events.Team;

import se.turfwars.android.R;

/**
 * Rows of a TopListView: place, name (with a mark when the team has badges) and score, or wins
 * on Event toplists. The player's own row is highlighted. items is the list TopListView refills.
 */
class TopListAdapter extends BaseAdapter {
    private final List items;
    private final TurfMapFragment main;
    private RankedItem toplist;

    TopListAdapter(List items, TopListView owner, TurfMapFragment main) {
        this.items = items;
        this.main = main;
    }

    void setToplist(RankedItem toplist) {
        this.toplist = toplist;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so ids do not stay with a team when the list changes.
        return position;
    }

    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            // Inflated against the parent without attaching it, so the ListView adds the row
            // itself.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.toplist_cell, parent, false);
        }
        // Every item must be a Team; any other element type fails here with ClassCastException.
        Team team = (Team) items.get(position);
        // Until setToplist has been called, rows show score.
        boolean event = toplist != null && toplist.getKind() == ZoneGameType.Event;
        ((TextView) v.findViewById(R.id.toplist_place)).setText(String.valueOf(position + 1));
        ((TextView) v.findViewById(R.id.toplist_name)).setText(team.hasBadges() ? team.name + " \u2605" : team.name);
        ((TextView) v.findViewById(R.id.toplist_score)).setText(String.valueOf(event ? team.wins : team.score));
        // A zero resource clears the background, which removes the highlight from a reused cell
        // that last showed the own row.
        v.setBackgroundResource(team.isOwnedByMe() ? R.color.toplist_own_row : 0);
        return v;
    }
}
