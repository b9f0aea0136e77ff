package gnnt.MEBS.JSBridge.excutor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 线程调度器<br/>
 *
 * The main handler posts to the UI thread; the async handler posts to one background thread with
 * its own looper, which start creates and stop ends. Before start and after stop the async handler
 * is null.
 */
public class Executor {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mAsyncThread;
    private Handler mAsyncHandler;

    public void start() {
        mAsyncThread = new HandlerThread("JSBridge-Executor");
        mAsyncThread.start();
        mAsyncHandler = new Handler(mAsyncThread.getLooper());
    }

    public void stop() {
        if (mAsyncThread != null) {
            mAsyncThread.quit();
        }
        mAsyncThread = null;
        mAsyncHandler = null;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    public Handler getAsyncHandler() {
        return mAsyncHandler;
    }
}
