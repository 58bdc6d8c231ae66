/*
 * Runs the account jobs over HTTP against game id 13.
 */
package app.core;

import org.junit.BeforeClass;

public class AccountHttpTest extends AccountJobs {
    @BeforeClass
    public static void start() throws Exception {
        startWith("13", "Match game over http");
    }
}
