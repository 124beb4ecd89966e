// Stand-in for org.ksoap2.serialization.SoapPrimitive of ksoap2-android (not served by any registry).
// A simple element read from a response; toString() gives its (unescaped) text.
package org.ksoap2.serialization;

/**
 * equals is Object's here, whereas ksoap2's SoapPrimitive compares name, namespace and value.
 */
public class SoapPrimitive {

    String namespace;
    String name;
    String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return value;
    }
}
