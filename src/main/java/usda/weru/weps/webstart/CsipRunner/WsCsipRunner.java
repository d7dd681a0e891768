package usda.weru.weps.webstart.CsipRunner;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import usda.weru.bootstrap.boot.WepsCsipUtil;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/**
 * Runs a local WEPS data endpoint (a CsipDataInstance) on localhost, e.g. to install from a medium.
 */
public class WsCsipRunner {

    protected CsipDataInstance dataInstance;

    /**
     * Starts a data endpoint serving the folder on the port of the url, and returns once it answers.
     */
    public void runDataEndpoint(String dataDirName, String url) {
        try {
            dataInstance = new CsipDataInstance(dataDirName, new URL(url).getPort());
            dataInstance.start();
            if (!WepsCsipUtil.clientCheckConnect(url + CsipDataInstance.endpointExtData, 30000)) {
                Logger.getLogger(WsCsipRunner.class.getName()).log(Level.SEVERE, "data endpoint does not answer: " + url);
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(WsCsipRunner.class.getName()).log(Level.SEVERE, "bad data endpoint url: " + url, ex);
        } catch (IOException ex) {
            Logger.getLogger(WsCsipRunner.class.getName()).log(Level.SEVERE, "unable to start data endpoint: " + url, ex);
        }
    }

    /** Stops the data endpoint, if one runs. */
    public void stopRunningData() {
        if (dataInstance != null) {
            dataInstance.stop();
            dataInstance = null;
        }
    }
}
