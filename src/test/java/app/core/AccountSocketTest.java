package app.core;

import org.junit.BeforeClass;

/**
 * Runs the account jobs over a socket against game id 13.
 */
public class AccountSocketTest extends AccountJobs {
    @BeforeClass
    public static void start() throws Exception {
        startWith("13", "Match game over socket");
    }
}
