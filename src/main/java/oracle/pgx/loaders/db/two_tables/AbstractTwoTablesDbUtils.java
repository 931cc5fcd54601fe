/*
 * Supplies the shared helper logic for the two-tables database loader: mapping property names to
 * indices, getting a DataSource, and opening and closing batches of connections. A DataSource
 * comes from a JNDI lookup when the config has a data source id; otherwise an Oracle thin-driver
 * data source is built from URL and credentials. openConnections gets that source and runs one
 * OpenConnectionTask per slot in parallel, each filling only its own index of a shared array. If
 * any task fails, the connections opened so far are closed through quietlyClose before the
 * exception is rethrown.
 */
package oracle.pgx.loaders.db.two_tables;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesRdbmsGraphConfig;
import oracle.pgx.runtime.Parallel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTwoTablesDbUtils implements TwoTablesDbUtils {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractTwoTablesDbUtils.class);

    /**
     * Keeps the list order of the properties, which getPropertyMap turns into property indices.
     */
    static List<String> getNames(List<GraphPropertyConfig> properties) {
        return properties.stream().map(GraphPropertyConfig::getName).collect(Collectors.toList());
    }

    /**
     * Falls back to the configured username when no schema is set.
     */
    static String getSchemaOrUsername(TwoTablesRdbmsGraphConfig graphConfig) {
        String schema = graphConfig.getSchema();
        return schema != null ? schema : graphConfig.getUsername();
    }

    static List<PropertyType> getTypes(List<GraphPropertyConfig> properties) {
        return properties.stream().map(GraphPropertyConfig::getType).collect(Collectors.toList());
    }

    @Override
    public Object2IntMap<String> getPropertyMap(List<GraphPropertyConfig> properties) {
        Object2IntMap<String> map = new Object2IntOpenHashMap<>();
        List<String> propertyNames = getNames(properties);
        LOG.debug("Property Names: {}", propertyNames);
        for (int i = 0; i < propertyNames.size(); i++) {
            map.put(propertyNames.get(i), i);
        }
        return map;
    }

    @Override
    public Connection[] openConnections(TwoTablesRdbmsGraphConfig graphConfig) throws SQLException {
        // A count below 1 is rejected before any data source is resolved or connection opened.
        if (graphConfig.getNumConnections() < 1) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("INVALID_NUMBER_OF_CONNECTIONS", graphConfig.getNumConnections()));
        }

        DataSource dataSource = getDataSource(graphConfig);
        Connection[] connections = new Connection[graphConfig.getNumConnections()];
        LOG.debug("opening {} connections", connections.length);

        StopWatch watch = StopWatch.startSummaryWatch("opening " + connections.length + " connections");
        List<Callable<Void>> openConnectionTasks = new ArrayList<>(connections.length);

        // Each task gets the same array and its own index, so the parallel tasks never write the
        // same slot.
        for (int i = 0; i < connections.length; i++) {
            openConnectionTasks.add(new OpenConnectionTask(dataSource, connections, i));
        }
        try {
            Parallel.executeParallel(openConnectionTasks);
        } catch (ParallelExecutionException e) {
            quietlyClose(connections);
            throw e;
        }
        // The watch is stopped only on success; on failure the exception leaves before this point.
        watch.stop();

        return connections;
    }

    @Override
    public DataSource getDataSource(TwoTablesRdbmsGraphConfig graphConfig) throws SQLException {
        // A data source id takes precedence, and URL, username and password are then ignored.
        if (graphConfig.getDataSourceId() != null) {
            return lookupDataSource(graphConfig.getDataSourceId());
        }

        return createDataSource(graphConfig.getJdbcUrl(), graphConfig.getUsername(), graphConfig.getPassword());
    }

    /**
     * Wraps a NamingException in an IllegalArgumentException, and rejects any bound object that is
     * not a DataSource.
     */
    private static DataSource lookupDataSource(String dataSourceId) {
        Object ds;
        try {
            ds = new InitialContext().lookup(dataSourceId);
        } catch (NamingException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("DATASOURCE_NOT_FOUND", dataSourceId), e);
        }
        if (!(ds instanceof DataSource)) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("EXPECTED_ORACLE_DATASOURCE", dataSourceId,
                    ds.getClass(), DataSource.class));
        }
        return (DataSource) ds;
    }

    /**
     * Only configures the data source; no connection is opened until getConnection is called.
     */
    private static DataSource createDataSource(String url, String user, String pass) throws SQLException {
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setURL(url);
        dataSource.setUser(user);
        dataSource.setPassword(pass);
        dataSource.setDriverType("thin");
        return dataSource;
    }

    @Override
    public void quietlyClose(Connection[] connections) {
        // Tolerates a null array and null entries; a failed close is logged and the loop goes on
        // with the rest.
        if (connections == null) {
            return;
        }
        for (Connection connection : connections) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                LOG.warn("could not close connection", e);
            }
        }
    }

}
