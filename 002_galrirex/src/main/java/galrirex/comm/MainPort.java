package galrirex.comm;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

import galrirex.database.DBManager;
import galrirex.database.Router;
import galrirex.term.TerminalClasical;
import galrirex.term.TerminalCommonInterface;
import galrirex.term.TerminalDochazkaMarkTime;
import galrirex.term.TerminalInformacni;
import galrirex.term.TerminalMinutka;
import galrirex.term.TerminalObjednavka;
import galrirex.term.TerminalPevi;
import galrirex.term.TerminalVydej;
import galrirex.util.CrC;
import galrirex.util.StringConvertor;

/**
 * 
 * Zde bude obsazovan seriovy port, bude se zde resit komunikace na serializacni
 * I/O vrstve.
 * 
 * 
 */
public class MainPort implements SerialPortEventListener {

    /** Class logger */
    static Logger logger = Logger.getLogger(MainPort.class);

    /** A name of a port */
    static CommPortIdentifier portId;

    /** List of objects archiving information about port */
    static Enumeration portList;

    /** Object archiving information about serial port. */
    static SerialPort serialPort;

    /** Object for port/serial port configuration values */
    static PortConfiguration portConfigurator;

    /** Default port */
    private String defaultPort;

    /** Flag unlock communiucation with port */
    private boolean doCommunication = true;

    /** Database manager/communicator */
    private DBManager dbmanager;

    /** Prepare message for serial port */
    private Order composeOrder;

    /** Cast onto database router-object */
    private Router rt;

    /** Listen to serial port, process incomming data */
    private SerialPortCommunicator spc;

    /** Converter of several data types */
    private StringConvertor sc = new StringConvertor();

    /**
     * Make check-sums for data. If not correct, then communication is
     * interrupted!!
     */
    private CrC crc = new CrC();

    /** All known terminals in the system */
    private List<TerminalCommonInterface> terminals = new ArrayList<TerminalCommonInterface>();

    /** Maximal length of inputs input message */
    private int maxIncommingLength = 30;

    /** After how long dalai, after sending data, is inputStream read */
    int afterSendTime;

    /** Time after change of state of RTS from false to true */
    private int afterRTSTrueTime = 2;

    /** Time after change of state of RTS from true to false */
    private int afterRTSFalseTime = 2;

    /** Time to wait after call to terminal */
    private int afterCallSendTime = 3;

    /** Time to wait after send content to a slave */
    private int afterDataSendTime = 35;

    /** Time to wait between sending order to the terminal and receiving answer */
    private int beforeReadTime = 5;

    /** Time after which all active terminals are called */
    private int cycleTime = 35;

    /** Prijimaci proud */
    InputStream inputStream;

    /**
     * Search a serial port; if found, communication routine will start
     */
    public MainPort(
            String comPort,
            ServerConfiguration sConf, 
            String volume,
            boolean guiTool,
            boolean debug)
    {
        // Nastaveni komu posilat udaje
        defaultPort = sConf.getDefaultPort();
        // Only a name starting with "com", "COM" or "/dev/" overrides the configured port. Any
        // other value, including null, keeps the default from sConf.
        if (comPort != null
                && (comPort.startsWith("com") || comPort.startsWith("COM") || comPort.startsWith("/dev/")))
        {
            defaultPort = comPort;
        }
        comPort = null;

        // Every timing below is a pause in milliseconds handed to Thread.sleep. The values from
        // sConf replace the field defaults.
        afterRTSTrueTime = sConf.getAfterRTSTrueTime();
        afterRTSFalseTime = sConf.getAfterRTSFalseTime();
        afterCallSendTime = sConf.getAfterCallSendTime();
        afterDataSendTime = sConf.getAfterDataSendTime();
        beforeReadTime = sConf.getBeforeReadTime();
        cycleTime = sConf.getCycleTime();
        maxIncommingLength = sConf.getMaxIncommingLength();

        logger.info("Vytvarim komponenetu odpovednou za komunikaci s databazi");
        dbmanager = new DBManager();

        logger.info("Pouzivam casovani: " +
        		afterRTSTrueTime + "_" + afterRTSFalseTime + "_" + afterCallSendTime + "_" +
        		afterDataSendTime + "_" + beforeReadTime + "_" + cycleTime);

        logger.info("Nacitam adresy terminalu z databaze");
        rt = new Router(
                dbmanager,
                sConf.getInstanceNumber(),
                sConf.getResetAfter(),
                volume);
        
        // The order of this list matters: serialEvent finds a terminal by its position, which is
        // its address minus 17.
        terminals = rt.getTerminalAdresses();
        rt = null;

        logger.info("Staruji odesilatele pozadavku...");
        portConfigurator = new PortConfiguration();
        composeOrder = new Order(sConf.getserverAddress());

        logger.info("Nacitam globalni nastaveni programu...");
        GlobalSetting gs = new GlobalSetting(dbmanager);

        // All terminals share one DBManager and one GlobalSetting.
        Iterator<TerminalCommonInterface> it = terminals.iterator();
        while (it.hasNext()) {
            TerminalCommonInterface tci = it.next();

            tci.setDBManager(dbmanager);
            tci.setGlobalSetting(gs);
            tci.initialize();
            tci.setPrinter(sConf.getPrinter(), "/dev/lp0");
        }

        // If createPort reports no port, the constructor returns without polling. Otherwise it
        // stays in the loop below until doCommunication turns false.
        if (createPort() == true) {
            spc = new SerialPortCommunicator(serialPort);
            spc.setDebug(debug);
            
            // serialEvent then runs on the port's event thread, concurrently with this loop. The
            // terminal lock flag tells the loop that an answer is still being processed.
            try {
            	// Start listening to port events
                serialPort.addEventListener(this);
            } catch (TooManyListenersException e) {
                logger.error("Prilis mnoho posluchacu");
            }

            Calendar cal = Calendar.getInstance();

            // Each x-rounds, check existence of database
            int cycle = 0;

            // One pass sends one frame to every terminal in list order. It switches the line to
            // receive after each frame before moving on.
            while (doCommunication == true) {
            	cycle++;

            	// 0 if database not connected, otherwise database time when checked
                long isConnected = 1;

                // After 100 cycles check connection
                if (cycle % 100 == 0) {
                	// Because cycle is reset to 1 after a successful check, later checks come
                	// every 99 passes. After a failed check it keeps counting and checks again at
                	// the next multiple of 100.
                	Statement stm = dbmanager.getStatement();
                	ResultSet rs = null;
                	
                	// Read the database time; a failure means no connection
                	try {
                		rs = stm.executeQuery("SELECT NOW() as now");
						rs.first();

						// Local wall-clock millis; the clock set below adds the raw offset back.
						isConnected = rs.getTimestamp("now").getTime() - TimeZone.getDefault().getRawOffset();
						
						// Reset cycle
						cycle = 1;
						
						
					} catch (SQLException e) {
						// With isConnected at 0, every terminal in this pass gets the no-database
						// text at display positions 1 and 3.
						logger.debug("Neni spojeni s databazi");
						isConnected = 0;
					}
                	finally {
					    if (rs != null)
					    {
					    	try {
					    		rs.close();
					    	} catch (Exception ignore) {}
					    	
					    	rs = null;
					    }

				        // The ResultSet and Statement are closed on both paths, and errors while
				        // closing are ignored.
				        try { stm.close(); } catch(SQLException ignore) { }
				        stm = null;						
					}
                }

                it = terminals.iterator();
                while (it.hasNext()) {

                    TerminalCommonInterface tci = it.next();

                    if (isConnected == 0) {
                    	tci.getDisplay().setEXPosition("Neni databaze", 1);
                    	tci.getDisplay().setEXPosition("Neni databaze", 3);
					}
                    
                    // Nastaveni modulu pro vysilani
                    serialPort.setRTS(true);

                    // Cekani, nez je modul RS485 pripraven
                    try {
                        Thread.sleep(afterRTSTrueTime);
                    } catch (Exception e) {
                    }

                    // Three branches choose the frame for this terminal. A pending answer gets "I"
                    // with beeps. An idle terminal gets the clock "ET" or the sleep call "U". A
                    // terminal locked by serialEvent gets "Er" with a loading text. Only the last
                    // frame composed goes out through the shared send below. Display and volume
                    // frames are sent directly inside their branches.
                    if (tci.getHasAnswer() == true) {

                        afterSendTime = afterDataSendTime;

                        // Display is available with the device
                        if (tci.getHasTerminalDisplay() == true) {
                        	
                            // This fixed 35 ms pause follows each direct display frame, regardless
                            // of the configured afterDataSendTime.
                            int afterDisplaySet = 35;
                            byte[] payload;

                            // Terminal was requested to logout
                            if (tci.getDisplay().getLogout() == true) {
                                payload = new byte[] { 0x04 };
                                composeOrder.setOrder(tci.getAdress(), "Ek", payload);

                                // Logout the user
                                tci.getDisplay().setLogout(false);
                                // Delete all values
                                tci.getDisplay().nullDisplay();
                                // Display frames go out at once, each followed by its own pause,
                                // ahead of the answer frame composed below.
                                spc.sendMessage(composeOrder.getByteOrder());

                                // A uvici cas na odeslani na serial port
                                payload = null;
                                try {
                                    Thread.sleep(afterDisplaySet);
                                } catch (Exception e) {
                                }
                            }
                            
                            // Clear all values from display
                            if (tci.getDisplay().getClear() == true) {
                            	payload = new byte[] { 0x04 };
                            	composeOrder.setOrder(
                            			tci.getAdress(),
                            			"Ec",
                            			payload);
                            	
                            	tci.getDisplay().setClear(false);
                            	spc.sendMessage(composeOrder.getByteOrder());
                            	
                                // A uvici cas na odeslani na serial port
                                payload = null;
                                try {
                                    Thread.sleep(afterDisplaySet);
                                } catch (Exception e) {
                                }
							}

                            // Projit pozadavky displeje a psat na first-in first-out principlu
                            for (int i = 1; i <= tci.getDisplay().getDisplaySize(); i++) {
                                // Positions run from 1 to getDisplaySize(), and positions holding
                                // null are skipped.
                                if (tci.getDisplay().getEXPosition(i) != null) {

                                    payload = tci.getDisplay().getFinalizedEXPosition(i);
                                    composeOrder.setOrder(
                                            tci.getAdress(),
                                            "E",
                                            payload);
                                    payload = null;
                                    spc.sendMessage(composeOrder.getByteOrder());

                                    // A uvici cas na odeslani na serial port
                                    try {
                                        Thread.sleep(afterDisplaySet);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        if (debug) {
                            logger.debug("Posilam potvrzeni do terminal");
                        }

                        // Prepare beep for user
                        // It is designed by user segment, so each segment request for one beep. Each user has its segment
                        // Reserved interval for segments is 1-9
                        byte[] header = { 0x01, tci.getSegment(), 0x1, 0x5 };

                        // returnOrder holds 14 bytes: 4 for the header and 2 per beep. So at most
                        // 5 beeps fit, and a sixth would run past the array. Unused beep slots
                        // stay zero.
                        int numberBeeps;
                        // Segments 1 to 9 beep getMealBeep() times. Every other segment beeps
                        // once.
                        if (tci.getSegment() > 0 && tci.getSegment() < 10) {
                            numberBeeps = tci.getMealBeep();
                        } else {
                            numberBeeps = 1;
                        }

                        byte[] returnOrder = new byte[14];

                        System.arraycopy(header, 0, returnOrder, 0, header.length);
                        byte[] beepBuffer = new byte[2];
                        beepBuffer[1] = 1;
                        for (int ind = 0; ind < numberBeeps; ind++) {
                            // Every beep gets the same length, which serialEvent set from the
                            // processing result.
                            beepBuffer[0] = tci.getBeepLength();
                            System.arraycopy(beepBuffer, 0, returnOrder,
                                    header.length + ind * 2, 2);
                            logger.debug("Pridavam piskani");
                        }

                        composeOrder.setOrder(
                                tci.getAdress(),
                                "I",
                                returnOrder);
                        // Clearing the flag means the answer is composed once. The next pass takes
                        // the idle branches unless serialEvent sets the flag again.
                        tci.setHasAnswer(false);

                        header = null;
                        beepBuffer = null;
                        returnOrder = null;
                    } else if (tci.getLock() == false) {
                        // Uspavano. Zkontrolujeme, zda neni prestavena hlasitost
                        if (!tci.getVolume().equals("-1")) {
                            // "-1" marks that no volume change is pending. Resetting it after
                            // composing means the change is sent only once.
                            logger.info("Nastavuji hlasitost piskani");
                            composeOrder.setOrder(
                                    tci.getAdress(),
                                    "Eh",
                                    tci.getDisplay().finalizeByteArray(tci.getVolume().getBytes()));
                            tci.setVolume("-1");
                            spc.sendMessage(composeOrder.getByteOrder());

                            try {
                                Thread.sleep(afterDataSendTime);
                            } catch (Exception e) {
                            }
                        }

                        // check if it's possible to set time to terminal
                        // set clock on the local terminal
                        TimeZone tz = TimeZone.getDefault();
                        cal.setTimeInMillis(isConnected + tz.getRawOffset());
                        // The terminal clock is sent again only after timeSetInterval milliseconds
                        // have passed since the last set.
                        if (tci.getLastClockSetTime()
                                + sConf.getTimeSetInterval() < cal.getTimeInMillis()) {
                            // cas nastav
                            int dayOfWeek;

                            // Format datum - YYMMDDWWHHiiss, WW = den v tydnu (nedele = 7)
                            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                // Calendar counts Sunday as 1 and Monday as 2. This maps Monday to
                                // 1 and Sunday to 7.
                                dayOfWeek = 7;
                            } else {
                                dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
                            }

                            // Each field is two digits: the last two digits of the year, then the
                            // month moved from 0-based to 1-based (index 0 gives "01"), then day,
                            // weekday, hour, minute and second. That makes 14 characters.
                            String timeSet = (cal.get(Calendar.YEAR) + "").substring(2, 4)
                                    + sc.addZerosTo2(cal.get(Calendar.MONTH) + 1 + "")
                                    + sc.addZerosTo2(cal.get(Calendar.DAY_OF_MONTH) + "")
                                    + sc.addZerosTo2(dayOfWeek + "")
                                    + sc.addZerosTo2(cal.get(Calendar.HOUR_OF_DAY) + "")
                                    + sc.addZerosTo2(cal.get(Calendar.MINUTE) + "")
                                    + sc.addZerosTo2(cal.get(Calendar.SECOND) + "");

                            // The time is stored when the frame is composed, not when the terminal
                            // confirms it.
                            tci.setLastClockSetTime(cal.getTimeInMillis());

                            logger.debug("Cekam, nez nastavim cas");
                            byte[] payload = tci.getDisplay().finalizeByteArray(timeSet.getBytes());
                            composeOrder.setOrder(
                                    tci.getAdress(),
                                    "ET",
                                    payload);

                            payload = null;
                            afterSendTime = afterDataSendTime;
                        } else {
                            // Nic si umi, tak chvilku spi
                        	byte[] payload = new byte[] { 0x0 };
                            composeOrder.setOrder(tci.getAdress(), "U", payload);
                            payload = null;

                            // A bare sleep call is short, so the shorter afterCallSendTime wait
                            // follows it.
                            afterSendTime = afterCallSendTime;
                        }
                    } else {
                        composeOrder.setOrder(
                        		tci.getAdress(),
                        		"Er",
                        		tci.getDisplay().finalizeByteArray("Nacitam data...".getBytes()));
                        afterSendTime = afterDataSendTime;
                        tci.addCycles();
                    }

                    // Prijmout drive objednany pozadavek
                    if (tci.getRequestOldData() == true) {

                        // 85 = 'U', prikaz pro uspani terminalu
                        if (tci.getCommByte()[2] == 85) {
                            // Zadost o data, ktera uz davno neprisla
                            // Nahradit timto
                            spc.sendMessage(composeOrder.getByteOrder());
                        } else {
                            // Zadost o data, ktera nedorazila jen tento cyklus
                            // Poslat vse tak, jak bylo, vabit data, nebo znovu posilat displej..
                            spc.sendMessage(tci.getCommByte());
                        }

                        // The request is served once. serialEvent clears it and sets it again only
                        // on a -4 result.
                        tci.setRequestOldData(false);
                    } else {
                        // The stored copy comes from a second getByteOrder() call with the same
                        // content. It is what a later old-data request resends. The old-data path
                        // above leaves the stored copy unchanged.
                        spc.sendMessage(composeOrder.getByteOrder());
                        tci.setCommByte(composeOrder.getByteOrder());
                    }

                    // How long to wait between sending order to the terminal and receiving answer
                    try {
                        // RTS stays high during this wait, so the wait has to cover the time the
                        // frame needs on the line. That is afterDataSendTime for longer frames and
                        // afterCallSendTime for a bare "U".
                        Thread.sleep(afterSendTime);
                    } catch (Exception e) {
                    }

                    // Nastaveni modulu pro prijeti
                    serialPort.setRTS(false);

                    // Cekani, nez je modul RS485 pripraven
                    try {
                        Thread.sleep(afterRTSFalseTime);
                    } catch (Exception e) {
                    }

                    try {
                        inputStream = serialPort.getInputStream();
                    } catch (IOException e) {
                        logger
                                .error("Chyba pri vytvareni input streamu");
                    }

                    // Data-available events are enabled only after the switch to receive.
                    serialPort.notifyOnDataAvailable(true);

                    // if data not arrive, close stream in order to save resources
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        logger.error("Nepodarilo se uzavrit input stream");
                    }

                    // Sleep thread by user 30 /50/ 100 ms. More equals to more time to listen, not so much time to send message
                    try {
                        // This pause follows every terminal, not each full round. A round
                        // therefore lasts at least terminals times cycleTime: 10 terminals at 35
                        // ms take 350 ms plus the send waits.
                        Thread.sleep(cycleTime);
                    } catch (Exception e) {
                    }
                }
            }

            // Quit messages resulting from demand
            try {
                // Answers already requested get 2 seconds to arrive and be handled before the port
                // closes.
                Thread.sleep(2000);
            } catch (Exception e) {
            }

            logger.info("Zaviram seriovy port");
            serialPort.close();
        }
    }

    /** Opens and configures the default port; returns true if the port was found */
    private boolean createPort() {

        boolean portFound = false;

        // The port must be serial and its name must equal defaultPort exactly, case included.
        portList = CommPortIdentifier.getPortIdentifiers();

        while (portList.hasMoreElements())
        {
            portId = (CommPortIdentifier) portList.nextElement();

            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL
                    && portId.getName().equals(defaultPort))
            {
                portFound = true;

                logger.info("Nalezen port: " + defaultPort);
                portFound = true;
                // The open call waits up to 2000 ms for another owner to release the port before
                // throwing PortInUseException.
                try
                {
                    // name of the application asking for the port
                    // Zahajeni pristupu k portu
                    serialPort = (SerialPort) portId.open(
                            "GalriRex",
                            2000);
                } catch (PortInUseException e)
                {
                    logger
                            .error("Bohuzel port je jiz vyuzivan.");
                    portFound = false;
                    continue;
                }

                try
                {
                    // Unsupported parameters are only logged, and createPort still reports the
                    // port as found.
                    serialPort.setSerialPortParams(portConfigurator.getBaud(),
                            portConfigurator.getDataBits(),
                            portConfigurator.getStopBits(),
                            portConfigurator.getParity());
                } catch (UnsupportedCommOperationException e)
                {
                    logger.error(
                            "Chyba pri nastavovani portu. Port takovou hodnotu nepodporuje",
                            e);
                }
            }
        }

        if (!portFound)
        {
            logger.error("port " + defaultPort
                    + " nebyl nalezen, nebo je zablokovan. "
                    + "Overte take, zda mate na port prava. Pokud jste je nenastavovali "
                    + "zkuste chmod 777 /dev/ttyS0 (resp. jiny port).");
        }

        return portFound;

    }

    /** Listen to serial port */
    public void serialEvent(SerialPortEvent event) throws RuntimeException {

        int orderResult;

        // Only DATA_AVAILABLE is handled. Output-empty and all other events do nothing here.
        switch (event.getEventType())
        {

            // Event je prichozi zprava v bufferu
            case SerialPortEvent.DATA_AVAILABLE:
            {

                // A single read takes at most maxIncommingLength bytes. The beforeReadTime pause gives
                // the rest of the frame time to arrive first.
                byte[] readBuffer = new byte[maxIncommingLength];

                try
                {
                    // Cekani, nez dojde k nacteni zpravy
                    Thread.sleep(beforeReadTime);
                } catch (Exception e)
                {
                }

                try
                {
                    inputStream.read(readBuffer);

                    // Zrejme posleme zpravu dle delky souhrnnych bytu
                    byte adress = readBuffer[0];
                    // Byte 1 is the total frame length, as Order writes it: header, order text,
                    // payload and CRC. A byte above 127 reads as negative and is rejected below.
                    int length = readBuffer[1];

                    if (length < 0 || length > readBuffer.length)
                    {
                        logger.error("Neplatna delka prikazu: " + length);
                        break;
                    }

                    // Vezme cely prikaz, baraji hlavni hlavicku
                    byte[] received = new byte[length];
                    // Only these length bytes go through the CRC check, but doAction receives the
                    // whole maxIncommingLength-byte buffer.
                    System.arraycopy(readBuffer, 0, received, 0, length);

                    // Prevede prikaz na hexadecimalni retezec
                    String orderHex = sc.toHexString(received);

                    // Zkontroluje asi crc kod a nezpracovava prikaz, kdyz nas oznami chybu
                    if (crc.isCorrect(orderHex) == false)
                    {
                        logger.error("CRC kod nesouhlasi. Prikaz byl pravdepodobne poskozen pri prenosu nebo je neuplny. Zkontrolujte linku, prevodnik a predevsim casovani: "
                                        + orderHex + " [" + orderHex.length() + "]");
                    } else
                    {

                        // CRC code is correct
                        logger
                                .info("CRC kod souhlasi. Prikaz byl prijat a bude zpracovavan. Prijato "
                                                + orderHex);
                        if (orderHex.length() < 20)
                        {
                            logger.debug("Prikaz ma delku jen: "
                                    + orderHex.length());
                        }

                        // Each byte is two hex characters. Fewer than 18 characters means fewer
                        // than 9 bytes, which is too few to hold the source address in byte 8.
                        if (orderHex.length() < 18)
                        {
                            logger.error("Prikaz je prilis kratky: " + orderHex);
                            break;
                        }

                        // Byte 8 is the source address. Byte 7 is what setStrReader receives.
                        int sourceAdress = Integer.parseInt(orderHex.substring(16, 18), 16);

                        // Terminals are looked up by position: address 17 is index 0, 18 is index
                        // 1, and so on. A mismatch with getAdress() is only logged, and processing
                        // continues with the indexed terminal.
                        int terminalIndex = sourceAdress - 17;
                        if (terminalIndex < 0 || terminalIndex >= terminals.size())
                        {
                            logger.error("Neznama adresa terminalu: " + sourceAdress);
                            break;
                        }

                        // Zaloha do ostatnich promennych
                        TerminalCommonInterface tempTerminal = terminals.get(terminalIndex);
                        
                        // Check equality of addressed terminal and listed terminal
                        if (tempTerminal.getAdress() != sourceAdress) {
                            logger.fatal("Nesouhlasi adresy terminalu. Kriticka chyba.");
                        }
                        else {
                            logger.debug("Rovnaji se");
                        }
                        
                        tempTerminal.setStrReader(orderHex.substring(14, 16));
                        // While locked, the polling loop sends this terminal the loading text
                        // instead of a poll.
                        tempTerminal.setLock(true);
                        orderResult = -1;

                        // The flag is cleared first, so only a -4 result leaves an old-data
                        // request pending.
                        tempTerminal.setRequestOldData(false);
                        // A type without a case keeps orderResult at -1 and is answered as damaged
                        // data.
                        switch (tempTerminal.getType())
                        {

                            case 0x1:
                                // Nadefinovat vysledek zpracovani objednavky, pokud přijde podezrele (CRC nesouhlasi),
                                // toto vse osetrit uvnitr
                                // Zavolat chovani pro cas id
                                orderResult = ((TerminalVydej) tempTerminal).doAction(readBuffer);
                            break;
                            case 0x2:
                                orderResult = ((TerminalClasical) tempTerminal).doAction(readBuffer);
                            break;
                            case 0x04:
                                orderResult = ((TerminalMinutka)tempTerminal).doAction(readBuffer);
                                break;
                            case 0x64:
                                orderResult = ((TerminalDochazkaMarkTime)tempTerminal).doAction(readBuffer);
                            break;
                            case 0x400:
                            	orderResult = ((TerminalPevi)tempTerminal).doAction(readBuffer);
                                break;
                            case 0x5:
                                orderResult = ((TerminalObjednavka) tempTerminal).doAction(readBuffer);
                                break;
                            case 0x3:
                                orderResult = ((TerminalInformacni) tempTerminal).doAction(readBuffer);
                                break;
                        }

                        // Any result not listed here leaves hasAnswer unchanged, so no answer
                        // frame is composed.
                        switch (orderResult)
                        {
                            case -1:
                                // neprikaz, poskozeno
                                logger.warn("Prikaz byl pravdepodobne poskozen. Pro vice informaci prepnete logger do modu debug");
                                tempTerminal.setHasAnswer(true);

                                // Vymazat displej a zobrazit chybu
                                tempTerminal.getDisplay().nullDisplay();
                                tempTerminal.getDisplay().setEXPosition("Chyba dat", 3);
                                tempTerminal.getDisplay().setEXPosition("Chyba dat", 1);

                            break;

                            case 0:
                                logger.debug("Signal rozpoznan jako prikaz, ale cip nenalezen v databazi,"
                                                        + " nebo nema uzivatel platnou objednavku");
                                // Results 0 and -2 share one beep length and 1 uses another. The
                                // polling loop copies this byte into every beep of the answer.
                                tempTerminal.setBeepLength((byte)0x88);
                                tempTerminal.setHasAnswer(true);
                            break;

                            case 1:
                                logger.debug("Signal rozpoznan jako prikaz a uspesne zpracovan");
                                tempTerminal.setBeepLength((byte)0x82);
                                tempTerminal.setHasAnswer(true);
                            break;

                            case -2:
                                logger.debug("Sberac chybovych hlaseni pro vypis na terminal - obvykle pri tlacitku");
                                tempTerminal.setBeepLength((byte)0x88);
                                tempTerminal.setHasAnswer(true);
                            break;

                            case -4:
                                logger.info("Zadost o poslani starych dat");
                                tempTerminal.setRequestOldData(true);
                                tempTerminal.setHasAnswer(true);
                                break;
                        }

                        // Nastavi modul opet k prijmu.
                        tempTerminal.setLock(false);
                        tempTerminal = null;
                        received = null;
                        orderHex = null;
                    }
                } catch (IOException e)
                {
                    logger.error("Chyba pri cteni odpovedi terminalu", e);
                }

                readBuffer = null;

            }
            break;
        }

    }

}
