/*
 * Holds a badge's id, level and title; Team stores its badges keyed by that id.
 */
package app.events;

public class Badge {
    public int id;
    public int level;
    public String title;

	public Badge(int id, int level, String title) {
		this.id = id;
		this.level = level;
		this.title = title;
	}
}
