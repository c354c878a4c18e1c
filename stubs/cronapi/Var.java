package cronapi;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the host's cronapi.Var: holds one value, with the conversions the blocks call.
 */
public class Var {

    private final Object object;

    private Var(Object object) {
        this.object = object;
    }

    public static Var valueOf(Object object) {
        return new Var(object);
    }

    public Object getObject() {
        return object;
    }

    public boolean isEmptyOrNull() {
        return object == null || "".equals(object);
    }

    public String getObjectAsString() {
        return object == null ? null : object.toString();
    }

    public File getObjectAsFile() {
        return object instanceof File ? (File) object : new File(getObjectAsString());
    }

    public byte[] getObjectAsByteArray() {
        return (byte[]) object;
    }

    // The held list itself, not a copy.
    public List getObjectAsList() {
        return (List) object;
    }

}
