package app.events;

/**
 * A rank of the ranks array: id, name and the points it takes.
 */
public class Rank {
    /**
     * Has no constructor, so fields start at zero and null until assigned.
     */
    public int id;
    public int points;
    public String name;
}
