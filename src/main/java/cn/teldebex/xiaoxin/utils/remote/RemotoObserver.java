package cn.teldebex.xiaoxin.utils.remote;

/**
 * Listener told which RemoteManager changed status, so one observer can watch several managers.
 */
public interface RemotoObserver {

    /**
     * Called when the remote status has changed
     *
     * @param updater the manager whose status has changed
     */
    void onRemoteStatusChanged(RemoteManager updater);

}
