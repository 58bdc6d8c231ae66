package app.core;

import org.junit.BeforeClass;

/** ".N": the request is the raw body. */
public class RawBodyVariantTest extends HttpVariantJob {
    @BeforeClass
    public static void start() throws Exception {
        startWith("13", "Match game.N");
        serverType = 2;
    }
}
