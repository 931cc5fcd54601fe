/*
 * Tests the two-table utilities against fresh in-memory H2 databases and provides the shared
 * helpers that the loader test imports. config builds a config from JSON defaults with per-test
 * overrides, and prepared also creates the tables through the utilities. insert writes rows by
 * position, so each row array must follow the column order the utilities create. The tests cover
 * hash partitioning, table existence checks, connection opening and data source lookup by
 * naming-service id.
 */
package oracle.pgx.loaders.db.two_tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.jdbc.pool.OracleDataSource;
import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.TwoTablesRdbmsGraphConfig;

import org.junit.jupiter.api.Test;

class DefaultTwoTablesDbUtilsTest {

    /**
     * Each config call takes the next number, so every config points at its own database and tests
     * never see each other's tables.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final DefaultTwoTablesDbUtils utils = new DefaultTwoTablesDbUtils();

    /**
     * A config for a new in-memory database, written with ' for ". The members, each after a comma,
     * override the defaults.
     */
    static TwoTablesRdbmsGraphConfig config(String members) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the tables created in prepared are still there for later connections. The members
        // string must start with a comma.
        String json = "{'jdbcUrl': 'jdbc:h2:mem:test" + DATABASES.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1',"
                + " 'username': 'sa', 'password': '', 'schema': 'PUBLIC', 'numConnections': 2, 'nodesTableName': 'V',"
                + " 'edgesTableName': 'E', 'nodesKeyColumn': 'ID', 'nodesLabelColumn': 'LABEL', 'edgesKeyColumn': 'ID',"
                + " 'edgesLabelColumn': 'LABEL', 'fromNidColumn': 'SRC', 'toNidColumn': 'DST', 'vertexIdType': 'LONG',"
                + " 'vertexLabelsLoadingEnabled': true, 'edgeLabelLoadingEnabled': true, 'loadEdgeKeys': true"
                + members + "}";
        // JSON needs double quotes, and writing ' inside Java strings avoids escaping them; no
        // value here may contain a real apostrophe.
        return new ObjectMapper().readValue(json.replace('\'', '"'), TwoTablesRdbmsGraphConfig.class);
    }

    /** The config, with both tables created as the program creates them. */
    static TwoTablesRdbmsGraphConfig prepared(String members) throws Exception {
        TwoTablesRdbmsGraphConfig config = config(members);
        DefaultTwoTablesDbUtils utils = new DefaultTwoTablesDbUtils();
        try (Connection connection = connect(config)) {
            utils.prepareVertexTable(config, connection, false);
            utils.prepareEdgeTable(config, connection);
        }
        return config;
    }

    static Connection connect(TwoTablesRdbmsGraphConfig config) throws SQLException {
        // Connects with fixed credentials rather than the config's, which here are the same.
        return DriverManager.getConnection(config.getJdbcUrl(), "sa", "");
    }

    /** Inserts the rows, each with a value for every column of the table in order. */
    static void insert(TwoTablesRdbmsGraphConfig config, String table, Object[]... rows) throws SQLException {
        // The placeholder count comes from the first row, so every row must have that many values.
        String marks = String.join(", ", Collections.nCopies(rows[0].length, "?"));
        try (Connection connection = connect(config);
                PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO " + table + " VALUES (" + marks + ")")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.executeUpdate();
            }
        }
    }

    @Test
    void partitionsAreDisjointAndHoldEveryRow() throws Exception {
        // Runs once with numeric and once with string keys, checking that hashing the key text
        // splits both kinds.
        for (String idType : List.of("LONG", "STRING")) {
            TwoTablesRdbmsGraphConfig config = prepared(", 'numConnections': 3, 'vertexIdType': '" + idType + "',"
                    + " 'vertexProps': [{'name': 'N', 'type': 'LONG'}, {'name': 'BORN', 'type': 'DATE'}],"
                    + " 'edgeProps': [{'name': 'W', 'type': 'STRING'}]");
            Set<Long> all = new HashSet<>();
            for (long i = 0; i < 40; i++) {
                Object id = idType.equals("LONG") ? i : "v" + i;
                // Columns are ID, LABEL, N and BORN. N repeats i so rows can be compared whatever
                // the key type, and BORN stays null.
                insert(config, "V", new Object[] {id, "person", i, null});
                // Columns are ID, SRC, DST, LABEL and W. The edge key is i, and each edge loops on
                // its own vertex.
                insert(config, "E", new Object[] {i, id, id, "knows", "w"});
                all.add(i);
            }
            Connection[] connections = utils.openConnections(config);
            // With three connections starting at bucket 0, all three buckets are read, so the
            // union must equal 0 through 39.
            assertEquals(all, numbers(utils.readVerticesAndProperties(config, connections, 3, 0), "N"));
            assertEquals(all, numbers(utils.readEdgesAndProperties(config, connections, 3, 0), "ID"));
            utils.quietlyClose(connections);
        }
    }

    /** The column's values over all three result sets, each of which holds some and none twice. */
    private static Set<Long> numbers(ResultSet[] resultSets, String column) throws SQLException {
        assertEquals(3, resultSets.length);
        List<Long> numbers = new ArrayList<>();
        for (ResultSet resultSet : resultSets) {
            // Each bucket must hold at least one of the 40 rows; the first next also moves onto
            // that row.
            assertTrue(resultSet.next());
            do {
                numbers.add(resultSet.getLong(column));
            } while (resultSet.next());
        }
        // A value seen in two result sets would make the list longer than its set, which would
        // show that partitions overlap.
        assertEquals(numbers.size(), new HashSet<>(numbers).size());
        return new HashSet<>(numbers);
    }

    @Test
    void validatesDropsAndValidatesAgain() throws Exception {
        TwoTablesRdbmsGraphConfig config = config("");
        try (Connection connection = connect(config)) {
            utils.validateTablesNotExist(config, connection);
            utils.prepareVertexTable(config, connection, false);
            // Only V exists at this point, so the message names PUBLIC.V.
            assertEquals(ErrorMessages.getMessage("TABLE_ALREADY_EXISTS", "PUBLIC.V"), assertThrows(
                    IllegalArgumentException.class, () -> utils.validateTablesNotExist(config, connection)).getMessage());
            utils.prepareEdgeTable(config, connection);
            utils.dropTables(config, connection);
            // After the drop neither table exists, so validation passes again.
            utils.validateTablesNotExist(config, connection);
        }
    }

    @Test
    void opensConnectionsOrRefuses() throws Exception {
        Connection[] connections = utils.openConnections(config(", 'numConnections': 3"));
        assertEquals(3, connections.length);
        for (Connection connection : connections) {
            // Connections are expected to come back with auto-commit off.
            assertFalse(connection.getAutoCommit());
        }
        utils.quietlyClose(connections);

        assertEquals(ErrorMessages.getMessage("INVALID_NUMBER_OF_CONNECTIONS", 0), assertThrows(
                IllegalArgumentException.class, () -> utils.openConnections(config(", 'numConnections': 0"))).getMessage());
        // IFEXISTS=TRUE makes opening a missing database fail, and that failure is expected
        // wrapped in ParallelExecutionException.
        assertThrows(ParallelExecutionException.class,
                () -> utils.openConnections(config(", 'jdbcUrl': 'jdbc:h2:mem:missing;IFEXISTS=TRUE'")));
    }

    @Test
    void looksUpDataSourceById() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        // Shared mode lets each new InitialContext see the bindings made through the others.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        OracleDataSource bound = new OracleDataSource();
        new InitialContext().bind("graphDb", bound);
        new InitialContext().bind("notDb", "text");

        // The data source is found by id even though jdbcUrl is unusable, and the very object that
        // was bound is returned.
        assertSame(bound, utils.getDataSource(config(", 'dataSourceId': 'graphDb', 'jdbcUrl': 'jdbc:none'")));
        assertEquals(ErrorMessages.getMessage("DATASOURCE_NOT_FOUND", "unbound"), assertThrows(
                IllegalArgumentException.class, () -> utils.getDataSource(config(", 'dataSourceId': 'unbound'")))
                .getMessage());
        // A binding that is not a DataSource is refused, and the message names the class found and
        // the class expected.
        assertEquals(ErrorMessages.getMessage("EXPECTED_ORACLE_DATASOURCE", "notDb", String.class, DataSource.class),
                assertThrows(IllegalArgumentException.class,
                        () -> utils.getDataSource(config(", 'dataSourceId': 'notDb'"))).getMessage());
    }

    @Test
    void laterIndexWinsForRepeatedName() throws Exception {
        TwoTablesRdbmsGraphConfig config = config(", 'vertexProps': [{'name': 'A', 'type': 'STRING'},"
                + " {'name': 'B', 'type': 'STRING'}, {'name': 'A', 'type': 'LONG'}]");
        // A, listed at indexes 0 and 2, maps to its last index.
        assertEquals(Map.of("A", 2, "B", 1), utils.getPropertyMap(config.getVertexProps()));
    }
}
