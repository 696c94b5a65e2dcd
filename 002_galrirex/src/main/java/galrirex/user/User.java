package galrirex.user;

/**
 * Trida pro nacitani konkretnich objektu uzivatelu z databaze. Slouzi pro jejich prenos a konecnou reprezantaci.
 */
public class User {

    protected String firstName;
    protected String surname;
    protected int kategorie_id;
    protected double limitKreditu;
    protected int id;
    protected boolean checkKredit;
    
    
    
    /**
     * Slouzi pro nastaveni uzivatele zakladnimi informacemi.
     *
     * @param f Jmeno
     * @param s Prijmeni
     * @param i ID uzivatele
     * @param kat ID z tabulky tkategorie
     * @param ck Priznak kontroly kreditu
     * @param lk Limit kreditu
     */
	
    public User(String f, String s, int i, int kat, boolean ck, double lk) {
        // Parameters are stored as given; a null name part appears as "null" in getName.
        firstName = f;
        surname = s;
        id = i;
        kategorie_id = kat;
        checkKredit = ck;
        limitKreditu = lk;
    }

    /**
     * Ziska z objektu celeho uzivatele - prijmeni i jmeno.
     */
    public String getName() {
        // Surname comes first, separated by one space.
        return surname + " " + firstName;
    }

    /**
     * Ziska z objektu uzivatel ID klice uzivatele v databazi.
     */
    public int getId() {
        return id;
    }

    /**
     * Ziska z objektu ID kategorie uzivatele v databazi.
     */
    public int getKategorie() {
        return kategorie_id;
    }

    /**
     * Vraci negaci priznaku kontroly kreditu predaneho v konstruktoru.
     *
     * @return true pokud priznak nastaven neni, jinak false
     */
    public boolean getCheckKredit() {
        // The flag is inverted: a user created with ck true returns false here, so this must not
        // be read as the constructor value.
        return !checkKredit;
    }

    /**
     * Ziska z objektu vlastni jmeno
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Ziska z objektu prijmeni uzivatele
     */
    public String getSurName() {
        return surname;
    }

    /**
     * Ziska z objektu definovany limit kreditu uzivatele.
     */
    public double getLimitKreditu() {
        return limitKreditu;
    }
}
