/*
 * Drives WebStartBoot through install, update, launch and uninstall on a temporary home folder,
 * with JnlpHost answering the JNLP service lookups and a WsCsipRunner serving the packages folder
 * as the data server. Before each test, setUp points user.home and jnlp.codebase into the temp
 * folder, deletes the cache folder and starts the data endpoint, and tearDown stops it. The start
 * helper calls the setters, then initInstallBoot, then installOrUpdateWeps, and tests call
 * bootWeps afterwards when they need the launch and caching step. Results are read back from the
 * installed version file, the default ConfigData and the files in the cache folder.
 */
package usda.weru.bootstrap.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.JnlpHost;
import usda.weru.TestData;
import usda.weru.bootstrap.boot.WepsCsipUtil;
import usda.weru.util.About;
import usda.weru.util.ConfigData;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/** WebStartBoot in the JNLP host stand-in, its methods called in the order main calls them. */
class WebStartBootTest {

    /** Answers every prompt with the answer set, and keeps the messages shown. */
    static class AnsweringBoot extends WebStartBoot {
        /**
         * Returned as the chosen option of every dialog, so prompts take the first option unless a
         * test changes it.
         */
        int answer = 0;
        List<String> shown = new ArrayList<>();

        @Override
        protected int showWsBootDialog(Object[] msg, int msgType, int optionType, String[] options, boolean showWepsIcon) {
            // Only the first message element is kept as text; olderDataThanTheMinimumIsNotLaunched
            // checks its start.
            shown.add(String.valueOf(msg[0]));
            return answer;
        }
    }

    @TempDir
    Path tmp;
    Path home;
    Path packages;
    /**
     * cacheDir reads the environment (JAVAWS_CACHE or HOME), so setting user.home in setUp does
     * not move the cache out of the real home folder; setUp deletes it instead.
     */
    Path cache = JnlpHost.cacheDir().toPath();
    WsCsipRunner runner = new WsCsipRunner();
    String url;
    String codebase;

    @BeforeAll
    static void installHost() {
        // Installed once for the class so every ServiceManager lookup made by WebStartBoot reaches
        // JnlpHost.
        JnlpHost.install();
    }

    @BeforeEach
    void setUp() throws IOException {
        home = tmp.resolve("home");
        // Points the install, config and Projects folders into the temp folder, which JUnit makes
        // fresh for each test.
        System.setProperty("user.home", home.toString());
        // The build name and root are static in About and settingsMoveTheWorkingFolderAndConfig
        // changes them, so each test resets both.
        About.setWsBuildName("ARS_daily");
        About.setUserWepsRoot(null);
        // Deleting the cache lets the cached-file checks see only what this test produced, and
        // lets olderDataThanTheMinimumIsNotLaunched assert that nothing was created.
        FileUtils.deleteDirectory(cache.toFile());
        url = TestData.freeUrl();
        // the codebase is a folder, as an install medium: WebStartBoot/v1 beside WebStartPackage/v1 and the data
        packages = TestData.dataFolder(tmp.resolve("webstart/WebStartPackage"), "1.0.0", url);
        TestData.text(packages.resolve("v1/launch-weps.jnlp"), "<jnlp/>");
        TestData.text(packages.resolve("v1/launch-local-weps.jnlp"), "<jnlp/>");
        TestData.text(tmp.resolve("webstart/WebStartBoot/v1/uninstall-weps.jnlp"), "<jnlp/>");
        // The folder exists by now because uninstall-weps.jnlp was written into it, so toUri ends
        // the codebase with a slash and codebase + "uninstall-weps.jnlp" names that file;
        // JnlpHost.getCodeBase returns this property.
        codebase = tmp.resolve("webstart/WebStartBoot/v1").toUri().toString();
        System.setProperty("jnlp.codebase", codebase);
        // Serves the packages folder at url until tearDown stops it; tests that need no data
        // server stop it first.
        runner.runDataEndpoint(packages.toString(), url);
        About.writeWepsRunningFile();
    }

    @AfterEach
    void tearDown() {
        runner.stopRunningData();
        About.clearWepsRunningFile();
    }

    /**
     * Settings are read like program arguments: "-wsMinDataVer" takes the next value, and any
     * other flag stands alone, so i-- makes the loop step by one. For ("-wsMinDataVer", "1.0.2",
     * "-wsClearFilesCacheOnUpdate"): i=0 sets 1.0.2, i=2 sets the clear flag and goes to 1, then
     * +2 gives 3 and the loop ends.
     */
    AnsweringBoot start(boolean localServer, String... settings) {
        AnsweringBoot wsb = new AnsweringBoot();
        wsb.setLaunchJnlpName("launch-weps.jnlp");
        wsb.setDataServerEndpoint(url);
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i].equals("-wsMinDataVer")) {
                wsb.setMinDataVer(settings[i + 1]);
            } else {
                wsb.setClearFilesCacheOnUpdate(true);
                i--;
            }
        }
        // initInstallBoot runs before installOrUpdateWeps, the order main uses; bootWeps is left
        // to the caller.
        wsb.initInstallBoot();
        wsb.installOrUpdateWeps(localServer);
        return wsb;
    }

    Path root() {
        return new File(About.getUserWepsRoot().getPath()).toPath();
    }

    String installedVersion() throws IOException {
        // The first line reads like "CSIP DataHandler: v 1.0.0".
        return Files.readAllLines(root().resolve("Data/dataHandler/dataHandler.csip-weps-data-version.txt")).get(0);
    }

    void setUserConfig(String key, String value) {
        ConfigData.getDefault().setData(key, value);
        ConfigData.getDefault().save();
    }

    File cached(String url) {
        return JnlpHost.cacheFile(url.replace("file:///", "file:/"));
    }

    /**
     * Cache files appear some time after bootWeps returns, so this polls up to 100 times at 100
     * ms, about ten seconds, before giving its answer.
     */
    static boolean appears(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        return file.exists();
    }

    @Test
    void firstStartInstallsConfiguresCachesAndLaunches() throws Exception {
        AnsweringBoot wsb = start(false);
        wsb.bootWeps();

        assertTrue(Files.exists(root().resolve("Data/cfg/weps_ws.cfg")));
        assertEquals("CSIP DataHandler: v 1.0.0", installedVersion());
        assertEquals(url, ConfigData.getDefault().getData("CD-SC-dataHandler-endpoint"));
        assertEquals(LocalDate.now().toString(), ConfigData.getDefault().getData("CD-WS-UpdateLast"));
        assertTrue(ConfigData.getDefault().getUserFile().exists());
        assertTrue(Files.exists(root().resolve("WepsBoot/v1/launch-local-weps.jnlp")));
        assertTrue(Files.isDirectory(home.resolve("Projects/Runs")));
        assertTrue(new File(About.getUserWeps(), "LocalDB/soil/SDM").isDirectory());
        assertTrue(appears(cached(codebase + "uninstall-weps.jnlp")));
        assertTrue(appears(cached(packages.resolve("v1/launch-weps.jnlp").toUri().toString())));
    }

    @Test
    void laterStartUpdatesOnlyWhenDueOrBelowTheMinimum() throws Exception {
        start(false).bootWeps();
        assertTrue(appears(cached(packages.resolve("v1/launch-weps.jnlp").toUri().toString())));
        TestData.text(packages.resolve("version.txt"), "1.0.1\n");

        // The server now offers 1.0.1, but the previous start set today as the last update, so the
        // version stays 1.0.0 and the boot caches the local launch jnlp instead.
        start(false).bootWeps();
        assertEquals("CSIP DataHandler: v 1.0.0", installedVersion());
        assertTrue(appears(cached(root().resolve("WepsBoot/v1/launch-local-weps.jnlp").toString())));

        // Sixteen days back makes an update due, so the next start installs 1.0.1 and stamps today
        // again.
        setUserConfig("CD-WS-UpdateLast", LocalDate.now().minusDays(16).toString());
        start(false);
        assertEquals("CSIP DataHandler: v 1.0.1", installedVersion());
        assertEquals(LocalDate.now().toString(), ConfigData.getDefault().getData("CD-WS-UpdateLast"));

        TestData.text(packages.resolve("version.txt"), "1.0.2\n");
        Path soils = Files.createDirectories(root().resolve("filesCache/Soils"));
        // The last update is today, so only the minimum 1.0.2, above the installed 1.0.1, forces
        // this update; the clear flag removes filesCache/Soils.
        start(false, "-wsMinDataVer", "1.0.2", "-wsClearFilesCacheOnUpdate");
        assertEquals("CSIP DataHandler: v 1.0.2", installedVersion());
        assertFalse(Files.exists(soils));
    }

    @Test
    void localInstallServerServesTheMediumAndStops() throws Exception {
        // With the data server down, start(true) must install from a local server over the install
        // medium.
        runner.stopRunningData();
        start(true);
        assertEquals("CSIP DataHandler: v 1.0.0", installedVersion());
        // Nothing answers on localhost:8085 after the install, so the local server was stopped.
        assertEquals(-1, WepsCsipUtil.ping("http://localhost:8085" + CsipDataInstance.endpointExtData, 500));

        TestData.text(packages.resolve("version.txt"), "1.0.1\n");
        // An empty last-update date makes the next start update.
        setUserConfig("CD-WS-UpdateLast", "");
        start(true);
        assertEquals("CSIP DataHandler: v 1.0.1", installedVersion());

        // without the launch jnlp on disk, the data server serves the update and the install
        Files.delete(packages.resolve("v1/launch-weps.jnlp"));
        // The data server is needed again because the medium lacks the launch jnlp.
        runner.runDataEndpoint(packages.toString(), url);
        TestData.text(packages.resolve("version.txt"), "1.0.2\n");
        setUserConfig("CD-WS-UpdateLast", "");
        start(true);
        assertEquals("CSIP DataHandler: v 1.0.2", installedVersion());
        // Removing the whole root checks a fresh install through the data server, not only an
        // update.
        FileUtils.deleteDirectory(root().toFile());
        start(true);
        assertEquals("CSIP DataHandler: v 1.0.2", installedVersion());
    }

    @Test
    void olderDataThanTheMinimumIsNotLaunched() throws Exception {
        // No server runs and no install happens; only a version file below the minimum 1.0.1 is
        // written, so bootWeps must stop at the prompt.
        runner.stopRunningData();
        AnsweringBoot wsb = new AnsweringBoot();
        wsb.setMinDataVer("1.0.1");
        TestData.text(root().resolve("Data/dataHandler/dataHandler.csip-weps-data-version.txt"), "CSIP DataHandler: v 1.0.0\n");
        wsb.bootWeps();

        assertTrue(wsb.shown.get(0).startsWith("Minimum data versions"));
        // The cache folder deleted in setUp was never made, so nothing was launched or cached.
        assertFalse(cache.toFile().exists());
    }

    @Test
    void uninstallRemovesThisVersion() throws Exception {
        start(false).bootWeps();
        File launch = cached(packages.resolve("v1/launch-weps.jnlp").toUri().toString());
        // A cache entry of another URL must survive the uninstall.
        File other = JnlpHost.cacheFile("http://localhost/other/launch-x.jnlp");
        assertTrue(appears(launch) && other.createNewFile());
        Path databases = Files.createDirectories(root().resolve("DataBases/db"));

        AnsweringBoot wsb = new AnsweringBoot();
        wsb.setLaunchJnlpName("launch-weps.jnlp");
        // Removes the cached launch jnlp, the WepsBoot, Data and DataBases folders, the user WEPS
        // folder and home/Projects, as the assertions below expect.
        wsb.uninstallWeps(true, false);

        assertFalse(launch.exists());
        assertTrue(other.exists());
        assertFalse(Files.exists(root().resolve("WepsBoot")));
        assertFalse(Files.exists(root().resolve("Data")));
        assertFalse(Files.exists(databases));
        assertFalse(About.getUserWeps().exists());
        assertFalse(Files.exists(home.resolve("Projects")));
    }

    @Test
    void uninstallAllRemovesTheCachedWepsJnlps() throws Exception {
        File upper = JnlpHost.cacheFile("http://localhost/WEPS/launch-weps.jnlp");
        File lower = JnlpHost.cacheFile("http://localhost/v2/launch-weps.jnlp");
        Files.createDirectories(cache);
        assertTrue(upper.createNewFile() && lower.createNewFile());

        // Only the entry under /WEPS/ goes; the one under /v2/ is kept.
        new AnsweringBoot().uninstallWeps(false, true);

        assertFalse(upper.exists());
        assertTrue(lower.exists());
    }

    @Test
    void clearCacheAndCacheOnly() throws Exception {
        Files.createDirectories(cache);
        assertTrue(JnlpHost.cacheFile("http://localhost/x.jnlp").createNewFile());
        AnsweringBoot wsb = new AnsweringBoot();
        wsb.clearJavaWebStartCache();
        // list() also needs the folder itself to remain.
        assertEquals(0, cache.toFile().list().length);

        assertFalse(wsb.isCacheOnly());
        // The property is read on each call, and it is cleared afterwards so later tests do not
        // see it.
        System.setProperty("jnlp.WebStartBoot.cacheOnly", "true");
        assertTrue(wsb.isCacheOnly());
        System.clearProperty("jnlp.WebStartBoot.cacheOnly");
    }

    @Test
    void settingsMoveTheWorkingFolderAndConfig() {
        AnsweringBoot wsb = new AnsweringBoot();
        About.setWsBuildName("NRCS_custom");
        About.setUserWepsRoot(null);
        wsb.resetWorking();
        // Quotes are dropped and the name resolves under home/.weps/<build name>, giving
        // .weps/NRCS_custom/Work Data.
        wsb.setWorking("\"Work Data\"");
        assertEquals(home.resolve(".weps/NRCS_custom/Work Data").toString(), wsb.getWorking());

        wsb.setLaunchJnlpName("launch-nrcs-weps.jnlp");
        // The NRCS launch jnlp selects weps_ws_nrcs.cfg under the working folder; setMainCfg then
        // takes a path relative to it.
        assertEquals(wsb.getWorking() + "/cfg/weps_ws_nrcs.cfg", wsb.loadConfigData().getMainFile().getPath());
        wsb.setMainCfg("cfg/other.cfg");
        assertTrue(wsb.loadConfigData().getMainFile().getPath().endsWith("Work Data/cfg/other.cfg"));
    }
}
