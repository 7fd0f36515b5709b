/*
 * Keeps a static, name-keyed registry of queues and builds queue objects by reflection from
 * ASQueueMetaData, which is either passed in or read from the ASQueueMetaData table. Queues are
 * created through createQueue or createAndStartQueuesFromDB, and data is then added through the
 * static addToQueue overloads, which look the queue up by name. Outside the SAS environment the
 * registry holds the created ASQueue objects. Inside it, getQueueInstance caches metadata per name
 * and builds a new queue object on every lookup. Metadata read from rows may have its processor
 * class replaced from a bulk-processor JSON, and it gets a helper class from a lazily loaded
 * table.
 */
package com.me.as.framework.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.general.ASFrameworkEnvironment;
import com.me.as.framework.server.logger.ASSyMLogger;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ASQueueHandler implements ASQueueConstants {
  
  /**
   * Shared by all static methods and keyed by queue name. It holds ASQueue objects put by
   * createQueue, and ASQueueMetaData objects put by getQueueInstance in the SAS environment.
   */
  private static Hashtable qHash = new Hashtable();
  private static final Logger LOGGER = Logger.getLogger("MEQueueLogger");
  private static String sourceClass = "meQueueHandler";//NO I18n
  /**
   * Maps a queue class name to its helper class name. It stays empty until the first
   * createQMetaData call loads it.
   */
  private static HashMap helperClassMap = new HashMap();
  /**
   * Keyed by queue name. Each value is an object whose data_processor_class entry overrides the
   * processor class read from the database.
   */
  private static JSONObject QBulkProcessorJSON = new JSONObject();
	
  public static synchronized ASQueue createQueue(ASQueueMetaData qMetaData) throws Exception
  {
    String sourceMethod = "createQueue";//NO I18n
    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n\n-------------------------------------------------------------------------");//NO I18n
    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n-----------------------------CREATING QUEUE START------------------------------");//NO I18n
    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n-------------------------------------------------------------------------");//NO I18n
    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Creating Queue for given meta data: "+qMetaData);//NO I18n
    
    ASQueue qObj = null;
    try
    {
      // The lookup and the insert both run inside this synchronized method, so two calls with the
      // same name cannot both register a queue.
      qObj = (ASQueue) qHash.get(qMetaData.queueName);
      if(qObj != null)
      {
        ASSyMLogger.warning(LOGGER, sourceClass, "meQueue","Queue for given name already exists. Going to throw exception for meta data: "+qMetaData);//NO I18n
        throw new Exception("Cannot create Queue. Already exists with the given name: "+qMetaData.queueName);//NO I18n
      }
      else
      {	    
        qObj = createQueueInstance(qMetaData);
        // The entry is stored only after construction succeeds, so a failed reflective build
        // leaves no name registered.
        qHash.put(qMetaData.queueName, qObj);
      }
    }
    catch(Exception ex)
    {
      ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while creating queue for given QueueMetaData: "+qMetaData, ex);//NO I18n
      // The exception is logged here and then rethrown unchanged, so callers still see why
      // creation failed.
      throw ex;
    }
    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n\n-------------------------------------------------------------------------");//NO I18n
    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n-----------------------------CREATING QUEUE ENDS------------------------------");//NO I18n
    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n-------------------------------------------------------------------------");//NO I18n
    ASSyMLogger.debug(LOGGER, sourceClass, sourceMethod, "End of createQueue() with QueueMetaData: {0}", new Object[] {qMetaData});
    return qObj;
  }
  
  private static ASQueue createQueueInstance(ASQueueMetaData qMetaData) throws Exception
  {
    ASQueue qObj = null;
    if(qMetaData != null)
    {
      // The queue class must have a constructor that takes exactly one ASQueueMetaData. Otherwise
      // getDeclaredConstructor throws NoSuchMethodException.
      Class qClass = Class.forName(qMetaData.queueClassName);
      Constructor con = qClass.getDeclaredConstructor(ASQueueMetaData.class);
      qObj = (ASQueue) con.newInstance(qMetaData);
    }
    return qObj;
  }
  
  private static ASQueue getQueueInstance(String qName) throws Exception
  {
    ASQueue qObj = null;
    if (ASFrameworkEnvironment.isSASEnvironment()) {
      ASQueueMetaData qMetaData = (ASQueueMetaData)qHash.get(qName);
      // On a cache miss the metadata is read from the database. If no row matches,
      // createQueueInstance receives null and this method returns null.
      if (qMetaData == null) {
        qMetaData = createQMetaDataByNames(qName);
        // Hashtable rejects null values, so only cache metadata that was found
        if (qMetaData != null) {
          qHash.put(qName, qMetaData);
        }
      }
      qObj = createQueueInstance(qMetaData);
    }
    else {
      // Outside the SAS environment only queues already registered by createQueue are found, and
      // an unknown name yields null.
      qObj = (ASQueue)qHash.get(qName);
    }
    return qObj;
  }
  
  public static ASQueue getQueue(String qName)
    throws Exception
  {
    return getQueueInstance(qName);
  }
  public static void addToQueue(String qName, ASQueueData qData) throws Exception
  {
    ASQueue qObj = getQueueInstance(qName); 
    qObj.addToQueue(qData);       

  }
  public static void addToQueue(String qName, ASQueueData qData, Reader reader) throws Exception
  {
    ASQueue qObj = getQueueInstance(qName); 
    qObj.addToQueue(qData, reader);       
  }
  
    public static void addToQueue(String qName, ASQueueData qData, String qContent) throws Exception
  {
    ASQueue qObj = getQueueInstance(qName); 
    qObj.addToQueue(qData, qContent);       
  }
  
  public static void deleteQueue(String qName) throws Exception
  {
    ASQueue qObj = (ASQueue) qHash.get(qName);
    // The queue is shut down before it is unregistered, so if shutdownQueue throws, the name stays
    // registered.
    qObj.shutdownQueue();
    qHash.remove(qName);
  }
  
  public static void createAndStartQueuesFromDB()
  {
    String sourceMethod = "createAndStartQueuesFromDB";//NO I18n
    try
    {
      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Going to create the queues configured from DB.....");//NO I18n
      String qmdTable = "ASQueueMetaData";// NO I18N
      DataObject qmdDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().get(qmdTable, (Criteria) null);
      // An empty table ends the method early, and no queue is created.
      if(qmdDO.isEmpty())
      {
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "No queue data is found in the table: "+qmdTable);//NO I18n
        return;
      }
      Iterator qmdRows = qmdDO.getRows(qmdTable);
      while(qmdRows.hasNext())
      {
        Row qmdrow = (Row)qmdRows.next();
        // Each row has its own try, so a row with a bad class name or bad values is logged and
        // skipped while the remaining rows are still processed.
        try
        {
          ASQueueMetaData metaData = createQMetaData(qmdrow);
          ASQueue queue = createQueue(metaData);
          // Only queues whose Q_AUTO_START flag is set are started here. The others are registered
          // but left for a caller to start.
          if(metaData.autoStart)
          {
            queue.start();
          }
        }
        catch(Exception ex)
        {
          ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while creating queue with the data: "+qmdrow, ex);//NO I18n
        }
      }
      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Queues creation configured in DB is completed.....");//NO I18n
    }
    catch(Exception ex)
    {
      // Failures in reading the table are logged and not rethrown, so this method never throws a
      // checked exception to its caller.
      ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while creating queues from DB.", ex);//NO I18n
    }
  }
  
  public static ASQueueMetaData createQMetaDataByNames(String queueName) throws Exception
  {
    String sourceMethod = "createQMetaDataByName";//NO I18n
    ASQueueMetaData metaData = null;
    Criteria criteria = new Criteria(new Column("ASQueueMetaData","QUEUE_NAME"), queueName, 0, false);//NO I18n
    DataObject qmdDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().get("ASQueueMetaData",criteria);
    if(!qmdDO.isEmpty())
    {
      // Only the first matching row is used if several rows share the name.
      Row qmdRow = qmdDO.getRow("ASQueueMetaData");
      metaData = createQMetaData(qmdRow);
    }
    else
    {
      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "No queue data is found in the table: ASQueueMetaData for the queue name: "+queueName);//NO I18n
    }    
    return metaData;
  }
  
  private static ASQueueMetaData createQMetaData(Row queueMetaDataRow) throws Exception
  {
    ASQueueMetaData metaData = new ASQueueMetaData();
    metaData.queueName = (String) queueMetaDataRow.get("QUEUE_NAME");//NO I18n
    metaData.queueClassName = (String) queueMetaDataRow.get("QUEUE_CLASS_NAME");//NO I18n
    metaData.queueTableName = (String) queueMetaDataRow.get("QUEUE_TABLE_NAME");//NO I18n
    metaData.processorClassName = (String) queueMetaDataRow.get("DATA_PROCESSOR_CLASS");//NO I18n
    metaData.loggerName = (String) queueMetaDataRow.get("LOGGER_NAME");//NO I18n
    metaData.qMaxSize = (Integer) queueMetaDataRow.get("MAX_SIZE");//NO I18n
    metaData.qMinSize = (Integer) queueMetaDataRow.get("MIN_SIZE");//NO I18n

    metaData.processThreadCount = (Integer) queueMetaDataRow.get("NUM_OF_THREADS");//NO I18n
    metaData.processThreadMaxCount = (Integer) queueMetaDataRow.get("MAX_NUM_OF_THREADS");//NO I18n
    metaData.keepAliveTimeout = (Long) queueMetaDataRow.get("KEEP_ALIVE_TIMEOUT");//NO I18n
    metaData.timeoutAllThreads = (Boolean) queueMetaDataRow.get("TIMEOUT_ALL_THREADS");//NO I18n

    metaData.delayBetweenProcessing = (Long) queueMetaDataRow.get("SLEEP_BETWEEN_PROCESS");// NO I18N
    metaData.sleepBeweenQueueSizeCheck = (Long) queueMetaDataRow.get("QUEUE_SIZE_CHECK_TIMER");// NO I18N
    metaData.autoStart = (Boolean) queueMetaDataRow.get("Q_AUTO_START");//NO I18n
    metaData.queueExtnTableName = (String) queueMetaDataRow.get("QUEUE_EXTN_TABLE_NAME");//NO I18n
    metaData.priorityQRefTableName  = (String) queueMetaDataRow.get("PRIORITY_Q_REF_TABLE_NAME");//No I18n
     // The column value is turned to text before parsing, so only a value whose text is "true", in
     // any letter case, gives true. For example, Boolean TRUE gives true, and "yes" gives false.
     metaData.retainQDataInMemory  =  Boolean.valueOf(queueMetaDataRow.get("RETAIN_QDATA_IN_MEMORY").toString());//NO I18n
    
    // This runs after processorClassName is read from the row, so a bulk-processor entry overrides
    // the database value.
    modifyQProcessorClass(metaData);
    
    // When the helper table has no rows, the map stays empty, so the table is read again on the
    // next call.
    if(helperClassMap.isEmpty()){      
      helperClassMap = loadqHelperData();
    }
    if(helperClassMap.containsKey(metaData.queueClassName)){
      metaData.qHelperClassName = (String) helperClassMap.get(metaData.queueClassName);
    }else{
      metaData.qHelperClassName = null;
    }
    return metaData;
  }
  
   /**
   * If a bulk processor is configured for the queue, replaces the processor class
   * with the bulk processor class and marks the queue as using a bulk processor.
   * @param dcQueueMetaData meta data of the queue to update
   */
  private static void modifyQProcessorClass(ASQueueMetaData dcQueueMetaData) {
    try {
      // Worked example: with {"Q1":{"data_processor_class":"X"}} and queueName Q1,
      // processorClassName becomes X and isBulkProcessor becomes true. Any other queue name leaves
      // the metadata unchanged.
      if (QBulkProcessorJSON.length() != 0 && QBulkProcessorJSON.has(dcQueueMetaData.queueName)) // NO I18N
      {
        JSONObject queueDetailsObj = (JSONObject) QBulkProcessorJSON.get(dcQueueMetaData.queueName);
        if (queueDetailsObj != null && queueDetailsObj.has("data_processor_class")){ // NO I18N
        String processorClass  = (String) queueDetailsObj.get("data_processor_class"); // NO I18N
          dcQueueMetaData.processorClassName = processorClass;
          dcQueueMetaData.isBulkProcessor = true;
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while changing processing class", e);// NO I18N
    }
  }
  
  private static HashMap loadqHelperData() throws DataAccessException {
      DataObject qmdDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().get("ASQueueHelperMetaData", (Criteria) null);// No I18N
    if(qmdDO != null){
      Iterator qmdRows = qmdDO.getRows("ASQueueHelperMetaData");// No I18N
      HashMap<String, String> hs = new HashMap<String, String>();
      while(qmdRows.hasNext())
      {
        Row qmdrow = (Row)qmdRows.next();
        // If two rows name the same queue class, the later row's helper replaces the earlier one.
        hs.put((String)qmdrow.get("QUEUE_CLASS"), (String)qmdrow.get("QUEUE_HELPER"));// No I18N
      }
      return hs;
    }else{
      
      return new HashMap();
    }
  
  }

  public long getMemoryCount(String qName){
    long memoryCount = 0;
    try{
    ASQueue queueObj = getQueue(qName);
    // Any failure, including an unknown queue name, is logged as a warning and the method returns
    // 0.
    memoryCount = queueObj.getQueueDataCount(1);
    }
    catch(Exception e){
      LOGGER.log(Level.WARNING, "getMemoryCount Exception", e);
    }
    return memoryCount;
  }
}
