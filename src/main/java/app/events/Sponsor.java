package app.events;

public class Sponsor {
    public int code;
    public String title;
    public String body;
    public String extra;
	
	/**
	 * Plain holder; every value is stored exactly as given.
	 */
	public Sponsor(int code, String title, String body, String extra){
		this.code = code;
		this.title = title;
		this.body = body;
		this.extra = extra;
	}
}
