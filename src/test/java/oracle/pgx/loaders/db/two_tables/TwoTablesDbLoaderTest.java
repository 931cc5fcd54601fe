/*
 * Runs TwoTablesDbLoader.load end to end over in-memory databases built with the helpers of
 * DefaultTwoTablesDbUtilsTest. Each test creates tables, inserts rows in column order and compares
 * what the consumers receive. The tests cover id types, partitioning, property conversion, edges
 * without keys or labels, time zone columns, and the loads and calls that the parser refuses.
 */
package oracle.pgx.loaders.db.two_tables;

import static oracle.pgx.loaders.db.two_tables.DefaultTwoTablesDbUtilsTest.config;
import static oracle.pgx.loaders.db.two_tables.DefaultTwoTablesDbUtilsTest.connect;
import static oracle.pgx.loaders.db.two_tables.DefaultTwoTablesDbUtilsTest.insert;
import static oracle.pgx.loaders.db.two_tables.DefaultTwoTablesDbUtilsTest.prepared;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.TwoTablesRdbmsGraphConfig;
import oracle.pgx.runtime.LoaderException;

import org.junit.jupiter.api.Test;

class TwoTablesDbLoaderTest {

    /** Loads the graph as the start does; each vertex and edge as the list of its parts. */
    private static List<List<Object>> load(TwoTablesRdbmsGraphConfig config) throws Exception {
        // The consumers copy labels and properties at once, because the parser refills the same
        // element objects.
        List<List<Object>> loaded = new ArrayList<>();
        TwoTablesDbLoader.load(config,
                v -> loaded.add(Arrays.asList(v.getVertexKey(), List.copyOf(v.getLabels()),
                        new ArrayList<>(v.getProperties()))),
                e -> loaded.add(Arrays.asList(e.getEdgeKey(), e.getSourceVertex(), e.getDestinationVertex(),
                        e.getEdgeLabel(), new ArrayList<>(e.getProperties()))));
        return loaded;
    }

    @Test
    void loadsEveryRowOnceOverTwoPartitions() throws Exception {
        // Each case pairs an id type with three keys of the Java class the loader is expected to
        // return for it.
        for (Object[] ids : new Object[][] {{"LONG", 1L, 2L, 3L}, {"INTEGER", 1, 2, 3}, {"STRING", "a", "b", "c"}}) {
            TwoTablesRdbmsGraphConfig config = prepared(", 'vertexIdType': '" + ids[0] + "',"
                    + " 'vertexProps': [{'name': 'NAME', 'type': 'STRING'}, {'name': 'AGE', 'type': 'INTEGER'}],"
                    + " 'edgeProps': [{'name': 'W', 'type': 'STRING'}]");
            // Vertex columns are ID, LABEL, NAME and AGE, read over the default two connections.
            insert(config, "V", new Object[] {ids[1], "person", "Ann", 30}, new Object[] {ids[2], "person", "Bob", 40},
                    new Object[] {ids[3], "robot", "Cy", 2});
            // Edge columns are ID, SRC, DST, LABEL and W. The key is inserted as an int and is
            // expected back as a long.
            insert(config, "E", new Object[] {7, ids[1], ids[2], "knows", "x"},
                    new Object[] {8, ids[3], ids[1], "made", "y"});

            List<List<Object>> loaded = load(config);
            Comparator<List<Object>> byKey = Comparator.comparing(row -> row.get(0).toString());
            // All vertices arrive before any edge, but the order inside each group follows the
            // partitions, so each group is sorted by key text before the comparison.
            loaded.subList(0, 3).sort(byKey);
            loaded.subList(3, loaded.size()).sort(byKey);
            assertEquals(List.of(
                    List.of(ids[1], List.of("person"), List.of("Ann", 30)),
                    List.of(ids[2], List.of("person"), List.of("Bob", 40)),
                    List.of(ids[3], List.of("robot"), List.of("Cy", 2)),
                    List.of(7L, ids[1], ids[2], "knows", List.of("x")),
                    List.of(8L, ids[3], ids[1], "made", List.of("y"))), loaded);
        }
    }

    @Test
    void convertsPropertyValues() throws Exception {
        // One connection gives one partition, so all rows come from a single result set.
        TwoTablesRdbmsGraphConfig config = prepared(", 'numConnections': 1, 'vertexProps': ["
                + "{'name': 'A', 'type': 'LOCAL_DATE'}, {'name': 'B', 'type': 'TIME'}, {'name': 'C', 'type': 'TIMESTAMP'},"
                + " {'name': 'D', 'type': 'TIME_WITH_TIMEZONE'}, {'name': 'F', 'type': 'TIMESTAMP_WITH_TIMEZONE'},"
                + " {'name': 'G', 'type': 'DATE'}, {'name': 'H', 'type': 'STRING'}]");
        LocalDateTime time = LocalDateTime.of(2024, 5, 6, 10, 30);
        // The same local date-time goes into every temporal column, and the second row leaves
        // every property null.
        insert(config, "V", new Object[] {1L, "x", time, time, time, time, time, time, "s"},
                new Object[] {2L, "x", null, null, null, null, null, null, null});

        List<List<Object>> loaded = load(config);
        // Expected values: LOCAL_DATE as LocalDate, TIME as LocalTime, TIMESTAMP as LocalDateTime,
        // the zoned types as the local value at offset UTC, and DATE as java.sql.Date.
        assertEquals(Arrays.asList(time.toLocalDate(), time.toLocalTime(), time,
                time.toLocalTime().atOffset(ZoneOffset.UTC), time.atOffset(ZoneOffset.UTC),
                Date.valueOf(time.toLocalDate()), "s"), loaded.get(0).get(2));
        // Null columns stay null for every type.
        assertEquals(Arrays.asList(new Object[7]), loaded.get(1).get(2));
    }

    @Test
    void numbersEdgesWithoutKeysAndLoadsLabelsOnlyWhenOn() throws Exception {
        TwoTablesRdbmsGraphConfig config = prepared(", 'numConnections': 1");
        // There are no edge properties, so each row holds ID, SRC, DST and LABEL.
        insert(config, "E", new Object[] {5, 1, 2, "a"}, new Object[] {9, 2, 1, "b"}, new Object[] {4, 1, 1, "c"});
        assertEquals(List.of(List.of(5L, "a"), List.of(9L, "b"), List.of(4L, "c")), keysAndLabels(config));
        // Same database, now read without the key and label columns.
        TwoTablesRdbmsGraphConfig unkeyed = config(", 'numConnections': 1, 'loadEdgeKeys': false,"
                + " 'edgeLabelLoadingEnabled': false, 'jdbcUrl': '" + config.getJdbcUrl() + "'");
        // Without stored keys, edges are numbered 0, 1 and 2 in read order, and their labels are
        // null.
        assertEquals(List.of(Arrays.asList(0L, null), Arrays.asList(1L, null), Arrays.asList(2L, null)),
                keysAndLabels(unkeyed));
    }

    private static List<List<Object>> keysAndLabels(TwoTablesRdbmsGraphConfig config) throws Exception {
        return load(config).stream().map(edge -> Arrays.asList(edge.get(0), edge.get(3))).collect(Collectors.toList());
    }

    @Test
    void refusesConfiguredTimestampWithTimeZoneOnly() throws Exception {
        TwoTablesRdbmsGraphConfig config = prepared("");
        try (Connection connection = connect(config)) {
            // A zoned column that the config does not list.
            connection.createStatement().execute("ALTER TABLE V ADD Z TIMESTAMP WITH TIME ZONE");
        }
        // Succeeds, because the extra column is never read.
        load(config);
        TwoTablesRdbmsGraphConfig withZone = config(", 'jdbcUrl': '" + config.getJdbcUrl() + "',"
                + " 'vertexProps': [{'name': 'Z', 'type': 'TIMESTAMP_WITH_TIMEZONE'}]");
        // Once the zoned column is configured, the load is refused with UNSUPPORTED_TEMPORAL_TYPE.
        assertEquals(ErrorMessages.getMessage("UNSUPPORTED_TEMPORAL_TYPE", "TIMESTAMP WITH TIMEZONE",
                "DATE and TIMESTAMP"), assertThrows(UnsupportedOperationException.class, () -> load(withZone))
                .getMessage());
    }

    @Test
    void refusesWhatItCannotLoad() throws Exception {
        TwoTablesRdbmsGraphConfig config = prepared("");
        insert(config, "V", new Object[] {1L, "x"});
        // A parser for partition 0, used directly to reach calls that load never makes.
        TwoTablesDbParser parser = new TwoTablesDbParser(
                new TwoTablesDbGraphParsingContext(config, new DefaultTwoTablesDbUtils()), 0);
        String unsupported = ErrorMessages.getMessage("UNSUPPORTED_FORMAT");
        // Row loading is refused with UNSUPPORTED_FORMAT, both when preparing and when reading.
        assertEquals(unsupported, assertThrows(LoaderException.class, parser::prepareRowLoading).getMessage());
        assertEquals(unsupported, assertThrows(LoaderException.class, parser::getNextRow).getMessage());
        parser.prepareVertexLoading();
        // Once vertex loading is prepared, preparing edge loading on the same parser is refused.
        assertEquals("Channel already opened",
                assertThrows(IllegalStateException.class, parser::prepareEdgeLoading).getMessage());
        parser.close();

        TwoTablesRdbmsGraphConfig dateIds = config(", 'vertexIdType': 'DATE', 'jdbcUrl': '" + config.getJdbcUrl() + "'");
        // DATE is refused as a vertex key type with UNSUPPORTED_NODE_KEY_TYPE.
        assertEquals(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", "DATE"),
                assertThrows(UnsupportedOperationException.class, () -> load(dateIds)).getMessage());
        // A database that does not exist makes the load fail with LoaderException.
        assertThrows(LoaderException.class, () -> load(config(", 'jdbcUrl': 'jdbc:h2:mem:missing;IFEXISTS=TRUE'")));
    }
}
