/*
 * Holds the display state of one log row (collapsed, phase, tagged) and renders it as a small JSON
 * object string through getDictionary.
 */
package com.dallevan.decom.fp.ClampMeter;

public class LogData {
    Boolean collapsed;
    Integer phase;
    Boolean tagged;

    public LogData() {

    }

    public String getDictionary() {

        // A null phase becomes the JSON literal null. For example, phase 2, collapsed true and
        // tagged false give {"phase": 2,"collapsed": true,"tagged": false}.
        return "{\"phase\": " + ((phase != null) ? phase.toString() : "null") + ",\"collapsed\": " + collapsed.toString() + ",\"tagged\": " + tagged.toString() + "}";
    }

    public Boolean getCollapsed() {
        return collapsed;
    }

    public Integer getPhase() {
        return phase;
    }

    public Boolean getTagged() {
        return tagged;
    }

    public void setCollapsed(Boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setPhase(Integer phase) {
        this.phase = phase;
    }

    public void setTagged(Boolean tagged) {
        this.tagged = tagged;
    }

}
