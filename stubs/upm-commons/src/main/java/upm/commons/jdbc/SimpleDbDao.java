/*
 * Stand-in for the maker's upm.commons library, which no registry serves: only the members
 * that this project calls.
 */
package upm.commons.jdbc;

import javax.sql.DataSource;

/**
 * Base of the DAOs: holds the data source and opens queries on it.
 */
public class SimpleDbDao {
    protected DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The query takes a connection from the data source on its first statement and gives it back
     * when it is closed.
     */
    public SimpleDbQuery createQuery() {
        return new SimpleDbQuery(dataSource);
    }
}
