/*
 * Exercises Boot end to end against a local data endpoint. Before each test, a data folder at
 * version 1.0.0 is served on a free port, and user.home points to a fresh folder inside the temp
 * directory. Boot's main runs with its prompts answered by Dialogs, and the tests check what lands
 * under the home. JarInstaller and WsWepsInstaller are also called directly against the same
 * server.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Properties;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.Dialogs;
import usda.weru.TestData;
import usda.weru.util.About;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

/** Boot's menu run through its main with the prompts answered, its installer and its jar installer. */
class BootTest {

    /**
     * JUnit creates this folder for each test and removes it afterwards.
     */
    @TempDir
    Path tmp;
    Path home;
    Path server;
    WsCsipRunner runner = new WsCsipRunner();
    String url;

    @BeforeEach
    void setUp() throws IOException {
        url = TestData.freeUrl();
        // The configs in the served packages name this same url as their data endpoint, so
        // installed builds point back to this server.
        server = TestData.dataFolder(tmp.resolve("server"), "1.0.0", url);
        runner.runDataEndpoint(server.toString(), url);
        newHome("home");
    }

    @AfterEach
    void tearDown() {
        runner.stopRunningData();
    }

    void newHome(String name) {
        home = tmp.resolve(name);
        // A fresh home for each run, with About's user root set back to null alongside it, so the
        // paths checked below fall under this home.
        System.setProperty("user.home", home.toString());
        About.setUserWepsRoot(null);
    }

    /** Runs Boot's main with the answers given; gives the exit status. */
    Integer boot(String... answers) throws InterruptedException {
        // The answering thread runs beside main, which runs on this thread with System.exit
        // trapped; joining afterwards waits until every answer has been given.
        Thread answering = Dialogs.answer(answers);
        Integer status = Dialogs.exitOf(() -> Boot.main(new String[] {"-wsDataUrl", url}));
        answering.join();
        return status;
    }

    /**
     * Install folder of a build under the fake home, e.g. NRCS_daily gives
     * <home>/AppData/Roaming/.weps/NRCS_daily/Data.
     */
    Path data(String build) {
        return home.resolve("AppData/Roaming/.weps/" + build + "/Data");
    }

    String launchLine() throws IOException {
        Path log = new File(About.getUserWepsRoot().getPath(), "WepsBoot/log/WebStartBoot.log").toPath();
        // The first log line that records the launch command; get() fails the test if there is
        // none.
        return Files.readAllLines(log).stream().filter(l -> l.contains("javaws command line")).findFirst().get();
    }

    static String read(Path cfg, String key) throws IOException {
        Properties props = new Properties();
        props.load(Files.newInputStream(cfg));
        return props.getProperty(key);
    }

    @Test
    void firstStartInstallsEachBuildAndLaunchesIt() throws Exception {
        // Each row holds the menu choice, the build folder, the package id expected in the
        // installed config, and the config the launch line must name. Both NRCS daily rows share a
        // folder and a package and differ only in that config.
        String[][] builds = {{"NRCS Daily", "NRCS_daily", "NRCSDailyID", "weps_ws_nrcs.cfg"},
                {"NRCS Daily Development", "NRCS_daily", "NRCSDailyID", "weps_ws_nrcs_dev.cfg"},
                {"NRCS Pre-Release", "NRCS_pre_release", "NRCSPrerelID", "weps_ws_nrcs.cfg"}};
        for (String[] build : builds) {
            // A new home for each build, so each one starts with nothing installed.
            newHome(build[0]);
            // Answers the menu, picks the build in the list, then answers Yes; the run must exit
            // with 0.
            assertEquals(0, boot("Install/Launch", build[0] + ">OK", "Yes"));

            Path data = data(build[1]);
            // All three builds write weps_ws_nrcs.cfg; its package key shows which package was
            // installed.
            assertEquals(build[2], read(data.resolve("cfg/weps_ws_nrcs.cfg"), "package"));
            assertEquals("CSIP DataHandler: v 1.0.0",
                    Files.readAllLines(data.resolve("dataHandler/dataHandler.csip-weps-data-version.txt")).get(0));
            assertTrue(Files.isDirectory(data.resolve("lib")));
            assertTrue(Files.isDirectory(home.resolve("Documents/My WS_WEPS Files/LocalDB/soil/SDM")));
            assertTrue(About.getUserWeps().getPath().contains(build[1] + "/devNRCS_"));
            assertTrue(launchLine().endsWith("[java, -jar, \"" + data + "/weps.gui-webstart.jar\", -cfg, \""
                    + data + "/cfg/" + build[3] + "\", -wsBuildName, \"" + build[1] + "\"]"), launchLine());
        }
    }

    @Test
    void laterStartUpdatesWhenDue() throws Exception {
        // The first start installs version 1.0.0.
        boot("Install/Launch", "NRCS Daily>OK", "No");
        Path data = data("NRCS_daily");
        Path userCfg = new File(About.getUserWeps().getPath(), "weps_ws_nrcs.cfg").toPath();
        // Once the server moves to 1.0.1, the next start updates and records today's date as
        // CD-WS-UpdateLast in the user config.
        TestData.text(server.resolve("version.txt"), "1.0.1\n");

        assertEquals(0, boot("Install/Launch", "NRCS Daily>OK", "No"));
        assertEquals("CSIP DataHandler: v 1.0.1",
                Files.readAllLines(data.resolve("dataHandler/dataHandler.csip-weps-data-version.txt")).get(0));
        assertEquals(LocalDate.now().toString(), read(userCfg, "CD-WS-UpdateLast"));

        // A further start on the same day keeps 1.0.1 even though 1.0.2 is served.
        TestData.text(server.resolve("version.txt"), "1.0.2\n");
        assertEquals(0, boot("Install/Launch", "NRCS Daily>OK", "No"));
        assertEquals("CSIP DataHandler: v 1.0.1",
                Files.readAllLines(data.resolve("dataHandler/dataHandler.csip-weps-data-version.txt")).get(0));

        // After the installed config is cut down to the endpoint line alone, the next start does
        // update to 1.0.2, and the user config still reads a frequency of 15.
        TestData.text(data.resolve("cfg/weps_ws_nrcs.cfg"), "CD-SC-dataHandler-endpoint=" + url + "\n");
        assertEquals(0, boot("Install/Launch", "NRCS Daily>OK", "No"));
        assertEquals("15", read(userCfg, "CD-WS-UpdateFreq"));
        assertEquals("CSIP DataHandler: v 1.0.2",
                Files.readAllLines(data.resolve("dataHandler/dataHandler.csip-weps-data-version.txt")).get(0));
    }

    @Test
    void uninstallDeletesTheBuildOrAll() throws Exception {
        boot("Install/Launch", "NRCS Daily>OK", "No");
        Path root = new File(About.getUserWepsRoot().getPath()).toPath();
        // Made so the test can see Uninstall remove the DataBases folder too.
        Files.createDirectories(root.resolve("DataBases/NRCS"));

        // After the build choice, the answers drive the uninstall prompts. The build's data,
        // DataBases, WepsBoot and the user folder must all be gone.
        assertEquals(0, boot("Uninstall", "NRCS Daily>OK", "No", "Yes", "Yes", "OK"));
        assertFalse(Files.exists(data("NRCS_daily")));
        assertFalse(Files.exists(root.resolve("DataBases")));
        assertFalse(Files.exists(root.resolve("WepsBoot")));
        assertFalse(About.getUserWeps().exists());

        boot("Install/Launch", "NRCS Pre-Release>OK", "No");
        // Answered with one No fewer, the uninstall removes the whole .weps folder.
        assertEquals(0, boot("Uninstall", "NRCS Pre-Release>OK", "Yes", "Yes", "OK"));
        assertFalse(Files.exists(home.resolve("AppData/Roaming/.weps")));
    }

    @Test
    void exitAndCancelEndTheProgram() throws Exception {
        assertEquals(0, boot("Exit"));
        // Cancel at the build list also exits with 0, and neither run creates AppData.
        assertEquals(0, boot("Install/Launch", "Cancel"));
        assertFalse(Files.exists(home.resolve("AppData")));
    }

    @Test
    void jarInstallerFetchesTheListedJars() throws Exception {
        // A local folder serves as the codebase, reached by a file: url, with a list naming the
        // jars to fetch.
        Path codebase = tmp.resolve("codebase");
        TestData.text(codebase.resolve("a.jar"), "a");
        TestData.text(codebase.resolve("weps.gui-webstart.jar"), "gui");
        Path list = TestData.text(tmp.resolve("jars.txt"), "a.jar\nweps.gui-webstart.jar\n");

        new JarInstaller(codebase.toUri().toString(), list.toString()).install();

        // Listed jars go into lib, while the gui jar goes into the Data folder itself.
        assertEquals("a", Files.readString(data("NRCS_daily").resolve("lib/a.jar")));
        assertEquals("gui", Files.readString(data("NRCS_daily").resolve("weps.gui-webstart.jar")));

        // a jar whose download is cut off midway is not left in the lib folder
        try (ServerSocket cutting = new ServerSocket(0)) {
            // A one-shot server reads the request, then sends headers and one chunk and closes
            // without the final zero-length chunk, so the body ends early.
            new Thread(() -> {
                try (Socket s = cutting.accept()) {
                    s.getInputStream().read(new byte[1000]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npart\r\n".getBytes());
                } catch (IOException ex) {
                }
            }).start();
            Path cutList = TestData.text(tmp.resolve("cut.txt"), "b.jar\n");
            new JarInstaller("http://localhost:" + cutting.getLocalPort() + "/", cutList.toString()).install();
        }
        assertFalse(Files.exists(data("NRCS_daily").resolve("lib/b.jar")));
    }

    @Test
    void installerPicksAReachableServerAndDownloads() throws Exception {
        String closed = TestData.freeUrl();
        // Given one reachable and one closed url in either order, the reachable one is returned.
        // In the second case the reachable url carries a longer path and still comes back as the
        // bare url.
        assertEquals(url, WsWepsInstaller.setDataServerEndpoint(url, closed));
        assertEquals(url, WsWepsInstaller.setDataServerEndpoint(closed, url + "/webstart/WebStartBoot/v1/"));

        // Adds a bin package whose run.sh must come out executable.
        TestData.zip(server.resolve("NRCSDailyID/bin/bin.zip"), "run.sh", "echo");
        WsWepsInstaller installer = new WsWepsInstaller(url);
        installer.setNRCSMode();
        installer.doInstallInProcess(new JProgressBar(), new JTextArea(), tmp.toString(), "Data", "DataBases", "NRCS_daily");
        // Blocks until the install has finished, before any file is checked.
        installer.waitForFinish();

        assertEquals("NRCSDailyID", read(tmp.resolve("Data/cfg/weps_ws_nrcs.cfg"), "package"));
        assertTrue(Files.isDirectory(tmp.resolve("Data/lib")));
        assertTrue(Files.isExecutable(tmp.resolve("Data/bin/run.sh")));
    }
}
