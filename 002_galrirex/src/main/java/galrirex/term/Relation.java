/*
 * Value object for a link between two chod ids, with an auto flag, a count and the further counts
 * pocetHlavni and pocetZavisly. The constructor sets every field and the getters only read them,
 * so an instance never changes after creation.
 */
package galrirex.term;

/**
 * Relation between a main meal and a dependent meal
 */
public class Relation {

    private int mainChod;
    private int relationChod;
    private boolean auto;
    private int count;
    private int pocetHlavni;
    private int pocetZavisly;

    /**
     * Arguments are stored in parameter order without validation, so callers must pass the two ids
     * and the three counts in exactly this order.
     */
    public Relation(int mainChod, int relationChod, boolean auto, int count, int pocetHlavni, int pocetZavisly){
        this.mainChod = mainChod;
        this.relationChod = relationChod;
        this.auto = auto;
        this.count = count;
        this.pocetHlavni = pocetHlavni;
        this.pocetZavisly = pocetZavisly;
    }

    public int getMainChod(){
        return this.mainChod;
    }

    public int getRelationChod(){
        return this.relationChod;
    }

    public boolean getAuto(){
        return this.auto;
    }

    public int getCount(){
        return this.count;
    }

    public int getPocetHlavni(){
        return this.pocetHlavni;
    }

    public int getPocetZavisly() {
        return this.pocetZavisly;
    }

}
