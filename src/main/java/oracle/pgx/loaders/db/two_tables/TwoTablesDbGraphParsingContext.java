/*
 * Carries the graph config and the TwoTablesDbUtils helper to each TwoTablesDbParser. Both the
 * vertex and edge partition counts equal the configured number of connections, and the
 * initialization hooks do nothing.
 */
package oracle.pgx.loaders.db.two_tables;

import oracle.pgx.config.TwoTablesRdbmsGraphConfig;
import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.loaders.api.GraphParsingContext;
import oracle.pgx.runtime.LoaderException;

public class TwoTablesDbGraphParsingContext extends GraphParsingContext<TwoTablesRdbmsGraphConfig> {

    private final TwoTablesDbUtils utils;

    public TwoTablesDbGraphParsingContext(TwoTablesRdbmsGraphConfig config, TwoTablesDbUtils utils) {
        super(config);
        this.utils = utils;
    }

    @Override
    public void initialize(FilterContext filterContext) throws LoaderException {
    }

    @Override
    public int getNumVertexPartitions() throws LoaderException {
        // The parser passes this same count, together with its partition index, to the utils read
        // methods.
        return getGraphConfig().getNumConnections();
    }

    @Override
    public int getNumEdgePartitions() throws LoaderException {
        return getGraphConfig().getNumConnections();
    }

    @Override
    public void initializeVertexBatch(int batchStart, int batchSize) throws LoaderException {
    }

    @Override
    public void initializeEdgeBatch(int batchStart, int batchSize) throws LoaderException {
    }

    public TwoTablesDbUtils getUtils() {
        return utils;
    }
}
