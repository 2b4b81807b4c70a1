package it.brinotor.media;

/**
 * A product screenshot: its resource URL and, once downloaded, its local file.
 */
public class Screenshot extends MediaItem {

	private String mLocalPath;

	public Screenshot(String url) {
		super(url);
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String localPath) {
		mLocalPath = localPath;
	}
}
