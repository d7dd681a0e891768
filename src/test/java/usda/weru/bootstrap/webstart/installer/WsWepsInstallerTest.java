/*
 * Runs WsWepsInstaller against a local WsCsipRunner data endpoint in two cases. First, an
 * auto-close install of an NRCS pre-release build must write its package into weps_ws_nrcs.cfg,
 * close the progress dialog and stop the runner it was given. Second, an install of the NRCS
 * release build must report the failed download in the dialog's text area.
 */
package usda.weru.bootstrap.webstart.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.TestData;
import usda.weru.bootstrap.boot.WepsCsipUtil;
import usda.weru.util.About;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/** With auto-close the install waits, closes its dialog and stops the runner; a failed download is told. */
class WsWepsInstallerTest {

    @TempDir
    Path tmp;

    @Test
    void autoCloseInstallStopsTheRunner() throws Exception {
        String url = TestData.freeUrl();
        WsCsipRunner runner = new WsCsipRunner();
        runner.runDataEndpoint(TestData.dataFolder(tmp.resolve("server"), "1.0.0", url).toString(), url);
        About.setWsBuildName("NRCS_pre_release");
        downloadProgressDialog dlg = new downloadProgressDialog();
        // The installer reaches the data service at the runner url plus the CsipDataInstance data
        // path.
        WsWepsInstaller installer = new WsWepsInstaller(url + CsipDataInstance.endpointExtData, dlg);
        installer.setNRCSMode();

        // True asks for auto-close; the runner is passed so the installer can stop it when done.
        installer.doInstall(true, tmp.resolve("Data").toString(), runner);

        // Stopping happens after doInstall returns, so this polls up to 300 times at 100 ms, about
        // thirty seconds, until the ping gives -1.
        for (int i = 0; i < 300 && WepsCsipUtil.ping(url + CsipDataInstance.endpointExtData, 500) > -1; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, WepsCsipUtil.ping(url + CsipDataInstance.endpointExtData, 500));
        assertFalse(dlg.isDisplayable());
        assertTrue(Files.readString(tmp.resolve("Data/cfg/weps_ws_nrcs.cfg")).contains("package=NRCSPrerelID"));

        // the server has no package of this build
        runner.runDataEndpoint(tmp.resolve("server").toString(), url);
        About.setWsBuildName("NRCS_release");
        installer = new WsWepsInstaller(url + CsipDataInstance.endpointExtData, dlg = new downloadProgressDialog());
        installer.setNRCSMode();
        installer.doInstall(false, tmp.resolve("Release").toString());
        // Without auto-close the test must wait for the install itself before reading the dialog.
        installer.waitForFinish();
        runner.stopRunningData();
        assertTrue(dlg.getTextArea().getText().contains("WEPS data download failed"), dlg.getTextArea().getText());
        // The build name is static in About, so it is put back for later tests.
        About.setWsBuildName("ARS_daily");
    }
}
