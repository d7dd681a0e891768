package usda.weru;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Data folders for the tests, laid out as the data endpoint serves them. */
public class TestData {

    /** Writes a text file, making its folder. */
    public static Path text(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a zip of (entry name, text) pairs, making its folder. */
    public static Path zip(Path file, String... nameText) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameText[i]));
                zip.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** The config text the packages hold, naming the endpoint; the package name is kept as "package". */
    public static String cfg(String endpoint, String packageName) {
        return "CD-SC-dataHandler-endpoint=" + endpoint + "\n"
                + "CD-WS-UpdateFreq=15\n"
                + "package=" + packageName + "\n"
                + "CD-projects\\ path=%user.home%/Projects\n"
                + "CD-default\\ runs\\ location\\ Template=%project.directory%/Runs\n"
                + "CD-local_cropres_folder=%user-directory-in-home%/LocalDB/crops\n"
                + "CD-shared_cropres_folder=%user-directory-in-home%/SharedDB/crops\n"
                + "CD-local_man_folder=%user-directory-in-home%/LocalDB/man\n"
                + "CD-local_oper_folder=%user-directory-in-home%/LocalDB/operations\n"
                + "CD-LocalSoilDBLocation=%user-directory-in-home%/LocalDB/soil\n"
                + "CD-LocalSDMDBLocation=%user-directory-in-home%/LocalDB/soil/SDM\n"
                + "CD-management\\ skeleton=%user-directory-in-home%/LocalDB/skel\n";
    }

    /**
     * A data folder: version.txt, ARSDailyID (revision.txt, cfg/cfg.zip), NRCSDailyID (cfg/cfg.zip
     * with the nrcs and nrcs_dev configs, tables/tables.zip holding a %20 name) and NRCSPrerelID.
     */
    public static Path dataFolder(Path dir, String version, String endpoint) throws IOException {
        text(dir.resolve("version.txt"), version + "\n");
        text(dir.resolve("ARSDailyID/revision.txt"), "revision 1\n");
        zip(dir.resolve("ARSDailyID/cfg/cfg.zip"), "weps_ws.cfg", cfg(endpoint, "ARSDailyID"));
        zip(dir.resolve("NRCSDailyID/cfg/cfg.zip"), "weps_ws_nrcs.cfg", cfg(endpoint, "NRCSDailyID"),
                "weps_ws_nrcs_dev.cfg", cfg(endpoint, "NRCSDailyID"));
        zip(dir.resolve("NRCSDailyID/tables/tables.zip"), "Crop%20Table%28a%29.txt", "crops");
        zip(dir.resolve("NRCSPrerelID/cfg/cfg.zip"), "weps_ws_nrcs.cfg", cfg(endpoint, "NRCSPrerelID"));
        return dir;
    }

    /** A url on a free localhost port. */
    public static String freeUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }
}
