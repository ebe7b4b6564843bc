package com.sytenix.pdm.forms;

// One line of the upstream price sync log: the time, the text and the part code it is about.
public record SynPriceMessage(String time, String message, String partCode) {

    public SynPriceMessage(String time, String message) {
        this(time, message, "");
    }
}
