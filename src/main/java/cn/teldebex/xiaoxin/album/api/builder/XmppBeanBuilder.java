/*
 * Converts between XmppBean and JSON in both directions using the inherited gson field.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.entity.XmppBean;

public class XmppBeanBuilder extends JsonBuilder<XmppBean> {

	/**
	 * No checked exception here: Gson's runtime exceptions reach the caller unwrapped.
	 */
	@Override
	public XmppBean build(String jsonString) {
		return gson.fromJson(jsonString, XmppBean.class);
	}

	public String parse(XmppBean xmppBean) {
		return gson.toJson(xmppBean);
	}
}
