/*
 * Stand-in for the maker's upm.commons library, which no registry serves: only the members
 * that this project calls.
 */
package upm.commons.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * One connection and the statements run on it. Result sets stay readable until close(), which
 * releases the statements and gives the connection back.
 */
public class SimpleDbQuery implements AutoCloseable {
    private final DataSource dataSource;
    private final List<PreparedStatement> statements = new ArrayList<>();
    private Connection connection;

    public SimpleDbQuery(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        if (connection == null) {
            connection = dataSource.getConnection();
        }
        PreparedStatement stmt = connection.prepareStatement(sql);
        statements.add(stmt);
        // Values are bound in order; the driver picks the SQL type from the Java type.
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    public ResultSet execute(String sql, Object... params) throws SQLException {
        return prepare(sql, params).executeQuery();
    }

    /**
     * Runs any statement, a select of a function included, and returns its update count, or -1
     * when it gave rows.
     */
    public int executeNonQuery(String sql, Object... params) throws SQLException {
        PreparedStatement stmt = prepare(sql, params);
        stmt.execute();
        return stmt.getUpdateCount();
    }

    @Override
    public void close() throws SQLException {
        SQLException error = null;
        for (PreparedStatement stmt : statements) {
            try {
                stmt.close();
            } catch (SQLException e) {
                error = e;
            }
        }
        statements.clear();
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (error != null) {
            throw error;
        }
    }
}
