/*
 * Holds one film's settings, which load reads through ConfigFile from the text resource
 * /res/film/film<index>.txt. load reads every key and hands the values to the constructor, which
 * keeps only the fields declared below.
 */
package unnamed;

public final class FilmInfo
{

	public int scriptId;
	public int missionId;
	public int completeId;
	public int sceneId;
	/**
	 * Kept as returned for the "rect" key; its length is not checked.
	 */
	public int[] rect;
	public int level;
	public int filmId;
	public int[] goods;
	public int trickId;
	
	public FilmInfo(int type, int scriptId, int specificId, int sceneId,
			int missionId, int completeId, int[] rect, int level, int id,
			int[] goods, int trickId, int moneyId)
	{
		this.scriptId = scriptId;
		this.missionId = missionId;
		this.completeId = completeId;
		this.sceneId = sceneId;
		this.rect = rect;
		this.level = level;
		// id is the file index given to load, so load(3) yields filmId 3.
		this.filmId = id;
		this.goods = goods;
		this.trickId = trickId;
	}
	
	public final static FilmInfo load(int index)
	{
		ConfigFile cf = ConfigFile.load("/res/film/film"+index+".txt");
		// No file, no film: a null FilmInfo never matches.
		if (cf == null) return null;
		int type = cf.getInt("type");
		int scriptId = cf.getInt("scriptID");
		int specificId = cf.getInt("specificID");
		int senceId = cf.getInt("senceID");
		int missionId = cf.getInt("getMissionID");
		int completeId = cf.getInt("completeID");
		int[] rect = cf.getInts("rect");
		int level = cf.getInt("level");
		int[] goods = cf.getInts("goods");
		int trickId = cf.getInt("trickID");
		int moneyId = cf.getInt("buyGame");
		return new FilmInfo(type, scriptId, specificId, senceId, missionId, completeId, rect, level, index, goods, trickId, moneyId);
	}
	
}
