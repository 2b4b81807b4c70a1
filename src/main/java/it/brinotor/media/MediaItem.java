package it.brinotor.media;

/**
 * A page of a product's media gallery, from its URL.
 */
public abstract class MediaItem {

	private final String mUrl;

	protected MediaItem(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}
}
