// Stand-in for the AIR runtime's FREObject (AIR is a host program that no registry serves): the
// host makes one from an argument's text, and the getters give it as the type that a function
// reads. Not packaged into the extension's jar.
package com.adobe.fre;

public class FREObject {

    private final String text;

    public FREObject(String text) {
        this.text = text;
    }

    public String getAsString() {
        return text;
    }

    public boolean getAsBool() {
        return Boolean.parseBoolean(text);
    }

    public int getAsInt() {
        return Integer.parseInt(text);
    }
}
