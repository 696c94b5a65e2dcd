package cz.tortalin.zw.icant.db;

import galrirex.user.User;

/**
 * The logged-in diner (session bean "userBean"). Id, names, category and credit limit are the
 * router's User; SecurityFunction fills the rest at login, the settings page binds mobil, email
 * and the passwords.
 */
public class UserBean extends User {

    private int vydejna;
    private String vydejnaName;
    private int specialniPravidlo;
    private double zustatekKreditu;
    private double mesicniSpotreba;
    private String login;
    private String mobil;
    private String email;
    private String password;
    private String passwordcurrent;
    private String timeStamp;

    public UserBean() {
        super(null, null, 0, 0, false, 0);
    }

    /** Takes the diner's rows at login; simulaceKr and limitKr as the router's User takes them. */
    public void setDiner(int id, String firstName, String lastName, int kategorie, boolean simulaceKr,
            double limitKr, int vydejna, String vydejnaName, int specialniPravidlo, String login,
            String mobil, String email, String timeStamp) {
        this.id = id;
        this.firstName = firstName;
        this.surname = lastName;
        this.kategorie_id = kategorie;
        this.checkKredit = simulaceKr;
        this.limitKreditu = limitKr;
        this.vydejna = vydejna;
        this.vydejnaName = vydejnaName;
        this.specialniPravidlo = specialniPravidlo;
        this.login = login;
        this.mobil = mobil;
        this.email = email;
        this.timeStamp = timeStamp;
    }

    public String getLastName() {
        return surname;
    }

    public int getVydejna() {
        return vydejna;
    }

    public String getVydejnaName() {
        return vydejnaName;
    }

    public int getSpecialniPravidlo() {
        return specialniPravidlo;
    }

    /** True when orders are checked against the credit, as User.getCheckKredit tells the terminals. */
    public boolean isKontrolovatKredit() {
        return getCheckKredit();
    }

    public double getMaxKredit() {
        return limitKreditu;
    }

    public double getZustatekKreditu() {
        return zustatekKreditu;
    }

    public void setZustatekKreditu(double zustatekKreditu) {
        this.zustatekKreditu = zustatekKreditu;
    }

    public double getMesicniSpotreba() {
        return mesicniSpotreba;
    }

    public void setMesicniSpotreba(double mesicniSpotreba) {
        this.mesicniSpotreba = mesicniSpotreba;
    }

    public String getLogin() {
        return login;
    }

    public String getMobil() {
        return mobil;
    }

    public void setMobil(String mobil) {
        this.mobil = mobil;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordcurrent() {
        return passwordcurrent;
    }

    public void setPasswordcurrent(String passwordcurrent) {
        this.passwordcurrent = passwordcurrent;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
