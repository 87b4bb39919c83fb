// Stand-in for the AIR runtime's FREExtension (AIR is a host program that no registry serves):
// only the members that the extension implements. Not packaged into the extension's jar.
package com.adobe.fre;

public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
