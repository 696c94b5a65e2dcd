package galrirex.util;

/**
 * Trida pro pomocne metody pro praci s retezci. Z duvodu vseobecneho
 * pouzivani jsou tyto metody public.
 */
public class StringConvertor {

    /**
     * Charaktery k prevodu.
     */
    private static char[] hexChar = {
        '0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f'};

    /**
     * Metoda pro kompletni prevode bytu na string bytu v hex
     *
     * @param b
     * @return retezec dvou hex znaku za kazdy byte, napr. "00d315"
     */

    public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        try {
            for (int i = 0; i < b.length; i++) {
                // Masking with 0xf0 before the shift keeps negative bytes in 0..15, e.g. byte -45
                // (0xd3) becomes "d3".
                sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
                // look up low nibble char
                sb.append(hexChar[b[i] & 0x0f]);
            }
            return sb.toString();
        } finally {
            sb = null;
            b = null;
        }
    }

    /**
     * Prevare string o delce 4 znaku tak, ze se nastavi do leva nuly z celkoveho
     * poctu znaku 4, tedy se jimi nahradi vynechana mista. Pro dlouhe cifry se
     * da 4 cela 9ky
     *
     * @param addableString String k prevodu
     * @return String
     */
    public String addZerosToFourChars(String addableString) {
        return addZeros(addableString, 4);
    }

    /**
     * Prevare string na zadanou delku tak, ze se nastavi do leva nuly, tedy
     * se jimi nahradi vynechana mista. Pro dlouhe cifry se da odpovidajici
     * pocet 9ek.
     *
     * @param addableString String k prevodu
     * @param length Pocet cilovych znaku
     * @return String
     */
    public String addZeros(String addableString, int length ) {
        try {
            // Too long input becomes all nines of the target length, e.g. "12345" to 4 gives
            // "9999"; shorter input is zero-padded on the left, so "7" gives "0007".
            if (addableString.length() > length) {
                addableString = "";
                for (int i = 0; i < length; i++) {
                    addableString = "9" + addableString;
                }
            }

            for (int i = addableString.length(); i < length; i++) {
                addableString = "0" + addableString;
            }
            return addableString;
        } finally {
            addableString = null;
        }
    }


    /**
     * Prevare string na delku 5 znaku tak, ze se nastavi do leva mezery.
     * Delsi retezec se orizne na 5 znaku.
     *
     * @param addableString
     * @return
     */
    public String addKredit(String addableString) {
        try {
            // Keeps the leftmost 5 characters and pads with spaces on the left, e.g. "12.5" gives
            // " 12.5".
            if (addableString.length() > 5) {
                addableString = addableString.substring(0, 5);
            }

            for (int i = addableString.length(); i < 5; i++) {
                addableString = " " + addableString;
            }
            return addableString;
        } finally {
            addableString = null;
        }
    }

    /**
     * Prevare string na delku 2 znaku doplnenim nul stridave zleva a zprava.
     *
     * @param addableString
     * @return
     */
    public String addZerosTo2(String addableString) {
        return addSpecifiedChars(addableString, 2, "0");
    }

    /**
     * Prevare string na delku 14 znaku doplnenim mezer stridave zleva a zprava.
     *
     * @param addableString
     * @return
     */
    public String addWhiteSpacesTo14(String addableString) {
        return addSpecifiedChars(addableString, 14, " ");
    }

    /**
     * Prevare string na delku 16 znaku doplnenim mezer stridave zleva a zprava.
     *
     * @param addableString
     * @return
     */
    public String addWhiteSpacesTo16(String addableString) {
        return addSpecifiedChars(addableString, 16, " ");
    }

    private String addSpecifiedChars(String addableString, int length, String addedString) {
        try {
            if (addableString.length() > length) {
                // Overlong input keeps length - 1 characters and ends with a dot, so the result is
                // exactly length long.
                addableString = addableString.substring(0, length - 1) + ".";
            }
            // Padding alternates left then right, so an odd shortfall puts the extra character on
            // the left, e.g. "ab" to 5 gives "  ab ". The fill string must be one character long
            // or the result overshoots length.
            for (int i = addableString.length(); i < length; i++) {
                addableString = addedString + addableString;
                if (addableString.length() < length) {
                    addableString = addableString + addedString;
                    i++;
                }
            }
            return addableString;
        } finally {
            addableString = null;
            addedString = null;
        }
    }

    /**
     * Nahradi znaky z rozsahu U+00C0 az U+017F jejich obdobou bez diakritiky.
     *
     * @param source
     * @return
     */
    public static String internationalToEnglish(String source) {
        try {
            final String tab00c0
                    = "AAAAAAACEEEEIIIIDNOOOOO×ØUUUUYIßaaaaaaaceeeeiiiiðnooooo÷øuuuuyþyAaAaAaCcCcCcCcDdDdEeEeEeEeEe"
                    + "GgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUu"
                    + "UuWwYyYZzZzZzF";
            // Output has the same length as the input; characters outside the range are copied
            // unchanged.
            char[] vysl = new char[source.length()];
            for (int i = 0; i < source.length(); i++) {
                char one = source.charAt(i);
                if (one >= 0x00c0 & one <= 0x017f) {
                    // The table is indexed by the offset from U+00C0, so it must hold one
                    // character for each code point up to U+017F, 192 in all.
                    one = tab00c0.charAt(one - 0x00c0);
                }
                vysl[i] = one;
            }
            String vysledek = new String(vysl);
            vysl = null;
            return vysledek;
        } finally {
            source = null;
        }
    }

    /**
     * Nahradi vybrane znaky z Latin-1 (232, 236, 242, 248) pismeny c, e, n, r.
     */
    public String latin1ToUTF(String source) {
        try {
            char[] vysl = new char[source.length()];
            for (int i = 0; i < source.length(); i++) {
                char one = source.charAt(i);
                // Only the four listed values are replaced; every other character passes through.
                switch (one) {
                    case 232:
                        one = 'c';
                        break;
                    case 236:
                        one = 'e';
                        break;
                    case 242:
                        one = 'n';
                        break;
                    case 248:
                        one = 'r';
                        break;

                }

                vysl[i] = one;
            }

            String vysledek = new String(vysl);
            vysl = null;
            return vysledek;
        } finally {
            source = null;
        }
    }
}
