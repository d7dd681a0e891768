/*
 * Reads a text file that lists one jar path per line, joins each line onto a codebase URL and
 * copies each URL's content into a local lib directory. install() first builds the whole URL list,
 * then calls installJar for each URL in list order. The two constructors differ only in how libDir
 * is chosen; the two-argument form also creates it. I/O errors are printed rather than thrown, so
 * one failed jar does not stop the others.
 */
package usda.weru.bootstrap.boot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Scanner;

public class JarInstaller
{
    private File jarList;
    private String codebase;
    private String libDir;

    public JarInstaller(String codebase, String jarList)
    {
        this.jarList = new File(jarList);
        this.codebase = codebase;
        System.out.println("Codebase: " + codebase);

        // The directory is fixed under the user's home; the three-argument constructor never
        // creates its libDir, so that directory must already exist or each write fails.
        this.libDir = System.getProperty("user.home") + "/AppData/Roaming/.weps/NRCS_daily/Data/lib";
        System.out.println("libDir: " + libDir);
        File libDirectory = new File(libDir);
        if (!libDirectory.exists())
        {
            System.err.println("Making the lib directory");
            libDirectory.mkdirs();
        }
    }

    public JarInstaller(String codebase, String jarList, String libDir)
    {
        this.jarList = new File(jarList);
        this.codebase = codebase;
        this.libDir = libDir;
    }
    
    public void install()
    {
        LinkedList<URL> urls = getInstallList();
        for (URL url : urls)
        {
            System.out.println("URL: " + url.getPath());
            installJar(url);
        }
    }

    private LinkedList<URL> getInstallList()
    {
        LinkedList<URL> urls = new LinkedList<>();
        try (Scanner sc = new Scanner(jarList))
        {
            while (sc.hasNextLine())
            {
                // Plain concatenation, so codebase needs a trailing slash: ".../WebStartGui/" +
                // "a.jar" gives ".../WebStartGui/a.jar". A malformed line throws an IOException
                // that ends the loop, keeping only the URLs read before it.
                urls.add(new URL(codebase + sc.nextLine() ));
                
            }
        } catch (IOException ioe)
        {
            System.err.println(ioe.getMessage());
        }
        return urls;
    }

    private void installJar(URL url)
    {
        try (BufferedInputStream in = new BufferedInputStream(url.openStream()))
        {
            String outURL = libDir + "/" + getURLEnd(url);
            // Collapses the doubled slash produced when libDir already ends with "/".
            outURL = outURL.replaceAll("//", "/");
            System.out.println("outURL: " +outURL);
            if (url.getPath().contains("NRCS_pre_release"))
            {
                outURL = outURL.replace("NRCS_daily", "NRCS_pre_release");
            }
            // The GUI jar goes one level above lib: ".../Data/lib/weps.gui-webstart.jar" becomes
            // ".../Data/weps.gui-webstart.jar".
            if (outURL.contains("weps.gui-webstart.jar"))
            {
                outURL = outURL.replace("/lib", "");
                outURL = outURL.replace("\\lib", "");
            }
            try (FileOutputStream fileOut = new FileOutputStream(outURL))
            {
                byte data[] = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(data, 0, 1024)) != -1)
                {
                    fileOut.write(data, 0, bytesRead);
                }
            } catch (IOException ioe)
            {
                new File(outURL).delete();     // no truncated jar is left behind
                throw ioe;
            }
        } catch (IOException ioe)
        {
            System.out.println("installJar IOError");
            System.err.println(ioe.getMessage());
        }
    }

    private static String getURLEnd(URL url)
    {
        String path = url.getPath();
        // If the path has no '/', lastIndexOf gives -1 and the whole path is returned; "/x/a.jar"
        // yields "a.jar".
        return path.substring(path.lastIndexOf('/') + 1);
    }
    
    
    public static void main(String[] args)
    {
        System.out.println("User dir: " + System.getProperty("user.home"));
         JarInstaller jarInstaller = new JarInstaller("https://downloads.example/wepstart/NRCS_daily/WebStartGui/", "F:/Data Files/weps.bootstrap/jars.txt", "C:/Users/sampleuser/AppData/Roaming/.weps/NRCS_daily/Data/lib");
        jarInstaller.install();
        
    }
}
