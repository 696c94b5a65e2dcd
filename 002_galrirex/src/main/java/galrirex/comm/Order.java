package galrirex.comm;

import org.apache.log4j.Logger;

import galrirex.util.CrC;
import galrirex.util.StringConvertor;

/**
 * Vytvari zpravu pro odeslani na seriovy port
 * 
 * 
 */
public class Order {

    /** Class logger */
    static Logger logger = Logger.getLogger(MainPort.class);
    
    /** Adresat */
    private int address = -1;

    /** Vlastní adresa USR */
    private int myAddress = 1;

    /** Cely prikaz */
    private String order;

    /** Cela zprava */
    private byte[] data = new byte[30];

    /** Class calculates error correcting code */
    private CrC crc = new CrC();

    /** Conversion string-byte */
    private StringConvertor sc = new StringConvertor();

    /**
     * Konstruktor. Nastavi vlastni adresu
     * 
     * @param myAdress
     *            vlastni adresa
     */
    public Order(int myAdress) {
        myAddress = myAdress;
    }

    /**
     * Vytvori konkretni prikaz, ktery se bude zasilat na seriovy port
     * 
     * @param adress
     *            adresat
     * @param order
     *            prikaz
     */
    public void setOrder(int adress, String order, byte[] data) {

        this.data = null;
        this.order = null;

        address = adress;
        this.order = order;
        // The array is kept by reference, so changes made to it before getByteOrder() show up in
        // the frame.
        this.data = data;

        data = null;
        order = null;
    }

    /**
     * Metoda vraci hotovy prikaz (pole bytu) pro odeslani
     * 
     * @return prikaz pro odeslani na seriovy port
     */
    public byte[] getByteOrder() {

        // setOrder() must have been called first. Each call builds a new array from the current
        // address, order and data.
        byte[] orderBytes = order.getBytes();

        // Staticka data:
        byte[] prefix = new byte[2];

        // Only the low 8 bits of the address are sent.
        prefix[0] = (byte) address;
        // The length byte counts the whole frame: 2 header bytes, the order text, the payload and
        // 1 CRC byte. For example, "E" with a 2-byte payload gives 3 + 1 + 2 = 6, matching the
        // array below.
        prefix[1] = (byte) (3 + this.order.length() + data.length);

        // Spojeni do jednoho pole
        byte[] result = new byte[prefix.length + orderBytes.length + data.length + 1];
        try
        {
            System.arraycopy(prefix, 0, result, 0, prefix.length);
            System.arraycopy(orderBytes, 0, result, prefix.length, orderBytes.length);
            System.arraycopy(data, 0, result, prefix.length + orderBytes.length, data.length);

            // The CRC is computed over the whole array while its last byte is still zero, then
            // written into that byte.
            byte[] crcArray = new byte[] { crc.getByteCrcCode(crc.getIntegerCrcCode(sc.toHexString(result))) };

            System.arraycopy(crcArray, 0, result, result.length - 1, 1);
            crcArray = null;

        }
        finally
        {
            orderBytes = null;
            prefix = null;
        }

        return result;
    }
}
