package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue 2: com.MainMIDlet started in MicroEmulator shows the sound prompt over the logo. */
public class StartTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void soundPromptThenLeftSoftKeyStartsLogoAnimation() throws Exception {
        final Object splash = host.get("GameScreen", "splash");
        assertEquals(0, host.getInt("GameScreen", "state"));
        assertTrue("sound prompt shown", (Boolean) host.get(splash, "showingLogo"));
        assertFalse((Boolean) host.get(splash, "animating"));
        host.key(Host.SOFT_LEFT);
        host.waitFor("the logo animation", new Host.Check() {
            public boolean ok() throws Exception {
                return (Boolean) host.get(splash, "animating");
            }
        });
        assertTrue("sound on", (Boolean) host.get("GameContext", "soundOn"));
    }
}
