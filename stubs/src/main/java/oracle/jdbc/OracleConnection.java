/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleConnection, which cannot be had here. It
 * holds only the members that DBUtils calls; OracleDataSource's connections implement it over H2.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.TimeZone;

/**
 * A database connection with Oracle's session time zone calls.
 */
public interface OracleConnection extends Connection
{
  /**
   * Set the time zone kept for Oracle time zone data types.
   *
   * @param tz the time zone
   */
  void setDefaultTimeZone(TimeZone tz) throws SQLException;

  /**
   * Set the database session's time zone.
   *
   * @param zone a region name or an offset such as "+08:00"
   *
   * @throws SQLException if the database refuses the zone
   */
  void setSessionTimeZone(String zone) throws SQLException;
}
