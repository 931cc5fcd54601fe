package oracle.pgx.loaders.api;

import oracle.pgx.runtime.LoaderException;

/**
 * State shared by the parsers of one graph load: the config and how the load is split into
 * partitions, one parser each.
 *
 * @param <C> the graph config type
 */
public abstract class GraphParsingContext<C> {

    private final C graphConfig;

    protected GraphParsingContext(C graphConfig) {
        this.graphConfig = graphConfig;
    }

    public C getGraphConfig() {
        return graphConfig;
    }

    public abstract void initialize(FilterContext filterContext) throws LoaderException;

    public abstract int getNumVertexPartitions() throws LoaderException;

    public abstract int getNumEdgePartitions() throws LoaderException;

    public abstract void initializeVertexBatch(int batchStart, int batchSize) throws LoaderException;

    public abstract void initializeEdgeBatch(int batchStart, int batchSize) throws LoaderException;
}
