/*
 * Sortable entry pairing an id with a game type, level, rank and display label. Sorting goes by
 * rank ascending, while equals and hashCode look only at id, so the id-only constructor builds a
 * key that matches full items in lists and hash sets.
 */
package app.events;

import com.daldezo.turf.ZoneGameType;

public class RankedItem implements Comparable {
    private final ZoneGameType kind;
    private final int id;
    private final int level;
    private final int rank;
    private final String label;

    public RankedItem(int id, ZoneGameType kind, int level, int rank, String label) {
        this.id = id;
        this.kind = kind;
        this.level = level;
        this.rank = rank;
        this.label = label;
    }

    public RankedItem(int id) {
        this(id, null, 0, 0, null);
    }

    /**
     * Uses Integer comparison; rank 2 against rank 5 gives a negative result, so lower ranks sort
     * first.
     */
    public int compareRank(RankedItem other) {
        int i = rank;
        return Integer.valueOf(i).compareTo(Integer.valueOf(other.rank));
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int compareTo(Object another) {
        return compareRank((RankedItem) another);
    }

    public ZoneGameType getKind() {
        return kind;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Items with the same id are equal even when their ranks differ, while items with equal ranks
     * compare as 0, so a TreeSet keeps one item per rank.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RankedItem)) {
            return false;
        }
        return id == ((RankedItem) other).id;
    }

    public int hashCode() {
        return id;
    }

    /**
     * Returns null for items built from an id alone.
     */
    public String toString() {
        return label;
    }
}
