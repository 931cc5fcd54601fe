/*
 * Builds the SQL for a two-table graph from one config. An ordered map of column name to column
 * type drives both the SELECT that reads a partition and the CREATE TABLE that makes the table, so
 * rows written in created order are read back in the same order. Reading runs one query per given
 * connection, each filtered to one hash bucket of the partition column. Validation looks both
 * tables up in the database metadata, and dropping removes the edge table, then the vertex table.
 */
package oracle.pgx.loaders.db.two_tables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesRdbmsGraphConfig;

/**
 * Reads, creates and drops the vertex and edge tables named by the config, in the config's schema
 * or else the user's. Rows are split into partitions by the hash of the vertex key, or of the
 * source vertex key for edges.
 */
public class DefaultTwoTablesDbUtils extends AbstractTwoTablesDbUtils {

    @Override
    public ResultSet[] readVerticesAndProperties(TwoTablesRdbmsGraphConfig config, Connection[] connections,
            int numConnections, int connectionId) throws SQLException {
        // Vertex rows are bucketed by the vertex key column.
        return read(connections, numConnections, connectionId, vertexTable(config), vertexColumns(config),
                config.getNodesKeyColumn());
    }

    @Override
    public ResultSet[] readEdgesAndProperties(TwoTablesRdbmsGraphConfig config, Connection[] connections,
            int numConnections, int connectionId) throws SQLException {
        // Edges are bucketed by their source column, so an edge's bucket depends only on its
        // source key.
        return read(connections, numConnections, connectionId, edgeTable(config), edgeColumns(config),
                config.getFromNidColumn());
    }

    /**
     * Reads partition connectionId + i through connections[i]; ORA_HASH puts each row in exactly
     * one of the numConnections buckets.
     */
    private static ResultSet[] read(Connection[] connections, int numConnections, int connectionId, String table,
            Map<String, String> columns, String partitionColumn) throws SQLException {
        // The key is turned to text before hashing, so the same query splits both numeric and
        // string keys; the test runs it with LONG and STRING ids.
        String sql = "SELECT " + String.join(", ", columns.keySet()) + " FROM " + table
                + " WHERE ORA_HASH(TO_CHAR(" + partitionColumn + "), ?) = ?";
        LOG.debug("reading {} partitions from {}: {}", connections.length, table, sql);
        ResultSet[] resultSets = new ResultSet[connections.length];
        for (int i = 0; i < connections.length; i++) {
            PreparedStatement statement = connections[i].prepareStatement(sql);
            // ORA_HASH returns 0 through the given maximum bucket, so numConnections - 1 yields
            // numConnections buckets.
            statement.setInt(1, numConnections - 1);
            // With numConnections 3, connectionId 0 and three connections, the statements select
            // buckets 0, 1 and 2 and together cover every row.
            statement.setInt(2, connectionId + i);
            resultSets[i] = statement.executeQuery();
        }
        return resultSets;
    }

    @Override
    public void prepareVertexTable(TwoTablesRdbmsGraphConfig graphConfig, Connection connection,
            boolean isUndirected) {
        createTable(connection, vertexTable(graphConfig), vertexColumns(graphConfig));
    }

    @Override
    public void prepareEdgeTable(TwoTablesRdbmsGraphConfig graphConfig, Connection connection) {
        createTable(connection, edgeTable(graphConfig), edgeColumns(graphConfig));
    }

    private static void createTable(Connection connection, String table, Map<String, String> columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        columns.forEach((name, type) -> sql.append(name).append(' ').append(type).append(", "));
        // Drops the ", " after the last column, giving for example CREATE TABLE PUBLIC.V (ID
        // NUMBER(19), LABEL VARCHAR2(4000)). The map is never empty, because the key or source
        // column is always put.
        sql.setLength(sql.length() - 2);
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql.append(')').toString());
        } catch (SQLException e) {
            // A failing create surfaces as an unchecked IllegalStateException carrying the
            // SQLException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void dropTables(TwoTablesRdbmsGraphConfig graphConfig, Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Both drops share one statement. The edge table goes first, and a failure on it
            // leaves the vertex table in place.
            statement.execute("DROP TABLE " + edgeTable(graphConfig));
            statement.execute("DROP TABLE " + vertexTable(graphConfig));
        }
    }

    @Override
    public void validateTablesNotExist(TwoTablesRdbmsGraphConfig graphConfig, Connection connection) {
        // Unquoted names are stored in upper case, which is how the metadata looks them up.
        String schema = getSchemaOrUsername(graphConfig).toUpperCase(Locale.ROOT);
        // Checks the vertex table first. The first table found stops the check with
        // TABLE_ALREADY_EXISTS, naming the upper-cased schema and the table as configured.
        for (String table : List.of(graphConfig.getNodesTableName(), graphConfig.getEdgesTableName())) {
            try (ResultSet tables = connection.getMetaData().getTables(null, schema,
                    table.toUpperCase(Locale.ROOT), null)) {
                if (tables.next()) {
                    throw new IllegalArgumentException(
                            ErrorMessages.getMessage("TABLE_ALREADY_EXISTS", schema + "." + table));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String vertexTable(TwoTablesRdbmsGraphConfig config) {
        return getSchemaOrUsername(config) + "." + config.getNodesTableName();
    }

    private static String edgeTable(TwoTablesRdbmsGraphConfig config) {
        return getSchemaOrUsername(config) + "." + config.getEdgesTableName();
    }

    /**
     * The columns that are read, in order, with the column types that the table is created with.
     */
    private static Map<String, String> vertexColumns(TwoTablesRdbmsGraphConfig config) {
        // LinkedHashMap keeps insertion order, which is the SELECT and CREATE column order: key,
        // then label if enabled, then properties.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put(config.getNodesKeyColumn(), columnType(config.getVertexIdType()));
        if (config.isVertexLabelsLoadingEnabled()) {
            columns.put(config.getNodesLabelColumn(), columnType(PropertyType.STRING));
        }
        return putProperties(columns, config.getVertexProps());
    }

    private static Map<String, String> edgeColumns(TwoTablesRdbmsGraphConfig config) {
        Map<String, String> columns = new LinkedHashMap<>();
        // Edge column order: key if enabled, then source, destination, label if enabled, then
        // properties.
        if (config.isLoadEdgeKeys()) {
            columns.put(config.getEdgesKeyColumn(), columnType(PropertyType.LONG));
        }
        columns.put(config.getFromNidColumn(), columnType(config.getVertexIdType()));
        columns.put(config.getToNidColumn(), columnType(config.getVertexIdType()));
        if (config.isEdgeLabelLoadingEnabled()) {
            columns.put(config.getEdgesLabelColumn(), columnType(PropertyType.STRING));
        }
        return putProperties(columns, config.getEdgeProps());
    }

    private static Map<String, String> putProperties(Map<String, String> columns,
            List<GraphPropertyConfig> properties) {
        List<String> names = getNames(properties);
        List<PropertyType> types = getTypes(properties);
        // A repeated name keeps its first position in the map but takes the type of its last
        // entry, since put replaces only the value.
        for (int i = 0; i < names.size(); i++) {
            columns.put(names.get(i), columnType(types.get(i)));
        }
        return columns;
    }

    /**
     * Time values are kept in TIMESTAMP columns, the parser reading the local value back: a column
     * with a time zone is refused by the parser.
     */
    private static String columnType(PropertyType type) {
        // A null type, such as an unset vertexIdType, makes this switch throw
        // NullPointerException. NUMBER(19) holds the 19 digits of any long.
        switch (type) {
            case INTEGER:
                return "INTEGER";
            case LONG:
                return "NUMBER(19)";
            case STRING:
                return "VARCHAR2(4000)";
            case DATE:
            case LOCAL_DATE:
                return "DATE";
            default:
                return "TIMESTAMP";
        }
    }
}
