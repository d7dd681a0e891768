/*
 * Runs CsipDownloadInterface against a local endpoint serving a test data folder at version 1.2.3
 * and checks the Data folder it builds. The tests cover which package a mode and build name pick,
 * how the zips are unpacked, how the version file is written, and how a stopped or silent endpoint
 * is handled. Each test starts the endpoint on a fresh free port and stops it afterwards.
 * WepsCsipUtil's ping, connect check and service setup are checked against the same endpoint.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usda.weru.TestData;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/** The download from a data endpoint that WsCsipRunner runs. */
class CsipDownloadInterfaceTest {

    @TempDir
    Path tmp;
    WsCsipRunner runner = new WsCsipRunner();
    Path server;
    Path data;
    String url;

    @BeforeEach
    void startServer() throws IOException {
        url = TestData.freeUrl();
        server = TestData.dataFolder(tmp.resolve("server"), "1.2.3", url);
        data = tmp.resolve("Data");
        runner.runDataEndpoint(server.toString(), url);
    }

    @AfterEach
    void stopServer() {
        runner.stopRunningData();
    }

    CsipDownloadInterface download(boolean nrcs, String buildName) throws Exception {
        // The endpoint url includes the context path, and the Data folder is passed as both of the
        // first two folders.
        CsipDownloadInterface cdi = new CsipDownloadInterface(url + CsipDataInstance.endpointExtData, data.toString(),
                data.toString(), tmp.resolve("DataBases").toString());
        if (nrcs) {
            cdi.setNRCSMode();
        }
        cdi.doDownload(null, null, buildName);
        return cdi;
    }

    static String packageOf(Path cfg) throws IOException {
        Properties props = new Properties();
        props.load(Files.newInputStream(cfg));
        return props.getProperty("package");
    }

    @Test
    void nrcsDailyPackageIsInstalledAndVersioned() throws Exception {
        CsipDownloadInterface cdi = download(true, "NRCS_daily");

        // The chosen package shows in the package key of the unpacked config.
        assertEquals("NRCSDailyID", packageOf(data.resolve("cfg/weps_ws_nrcs.cfg")));
        assertTrue(Files.exists(data.resolve("cfg/weps_ws_nrcs_dev.cfg")));
        // cfg.zip is gone once unpacked, and escaped entry names are decoded:
        // Crop%20Table%28a%29.txt becomes Crop Table(a).txt.
        assertFalse(Files.exists(data.resolve("cfg/cfg.zip")));
        assertTrue(Files.exists(data.resolve("tables/Crop Table(a).txt")));
        assertFalse(Files.exists(data.resolve("tables/Crop%20Table%28a%29.txt")));
        // The version line reads "CSIP DataHandler: v 1.2.3", and no .inProgress marker is left
        // behind.
        assertEquals("CSIP DataHandler: v 1.2.3",
                Files.readAllLines(data.resolve("dataHandler/dataHandler.csip-weps-data-version.txt")).get(0));
        assertFalse(Files.exists(data.resolve("dataHandler/dataHandler.csip-weps-data-version.txt.inProgress")));
        assertTrue(Files.isDirectory(data.resolve("lib")));
        // The check is true while the local and served versions match. After the server moves to
        // 1.2.4 it turns false, and getVersionStr gives 1.2.4.
        assertTrue(cdi.checkLocalDownloadVersion());

        TestData.text(server.resolve("version.txt"), "1.2.4\n");
        assertFalse(cdi.checkLocalDownloadVersion());
        assertEquals("1.2.4", cdi.getVersionStr());
    }

    @Test
    void modeAndBuildNamePickThePackage() throws Exception {
        // Non-NRCS mode with ARS_daily picks ARSDailyID into weps_ws.cfg; NRCS mode with
        // NRCS_pre_release picks NRCSPrerelID.
        download(false, "ARS_daily");
        assertEquals("ARSDailyID", packageOf(data.resolve("cfg/weps_ws.cfg")));

        download(true, "NRCS_pre_release");
        assertEquals("NRCSPrerelID", packageOf(data.resolve("cfg/weps_ws_nrcs.cfg")));

        // ARS_release matches no served package, and a JSONException is expected.
        assertThrows(JSONException.class, () -> download(false, "ARS_release"));
    }

    @Test
    void crlmodZipsStayPackedAndEntriesOutsideAreRefused() throws Exception {
        TestData.zip(tmp.resolve("inner.zip"), "x.txt", "x");
        byte[] inner = Files.readAllBytes(tmp.resolve("inner.zip"));
        // crlmod.zip holds two inner zips. After the download, CRLMOD4_crops.zip must still be
        // present, and x.txt, which both inner zips contain, must be present too.
        Path outer = TestData.text(server.resolve("NRCSDailyID/crlmod/crlmod.zip"), "");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(outer))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("CRLMOD4_crops.zip"));
            zip.write(inner);
            zip.putNextEntry(new java.util.zip.ZipEntry("soils.zip"));
            zip.write(inner);
        }
        CsipDownloadInterface cdi = download(true, "NRCS_daily");

        assertTrue(Files.exists(data.resolve("crlmod/CRLMOD4_crops.zip")));
        assertTrue(Files.exists(data.resolve("crlmod/x.txt")));

        // An entry named ../escaped.txt must make unzip throw and write nothing outside the
        // target.
        File evil = TestData.zip(tmp.resolve("evil/evil.zip"), "../escaped.txt", "x").toFile();
        assertThrows(IOException.class, () -> cdi.unzip(evil));
        assertFalse(Files.exists(tmp.resolve("escaped.txt")));
    }

    @Test
    void unknownEndpointIsRefused() {
        // With the endpoint stopped first, the download must fail with an IOException.
        runner.stopRunningData();
        assertThrows(IOException.class, () -> download(true, "NRCS_daily"));
    }

    @Test
    void configureServicePostsTheFolderSettings() throws Exception {
        // configureService on the handler url must return true. Posting an empty object to /c/conf
        // then returns the stored settings, whose two folders must lie under .weps/.csipTmp.
        assertTrue(WepsCsipUtil.configureService(url + CsipDataInstance.endpointExtData + "/d/dataHandler/1.1"));

        JSONObject settings = new WepsCsipClient().doPOSTJson(url + CsipDataInstance.endpointExtData + "/c/conf",
                new JSONObject());
        assertTrue(settings.getString("csip.dir").endsWith("/.weps/.csipTmp"));
        assertTrue(settings.getString("csip.bin.dir").endsWith("/.weps/.csipTmp/bin"));
    }

    @Test
    void stoppedEndpointNoLongerAnswers() throws IOException {
        // ping gives -1 when nothing answers and a value above -1 otherwise.
        assertTrue(WepsCsipUtil.ping(url + CsipDataInstance.endpointExtData, 2000) > -1);
        runner.stopRunningData();
        assertEquals(-1, WepsCsipUtil.ping(url + CsipDataInstance.endpointExtData, 2000));

        // a silent endpoint: each ping takes its whole timeout, which counts against the wait
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket accepts connections but never answers, so each ping waits out its 2
            // seconds. clientCheckConnect must still return false within 10 seconds.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> WepsCsipUtil.clientCheckConnect("http://localhost:" + silent.getLocalPort(), 2000)));
        }
    }
}
