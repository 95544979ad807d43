package welroren.secsignerext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * The server's threads for work that runs beside the requests.
 */
public class WorkerPool {

    /**
     * Threads are created on demand and reused; as daemons they never keep the JVM from exiting.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @throws ServiceException 503 when the pool takes no more tasks.
     */
    public <T> Future<T> runTask(Callable<T> task) throws ServiceException {
        try {
            // A rejection is rethrown as a 503 service error, so callers handle only one exception
            // type.
            return executor.submit(task);
        } catch (RejectedExecutionException e) {
            throw new ServiceException("The worker pool takes no more tasks", 503, e);
        }
    }
}
