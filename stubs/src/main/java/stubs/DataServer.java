/*
 * Stand-in for the remote WEPS data server: runs the project's own WsCsipRunner (a local
 * CsipDataInstance) on a data folder until the process is stopped.
 */
package stubs;

import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

public class DataServer {

    /** Arguments: URL [data folder], e.g. http://localhost:8092 stubs/webstart/WebStartPackage */
    public static void main(String[] args) throws InterruptedException {
        String url = args.length > 0 ? args[0] : "http://localhost:8092";
        String folder = args.length > 1 ? args[1] : "stubs/webstart/WebStartPackage";
        new WsCsipRunner().runDataEndpoint(folder, url);
        System.out.println("Data server on " + url + " serving " + folder);
        Thread.currentThread().join();
    }
}
