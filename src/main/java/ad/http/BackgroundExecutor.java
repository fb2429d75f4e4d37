package ad.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one executor that runs fetches and reports off the main thread, in the order submitted.
 */
public class BackgroundExecutor {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
