package app.core;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** An HTTP variant chosen by the MIDlet-Description: register and log in with a Chinese name. */
public abstract class HttpVariantJob extends StandInSession {
    static int serverType;

    @Test
    public void aChineseNameRoundTrips() throws Exception {
        Host.registerAndLogin("玩家乙");
        assertEquals("玩家乙", GameEngine.userName);
        // the first try went through: a failed one moves on to the next variant
        assertEquals(serverType, MainMidlet.serverType);
    }
}
