/*
 * Static helpers over the persistence layer: they count rows, fetch one value, row or DataObject
 * matched on a column value, get the transaction manager, read the configured database name, and
 * format minutes as text. The static count and lookup wrappers create a throwaway instance and
 * call the instance variants with isReadOnly false, so they use the read-write connection or
 * persistence from ASApiFactoryProvider. Counting builds its query with constructSelectQuery, adds
 * a distinct count column, runs it through RelationalAPI and closes the data set and connection in
 * a finally block.
 */
package com.me.as.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

public class ASDBUtil {
    public static final Logger LOGGER = Logger.getLogger(ASDBUtil.class.getName());
    
    /**
     * This method is used to get the record count
     * @param tableName
     * @param columnName
     * @param criteria
     * @return int value
     * @exception Exception
     */
    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws Exception {
        // A null criteria leaves the query unfiltered, so the count covers the whole table.
        SelectQuery query = new ASDBUtil().constructSelectQuery(tableName, criteria);
        return ASDBUtil.getRecordCount(query, tableName, columnName);
    }
    
    /**
     * This method is used to get the record count
     * @param query
     * @param tableName
     * @param columnName
     * @return int value
     * @exception QueryConstructionException
     */
    public static int getRecordCount(SelectQuery query, String tableName, String columnName) throws Exception{
        return new ASDBUtil().getRecordCount(query, tableName, columnName, Boolean.FALSE);
    }
    
    /**
     * The count column is added to the caller's query object itself, so the query passed in is
     * changed by this call.
     */
    public int getRecordCount(SelectQuery query, String tableName, String columnName, boolean isReadOnly) throws Exception{
        int count = 0;
        Column c = new Column(tableName, columnName);
        // Distinct is applied before count, so repeated values count once: column values 5, 5 and
        // 7 give 2.
        c = c.distinct();
        c = c.count();
        query.addSelectColumn(c);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            if(isReadOnly) {
                conn = ASApiFactoryProvider.getPersistenceAPIAPI().getReadOnlyConnection();
            } else {
                conn = ASApiFactoryProvider.getPersistenceAPIAPI().getConnection();
            }

            ds = relapi.executeQuery(query, conn);
            // Adds the first column of each returned row; a null value adds nothing, so a result
            // with no rows yields 0.
            while (ds.next()) {
                Object obj = ds.getValue(1);
                if (obj != null) {
                    count += ((Integer) obj).intValue();
                }
            }
            ds.close();
        }catch (QueryConstructionException qce) {
            LOGGER.log(Level.SEVERE, "QueryConstructionException : ", qce);
            // Query and SQL errors are logged and rethrown unchanged; any other exception
            // propagates without being logged here.
            throw qce;
        }catch (SQLException sqe) {
            LOGGER.log(Level.SEVERE, "SQLException : ", sqe);
            throw sqe;
        }
       finally {
            // Closing here as well covers the paths where the query fails; close errors are only
            // logged so they do not replace the result or the original exception.
            try {
                if (ds != null) {
                   ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
              LOGGER.log(Level.SEVERE, "Exception while closing the Connection ", e);
            }
        }
        return count;
    }

    /**
     * This method is used to construct the select query
     * @param tableName
     * @param criteria
     * @return SelectQuery Object
     * @exception Exception
     */
    public SelectQuery constructSelectQuery(String tableName, Criteria criteria) throws Exception{
        // The criteria is optional; without it the query selects from the whole table.
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        if(criteria != null){
            query.setCriteria(criteria);
        }
        return query;
    }
    /**
     * This method is used to get the TransactionManager instance.
     * @return TransactionManager Object
     * 
     */ 
    public static TransactionManager getUserTransaction(){
        // Returns null when the manager cannot be obtained, so callers must check before starting
        // a transaction.
        try{
            return DataAccess.getTransactionManager();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting TransactionManager. ", e);
        }
        return null;
    }
    
    /**
     * This method is used to convert the minutes to days in text format.
     * @param minutes = Long value
     * @return text of days
     */ 
    public static String convertMinutesToDays(Long minutes){
        String resultStr = "";
        Long minForOneDay = new Long(1*24*60);
        Long minForOneHour = new Long(60);
        // Integer division splits the total; for 1565 minutes: 1565 / 1440 = 1 day, remainder 125,
        // 125 / 60 = 2 hours, remainder 5, giving "1 day, 2 hours, 5 minutes". A null argument
        // fails on unboxing.
        Long day = minutes/minForOneDay;
        Long remainingMin = minutes % minForOneDay;
        Long hour = remainingMin/minForOneHour;
        remainingMin = remainingMin % minForOneHour;
        // Zero parts are skipped, so 60 gives "1 hour" and 0 gives an empty string; a negative
        // total also gives an empty string since no part is above zero.
        if(day > 0){
            String unit = day > 1 ? "days" : "day";
            resultStr = resultStr + day + " "+unit;
        }
        if(hour > 0){
            // The comma goes in only when an earlier part was written, so no text starts with a
            // separator.
            if(resultStr.trim().length() > 0){
                resultStr = resultStr + ", ";
            }
            String unit = hour > 1 ? "hours" : "hour";
            resultStr = resultStr+hour+" "+unit;
        }
        if(remainingMin > 0){
            if(resultStr.trim().length() > 0){
                resultStr = resultStr + ", ";
            }
            String unit = remainingMin > 1 ? "minutes" : "minute";
            resultStr = resultStr+remainingMin+" "+unit;
        }
        return resultStr;
    }
    /**
    * This method is used to get the Value from Database
    * @param String tableName, String columnName, Object columnValue, String returnColumnName
    * @return Object    
    * @exception Exception
    **/
    public static Object getValueFromDB(String tableName, String columnName, Object columnValue, String returnColumnName) throws Exception{
        return new ASDBUtil().getValueFromDB(tableName, columnName, columnValue, returnColumnName, Boolean.FALSE);
    }
    
    public Object getValueFromDB(String tableName, String columnName, Object columnValue, String returnColumnName, boolean isReadOnly) throws Exception{
        Column column = Column.getColumn(tableName, columnName);
        // Matches rows whose columnName equals columnValue; the read-only flag only chooses which
        // persistence handle runs the fetch.
        Criteria cri = new Criteria(column, columnValue, 0, Boolean.FALSE);
        DataObject resDO = null;
        if(isReadOnly) {
            resDO = ASApiFactoryProvider.getPersistenceAPIAPI().getReadOnlyPersistence().get(tableName, cri);
        } else {
            resDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().get(tableName, cri);
        }
        // No match gives null; with several matches, only the first value for returnColumnName is
        // returned.
        if(resDO.isEmpty()){
            return null;
        }
        return resDO.getFirstValue(tableName, returnColumnName);
    }
    
    public static Row getRowFromDB(String tableName, String columnName, Object columnValue) throws Exception{
        DataObject resDO = getDataObjectFromDB(tableName, columnName, columnValue);
        // A null from the lookup passes through as null; otherwise the first row of the table in
        // the result is returned.
        return resDO != null ? resDO.getRow(tableName) : null;
        
    }
    
    public static DataObject getDataObjectFromDB(String tableName, String columnName, Object columnValue) throws Exception{
        Column column = Column.getColumn(tableName, columnName);
        Criteria cri = new Criteria(column, columnValue, 0, Boolean.FALSE);
        DataObject resDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().get(tableName, cri);
        // Empty results become null so callers test for null rather than calling isEmpty; this
        // lookup always uses the read-write persistence.
        return resDO.isEmpty() ? null : resDO;
    }
    
    
    public static String getActiveDBName() {
        // The configuration value stored under "DBName" is cast to String, so a value of another
        // type fails with a ClassCastException.
        return (String) PersistenceInitializer.getConfigurationValue("DBName");
    }
}
