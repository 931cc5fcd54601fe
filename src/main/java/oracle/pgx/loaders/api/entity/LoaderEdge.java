/*
 * Edge record that a parser refills for every row. The endpoints are held as Object because vertex
 * keys may be numbers or strings, depending on the id type.
 */
package oracle.pgx.loaders.api.entity;

/**
 * A loaded edge: its key, source and destination vertex keys, label and property values.
 */
public class LoaderEdge extends LoaderElement {

    /**
     * A long, unlike the Object vertex keys; zero after clear.
     */
    private long edgeKey;
    private Object sourceVertex;
    private Object destinationVertex;
    private String edgeLabel;

    public LoaderEdge(int numProperties) {
        super(numProperties);
    }

    public long getEdgeKey() {
        return edgeKey;
    }

    public void setEdgeKey(long edgeKey) {
        this.edgeKey = edgeKey;
    }

    public Object getSourceVertex() {
        return sourceVertex;
    }

    public void setSourceVertex(Object sourceVertex) {
        this.sourceVertex = sourceVertex;
    }

    public Object getDestinationVertex() {
        return destinationVertex;
    }

    public void setDestinationVertex(Object destinationVertex) {
        this.destinationVertex = destinationVertex;
    }

    public String getEdgeLabel() {
        return edgeLabel;
    }

    public void setEdgeLabel(String edgeLabel) {
        this.edgeLabel = edgeLabel;
    }

    @Override
    public void clear() {
        super.clear();
        edgeKey = 0L;
        sourceVertex = null;
        destinationVertex = null;
        edgeLabel = null;
    }
}
