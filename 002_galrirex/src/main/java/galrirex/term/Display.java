/*
 * Holds ten display lines plus clear and logout flags for a terminal. setEXPosition prefixes each
 * entry with its index and converts it through StringConvertor. getFinalizedEXPosition encodes an
 * entry as ISO-8859-1 bytes and appends a 0x04 byte.
 */
package galrirex.term;

import galrirex.util.StringConvertor;
import java.nio.charset.StandardCharsets;

public class Display {
    private static int displaySize = 10;
    private StringConvertor sc = new StringConvertor();

    private boolean clear;
    private boolean logout;
    private String[] displayValues = new String[displaySize];

    public Display() {

    }

    public void nullDisplay() {
        for (int i = 0; i < displayValues.length; i++) {
            displayValues[i] = null;
        }
    }

    public void setLogout(boolean lgo) {
        logout = lgo;
    }

    public boolean getLogout() {
        return logout;
    }

    public void setClear(boolean clr) {
        clear = clr;
    }

    public boolean getClear() {
        return clear;
    }

    public String getEXPosition(int x) {
        return displayValues[x];
    }

    public void setEXPosition(String Ex, int x) {
        // The index is prepended as decimal text, so position 3 with text T stores "3" followed by
        // the converted T.
        displayValues[x] = String.valueOf(x) + StringConvertor.internationalToEnglish(Ex);
    }

    public byte[] getFinalizedEXPosition(int x) {
        // The position must have been set since the last nullDisplay, because getBytes is called
        // on the stored string.
        return finalizeByteArray(displayValues[x].getBytes(StandardCharsets.ISO_8859_1));
    }

    public byte[] finalizeByteArray(byte[] byteArray) {
        byte b[] = new byte[]{0x04};
        // The result is one byte longer than the input; for example, 5 input bytes give 6, with
        // 0x04 at index 5.
        byte result[] = new byte[byteArray.length + 1];
        try {
            System.arraycopy(byteArray, 0, result, 0, byteArray.length);
            System.arraycopy(b, 0, result, byteArray.length, b.length);
        } finally {
            byteArray = null;
            b = null;
        }
        return result;
    }

    public int getDisplaySize() {
        // Returns 9, the highest valid index, not the array length of 10.
        return displaySize - 1;
    }
}
