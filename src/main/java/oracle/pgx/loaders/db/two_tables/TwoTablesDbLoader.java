package oracle.pgx.loaders.db.two_tables;

import java.io.File;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.config.TwoTablesRdbmsGraphConfig;
import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderVertex;

/**
 * Loads the graph that the JSON config file named by the first argument describes and prints a
 * line for each vertex and each edge.
 */
public final class TwoTablesDbLoader {

    private TwoTablesDbLoader() {
    }

    public static void main(String[] args) {
        try {
            TwoTablesRdbmsGraphConfig config = new ObjectMapper().readValue(new File(args[0]),
                    TwoTablesRdbmsGraphConfig.class);
            load(config,
                    v -> System.out.println(v.getVertexKey() + " " + v.getLabels() + " " + v.getProperties()),
                    e -> System.out.println(e.getEdgeKey() + ": " + e.getSourceVertex() + " -> "
                            + e.getDestinationVertex() + " " + e.getEdgeLabel() + " " + e.getProperties()));
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Hands each vertex, then each edge, to the consumer, partition by partition. The parsers refill
     * the same objects, so a consumer must use each one before it returns.
     */
    static void load(TwoTablesRdbmsGraphConfig config, Consumer<LoaderVertex> vertices, Consumer<LoaderEdge> edges)
            throws Exception {
        TwoTablesDbGraphParsingContext context = new TwoTablesDbGraphParsingContext(config,
                new DefaultTwoTablesDbUtils());
        context.initialize(new FilterContext());
        for (int partition = 0; partition < context.getNumVertexPartitions(); partition++) {
            TwoTablesDbParser parser = new TwoTablesDbParser(context, partition);
            try {
                parser.parseHeader();
                parser.prepareVertexLoading();
                while (parser.hasMoreElements()) {
                    vertices.accept(parser.getNextVertex());
                }
            } finally {
                parser.close();
            }
        }
        for (int partition = 0; partition < context.getNumEdgePartitions(); partition++) {
            TwoTablesDbParser parser = new TwoTablesDbParser(context, partition);
            try {
                parser.parseHeader();
                parser.prepareEdgeLoading();
                while (parser.hasMoreElements()) {
                    edges.accept(parser.getNextEdge());
                }
            } finally {
                parser.close();
            }
        }
    }
}
