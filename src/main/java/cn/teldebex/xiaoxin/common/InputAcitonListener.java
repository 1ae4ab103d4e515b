package cn.teldebex.xiaoxin.common;

/**
 * 查看说的监听,所有的高级功能点击之后的监听,弹出的 对话框等的都需要继承该接口
 * 
 */
public interface InputAcitonListener
{
    /**
     * 当有回调时
     * 
     * @param inputAction
     * @param objs
     */
    void onInputListener(InputAction inputAction, Object... objs);

}
