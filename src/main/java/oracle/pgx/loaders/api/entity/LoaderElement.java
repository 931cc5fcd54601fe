package oracle.pgx.loaders.api.entity;

import java.util.Arrays;
import java.util.List;

/**
 * A loaded vertex or edge: its property values by property index.
 */
public abstract class LoaderElement {

    private final Object[] properties;

    protected LoaderElement(int numProperties) {
        properties = new Object[numProperties];
    }

    public void setProperty(int index, Object value) {
        properties[index] = value;
    }

    public List<Object> getProperties() {
        return Arrays.asList(properties);
    }

    /**
     * Empties the element, so that it can be filled again.
     */
    public void clear() {
        Arrays.fill(properties, null);
    }
}
