/*
 * Loads a config with a warning threshold of 2,000,000 and a caution threshold of 5,000,000, then
 * checks that a speed below the warning turns the speed bar red and shows the warning text.
 */
package usda.weru.bootstrap.webstart.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Color;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.TestData;
import usda.weru.util.ConfigData;

/** The speed bar and warning follow the thresholds of the config. */
class downloadProgressDialogTest {

    @TempDir
    Path tmp;

    @Test
    void speedBelowTheConfiguredWarningTurnsTheBarRed() throws Exception {
        TFile main = new TFile(TestData.text(tmp.resolve("main.cfg"),
                "CD-WS-DownloadSpeedThreshWarning=2000000\nCD-WS-DownloadSpeedThreshCaution=5000000\n").toFile());
        ConfigData.getDefault().load(main, new TFile(tmp.resolve("user.cfg").toFile()));
        downloadProgressDialog dlg = new downloadProgressDialog();

        // 1,500,000 is below the warning threshold of 2,000,000, not just below the caution one.
        dlg.setSpeed(1500000);

        assertEquals(Color.red, dlg.jpb_Speed.getForeground());
        assertTrue(dlg.jta_speedWarning.isVisible());
        dlg.dispose();
    }
}
