package cronapi.util;

import cronapi.Var;

/**
 * Stand-in for the host's cronapi.util.Operations: the app's settings are JVM system properties.
 */
public class Operations {

    // An unset setting gives an empty Var.
    public static Var getSystemParameter(Var name) {
        return Var.valueOf(System.getProperty(name.getObjectAsString()));
    }

}
