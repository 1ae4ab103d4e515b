/*
 * Sends tasks to an ExecutorService given at construction, or to the AsyncTask shared pool when
 * none was given, so callers need not choose a pool. execute logs any hand-off exception through
 * ExceptionUtils instead of throwing it, while submit lets such an exception propagate and returns
 * the task's Future.
 */
package cn.teldebex.xiaoxin.common;

import android.os.AsyncTask;

import com.cysano.foxutils.tool.ExceptionUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 便于替换线程池而实现的一个代理类.
 *
 */
public class ExecutorProxy
{
    /**
     * The cast works only while AsyncTask's shared pool is a ThreadPoolExecutor; otherwise
     * building any ExecutorProxy throws ClassCastException.
     */
    private final ThreadPoolExecutor defaultExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

    private ExecutorService executor;

    /**
     * 设置使用的自定义线程池.
     */
    public ExecutorProxy(ExecutorService executor)
    {
        // A null argument leaves executor null, so every task goes to defaultExecutor.
        if (executor != null)
            this.executor = executor;
    }

    public ExecutorProxy()
    {
        this(null);
    }

    /**
     * 执行一个无返回值的异步线程任务.
     */
    public void execute(Runnable command)
    {
        try
        {
            if (this.executor != null)
                executor.execute(command);
            else
                defaultExecutor.execute(command);

        }
        catch (Exception e)
        {
            // Only failures during hand-off, such as a rejected task, reach this block; exceptions
            // thrown later by the task run on a pool thread and are not caught here.
            new ExceptionUtils().saveErrorLog(e);
        }
    }

    /**
     * 向线程池提交一个任务.该任务并不保证其后台运行与否.
     * @param command
     * @return Future 对象,可以通过该对象的get()获取返回值.注意:null 也视为有返回值,只是返回值为null
     */
    public Future<?> submit(Runnable command)
    {
        Future<?> future;
        if (this.executor != null)
            future = executor.submit(command);
        else
            future = defaultExecutor.submit(command);
        return future;
    }

    /**
     * 返回使用的线程池.
     */
    public ExecutorService getExecutor()
    {
        // Null when the default pool is in use, because only the constructor argument is stored
        // here.
        return executor;
    }

}
