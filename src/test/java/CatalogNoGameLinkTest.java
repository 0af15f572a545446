import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import org.junit.Test;

public class CatalogNoGameLinkTest {
    @Test
    public void moreGamesIsAbsentWhenTheJadDoesNotEnableIt() throws Exception {
        String jad = "target/no-game-link.jad";
        BufferedReader in = new BufferedReader(new FileReader("src/main/resources/AppTHQTemplate.jad"));
        FileWriter out = new FileWriter(jad);
        for (String line; (line = in.readLine()) != null;) {
            out.write(line.startsWith("GameLinkEnabled") ? "GameLinkEnabled: FALSE\n" : line + "\n");
        }
        in.close();
        out.close();
        MidletHarness.start(jad);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(3);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
        assertEquals(5, AppTHQTemplate.getValue());
        assertEquals("Exit", AppTHQTemplate.getStringValue(4));
    }
}
