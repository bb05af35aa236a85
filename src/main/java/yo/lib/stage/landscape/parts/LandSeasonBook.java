package yo.lib.stage.landscape.parts;

/**
 * The season book of a landscape's land.
 */
public class LandSeasonBook extends SeasonBook {
	public LandSeasonBook(String name) {
		super(name);
	}
}
