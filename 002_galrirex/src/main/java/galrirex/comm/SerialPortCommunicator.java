package galrirex.comm;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import galrirex.util.StringConvertor;

/**
 * Stara se o odesilani prikazu na serial port.
 * 
 * 
 */
public class SerialPortCommunicator {

    /** OutputStream for the port to be sent */
    static OutputStream outputStream;

    /** Flag for the serial port buffer emptiness */
    static boolean moutputBufferEmptyFlag = false;

    /** Class logger */
    static Logger logger = Logger
            .getLogger(SerialPortCommunicator.class);

    /** A port to be comminicated */
    private SerialPort serialPort;

    /** False for standard mode, true for debugging mode */
    private boolean debug = false;

    /**
     * Sets the port to communicate with
     */
    public SerialPortCommunicator(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    /**
     * Posle na vybrany seriovy port prikaz prave ve formatu sety znaku.
     * 
     * @param messageString
     *            zprava k odeslani
     */
    @Deprecated
    public boolean sendMessage(String messageString) {

        boolean succesfull = false;

        try
        {
            // If output-empty notification cannot be enabled, the whole JVM exits with status -1.
            serialPort.notifyOnOutputEmpty(true);
        } catch (Exception e)
        {
            logger.fatal("Error setting event notification", e);
            System.exit(-1);
        }

        if (debug == true)
            logger.debug("Posilam \"" + messageString + "\" na port "
                    + serialPort.getName());

        // Odeslani zpravy na port
        try
        {
            outputStream = serialPort.getOutputStream();
        } catch (IOException e)
        {
            logger.error("Nepodarilo se otevrit output stream", e);
            return false;
        }

        try
        {
            // The string is encoded with the platform default charset.
            outputStream.write(messageString.getBytes());
            succesfull = true;
        } catch (IOException e)
        {
            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
        }

        // Uvolnit heap space..
        messageString = null;
        try { outputStream.close(); } catch (IOException e) { logger.error("Nepodarilo se uzavrit output stream"); }

        return succesfull;
    }

    /**
     * Posle na vybrany seriovy port prikaz ve formatu pole bytu.
     * 
     * @param message
     *            zprava k odeslani
     */
    public boolean sendMessage(byte[] message) {

        boolean succesfull = false;

        // No output-empty notification here: MainPort handles only DATA_AVAILABLE, and on a port
        // without a line status register (a pty) the notification stops all port events.

        StringConvertor sc = new StringConvertor();

        if (debug == true)
            logger.debug("Posilam \"" + sc.toHexString(message) + "\" na port "
                    + serialPort.getName());

        // Odeslani zpravy na port
        try
        {
            // The stream is fetched anew and closed after every message. It is held in a static
            // field shared by all instances.
            outputStream = serialPort.getOutputStream();
        } catch (IOException e)
        {
            logger.error("Nepodarilo se otevrit output stream", e);
            return false;
        }

        try
        {
            outputStream.write(message);
            succesfull = true;
        } catch (IOException e)
        {
            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
        }

        // Uvolnit heap space..
        message = null;
        // Because the stream is closed here, each message needs its own getOutputStream() call
        // above.
        try { outputStream.close(); } catch (IOException e) { logger.error("Nepodarilo se uzavrit output stream"); }

        return succesfull;
    }

    /**
     * @return the debug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @param debug
     *            the debug to set
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
