/*
 * Groups a coordinate string, an altitude and a speed into one value. The constructor sets all
 * three once and the getters only read them.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class CoOrdinatesAndAltitude {
    /**
     * All fields are private and final and there are no setters, so an instance cannot change
     * after it is built.
     */
    private final String coOrdinates;
    private final double altitude;
    private final double speed;

    public CoOrdinatesAndAltitude(String coOrdinates, double altitude, double speed) {
        this.coOrdinates = coOrdinates;
        this.altitude = altitude;
        this.speed = speed;
    }


    public double getAltitude() {
        return altitude;
    }

    public String getCoOrdinates() {
        return coOrdinates;
    }

    public double getSpeed() {
        return speed;
    }
}
