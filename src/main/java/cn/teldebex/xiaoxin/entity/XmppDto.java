/*
 * Wraps a list of XmppBean resources; the list stays null until setResourceList is called.
 */
package cn.teldebex.xiaoxin.entity;

import java.util.List;

public class XmppDto {
    private List<XmppBean> resourceList;

    public List<XmppBean> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<XmppBean> resourceList) {
        this.resourceList = resourceList;
    }
}
