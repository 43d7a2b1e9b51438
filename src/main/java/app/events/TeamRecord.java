package app.events;

/**
 * Team record.
 */
public class TeamRecord {
    /**
     * Has no constructor, so fields start at zero and null until assigned.
     */
    public int id;
    public int points;
    public String name;
}
