/*
 * Starts the program. It configures log4j from an XML file and takes the serial port name from the
 * first argument. It then scans all arguments for flags that print usage or the version and exit,
 * set the terminal volume, switch on a Swing GUI, switch off communication or enable debug
 * logging. Timing and addressing values are read from a second XML file into a
 * ServerConfiguration. Unless communication is switched off, the port, that configuration, the
 * volume and the GUI and debug flags are handed to a new MainPort.
 */
package galrirex;

import java.io.File;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

import galrirex.comm.MainPort;
import galrirex.comm.ServerConfiguration;
import galrirex.gui.GUITool;

public class Main
{

    static private Logger logger = Logger.getLogger(Main.class);
    /**
     * Logged at startup and again when the version flag is given.
     */
    static private String version = "G1.4.13";
    /**
     * Stays null when no arguments are given, and in that case it is passed to MainPort as null.
     */
    static private String comPort ;
    
    /**
     * Kept as "-1" when no volume flag is present. Otherwise it holds the raw text after '=',
     * unparsed, so "-s=abc" passes on "abc".
     */
    static private String volume = "-1";
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        // nastaveni log4j pomoci XML
        DOMConfigurator.configure("src/galrirex/setting/log4j.xml");
        logger.info("Startuji Universal Router ve verzi " + version + " ...");
        try
        {
            // The first argument is taken as the port whatever it is, even a flag. With no
            // arguments the index error is caught here, usage is printed and comPort stays null.
            comPort = args[0];            
        }
        catch (Exception e)
        {
            printUsage();
            logger.error("Nebyl definovan zadny komunikacni port. Pouziji vychozi nastaveni");
        }
        // Help prints the usage text and exits.
        if ((findArgs(args,"--help") > -1) || (findArgs(args,"-h") > -1))
        {
            if (args.length > 0)
            {
                printUsage();
            }
            // Exits with status 0 before the configuration file is read, so neither the GUI nor
            // communication starts.
            System.exit(0);
        }
        if ((findArgs(args,"--version") > -1) || (findArgs(args,"-v") > -1))
        {
            logger.info("Program GalriRex ve verzi " + version);
            logger.info("Koncim program GalriRex...");
            System.exit(0);
        }
        if ((findArgs(args,"--setvol=") > -1) || (findArgs(args,"-s=") > -1))
        {
            // The long form is searched first, and "-s=" is used only when it is absent. Example:
            // with args {"COM1","-s=5"}, "--setvol=" gives -1, so ind becomes 1 and volume becomes
            // "5".
            int ind = findArgs(args,"--setvol=");
            if (ind < 0)
            {
                ind = findArgs(args,"-s=");
            }
            // hodnota za znakem '='
            volume = args[ind].substring(args[ind].indexOf('=') + 1);
        }
        // Defaults: communication on, no GUI, no debug logging, each changed only by its flag
        // below.
        boolean urComm = true;//zapnuta komunikace
        boolean guiTool = false;//vychozi je spouzteni bez gui
        boolean debug = false;
        if ((findArgs(args,"--guitool") > -1) || (findArgs(args,"-g") > -1))
        {
            try
            {
                // Set before any GUITool window is built. If the Windows look and feel cannot be
                // loaded, Swing keeps its default.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            }
            catch (Exception e)
            {
                logger.debug("WindowsLookAndFeel neni k dispozici, zustane metal");
            }
            guiTool = true;//zapina gui
        }
        if ((findArgs(args,"--nocomm") > -1) || (findArgs(args,"-n") > -1))
        {
            logger.info("********Bez komunikace********");
            urComm = false;//vypina komunikaci
        }
        if ((findArgs(args,"--debug") > -1) || (findArgs(args,"-d") > -1))
        {
            logger.info("Zapínám debugování všech událostí");
            debug = true;
        }
        //Nastaveni parseru za ucelem nacteni konfiguracnich xml parametru systemu
        
        logger.debug("Zaciname prenaset");
        // Non-validating reader. It drops comments and whitespace-only text, so getText on each
        // element returns just the value.
        SAXReader confReader = new SAXReader(false);
        confReader.setIgnoreComments(true);
        confReader.setStripWhitespaceText(true);
        File confFile = new File("src/galrirex/setting/conf.xml");
        Document confXML;
        try
        {
            confXML = confReader.read(confFile);
            // Every value comes from a child element of the root except instanceNumber and
            // serverAddress, which are attributes of the root itself. serverAddress must fit in a
            // byte (-128..127). A number that fails to parse or a missing element raises an
            // exception that is not a DocumentException, so the catch below does not handle it.
            ServerConfiguration sConf = new ServerConfiguration(
                            Integer.valueOf(confXML.getRootElement().element("afterRTSTrueTime").getText()),
                            Integer.valueOf(confXML.getRootElement().element("afterRTSFalseTime").getText()),
                            Integer.valueOf(confXML.getRootElement().element("afterCallSendTime").getText()),
                            Integer.valueOf(confXML.getRootElement().element("afterDataSendTime").getText()),
                            Integer.valueOf(confXML.getRootElement().element("beforeReadTime").getText()),
                            Integer.valueOf(confXML.getRootElement().element("cycleTime").getText()),
                            Integer.valueOf(confXML.getRootElement().element("printer").getText()),
                            Integer.valueOf(confXML.getRootElement().element("resetAfter").getText()),
                            Integer.valueOf(confXML.getRootElement().element("maxIncommingLength").getText()),
                            confXML.getRootElement().element("defaultPort").getText(),
                            Integer.valueOf(confXML.getRootElement().attributeValue("instanceNumber")),
                            Long.valueOf(confXML.getRootElement().element("timeSetInterval").getText()),
                            Byte.valueOf(confXML.getRootElement().attributeValue("serverAddress")));
            
            logger.info("Nastaveno cislo instance na " + sConf.getInstanceNumber());
            // Drops the parser and document references once the configuration object holds the
            // values.
            confReader = null;
            confFile = null;
            confXML = null;
            
            if(guiTool)
            {
                // The GUI runs on its own thread, so the main thread goes on to construct MainPort
                // without waiting for it.
                new Thread(new GUITool()).start();
            }
            if(urComm)
            {
                new MainPort(comPort, sConf, volume, guiTool, debug);
            }
        }
        catch (DocumentException ex)
        {
            // On a read failure main ends here, and neither the GUI nor MainPort is started.
            logger.error("Chyba pri nacitani nastaveni", ex);
        }
    }
    
    /**
     * Writes to standard output rather than the log. It is called both when no port argument
     * exists and for the help flag.
     */
    private static void printUsage()
    {
        System.out.println("-----------------------------");
        System.out.println("Pro spusteni programu zadejte port '/dev/ttySO','COM1'");
        System.out.println("-h --help                   napoveda ke spusteni programu GalriRex");
        System.out.println("-v --version                vypsani verze programu");
        System.out.println("-n --nocomm                 spusteni bez vlastni komunikace");
        System.out.println("-g --guitool                spusteni UR v grafickem modu (GUITool)");
        System.out.println("-d --debug                  Krome systemovych debug hlasek se loguji take vsechny vyzvy");
        System.out.println("-s=[0-9] --setvol=[0-9]     nastaveni hlasitosti na vsech terminalech");
        System.out.println("-----------------------------");
    }

    /**
     * Returns the index of the first argument that equals arg ignoring case, or that starts with
     * arg (a case-sensitive prefix), and -1 if none does. That prefix match lets "--setvol=" find
     * "--setvol=7". Example: {"COM1","-g"} with "-g" gives 1, and with "--nocomm" gives -1.
     */
    private static int findArgs(String args[], String arg)
    {
        for (int i = 0;i < args.length;i++)
        {
            if (args[i].equalsIgnoreCase(arg) || (args[i].startsWith(arg)))
            {
                return i;
            }
        }
        return -1;
    }
}
