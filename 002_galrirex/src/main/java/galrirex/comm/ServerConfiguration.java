package galrirex.comm;

/**
 * Configuration to enter parameters are saved.
 * 
 */

public class ServerConfiguration {

    /** Interval time */
    private int afterRTSTrueTime;
    /**
     * Like afterRTSTrueTime, each of these is a pause in milliseconds that MainPort hands to
     * Thread.sleep.
     */
    private int afterRTSFalseTime;
    private int afterCallSendTime;
    private int afterDataSendTime;
    private int beforeReadTime;
    private int cycleTime;

    /** Max. lengt of incoming message */
    private int maxIncommingLength;
    
    /** Programs default COM port */
    private String defaultPort;

    /** Value showing instance number */
    private int instanceNumber;

    /** How much time is between sending date to termina in millis */
    private long timeSetInterval;

    /** Server address */
    private byte serverAddress;

    /** Interval in which are - terminal gets request, request numbers resetted */
    private int resetAfter;
    
    /** Use or not printer */
    private int printer;

    /**
     * Default constructor
     * 
     * @param afterRTSTrueTime
     *            time after RTS set to true
     * @param afterRTSFalseTime
     *            time after RTS set to false
     * @param afterCallSendTime
     *            time after call to terminal
     * @param afterDataSendTime
     *            time after data sent to terminal
     * @param beforeReadTime
     *            time before reading the answer
     * @param maxIncommingLength
     *            maximal size of incoming message
     * @param defaultPort
     *            default port for comminication
     * @param instanceNumber
     *            Serves as unique identificator of the machine
     */
    public ServerConfiguration(
            int afterRTSTrueTime,
            int afterRTSFalseTime,
            int afterCallSendTime,
            int afterDataSendTime,
            int beforeReadTime,
            int cycleTime,
            int printer,
            int resetAfter,
            int maxIncommingLength,
            String defaultPort,
            int instanceNumber,
            long timeSetInterval,
            byte serverAddress
    ) {
        // Many int parameters sit side by side, so callers must keep the exact order. printer and
        // resetAfter come between cycleTime and maxIncommingLength, and swapping two ints still
        // compiles.
        this.afterRTSTrueTime = afterRTSTrueTime;
        this.afterRTSFalseTime = afterRTSFalseTime;
        this.afterCallSendTime = afterCallSendTime;
        this.afterDataSendTime = afterDataSendTime;
        this.beforeReadTime = beforeReadTime;
        this.cycleTime = cycleTime;
        this.resetAfter = resetAfter;
        this.maxIncommingLength = maxIncommingLength;
        this.defaultPort = defaultPort;
        this.instanceNumber = instanceNumber;
        this.timeSetInterval = timeSetInterval;
        this.serverAddress = serverAddress;
        this.printer = printer;
    }

    public boolean getPrinter() {
    	// Only the value 1 enables the printer. Any other value, such as 0 or 2, disables it.
    	if (printer == 1) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * @return afterRTSTrueTime
     */
    public int getAfterRTSTrueTime() {
        return afterRTSTrueTime;
    }

    /**
     * @return afterRTSFalseTime
     */
    public int getAfterRTSFalseTime() {
        return afterRTSFalseTime;
    }

    /**
     * @return afterCallSendTime
     */
    public int getAfterCallSendTime() {
        return afterCallSendTime;
    }

    /**
     * @return afterDataSendTime
     */
    public int getAfterDataSendTime() {
        return afterDataSendTime;
    }

    /**
     * @return beforeReadTime
     */
    public int getBeforeReadTime() {
        return beforeReadTime;
    }

    /**
     * @return cycleTime
     */
    public int getCycleTime() {
        return cycleTime;
    }
    
    /**
     * @return maxIncommingLength
     */
    public int getMaxIncommingLength() {
        return maxIncommingLength;
    }

    /**
     * @return defaultPort
     */
    public String getDefaultPort() {
        return defaultPort;
    }

    /**
     * @return instance number
     */
    public int getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * @return interval
     */
    public long getTimeSetInterval() {
        // This interval is in milliseconds. MainPort adds it to the time of a terminal's last
        // clock set to decide when to send the time again.
        return timeSetInterval;
    }

    /**
     * @return interval
     */
    public int getResetAfter() {
        return resetAfter;
    }

    /**
     * @return server address
     */
    public int getserverAddress() {
        // The byte is widened with its sign, so a stored address above 127 comes back negative:
        // (byte) 200 returns -56. Order's cast to byte restores the same 8 bits.
        return serverAddress;
    }

}
