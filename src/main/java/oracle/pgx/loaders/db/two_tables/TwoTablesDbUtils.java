/*
 * Contract for the database helpers of the two-tables loader: reading vertex and edge rows with
 * their properties, preparing and dropping tables, mapping property names to indices, and managing
 * connections. TwoTablesDbParser calls the read methods with a one-element connection array, the
 * total connection count and its partition index, and uses element 0 of the result.
 */
package oracle.pgx.loaders.db.two_tables;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesRdbmsGraphConfig;

public interface TwoTablesDbUtils {

    ResultSet[] readVerticesAndProperties(TwoTablesRdbmsGraphConfig config, Connection[] connections,
            int numConnections, int connectionId) throws SQLException;

    ResultSet[] readEdgesAndProperties(TwoTablesRdbmsGraphConfig config, Connection[] connections,
            int numConnections, int connectionId)
            throws SQLException;

    void prepareVertexTable(TwoTablesRdbmsGraphConfig graphConfig, Connection connection, boolean isUndirected);

    void prepareEdgeTable(TwoTablesRdbmsGraphConfig graphConfig, Connection connection);


    Object2IntMap<String> getPropertyMap(List<GraphPropertyConfig> properties);

    Connection[] openConnections(TwoTablesRdbmsGraphConfig graphConfig) throws SQLException;

    DataSource getDataSource(TwoTablesRdbmsGraphConfig graphConfig) throws SQLException;

    void quietlyClose(Connection[] connections);

    void dropTables(TwoTablesRdbmsGraphConfig graphConfig, Connection connection) throws SQLException;



    void validateTablesNotExist(TwoTablesRdbmsGraphConfig graphConfig, Connection connection);

}
