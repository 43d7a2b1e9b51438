/*
 * Holds a sponsor's code, its small and full image URLs and its link, all set by the constructor.
 */
package app.events;

public class Sponsor {
    public int code;
    public String smallImageUrl;
    public String imageUrl;
    public String link;
	
	public Sponsor(int code, String smallImageUrl, String imageUrl, String link){
		this.code = code;
		this.smallImageUrl = smallImageUrl;
		this.imageUrl = imageUrl;
		this.link = link;
	}
}
