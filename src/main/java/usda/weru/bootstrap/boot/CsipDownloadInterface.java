package usda.weru.bootstrap.boot;

import csip.Client;
import csip.utils.JSONUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import weps.ws.csipInterface.downloader.wepsDownloadDialogIf;

/**
 * Downloads the WEPS data packages from a CSIP DataHandler service.
 *
 * NOTE: prior to calling doDownload(), a check should be made for update status
 * using the method checkLocalDownloadVersion().
 *
 */
public class CsipDownloadInterface {

    protected String serverUrl;

    protected String destDirName;
    protected File destDir;

    protected final Client client;
    protected static Logger clientLog;
    protected final int checkConnectTime = 200;

    protected final String csipVerFileName;
    protected File verFile;			// target version file
    protected String versionStr;		// value found in version file
    protected String workingDirName;

    protected boolean isNRCSmode;
    protected String CsipUrlProtocol;

    protected String bootBuildName;
    protected String dataVerTypeName;
    protected String wepsWsDataDirName;
    protected String wepsWsDataBaseDirName;

    protected String[] ZipNamePrefixesToSkip = {"CRLMOD4"};	// Do not unzip these!!
    
    public CsipDownloadInterface(String endPoint, String destDirName, String DataDirName, String DataBaseDirName) throws IOException {
	this.destDirName = destDirName;
	this.destDir = new File(destDirName);
        this.wepsWsDataDirName = DataDirName;
        this.wepsWsDataBaseDirName = DataBaseDirName;

	clientLog = Logger.getLogger("CsipDownLoader");
	client = new Client(clientLog);
	csipVerFileName = "csip-weps-data-version.txt";
	verFile = null;
	versionStr = null;
	workingDirName = null;

	CsipUrlProtocol = WepsCsipUtil.getUrlProtocol(endPoint);

	if(!endPoint.contains("d/dataHandler")){
	    String newEndpoint = "";
	
	    try {
		JSONArray resJson = new JSONArray(client.doGET(endPoint));

		for (int i = 0; i < resJson.length(); i++) {
		    JSONObject resObj = resJson.getJSONObject(i);
		    if (resObj.getString("name").startsWith("WEPS-DataHandler") && resObj.getString("version").startsWith("1.1")) {
			newEndpoint = resObj.getString("service_url");
			break;
		    }
		}
	    } catch (Exception ex) {
		clientLog.log(Level.SEVERE, " CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:" + endPoint, ex);
	    }

	    if (newEndpoint.length() < 1) {
		throw new IOException("CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:" + endPoint);
	    }
	    newEndpoint = newEndpoint.replace("//d", "/d");
	    endPoint = newEndpoint;

	    if (CsipUrlProtocol != null) { endPoint = CsipUrlProtocol + WepsCsipUtil.stripUrlProtocol(endPoint);}
	}

	serverUrl = endPoint;
	isNRCSmode = false;
    }


    public void setNRCSMode() {isNRCSmode = true;}


    public String getVersionStr(){ return versionStr;}


    /**
     * perform the complete CSIP module download and update from the server
     *
     */
    public void doDownload(wepsDownloadDialogIf dlgIf) throws Exception {
	doDownload(dlgIf, null, null);
    }


    // for non gui-based call (i.e., hub install)
    public void doDownload() throws Exception {
	doDownload(null, null, null);
    }


    public void doDownload(wepsDownloadDialogIf dlgIf, JTextArea jta, String buildName) throws Exception {

	File packageFile;

	String[] names = new String[1];

	// default names for drop-down selectable build:

	bootBuildName = "ARS_daily";
	dataVerTypeName = "Daily";
	if (buildName != null) {
	    bootBuildName = buildName;
	    if (buildName.contains("_daily")) {
		dataVerTypeName = "Daily";
	    } else if (buildName.contains("_pre_release")) {
		dataVerTypeName = "Prerel";
	    } else if (buildName.contains("_release")) {
		dataVerTypeName = "Release";
	    } else { // just use defaults
                bootBuildName = "ARS_daily";
                dataVerTypeName = "Daily";
	    }
	}

	try {

	    // Include version record indicating in-process download...
	    putTempLocalDownloadVersionFile();

	    if (dlgIf != null) { // initialize - and display Speed-based time est  
		dlgIf.setProgress(0);
		dlgIf.setProgressIndeterminate(false);
		// download a test file to measure the download speed
		String testFileName;
		if (serverUrl.contains("dataHandler/1.0")) {
		    testFileName = "Daily/ARS/tables/tables.zip";	
		    dlgIf.startSpeedTimer();
		    downloadFile(destDir, "tables/tables.zip", "tables", "ARSDailyID");
		    File testFile = new File(destDir, "tables/tables.zip");
		    dlgIf.stopSpeedTimer(testFile.length());
		    FileUtils.deleteDirectory(testFile.getParentFile());
		} else {
		    testFileName = "revision.txt";
		    dlgIf.startSpeedTimer();
		    int iterate=4;
		    for(int i=0;i<iterate;i++){
			downloadFile(destDir, testFileName, "", "ARSDailyID");
		    }
		    File testFile = new File(destDir, testFileName);
		    dlgIf.stopSpeedTimer(testFile.length()*iterate);		    
		}
	    }

	    // create Packages command, and get a list of all available packages/resourceIDs
	    JSONObject serviceParms = loadParmsForPackagesCmd();

	    JSONObject serviceResult = client.doPOST(serverUrl, serviceParms, new File[0]);
	    JSONObject packageObj = parsePackagesRes(serviceResult);// this is called  to Parse the packages and to lookup the correct package
	    String packageId = packageObj.getString("resourceID");//searches for the attribute ("resourceID") that is unique to each package
	    String packageName = packageObj.getString("packageName");//searches for the attribute (here "packageName") that is unique to each package

	    // create listPackageFiles command, and get a list of all files associated with the package resource
	    serviceParms = loadParmsForListPackageFiles(packageId);

	    serviceResult = client.doPOST(serverUrl, serviceParms, new File[0]);
	    JSONArray resultSubset = serviceResult.getJSONArray("result").getJSONObject(0).getJSONArray("value");// the list of files is in the value attribute of the first result
	    String[][] packageInfo = parsePackageNames(resultSubset); // get all the names and give something to iterate over

	    if (dlgIf != null) {
		// set progress bar to number of packages in list:
		dlgIf.setProgressMax(packageInfo.length);
		dlgIf.appendMsgTxt("Downloading " + packageInfo.length + " data packages\n");
		dlgIf.appendMsgTxt("Destination: " + destDirName + "\n");
	    }

	    // Now a repetitive loop to get the requested packages
	    int i = 0;
	    String typeStr = isNRCSmode ? "NRCS" : "ARS";
	    String basePackageZipName = typeStr + dataVerTypeName + ".zip";

	    for (i = 0; i < packageInfo.length; i++) {//here the program loops over all the files in the package that is required and builds the final download directory structure for each
		if (dlgIf != null) {
		    dlgIf.setProgress(i + 1);
		}
		if (packageInfo[i][0].length() != 0) {

		    // clean out the destination dir before the download to prevent orphaned files
		    String csipPackageName = packageInfo[i][0];
                    File currentDownloadDir = new File(destDir, csipPackageName);
                    try {
                        FileUtils.deleteDirectory(currentDownloadDir);
                    } catch (IOException ex) {
                        clientLog.log(Level.WARNING, "Could not clean install dir:" + currentDownloadDir + " but install continuing.");
                        clientLog.log(Level.WARNING, "Usual cause of this error is another instance of the WEPS program running concurrently");
                    }

		    packageFile = new File(destDir.getPath(), packageInfo[i][2]);// the full path of the downloaded package file
		    System.out.println("Downloading for package:" + packageInfo[i][1]);
		    if (dlgIf != null) {
			dlgIf.appendMsgTxt("Downloading for package:" + packageInfo[i][1] + "\n");

		    }

		    names[0] = packageInfo[i][2];	// this is the top level reference to the main file in the package (usually zip except for stationFile)

		    downloadPackage(destDir, names, csipPackageName, packageId, dlgIf);

		    if (packageFile.getName().endsWith(".zip")) {
			System.out.println("unpacking:" + packageFile.getPath());
			if (dlgIf != null) {
			    dlgIf.appendMsgTxt("Unpacking zip file:" + packageFile.getPath() + "\n");

			}
			unzip(packageFile);//Unzip the .zip packages for the package and continue on packaging
			packageFile.delete();
			stripAfterUnzip(packageFile.getParentFile());
		    } else {
			stripFileName(packageFile);

		    }
		}
	    }

	    // Update the version record to reflect correct version ...
	    putFinalLocalDownloadVersionFile();

	    if (dlgIf != null) {
		dlgIf.setProgressComplete();
	    }

	    createLibDir();
	} catch (Exception ex) {
	    clientLog.log(Level.SEVERE, "Error in doDownload", ex);
	    throw ex;	// rethrow
	}
    }

    
    private void createLibDir(){
        String libDirName = wepsWsDataDirName + "/lib";
        libDirName = libDirName.replaceAll("//", "/");
        System.err.println("libDirName: " + libDirName);
        File libDir = new File(libDirName);
        if(!libDir.exists()){
            System.out.println("Making the lib directory");
            libDir.mkdirs();
        }
    }


    //**************************************************************************	
    // protected methods
    //**************************************************************************
    
    //**************************************************************************
    // loadParmsForGetFileCmd
    // 
    // intent: Load the parameters required for the client to obtain a specific 
    //	resource file for download
    //
    //**************************************************************************
    protected JSONObject loadParmsForGetFileCmd(String fileName, String packageId) throws JSONException {
	JSONArray jsonParmsArr;
	JSONObject modelParms;

	//An array is used here because each item is to have more than one attribute in the Json file
	jsonParmsArr = new JSONArray().put(new JSONObject().put("name", "dataRequest").put("value", "getPackageFile"));
	jsonParmsArr.put(new JSONObject().put("name", "packageId").put("value", packageId));
	jsonParmsArr.put(new JSONObject().put("name", "fileName").put("value", fileName));

	modelParms = new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);

	return modelParms;
    }


    //**************************************************************************
    // loadParmsForPackagesCmd
    // 
    // intent: Load the parameters required for the client to acquire the list 
    //	of packages from the CSIP server
    //
    //**************************************************************************
    protected JSONObject loadParmsForPackagesCmd() throws JSONException {
	JSONArray jsonParmsArr;
	JSONObject modelParms;

	jsonParmsArr = new JSONArray().put(new JSONObject().put("name", "dataRequest").put("value", "listAllPackages"));

	modelParms = new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);

	return modelParms;
    }


    //**************************************************************************
    // loadParmsForListPackageFiles
    // 
    // intent: Load the parameters required for the client to acquire the list 
    //	of files in a resource package from the CSIP server
    //
    // NOTE: packageId contains the uuid of the package to retrieve file list from
    //
    //**************************************************************************
    protected JSONObject loadParmsForListPackageFiles(String packageId) throws JSONException {
	JSONArray jsonParmsArr;
	JSONObject modelParms;

	jsonParmsArr = new JSONArray().put(new JSONObject().put("name", "dataRequest").put("value", "listPackageFiles"))
		.put(new JSONObject().put("name", "packageId").put("value", packageId));

	modelParms = new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);

	return modelParms;
    }


    //**************************************************************************
    // parsePackagesRes
    // 
    // intent: Parse the client CSIP data and obtain the package Id
    // precondition: a client CSIP data handler listAllPackages result has been
    //	    obtained
    // postcondition: compares the requested build parms to the CSIP datahandler
    //	result listing and returns the matching package object
    //
    //**************************************************************************
    protected JSONObject parsePackagesRes(JSONObject serviceResult) throws JSONException {
	JSONObject packageObj = null;
	String srchStr = isNRCSmode ? "NRCS" : "ARS";
	JSONArray packages = serviceResult.getJSONArray("result").getJSONObject(0).getJSONArray("value");

	for (int idx = 0; idx < packages.length(); idx++) {
	    packageObj = packages.getJSONObject(idx);
	    String packageName = packageObj.getString("packageName");

	    if (packageName.contains(dataVerTypeName) && packageName.contains(srchStr)) {
		break;
	    } else {
		packageObj = null;
	    }
	}

	if (packageObj == null) {
	    throw new JSONException("No matching package found to download");
	}

	return packageObj;
    }


    //**************************************************************************
    // parsePackageNames
    // 
    // intent: Parse the client CSIP data and return a String array
    // precondition: a client CSIP data handler list package files has been obtained
    // postcondition: returns a String [][] of packages and their file names
    //
    //**************************************************************************
    protected String[][] parsePackageNames(JSONArray serviceResult) throws JSONException {
	ArrayList<String[]> result = new ArrayList<String[]>();
	for (int idx = 0; idx < serviceResult.length(); idx++) {
	    JSONObject tObj = serviceResult.getJSONObject(idx);
	    String[] tStrArr = new String[3];

	    String fileName = tObj.getString("value");
	    File file = new File(fileName);
	    String parentFileName = file.getParent();
	    parentFileName = ((parentFileName == null) ? "" : (new File(parentFileName)).getName());

	    tStrArr[0] = parentFileName;
	    tStrArr[1] = file.getName();
	    tStrArr[2] = fileName;
	    result.add(tStrArr);
	}
	String[][] ret = new String[0][0];	// The sizing string is not used
	ret = result.toArray(ret);
	return ret;
    }

    //*****************************************************************
    // downloadPackage
    //
    // NOTE: Method that takes the list of file names and does one
    //		request per file
    //*****************************************************************

    public void downloadPackage(File destDirBase, String[] names, String dirName,
	    String packageId, wepsDownloadDialogIf dlgIf) throws Exception {

	try {
	    int i = names.length;

	    for (String fileToDownload: names) {
		if (dlgIf != null) {
		    dlgIf.startSpeedTimer();
		}

		// one file per request
		downloadFile(destDirBase, fileToDownload, dirName, packageId);

		if (dlgIf != null) {
		    long fsize = new File(destDirBase, fileToDownload).length();
		    dlgIf.stopSpeedTimer(fsize);
		}

		// print some info...
		if (i % 200 == 0) {
		    System.out.printf("\n %d files remaining ", i);
		}
		i--;
		if (i % 10 == 0) {
		    System.out.print(".");
		}

		if (Thread.interrupted()) {
		    System.err.println("Interrupt found in doDownload");
		    throw new Exception("downloadPackage: Interrupt found in doDownload");
		}
	    }
	    System.out.println("");
	} catch (Exception ex) {
	    clientLog.log(Level.SEVERE, "Server download call failed", ex);
	    throw ex;
	}
    }


    // Downloads one file, however the serviceParms is still an array as it's
    // constructed from a general-purpose method for use with a variety of file names
    protected void downloadFile(File destDirBase, String fileName, String packageName, String packageId) throws Exception {
	JSONObject serviceParms = loadParmsForGetFileCmd(fileName, packageId);
	JSONObject serviceResult = client.doPOST(serverUrl, serviceParms, new File[0]);

	// note: destDirBase is destDir; the file is stored below it under fileName
	getCsipDownloadResults(serviceResult, destDirBase, client, fileName);
    }



    protected void getCsipDownloadResults(JSONObject resp, File resultFolder, Client client, 
					    String fileName) throws Exception {
	// the result array of the service response
	JSONArray arr = resp.getJSONArray("result");

	// map the result entries by name
	Map<String, JSONObject> rmap = JSONUtils.preprocess(arr);

	for (String key : rmap.keySet()) {
	    JSONObject val = rmap.get(key);
	    String url = val.getString("value");// the value of a result entry is the download URL
	    if (url == null) {
		throw new Exception("Expecting file in result: " + key);
	    }
	    // only download entries whose value is a URL of a result file
	    if (url.startsWith("http") && url.contains("/q/") && url.endsWith(key)) {
		// make sure the result folder exists
		if (!resultFolder.exists()) {
		    resultFolder.mkdirs();
		}

		// replace the URL protocol with the one of the endpoint, if any
		if (CsipUrlProtocol != null) {url = CsipUrlProtocol + WepsCsipUtil.stripUrlProtocol(url); }	

		// 1) allocate a file...
		File outFile = new File(resultFolder, fileName);

		client.doGET(url, outFile);
		if (!outFile.exists()) {throw new Exception("Missing output file: " + key);}
	    }
	}
    }  		    


    // traverses the whole tree to unzip nested zip files and clean up file names
    protected class ZipFileVisitor extends SimpleFileVisitor<Path> {
	
	// Visit a Path and modify if needed.
	@Override
	public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
	    if (filePath.toString().endsWith(".zip")) {
		unzip(filePath.toFile());
	    } else {
		stripFileName(filePath.toFile());
	    }
	    return FileVisitResult.CONTINUE;
	}

	// Remove the directories whose names still hold substitution codes;
	// their files have been moved to the unsubstituted names
	@Override
	public FileVisitResult postVisitDirectory(Path dirPath, IOException exc) throws IOException {
	    if (exc != null) {	// an error happened
		throw exc;	// re-throw
	    }
	    String name = dirPath.getFileName().toString();
	    if(nameNeedsSubstitute(name)){
		try {
		    Files.delete(dirPath);
		} catch (IOException ex) {
		    clientLog.log(Level.WARNING, "Could not clean install dir:" + dirPath + " but install continuing.");
		    clientLog.log(Level.WARNING, "Usual cause of this error is another instance of the WEPS program running concurrently");
		}
	    }

	    return FileVisitResult.CONTINUE;
	}
    }


    protected void stripAfterUnzip(File file) throws Exception {
	try{
            Files.walkFileTree(file.toPath(), 
				new ZipFileVisitor());
	}catch(IOException ex){
            clientLog.log(Level.SEVERE, "Error in stripAfterUnzip", ex);
            throw ex;	// rethrow
	}
    }


    protected void stripFileName(File file) throws IOException {
	String name = file.getPath();

	if(nameNeedsSubstitute(name)){	// fix file names [if needed]
	    name = unSubstituteNameStr(name);

	    File parent = new File(name).getParentFile();
	    if(!parent.exists()){ parent.mkdirs();}
	    try{
		Files.move(file.toPath(),new File(name).toPath(),StandardCopyOption.REPLACE_EXISTING);
	    }catch(IOException ex){
                clientLog.log(Level.SEVERE, "Renaming FAILED: from:"  + file.getPath() + " to:" + name, ex);
                throw ex;
	    } 
	}
    }


    // true if the name holds an escaped space or parenthesis
    protected boolean nameNeedsSubstitute(String name) {
	return (name.contains("%20") | name.contains("%28") | name.contains("%29"));
    }


    protected String unSubstituteNameStr(String name) {
	if (name.contains("%20")) {
	    name = name.replace("%20", " ");
	}
	if (name.contains("%28")) {
	    name = name.replace("%28", "(");
	}
	if (name.contains("%29")) {
	    name = name.replace("%29", ")");
	}
	return name;
    }


    //**************************************************************************
    // updating methods  
    // 
    // intent: provide methods to determine and report the status of the local
    //	database for later updating purposes
    //***************************************************************************


    /**
     * This callable method checks the local directory for the csip-weps-data-version 
     * file and compares the revision in this file to that supplied by the Server 
     * connection string passed to DownloadInterface() during instantiation.
     * 
     * Method will return true should the local dir read the same, and false if 
     * not or if a server connection cannot be made.
     * 
     * Note: if this method is to be called, it should be called prior to 
     *	doDownload() - if is to be used with the updating scheme to
     *	prevent unnecessary replacement
     * 
     * @return boolean true if data version is online, and false for either update
     *	availability or when online is n/a.
     * 
     */
    public boolean checkLocalDownloadVersion(){
	boolean ret = false;

	JSONObject serviceResult;

	try{
	    // obtain data version from online
	    String res = client.doGET(serverUrl);
	    serviceResult = new JSONObject(res);
	    // Read the version string of the server endpoint
	    JSONObject metaObj = serviceResult.getJSONObject("metainfo");
	    versionStr = metaObj.getString("version");
	    // parse the version string for the data version
	    versionStr = versionStr.substring(versionStr.indexOf("data version:")+13);

	    // read in the local file and compare to the version string 
	    workingDirName = "dataHandler";	    
	    verFile = new File(destDirName+"/"+workingDirName, workingDirName+"."+csipVerFileName);
	    if(verFile.exists()){		// stored version file exists
		BufferedReader reader = new BufferedReader(new FileReader(verFile));
		String existingVer = reader.readLine();
		reader.close();
		// compare with version string read in 
		if(existingVer.contains("CSIP DataHandler: v "+versionStr)){
		    ret=true;
		    System.out.printf("Directory %s is update with the server (%s)\n",workingDirName, serverUrl);
		    System.out.printf(" version string: (%s)\n",versionStr);
		}
	    }
	}catch(Exception ex){
            clientLog.log(Level.SEVERE, "checkLocalDownloadVersion error", ex);
	}
	return ret;
    }

    /**
     * Put a new CSIP DataHandler version File with appended extension 
     * denoting that download is in progress. This is intended to be used 
     * prior to doDownload() and will be renamed to the final version file
     * after download of new version complete.
     */

    protected void putTempLocalDownloadVersionFile(){
	JSONObject serviceResult;

	try{
	    // obtain data version from online
	    String res = client.doGET(serverUrl);
	    serviceResult = new JSONObject(res);
	    // Read the version string of the server endpoint
	    JSONObject metaObj = serviceResult.getJSONObject("metainfo");
	    versionStr = metaObj.getString("version");
	    // parse the version string for the data version
	    versionStr = versionStr.substring(versionStr.indexOf("data version:")+13);

	    // write the version string to the in-progress file
	    workingDirName = "dataHandler";
	    verFile = new File(destDirName+"/"+workingDirName, 
		workingDirName+"."+csipVerFileName+".inProgress");		
	    verFile.getParentFile().mkdirs();	    
	    verFile.createNewFile();
	    BufferedWriter writer = 
			new BufferedWriter(new FileWriter(verFile));
	    writer.write("CSIP DataHandler: v "+versionStr+"\n");
	    writer.flush();
	    writer.close();
	}catch(Exception ex){
            clientLog.log(Level.SEVERE, "putTempLocalDownloadVersionFile error", ex);
	}

    }

    /**
     * Rename (move) the "inprogress" file to the final filename 
     * This assumes that the prior put of the temporary file has already been done
     * before doDownload() . See putTempLocalDownloadVersionFile
     */
    protected void putFinalLocalDownloadVersionFile(){

	try{

	    workingDirName = "dataHandler";
	    verFile = new File(destDirName+"/"+workingDirName, workingDirName+"."+csipVerFileName);

	    Files.move(new File(verFile.getParentFile(),verFile.getName()+".inProgress").toPath(), 
					    verFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

	}catch(Exception ex){
            clientLog.log(Level.SEVERE, "putFinalLocalDownloadVersionFile error", ex);
	}
    }



    private static final int BUFF = 8192;

    public File unzip(File zip)
                               throws IOException  {
        return unzip(zip,zip.getParentFile());
    }


    public File unzip(File zip,
              File dir)
                       throws IOException {
	if(!validateUnzip(zip,dir)){ return dir;}
        ZipFile archive = new ZipFile(zip);
        Enumeration<? extends ZipEntry> e = archive.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            File file = entryFile(dir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();// create the dir
            } else {          // write the file
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                InputStream in = archive.getInputStream(entry);
                BufferedOutputStream out =
                        new BufferedOutputStream(new FileOutputStream(file));
                byte[] buffer = new byte[BUFF];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
                // fix date
                if (entry.getTime() != -1) {
                    file.setLastModified(entry.getTime());
                }
            }
        }
        archive.close();
        return dir;
    }

    private static File entryFile(File dir, String entryName) throws IOException {
        File file = new File(dir, entryName);
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = file.getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return file;
    }

    protected boolean validateUnzip(File zip,File dir){

	String zipFileName = zip.getName();
	// skip certain file names...
	for(String s: ZipNamePrefixesToSkip){
	    if(zipFileName.startsWith(s)){
                clientLog.log(Level.INFO, "Skipping unzip for:" + zipFileName);
                return false;
	    }
	}
	return true;
    }


}
