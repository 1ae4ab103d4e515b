package cn.teldebex.xiaoxin.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 广告, as listed by the server and kept in tb_ad.
 */
@Table(name = "tb_ad")
public class Advertisement {

	@Id
	private Long id;
	@Column
	private String title;
	// 图片地址 or the page the ad opens
	@Column
	private String url;
	// 广告图片的资源id
	@Column
	private Long resourceModuleId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getResourceModuleId() {
		return resourceModuleId;
	}
}
