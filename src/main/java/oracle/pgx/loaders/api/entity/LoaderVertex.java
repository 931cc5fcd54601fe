/*
 * Vertex record that a parser refills for each row; labels accumulate until clear.
 */
package oracle.pgx.loaders.api.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded vertex: its key, labels and property values.
 */
public class LoaderVertex extends LoaderElement {

    private Object vertexKey;
    private final List<String> labels = new ArrayList<>();

    public LoaderVertex(int numProperties) {
        super(numProperties);
    }

    public Object getVertexKey() {
        return vertexKey;
    }

    public void setVertexKey(Object vertexKey) {
        this.vertexKey = vertexKey;
    }

    /**
     * Returns the live list, which clear empties; callers that keep labels must copy them.
     */
    public List<String> getLabels() {
        return labels;
    }

    public void addLabel(String label) {
        labels.add(label);
    }

    @Override
    public void clear() {
        super.clear();
        vertexKey = null;
        labels.clear();
    }
}
