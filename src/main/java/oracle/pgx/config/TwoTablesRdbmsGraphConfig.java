/*
 * Plain holder that Jackson fills from JSON and that the two-table loader and table utilities
 * read. It has no setters and does no checks, so an absent key leaves null, false or 0, except the
 * property lists, which start empty.
 */
package oracle.pgx.config;

import java.util.List;

import oracle.pgx.common.types.PropertyType;

/**
 * Where a graph stored in a vertex table and an edge table is read from, and which of its columns
 * are loaded. Read from JSON, with the field names as keys.
 */
public class TwoTablesRdbmsGraphConfig {

    private String jdbcUrl;
    private String username;
    private String password;
    /** Naming-service id of a DataSource; when set, jdbcUrl, username and password are not used. */
    private String dataSourceId;
    private String schema;
    /**
     * Also the number of hash buckets the rows are split into, one per partition; the
     * connection-opening test expects 0 to be refused.
     */
    private int numConnections;
    private int maxPrefetchedRows;
    private String nodesTableName;
    private String edgesTableName;
    private String nodesKeyColumn;
    private String nodesLabelColumn;
    private String edgesKeyColumn;
    private String edgesLabelColumn;
    private String fromNidColumn;
    private String toNidColumn;
    /**
     * Column type of the vertex key and of both edge endpoint columns; the loader test expects
     * DATE ids to be refused.
     */
    private PropertyType vertexIdType;
    /**
     * List order is the property index used by LoaderElement and the order in which the property
     * columns are selected and created.
     */
    private List<GraphPropertyConfig> vertexProps = List.of();
    private List<GraphPropertyConfig> edgeProps = List.of();
    /**
     * These flags decide whether the label columns and the edge key column are among the columns
     * that are selected and created.
     */
    private boolean vertexLabelsLoadingEnabled;
    private boolean edgeLabelLoadingEnabled;
    private boolean loadEdgeKeys;

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getSchema() {
        return schema;
    }

    public int getNumConnections() {
        return numConnections;
    }

    public int getMaxPrefetchedRows() {
        return maxPrefetchedRows;
    }

    public String getNodesTableName() {
        return nodesTableName;
    }

    public String getEdgesTableName() {
        return edgesTableName;
    }

    public String getNodesKeyColumn() {
        return nodesKeyColumn;
    }

    public String getNodesLabelColumn() {
        return nodesLabelColumn;
    }

    public String getEdgesKeyColumn() {
        return edgesKeyColumn;
    }

    public String getEdgesLabelColumn() {
        return edgesLabelColumn;
    }

    public String getFromNidColumn() {
        return fromNidColumn;
    }

    public String getToNidColumn() {
        return toNidColumn;
    }

    public PropertyType getVertexIdType() {
        return vertexIdType;
    }

    public List<GraphPropertyConfig> getVertexProps() {
        return vertexProps;
    }

    public List<GraphPropertyConfig> getEdgeProps() {
        return edgeProps;
    }

    /**
     * Counts entries, so a name listed twice counts twice.
     */
    public int numNodeProperties() {
        return vertexProps.size();
    }

    public int numEdgeProperties() {
        return edgeProps.size();
    }

    public boolean isVertexLabelsLoadingEnabled() {
        return vertexLabelsLoadingEnabled;
    }

    public boolean isEdgeLabelLoadingEnabled() {
        return edgeLabelLoadingEnabled;
    }

    public boolean isLoadEdgeKeys() {
        return loadEdgeKeys;
    }
}
