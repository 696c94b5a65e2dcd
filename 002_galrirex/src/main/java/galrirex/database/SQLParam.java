/*
 * Holds one SQL parameter as a name, a type word and a value kept as text, which the typed getters
 * parse on demand. DBManager.doPreparedStatement reads getDataType to pick the getter and
 * PreparedStatement setter for each position.
 */
package galrirex.database;

public class SQLParam {

    private String name;
    private String stringValue;
    private String operator;
    private String type;

    public SQLParam(String name, String value, String type){

        this.name = name;
        this.stringValue = value;
        this.type = type;
    }

    public void setOperator(String operator){

        // A null operator falls back to "=", but the field stays null until this is called at
        // least once.
        if(operator == null){

            this.operator = "=";
        }else{

            this.operator = operator;
        }
    }

    public String getOperator(){

        return this.operator;
    }

    public String getName(){

        return this.name;
    }

    public String getStringTypeValue(){

        return this.stringValue;
    }

    public String getDataType(){

        return this.type;
    }

    public boolean getBooleanValue(){

        // Case-sensitive exact match: "true" gives true, while "TRUE" or "1" give false.
        if(this.stringValue.compareTo("true") == 0){

            return true;
        }else{

            return false;
        }
    }

    public String getStringValue(){

        return this.stringValue;
    }

    public int getIntValue(){

        // Parses on every call; text such as "12a" throws NumberFormatException, as in the numeric
        // getters below.
        return Integer.valueOf(this.stringValue);
    }

    public Double getDoubleValue(){

        return Double.valueOf(this.stringValue);
    }

    public Float getFloatValue(){

        return Float.valueOf(this.stringValue);
    }

    public Byte getByteValue(){

        return Byte.valueOf(this.stringValue);
    }

    public Long getLongValue(){

        return Long.valueOf(this.stringValue);
    }

    public Short getShortValue(){

        return Short.valueOf(this.stringValue);
    }
}
