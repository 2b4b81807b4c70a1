package it.brinotor.media;

/**
 * A product video, played from its URL in a web page.
 */
public class Video extends MediaItem {

	public Video(String url) {
		super(url);
	}
}
