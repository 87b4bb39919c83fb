// Stand-in for the AIR runtime's FREFunction (AIR is a host program that no registry serves).
// Not packaged into the extension's jar.
package com.adobe.fre;

public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
