/*
 * Delivers JSON callbacks by HTTP POST in the background. Callers enqueue tasks, and one worker
 * thread started by init takes them in arrival order and posts each body to its task's URL. Sends
 * are asynchronous, so several callbacks can be in flight at once. Failures and non-200 replies
 * are only logged and never retried. release ends the loop by clearing the flag and interrupting
 * the worker.
 */
package upm.smsplatform.mobius.shortlink.services.callback;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("callback-service")
@Qualifier("callback-service")
public class CallbackService {

    final Logger logger = LogManager.getLogger(this.getClass().getName());

    /**
     * Unbounded, so put never waits for space; it fails only when the calling thread is
     * interrupted, and then the task is logged and dropped.
     */
    final BlockingQueue<CallbackServiceTask> queue = new LinkedBlockingQueue<>();
    /**
     * Created with the bean but run only after init starts it; a Thread can be started once, so
     * init must run only once.
     */
    final Thread thread = new Thread(this::processQueue);
    boolean running = false;

    /**
     * Shared by all sends: HTTP/1.1, redirects followed except HTTPS to HTTP, 20 second connect
     * limit; each request also sets its own 2 minute limit.
     */
    final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    @PostConstruct
    public void init() {
        running = true;
        thread.start();
    }

    @PreDestroy
    public void release() {
        running = false;
        // The interrupt wakes the worker out of take; it logs the interruption, sees running false
        // and leaves the loop.
        thread.interrupt();
    }

    public void pushTask(CallbackServiceTask task) {
        try {
            queue.put(task);
        } catch (InterruptedException ex) {
            logger.error("Cannot put task to queue.", ex);
        }
    }

    public void push(String url, String json) {
        // The JSON string is posted exactly as given, without any check.
        pushTask(new CallbackServiceTask(url) {
            @Override
            public String toJson() {
                return json;
            }
        });
    }

    private void processQueue() {
        while(running) {
            try {
                CallbackServiceTask task = queue.take();

                if(logger.isDebugEnabled()) {
                    logger.debug("Callback processing. Type: {}, URL: {}, Data: {}", task.getClass().getSimpleName(),
                            task.getUrl(), task.toJson());
                }

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(task.getUrl()))
                        .timeout(Duration.ofMinutes(2))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(task.toJson()))
                        .build();

                // sendAsync returns at once, so the loop takes the next task without waiting for
                // this reply.
                client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                        .handle((resp, ex1) -> {
                            // Only status 200 counts as success, so a 204 reply is logged as an
                            // error; returning null ends the chain and no caller sees the outcome.
                            if(ex1 != null || resp.statusCode() != 200) {
                                if(ex1 != null) {
                                    logger.error("Exception caught for {}.", task.toString(), ex1);
                                } else if(resp.statusCode() != 200) {
                                    logger.error("Response status code {} for {}.", resp.statusCode(), task.toString());
                                }
                            }
                            return null;
                        });
            } catch(InterruptedException ex) {
                logger.debug("Callback service processing thread interrupted.");
            } catch (Throwable th) {
                logger.error("Error callback service processing thread.", th);
            }
        }
    }
}
