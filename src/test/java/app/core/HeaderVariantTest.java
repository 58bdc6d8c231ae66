package app.core;

import org.junit.BeforeClass;

/** ".h": the request travels in the autodata header. */
public class HeaderVariantTest extends HttpVariantJob {
    @BeforeClass
    public static void start() throws Exception {
        startWith("13", "Match game.h");
        serverType = 1;
    }
}
