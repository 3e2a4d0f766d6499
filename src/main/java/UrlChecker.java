/**
 * Opens the trimmed URL-SUPPORT property URL; on success syncs save data and exits.
 */
final class UrlChecker implements Runnable {
	private String urlSupport= GameCanvas.midlet.getAppProperty("URL-SUPPORT");
	
	public final void run() {
		if (GameCanvas.openUrl(urlSupport.trim())) {
			GameCanvas.syncSaveData(true);
			
			GloftDIH5.instance.destroyApp(true);
		}
	}
}
