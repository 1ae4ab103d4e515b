package cn.teldebex.chat.core.entity;

import java.util.List;

/**
 * Holds recipient contacts split into class and friend lists. Both are null until set, and the
 * getters return the stored lists themselves.
 */
public class Receivers {

    private List<Contact> clazz;
    private List<Contact> friend;
    /**
     * @return the clazz
     */
    public List<Contact> getClazz() {
        return clazz;
    }
    /**
     * @return the friend
     */
    public List<Contact> getFriend() {
        return friend;
    }
    /**
     * @param clazz the clazz to set
     */
    public void setClazz(List<Contact> clazz) {
        this.clazz = clazz;
    }
    /**
     * @param friend the friend to set
     */
    public void setFriend(List<Contact> friend) {
        this.friend = friend;
    }

}
