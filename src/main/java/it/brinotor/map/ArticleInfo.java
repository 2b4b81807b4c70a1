package it.brinotor.map;

/**
 * A newsstand article placed on the map: its position in map units and its id.
 */
public class ArticleInfo {
	public final int x, y;
	public final String articleId;

	public ArticleInfo(int x, int y, String articleId) {
		this.x = x;
		this.y = y;
		this.articleId = articleId;
	}
}
