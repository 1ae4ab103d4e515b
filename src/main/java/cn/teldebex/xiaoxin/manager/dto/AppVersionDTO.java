package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.chat.core.entity.Update;

/**
 * The newest app version the server offers: its version name, download url, whether installing
 * it is forced, and the release notes.
 */
public class AppVersionDTO {
	private String version;
	private String url;
	private boolean force;
	private String info;

	public String getVersion() {
		return version;
	}

	public Update toUpdate() {
		Update update = new Update();
		update.setVersion(version);
		update.setUrl(url);
		update.setForce(force);
		update.setInfo(info);
		return update;
	}
}
