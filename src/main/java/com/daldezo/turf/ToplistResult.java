package com.daldezo.turf;

import java.util.Iterator;

public interface ToplistResult {
    /** results holds ToplistEntry rows. */
    void onDone(Iterator results);

    /**
     * One toplist row. Fields mean what they mean for a user from onUser: score is the points
     * shown, points the points per hour, turnsLeft the zone count, rank the rank level, draws
     * the event id, wins the event score, expiry the supporter expiry in ms.
     */
    public static class ToplistEntry {
        public final int position;
        public final String name;
        public final int id;
        public final int turnsLeft;
        public final int score;
        public final int rank;
        public final int points;
        public final int draws;
        public final int losses;
        public final long expiry;
        public final int[] medalIds;
        public final int wins;

        public ToplistEntry(int position, String name, int userId, int turnsLeft, int score, int rank, int points, int draws, int losses, long expiry, int[] medalIds, int wins) {
            this.position = position;
            this.name = name;
            this.id = userId;
            this.turnsLeft = turnsLeft;
            this.score = score;
            this.rank = rank;
            this.points = points;
            this.draws = draws;
            this.losses = losses;
            this.expiry = expiry;
            this.medalIds = medalIds;
            this.wins = wins;
        }
    }
}
