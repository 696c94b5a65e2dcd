package galrirex.util;

import java.util.zip.CRC32;

/**
 * Kontrolni soucty v nekolika variantach.
 *
 */
public class CrC {

    /**
     * Zjisti, zdali kontrolni soucet na konci dat odpovida datum.
     *
     * @param str BufferGet v HEX
     * @return true - data OK; false CRC chybne
     */
    public boolean isCorrect(String str) {
        // The last two hex characters are the checksum byte and the rest is the data. Example:
        // "0a141e" sums 0x0a + 0x14 = 30 = 0x1e and is correct. Input shorter than two characters
        // throws.
        String order = str.substring(0, str.length() - 2), crc = String.valueOf((char) Integer.parseInt(str.substring(str.length() - 2, str.length()), 16));
        try {
            if (getNonUnicodeCrcCode(getIntegerCrcCode(order)).compareTo(crc) != 0) {
                return false;
            }
            return true;
        } finally {
            crc = null;
            order = null;
            str = null;
        }
    }

    /**
     * Prevede kontrolni soucet na znak.
     *
     * @param word vysledek ziskany metodou getIntegerCrcCode(String
     * source)
     * @return znak s hodnotou word % 256
     */
    public String getNonUnicodeCrcCode(int word) {
        return String.valueOf((char) (word % 256));
    }
    
    /**
     * Vraci vysledek v Integeru. Vychozi string je prevaden z HEX.
     *
     * @param source BufferGet v HEX
     * @return Sum() % 256
     */
    public int getIntegerCrcCode(String source) {
        int word = 0;
        // Input must consist of whole hex digit pairs; an odd length throws. Example: "ff02" gives
        // (255 + 2) % 256 = 1.
        for (int i = 0; i < source.length(); i = i + 2) {
            String hex = source.substring(i, i + 2);
            int code = Integer.parseInt(hex, 16);
            word += code; 
        }
        
        source = null;
        return word % 256;
    }

    /**
     * Byte hodnota kontrolniho souctu.
     *
     * @param word kontrolni soucet
     * @return nejnizsi byte hodnoty word
     */
    public byte getByteCrcCode(int word) {
        // Keeps the lowest 8 bits as a signed byte, e.g. 300 gives 44 and 200 gives -56.
        return (byte) (word & 0xff);
    }

    /**
     * Klasicky std. CRC s postupem charAt - soucet kodu znaku.
     *
     * @param source vstupni retezec
     * @return znak s hodnotou souctu % 256
     */
    public String getCrcCode(String source) {
        int word = 0;
        // Sums UTF-16 char codes, e.g. "AB" gives 65 + 66 = 131.
        for (int i = 0; i < source.length(); i++) {
            word += source.charAt(i);
        }
        return String.valueOf((char) (word % 256));
    }

    /**
     * Kontrolni soucet CRC32.
     *
     * @param source vstupni retezec
     * @return az 10 mistni jednoznacny kontrolni soucet.
     */
    public String getCrc32Code(String source) {
        CRC32 crc = new CRC32();

        // getBytes uses the platform default charset, so non-ASCII input can give different sums
        // on differently configured JVMs. The value is unsigned, 0 to 4294967295.
        crc.update(source.getBytes());
        return Long.toString(crc.getValue());
    }
}
