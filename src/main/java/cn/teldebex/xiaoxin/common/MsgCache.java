/*
 * Remembers recent message strings so repeats can be dropped; add is synchronized, so concurrent
 * callers share one history.
 */
package cn.teldebex.xiaoxin.common;

import java.util.LinkedList;

/**
 * 消息缓存类(防止重复消息)
 *
 */
public class MsgCache
{
    //设置最大缓存数
    private static int CACHE_LIMIT = 100;
    
    private LinkedList<String> history = new LinkedList<String>();
    
    
    /**
     * 如果不存在则添加并返回为true,否则返回false.
     */
    public synchronized boolean add(String content)
    {
        boolean isAdded = false;
        if(!history.contains(content)){
            history.add(content);
            // When the 101st distinct string arrives, poll drops the oldest, so a message pushed
            // out this way is accepted again later.
            if (history.size() > CACHE_LIMIT)
            {
                history.poll();
            }
            isAdded = true;
        }
        return isAdded;
    }
}
