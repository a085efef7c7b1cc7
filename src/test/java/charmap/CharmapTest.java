package charmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static charmap.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CharmapTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsEditArea() throws Exception {
        edit("");
        assertTrue(labels().containsAll(java.util.Arrays.asList("Info", "CharMap", "CharList", "Exit")));
    }
}
