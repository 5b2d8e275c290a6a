package net.rim.device.codesigning.signaturetool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs signature requests one after another, in the order they were added,
 * on a worker thread of its own.
 */
public class RequestQueue
{
    private ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "RequestQueue");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void add(SignatureRequest request)
    {
        worker.execute(request);
    }
}
