/*
 * Holds one team member's name, title, team, timestamp, activity flag and level; the constructor
 * takes them in that order, and level is a byte, so it stays between -128 and 127.
 */
package app.events;

/**
 * Member of a team.
 */
public class Member {
    public Team team;
    public String name;
    public boolean active;
    public long timestamp;
    public String title;
    public byte level;

    public Member(String name, String title, Team team, long timestamp, boolean active, byte level){
        this.name = name;
        this.title = title;
        this.team = team;
        this.active = active;
        this.timestamp = timestamp;
        this.level = level;
    }
}
