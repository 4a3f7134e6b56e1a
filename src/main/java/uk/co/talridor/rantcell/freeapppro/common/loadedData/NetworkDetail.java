/*
 * Holds one band lookup result as strings: band, uplink and downlink ARFCN, uplink and downlink
 * frequency, and channel bandwidth, with plain getters and setters that store whatever they are
 * given.
 */
package uk.co.talridor.rantcell.freeapppro.common.loadedData;

public class NetworkDetail {
    /**
     * Every field starts as NS, so an unmatched lookup still reads as text; channelBandwidth alone
     * starts null, and in NetworkBand only getDetails4g sets it.
     */
    private String Band = "NS", ulArfcn = "NS", dlArfcn = "NS", ulFrequency = "NS", dlFrequency = "NS", channelBandwidth = null;

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String NEW_LINE = " ";
        result.append("Band : ").append(Band).append("  ");
        result.append("ulArfcn : ").append(ulArfcn).append(" ");
        result.append("ulFreq : ").append(ulFrequency).append(" ");
        result.append("dlFreq : ").append(dlFrequency).append(" ");
        result.append("channelBandwidth : ").append((channelBandwidth == null) ? ("null") : (channelBandwidth)).append(NEW_LINE);
        return result.toString();
    }

    public String getBand() {
        return Band;
    }

    public void setBand(String band) {
        Band = band;
    }

    public String getUlArfcn() {
        return ulArfcn;
    }

    public void setUlArfcn(String ulArfcn) {
        this.ulArfcn = ulArfcn;
    }

    public String getDlArfcn() {
        return dlArfcn;
    }

    public void setDlArfcn(String dlArfcn) {
        this.dlArfcn = dlArfcn;
    }

    public String getUlFrequency() {
        return ulFrequency;
    }

    public void setUlFrequency(String ulFrequency) {
        this.ulFrequency = ulFrequency;
    }

    public String getDlFrequency() {
        return dlFrequency;
    }

    public void setDlFrequency(String dlFrequency) {
        this.dlFrequency = dlFrequency;
    }

    public String getChannelBandwidth() {
        return channelBandwidth;
    }

    public void setChannelBandwidth(String channelBandwidth) {
        this.channelBandwidth = channelBandwidth;
    }

}
