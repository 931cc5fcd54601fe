/*
 * Opens one connection from a DataSource with auto-commit off and stores it in its assigned slot
 * of an array shared with sibling tasks, so many can run in parallel without touching each other's
 * slots.
 */
package oracle.pgx.loaders.db.two_tables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

public class OpenConnectionTask implements Callable<Void> {
    private final DataSource source;
    private final Connection[] conns;
    private final int index;

    OpenConnectionTask(DataSource source, Connection[] conns, int index) {
        assert (index < conns.length);
        this.source = source;
        this.conns = conns;
        this.index = index;
    }

    @Override
    public Void call() throws SQLException {
        conns[index] = source.getConnection();
        conns[index].setAutoCommit(false);
        return null;
    }
}
