// Stand-in for org.ksoap2.SoapFault of ksoap2-android (not served by any registry).
// A SOAP 1.1 <Fault> read from a response; SoapSerializationEnvelope.getResponse() throws it.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    /**
     * ksoap2's SoapFault also keeps the fault's detail element; it is dropped here.
     */
    public String faultcode;
    public String faultstring;
    public String faultactor;

    public SoapFault(String faultcode, String faultstring, String faultactor) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
        this.faultactor = faultactor;
    }

    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "' faultactor: '" + faultactor + "'";
    }
}
