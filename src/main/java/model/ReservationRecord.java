package model;

/**
 * One service chosen for an appointment: the service id, its duration in minutes and its cost. A
 * cost of -1 means the stored price of the service applies.
 */
public class ReservationRecord {

    private long id;
    private int duration;
    private double cost;

    public ReservationRecord(long id, int duration, double cost) {
        this.id = id;
        this.duration = duration;
        this.cost = cost;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the same value as getId: the record's id is the service id.
     */
    public long getServiceId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double getCost() {
        return cost;
    }

    /**
     * getAmount and getTotal return the cost unchanged, so a -1 reaches callers as it is.
     */
    public double getAmount() {
        return cost;
    }

    public double getTotal() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }
}
