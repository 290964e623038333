/*
 * Singleton with no state or behaviour beyond getInstance, which returns the one instance created
 * when the holder class first loads.
 */
package xu.two.tv.app.business;

public class DownloadTagInfo {

	private static final String TAG = "DownloadTagInfo";

	private static DownloadTagInfo mDownloadTagInfo_ = null;

	private DownloadTagInfo() {
	}

	public static DownloadTagInfo getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		private static DownloadTagInfo instance = new DownloadTagInfo();
	}

}
