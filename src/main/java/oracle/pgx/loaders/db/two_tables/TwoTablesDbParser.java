/*
 * Streams one partition of vertices or edges out of the database. The constructor caches column
 * names from the config and allocates one reusable vertex and one reusable edge.
 * prepareVertexLoading or prepareEdgeLoading opens a dedicated connection and gets this
 * partition's single result set from the utils. Callers then alternate hasMoreElements with
 * getNextVertex or getNextEdge. Each row is read by column name: ids by the configured id type,
 * labels when enabled, and properties in config order, with temporal types turned into java.time
 * values. Row loading is unsupported, and close releases the connection.
 */
package oracle.pgx.loaders.db.two_tables;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesRdbmsGraphConfig;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TwoTablesDbParser implements SeparatedParser {

    protected static final Logger LOG = LoggerFactory.getLogger(TwoTablesDbParser.class);

    /**
     * openConnection maps this getConnection error code to the SQL_NO_AVAILABLE_CONNECTIONS
     * message instead of the generic wrapper.
     */
    private static final int ORA_ERROR_CODE_TNS_NO_APPROPRIATE_SERVICE_HANDLER = 12519;
    private final TwoTablesRdbmsGraphConfig graphConfig;

    /**
     * Index of this parser's partition, passed with the total connection count to the utils read
     * methods.
     */
    private final int partition;
    private final String vertexKeysColumn;
    private final String edgeKeysColumn;
    private final String vertexLabelColumn;
    private final String edgeLabelColumn;
    private final String fromNidColumn;
    private final String toNidColumn;

    private final TwoTablesDbUtils utils;

    /**
     * One result set serves either vertex or edge loading; once it is non-null, either prepare
     * method throws.
     */
    private ResultSet resultSet;
    /**
     * The same vertex and edge objects are cleared and refilled for every row, so a caller must
     * use one before asking for the next.
     */
    private LoaderVertex vertex;
    private LoaderEdge edge;
    /**
     * Lookahead state: hasMoreElements advances the cursor once per row and caches the answer
     * until a getNext method resets the flag.
     */
    private boolean nextAlreadyCalled = false;
    private boolean hasNext = true;
    private Connection connection;
    /**
     * Counter for edge keys when they are not loaded from a column, numbered from 0 in row order
     * for this parser.
     */
    private long lastEdgeKey = 0L;


    public TwoTablesDbParser(TwoTablesDbGraphParsingContext context, int partition) {
        graphConfig = context.getGraphConfig();
        this.utils = context.getUtils();
        this.partition = partition;
        this.vertexKeysColumn = graphConfig.getNodesKeyColumn();
        this.edgeKeysColumn = graphConfig.getEdgesKeyColumn();
        this.vertexLabelColumn = graphConfig.getNodesLabelColumn();
        this.edgeLabelColumn = graphConfig.getEdgesLabelColumn();
        this.fromNidColumn = graphConfig.getFromNidColumn();
        this.toNidColumn = graphConfig.getToNidColumn();
        vertex = new LoaderVertex(graphConfig.numNodeProperties());
        edge = new LoaderEdge(graphConfig.numEdgeProperties());
    }

    @Override
    public void close() throws LoaderException {
        try {
            // The field is null if no prepare method opened a connection.
            if (connection != null) {
                LOG.debug("closing connection");
                connection.close();
            }
        } catch (SQLException e) {
            LOG.warn("could not close connection", e);
        }
    }

    @Override
    public void parseHeader() throws LoaderException {
    }

    @Override
    public void prepareVertexLoading() throws LoaderException {
        if (resultSet != null) {
            throw new IllegalStateException("Channel already opened");
        }
        // The utils take an array of connections, so the single connection of this partition is
        // wrapped in a one-element array, and exactly one result set is expected back.
        Connection[] connections = new Connection[] {openConnection()};
        int numConnections = graphConfig.getNumConnections();
        try {
            ResultSet[] resultSets = utils.readVerticesAndProperties(graphConfig, connections, numConnections, partition);
            assert (resultSets.length == 1);
            resultSet = resultSets[0];
            // Sets how many rows the driver fetches per round trip.
            resultSet.setFetchSize(graphConfig.getMaxPrefetchedRows());
            // Runs on metadata before any row is read, so an unsupported column fails the load at
            // once.
            validateNoTimestampWithTimezone(resultSet.getMetaData(), graphConfig.getVertexProps(),
                    vertexKeysColumn, vertexLabelColumn);
        } catch (SQLException e) {
            throw new LoaderException(e);
        }
    }

    @Override
    public void prepareEdgeLoading() throws LoaderException {
        if (resultSet != null) {
            throw new IllegalStateException("Channel already opened");
        }
        // Same steps as prepareVertexLoading, but the validated columns also include the source
        // and destination id columns.
        Connection[] connections = new Connection[] {openConnection()};
        int numConnections = graphConfig.getNumConnections();
        try {
            ResultSet[] resultSets = utils.readEdgesAndProperties(graphConfig, connections, numConnections, partition);
            assert (resultSets.length == 1);
            resultSet = resultSets[0];
            resultSet.setFetchSize(graphConfig.getMaxPrefetchedRows());
            validateNoTimestampWithTimezone(resultSet.getMetaData(), graphConfig.getEdgeProps(),
                    edgeKeysColumn, edgeLabelColumn, fromNidColumn, toNidColumn);
        } catch (SQLException e) {
            throw new LoaderException(e);
        }
    }

    @Override
    public void prepareRowLoading() throws LoaderException {
        throw new LoaderException(ErrorMessages.getMessage("UNSUPPORTED_FORMAT"));
    }

    /**
     * Checks only columns whose names match a property name or one of the given key, label or
     * endpoint columns, with exact case-sensitive matching; any such column typed as TIMESTAMP
     * WITH TIME ZONE, by the standard JDBC code or the Oracle code, throws
     * UnsupportedOperationException.
     */
    private void validateNoTimestampWithTimezone(ResultSetMetaData metadata,
                List<GraphPropertyConfig> propertyConfigs, String... otherColumns) throws SQLException {
        Set<String> expectedColumnNames = new HashSet<>();
        for (GraphPropertyConfig propertyConfig : propertyConfigs) {
            expectedColumnNames.add(propertyConfig.getName());
        }
        for (String otherColumn : otherColumns) {
            expectedColumnNames.add(otherColumn);
        }
        final int dbTimestampWithTzCode = -101; // Oracle-specific type code for TIMESTAMP WITH TIME ZONE
        for (int columnIndex = 1; columnIndex <= metadata.getColumnCount(); columnIndex++) {
            if (expectedColumnNames.contains(metadata.getColumnName(columnIndex))) {
                int columnType = metadata.getColumnType(columnIndex);
                if (columnType == Types.TIMESTAMP_WITH_TIMEZONE || columnType == dbTimestampWithTzCode) {
                    throw new UnsupportedOperationException(
                            ErrorMessages.getMessage("UNSUPPORTED_TEMPORAL_TYPE", "TIMESTAMP WITH TIMEZONE",
                                    "DATE and TIMESTAMP"));
                }
            }
        }
    }



    /**
     * Stores the connection in the field so that close can release it later.
     */
    private Connection openConnection() throws LoaderException {
        LOG.debug("opening connection");
        try {
            connection = utils.getDataSource(graphConfig).getConnection();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            if (e.getErrorCode() == ORA_ERROR_CODE_TNS_NO_APPROPRIATE_SERVICE_HANDLER) {
                throw new LoaderException(ErrorMessages.getMessage("SQL_NO_AVAILABLE_CONNECTIONS"), e);
            } else {
                throw new LoaderException(e);
            }
        }
        return connection;
    }

    @Override
    public boolean hasMoreElements() throws SQLException {
        // Calling this twice without a getNext call in between advances the cursor only once, e.g.
        // hasMoreElements, hasMoreElements, getNextVertex reads the first row.
        if (!nextAlreadyCalled) {
            hasNext = resultSet.next();
            nextAlreadyCalled = true;
        }
        return hasNext;
    }

    @Override
    public LoaderVertex getNextVertex() throws SQLException {
        // The assert runs only with assertions enabled; without them, the row under the cursor is
        // read as-is.
        assert (hasMoreElements());
        // Clears values from the previous row, since the same object is reused.
        vertex.clear();
        vertex.setVertexKey(getVertexId(vertexKeysColumn));
        if (graphConfig.isVertexLabelsLoadingEnabled()) {
            vertex.addLabel(resultSet.getString(vertexLabelColumn));
        }
        parseVertexProperties(vertex);
        // Lets the next hasMoreElements call advance to the following row.
        nextAlreadyCalled = false;
        return vertex;
    }



    @Override
    public LoaderEdge getNextEdge() throws SQLException {
        assert (hasMoreElements());
        edge.clear();
        edge.setSourceVertex(getVertexId(fromNidColumn));
        edge.setDestinationVertex(getVertexId(toNidColumn));
        // Without key loading, the first three edges get keys 0, 1 and 2.
        if (graphConfig.isLoadEdgeKeys()) {
            edge.setEdgeKey(resultSet.getLong(edgeKeysColumn));
        } else {
            edge.setEdgeKey(lastEdgeKey++);
        }
        if (graphConfig.isEdgeLabelLoadingEnabled()) {
            edge.setEdgeLabel(resultSet.getString(edgeLabelColumn));
        }
        parseEdgeProperties(edge);
        nextAlreadyCalled = false;
        return edge;
    }



    @Override
    public LoaderRow getNextRow() throws Exception {
        throw new LoaderException(ErrorMessages.getMessage("UNSUPPORTED_FORMAT"));
    }

    private void parseVertexProperties(LoaderElement vertexElement) throws SQLException {
        setPropertyValues(vertexElement, graphConfig.getVertexProps());
    }

    private void parseEdgeProperties(LoaderElement edgeElement) throws SQLException {
        setPropertyValues(edgeElement, graphConfig.getEdgeProps());
    }

    /**
     * The property index is the position in the config list, the same index getPropertyMap
     * assigns.
     */
    private void setPropertyValues(LoaderElement element, List<GraphPropertyConfig> propertyConfigs)
        throws SQLException {
        for (int propertyIndex = 0; propertyIndex < propertyConfigs.size(); propertyIndex++) {
            String propertyName = propertyConfigs.get(propertyIndex).getName();
            PropertyType propertyType = propertyConfigs.get(propertyIndex).getType();
            element.setProperty(propertyIndex, getPropertyValue(propertyName, propertyType));
        }
    }

    private Object getPropertyValue(String propertyName, PropertyType propertyType) throws SQLException {
        // DATE is checked on its own besides isTemporalType, so it too goes through the typed
        // getters.
        if (!propertyType.isTemporalType() && (propertyType != PropertyType.DATE)) {
            return resultSet.getObject(propertyName);
        }
        return parseTemporalProperty(propertyName, propertyType);
    }

    private Object parseTemporalProperty(String propertyName, PropertyType propertyType) throws SQLException {
        // SQL NULL stays null in every case. The two with-timezone cases attach a UTC offset to
        // the local value read, without shifting it, e.g. a time read as 10:30 becomes 10:30Z.
        switch (propertyType) {
            case DATE:
                return resultSet.getDate(propertyName);
            case LOCAL_DATE:
                Date resultSetDate = resultSet.getDate(propertyName);
                return resultSetDate == null ? null : resultSetDate.toLocalDate();
            case TIME:
                Time resultSetTime = resultSet.getTime(propertyName);
                return resultSetTime == null ? null : resultSetTime.toLocalTime();
            case TIMESTAMP:
                Timestamp resultSetTimestamp = resultSet.getTimestamp(propertyName);
                return resultSetTimestamp == null ? null : resultSetTimestamp.toLocalDateTime();
            case TIME_WITH_TIMEZONE:
                Time resultSetTimeWithTimezone = resultSet.getTime(propertyName);
                if (resultSetTimeWithTimezone == null) {
                    return null;
                }
                return resultSetTimeWithTimezone.toLocalTime().atOffset(ZoneOffset.UTC);
            case TIMESTAMP_WITH_TIMEZONE:
                Timestamp resultSetTimestampWithTimezone = resultSet.getTimestamp(propertyName);
                if (resultSetTimestampWithTimezone == null) {
                    return null;
                }
                return resultSetTimestampWithTimezone.toLocalDateTime().atOffset(ZoneOffset.UTC);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE"));

        }
    }

    /**
     * Returns the current vertex identification value. Depending on {@link TwoTablesRdbmsGraphConfig#getVertexIdType()},
     * this is a Long, Integer or String read from the given column.
     *
     * @return identification value of the current vertex
     */
    protected final Object getVertexId(String column) throws SQLException {
        // getLong and getInt return 0 for SQL NULL, as JDBC specifies, so a null id becomes 0 for
        // numeric id types.
        switch (graphConfig.getVertexIdType()) {
            case LONG:
                return resultSet.getLong(column);
            case INTEGER:
                return resultSet.getInt(column);
            case STRING:
                return resultSet.getString(column);
            default:
                throw new UnsupportedOperationException(
                        ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", graphConfig.getVertexIdType()));
        }
    }
}
