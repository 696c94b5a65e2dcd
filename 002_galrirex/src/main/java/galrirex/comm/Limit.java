package galrirex.comm;

/**
 * Holds ordering and cancelling limits: two day counts, two time values as passed in, and two
 * absolute-limit flags.
 */
public class Limit
{	
    private int daysZrusit;//dní stornovávat
    private int daysObjednat;//dní vyobjednat
    private long makeOrderTimeTo;//v kolik vyobjednat
    private long cancelTimeTo;//v kolik všem odhlásit
    private boolean absoluteLimitObjednat;//zda jde vytvořit objednávku přes limit
    private boolean absoluteLimitZrusit;//zda jde zrušit objednavku přes limit
    
    /**
     * The parameter order is daysObjednat then daysZrusit, the reverse of the field order. The two
     * absolute-limit flags are not set here and stay false until their setters are called.
     */
    public Limit(int daysObjednat, int daysZrusit,long makeOrderTo,long cancelTo)
    {
        this.setDaysObjednat(daysObjednat);
        this.setDaysZrusit(daysZrusit);
        this.setMakeOrderTimeTo(makeOrderTo);
        this.setCancelTimeTo(cancelTo);
    }
    
    public int getDaysZrusit()
    {
        return daysZrusit;
    }	
    
    public int getDaysObjednat()
    {
        return daysObjednat;
    }	
    
    public long getMakeOrderTimeTo()
    {
        return makeOrderTimeTo;
    }	
    
    public long getCancelTimeTo()
    {
        return cancelTimeTo;
    }	
    
    public void setDaysZrusit(int daysZrusit)
    {
        this.daysZrusit = daysZrusit;
    }	
    
    public void setDaysObjednat(int daysObjednat)
    {
        this.daysObjednat = daysObjednat;
    }	
    
    /**
     * Stored as given. No unit or range is checked here or in the other setters.
     */
    public void setMakeOrderTimeTo(long makeOrderTimeTo)
    {
        this.makeOrderTimeTo = makeOrderTimeTo;
    }	
    
    public void setCancelTimeTo(long cancelTimeTo)
    {
        this.cancelTimeTo = cancelTimeTo;
    }	

    /**
     * @return the absoluteLimitObjednat
     */
    public boolean isAbsoluteLimitObjednat() {
        return absoluteLimitObjednat;
    }

    /**
     * @param absoluteLimitObjednat the absoluteLimitObjednat to set
     */
    public void setAbsoluteLimitObjednat(boolean absoluteLimitObjednat) {
        this.absoluteLimitObjednat = absoluteLimitObjednat;
    }

    /**
     * @return the absoluteLimitZrusit
     */
    public boolean isAbsoluteLimitZrusit() {
        return absoluteLimitZrusit;
    }

    /**
     * @param absoluteLimitZrusit the absoluteLimitZrusit to set
     */
    public void setAbsoluteLimitZrusit(boolean absoluteLimitZrusit) {
        this.absoluteLimitZrusit = absoluteLimitZrusit;
    }

}
