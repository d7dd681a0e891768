/*
 * Checks that ConfigData values set after loading a main and a user file are saved to the user
 * file and, on reload, stand over the main file's values. It also covers how Util.parse replaces
 * %name% tokens, how Util.parseVersionStringToFloat reduces version strings, and the About text
 * and NRCS user folder.
 */
package usda.weru.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.schlichtherle.truezip.file.TFile;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.TestData;

/** The config both programs keep, the %name% parsing of its paths, and About. */
class ConfigDataTest {

    @TempDir
    Path tmp;

    @Test
    void userValuesStandOverMainOnesAndSurviveSaveAndLoad() throws Exception {
        TFile main = new TFile(TestData.text(tmp.resolve("main.cfg"), "a=1\nb=2\n").toFile());
        // The user file's folders do not exist yet, so save must create them.
        TFile user = new TFile(tmp.resolve("user/dir/user.cfg").toFile());
        ConfigData config = new ConfigData();
        config.load(main, user);
        // The main file has b=2; after reload the user value 3 wins, while a=1 still comes from
        // the main file.
        config.setData("b", "3");
        config.save();

        ConfigData reloaded = new ConfigData();
        reloaded.load(main, user);
        assertEquals("1", reloaded.getData("a"));
        assertEquals("3", reloaded.getData("b"));
        assertNull(reloaded.getData("missing"));
    }

    @Test
    void parseReplacesKnownNamesOnly() {
        // %user.home% is replaced by the system property, while the unknown %nope% is left as
        // written.
        assertEquals(System.getProperty("user.home") + "/x/%nope%", Util.parse("%user.home%/x/%nope%"));
        assertNull(Util.parse(null));
        // Only major and minor count: "1.8.0_292" gives 1.8 and "17" gives 17.
        assertEquals(1.8f, Util.parseVersionStringToFloat("1.8.0_292"));
        assertEquals(17f, Util.parseVersionStringToFloat("17"));
    }

    @Test
    void aboutNamesTheApplicationAndTheNrcsUserFolder() {
        assertTrue(About.getAbout(() -> "WEPS", false).contains("Product Version: WEPS " + About.getVersion()));
        // The NRCS flag is static and not reset here; with it set, the user folder name ends in
        // NRCS_ plus the version.
        About.setWsNRCSModeFlag();
        assertTrue(About.getUserWeps().getPath().endsWith("NRCS_" + About.getVersion()));
    }
}
