/*
 * Mutable holder for one meal order: its number, an integer status, a meal name and a request time
 * kept as a string. Setters store values without checks.
 */
package galrirex.term;

public class MealOrder {

    private int orderNumber;
    private int status = 0;
    private String mealName;
    private String requestTime;

    public MealOrder(int n, int s){
        orderNumber = n;
        status = s;
        // Status always ends as 0 here, whatever s is; only setOrder or setStatus store a caller's
        // status.
        status = 0; //TODO: change this to s
    }

    public void setOrder(int n, int s){
        orderNumber = n;
        status = s;
        // TODO: nejak udelat variantu s vice objednavkami ?
    }

    public int getOrderNumber(){
        return orderNumber;
    }

    public void setStatus(int s){
        status = s;

    }

    public int getStatus(){
        return status;

    }

    public void setMealName(String mn){
        mealName = mn;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String rt) {
        requestTime = rt;
    }

    public String getMealName(){
        return mealName;
    }

}
