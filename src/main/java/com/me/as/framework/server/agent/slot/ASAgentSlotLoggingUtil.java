/*
 * Writes diagnostic snapshots of agent slot allocation. One method reads the slot settings from
 * ASAgentSlotProvider and the ASMinuteSlot, ASSecondSlot and ASResourceToSecondSlot tables, then
 * writes a plain-text report to a file under the server home's logs folder. The other method
 * matches ASResourceToSecondSlot rows against ASAgentContact contact times, logs their ids and
 * returns the rows. Neither method keeps state beyond the shared logger, and each catches any
 * Exception itself, reporting it only through ASSyMLogger.
 */
package com.me.as.framework.server.agent.slot;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.logger.ASSyMLogger;
import com.me.as.framework.server.util.ASDBUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

public class ASAgentSlotLoggingUtil {

	private static final Logger LOGGER = Logger.getLogger("ASAgentSlotLogger");
	private static String sourceClass = "ASAgentSlotUtil";

	/**
	 * Returns a new instance on every call; the class holds no instance fields, so any instance
	 * behaves the same.
	 */
	public static ASAgentSlotLoggingUtil getInstance() {
		return new ASAgentSlotLoggingUtil();
	}

	/**
	 * Builds the whole report in one StringBuffer and writes it with a single writeFile call at
	 * the end, so if any earlier step throws, no file is written and only an error is logged. Each
	 * of the three table sections prints either its rows or an empty note, and later sections are
	 * still appended and the file still written when an earlier table is empty.
	 */
	public void logCurrentSlotAllotment() {
		String sourceMethod = "logCurrentSlotAllotment";

		ASSyMLogger
				.info(LOGGER, sourceClass, sourceMethod, "Start of logCurrentSlotAllotment()");

		try {
			int minuteCount = ASAgentSlotProvider.getInstance().getMinuteSlotCount();
			int secondCount = ASAgentSlotProvider.getInstance().getSecondSlotCount();
			// Total second slots is the product of the two counts, for example 90 minute slots
			// times 60 second slots gives 5400.
			int totalSlots = secondCount = minuteCount * secondCount;
			int slotExpiry = ASAgentSlotProvider.getInstance().getSlotExpiryInterval();
			long policyStartTime = ASAgentSlotProvider.getInstance().getInitialPolicyStartTime();
			// Counts ASResourceToSecondSlot records by SLOT_UNIQUE_ID with no criteria, giving the
			// figure printed as slots allocated.
			int slotAllocCount = ASDBUtil.getRecordCount("ASResourceToSecondSlot",
					"SLOT_UNIQUE_ID", null);

			// The path is built afresh on each call, so every run targets the same file name under
			// server.home/logs.
			String logFile = ASSystemPropertiesHandler.getProperty("server.home")
					+ File.separator + "logs" + File.separator
					+ "asagent-slot-allocations.txt";

			// 1000 is only the starting capacity; the buffer grows as rows are appended.
			StringBuffer sb = new StringBuffer(1000);
			String comments = "Log Generated At " + new Date(System.currentTimeMillis());
			sb.append(comments);
			comments = "\n\n";
			sb.append(comments);
			comments = "========================================================================";
			sb.append(comments);
			comments = "\nREFRESH INTERVAL             : " + minuteCount + " Minutes";
			sb.append(comments);
			comments = "\nSLOT EXPIRY INTERVAL         : " + slotExpiry + " Minutes " + " ["
					+ ASDBUtil.convertMinutesToDays(Long.valueOf(slotExpiry)) + "]";
			sb.append(comments);
			// The start time is printed as raw epoch milliseconds, not formatted as a date.
			comments = "\nFIRST REFRESH START TIME     : " + policyStartTime + " Ms " + " ";
			sb.append(comments);

			comments = "\nNO. SLOTS ALLOCATED          : " + slotAllocCount;
			sb.append(comments);

			comments = "\n========================================================================";
			sb.append(comments);

			SelectQuery minSlotQuery = new SelectQueryImpl(Table.getTable("ASMinuteSlot"));
			// A null table with * selects every column, and the ascending sort on MINUTE_SLOT_ID
			// lists the minute slots in order.
			Column selCol = Column.getColumn(null, "*");
			minSlotQuery.addSelectColumn(selCol);
			minSlotQuery.addSortColumn(new SortColumn(Column.getColumn("ASMinuteSlot",
					"MINUTE_SLOT_ID"), true));
			DataObject minSlotDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence()
					.get(minSlotQuery);
			// The DataObject holds only ASMinuteSlot rows here, so isEmpty means the table
			// returned nothing.
			if (!minSlotDO.isEmpty()) {
				comments = "\n\n\n=====================================";
				sb.append(comments);
				comments = "\nMINUTE NO \t\t NUMBER OF CLIENTS";
				sb.append(comments);
				comments = "\n=====================================";
				sb.append(comments);
				Iterator minRows = minSlotDO.getRows("ASMinuteSlot");
				while (minRows.hasNext()) {
					Row minrow = (Row) minRows.next();
					// The casts expect MINUTE_SLOT_ID as Long and CLIENT_COUNT as Integer; any
					// other type throws ClassCastException, and the outer catch then abandons the
					// whole report.
					Long minslotid = (Long) minrow.get("MINUTE_SLOT_ID");
					Integer clCnt = (Integer) minrow.get("CLIENT_COUNT");
					comments = "\n\t " + minslotid + "   \t\t\t\t " + clCnt;
					sb.append(comments);
				}
				comments = "\n=====================================";
				sb.append(comments);
			}
			else {
				comments = "\n\nASMinuteSlot DO is empty. Summary log won't get generated.\n";
				sb.append(comments);
				ASSyMLogger
						.info(LOGGER, sourceClass, sourceMethod,
								"ASMinuteSlot DO is empty. Summary log won't get generated.");
			}

			SelectQuery secSlotQuery = new SelectQueryImpl(Table.getTable("ASSecondSlot"));
			selCol = Column.getColumn(null, "*");
			secSlotQuery.addSelectColumn(selCol);
			secSlotQuery.addSortColumn(new SortColumn(Column.getColumn("ASSecondSlot",
					"SECOND_SLOT_ID"), true));

			// CLIENT_COUNT is compared with 0 using the comparator code in the third argument, and
			// only the rows that pass are listed and counted below.
			Criteria secCri = new Criteria(Column.getColumn("ASSecondSlot", "CLIENT_COUNT"),
					new Integer(0), 5);
			secSlotQuery.setCriteria(secCri);

			DataObject secSlotDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence()
					.get(secSlotQuery);

			// The occupied figure is the number of rows the filtered query returned, printed
			// beside totalSlots for comparison.
			int slotsOccupied = secSlotDO.size("ASSecondSlot");
			comments = "\n\n\nSecond Slot Summary - Total Number of Slots is " + totalSlots
					+ "\t Number of Slots occupied is " + slotsOccupied;
			sb.append(comments);

			if (!secSlotDO.isEmpty()) {
				comments = "\n\n=====================================";
				sb.append(comments);
				comments = "\nSECOND NO \t\t NUMBER OF CLIENTS";
				sb.append(comments);
				comments = "\n=====================================";
				sb.append(comments);
				Iterator secRows = secSlotDO.getRows("ASSecondSlot");
				while (secRows.hasNext()) {
					Row srow = (Row) secRows.next();
					Long slotid = (Long) srow.get("SECOND_SLOT_ID");
					Integer clCnt = (Integer) srow.get("CLIENT_COUNT");
					// The tab padding lines values up under the header only for short ids and
					// counts; longer values shift the columns.
					comments = "\n\t " + slotid + " \t\t\t\t " + clCnt;
					sb.append(comments);
				}
				comments = "\n=====================================";
				sb.append(comments);
			}
			else {
				comments = "\n\n\nASSecondSlot DO is empty. Summary log won't get generated.\n";
				sb.append(comments);

				ASSyMLogger
						.info(LOGGER, sourceClass, sourceMethod,
								"ASSecondSlot DO is empty. Summary log won't get generated.");
			}

			SelectQuery slotQuery = new SelectQueryImpl(Table.getTable("ASResourceToSecondSlot"));
			selCol = Column.getColumn(null, "*");
			slotQuery.addSelectColumn(selCol);
			// The ascending sort on ALLOCATION_TIME lists the oldest allocations first.
			slotQuery.addSortColumn(new SortColumn(Column.getColumn("ASResourceToSecondSlot",
					"ALLOCATION_TIME"), true));
			DataObject resultDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence()
					.get(slotQuery);

			comments = "\n\n\nComputer with each Second Alloactions (Total number of computers: "
					+ resultDO.size("ASResourceToSecondSlot") + ")\n";
			sb.append(comments);
			if (!resultDO.isEmpty()) {
				comments = "\n=====================================================================";
				sb.append(comments);
				comments = "\nRESOURCE ID \t\t SECOND ID \t\t\t ALLOCATED AT";
				sb.append(comments);
				comments = "\n=====================================================================";
				sb.append(comments);
				Iterator rows = resultDO.getRows("ASResourceToSecondSlot");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();

					// The values are joined by string concatenation, so a null column prints as
					// the text null instead of failing.
					comments = "\n" + row.get("SLOT_UNIQUE_ID") + " \t\t\t\t "
							+ row.get("SECOND_UNIQUE_ID") + "\t\t\t\t "
							+ row.get("ALLOCATION_TIME");
					sb.append(comments);
				}
				comments = "\n=====================================================================";
				sb.append(comments);
			}
			else {
				comments = "\n\n\nASResourceToSecondSlot DO is empty. Summary log won't get generated.\n";
				sb.append(comments);
				ASSyMLogger
						.info(LOGGER, sourceClass, sourceMethod,
								"ASResourceToSecondSlot DO is empty. Summary log won't get generated.");
			}

			// getBytes encodes the report with the platform default charset.
			ASApiFactoryProvider.getFileAccessAPI().writeFile(logFile, sb.toString().getBytes());
		}
		catch (Exception ex) {
			ASSyMLogger.error(LOGGER, sourceClass, sourceMethod,
					"Caught exception while logging the slot allocation data", ex);
		}
	}

	/**
	 * Selects ASResourceToSecondSlot rows whose SLOT_UNIQUE_ID is compared, using comparator code
	 * 8, with the SLOT_UNIQUE_ID values of ASAgentContact rows whose LAST_CONTACT_TIME is compared
	 * with policyTimeToCheck using code 7. It then logs the row count and each id. The result is
	 * returned so the caller can act on the same rows. It is null if building or running the query
	 * throws, and it is still the fetched result if only the logging afterwards fails.
	 */
	public DataObject logOldClientSlotDetails(long policyTimeToCheck) {
		DataObject resultDO = null;
		String sourceMethod = "logOldClientSlotDetails";
		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "logOldClientSlotDetails() is invoked...");
		try {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ASAgentContact"));
			Criteria criteriaSub = new Criteria(Column.getColumn("ASAgentContact",
					"LAST_CONTACT_TIME"), Long.valueOf(policyTimeToCheck), 7);

			// The subquery selects only SLOT_UNIQUE_ID so that it can serve as the derived column
			// in the outer criteria.
			subQuery.addSelectColumn(Column.getColumn("ASAgentContact", "SLOT_UNIQUE_ID"));
			subQuery.setCriteria(criteriaSub);

			Criteria criteria = new Criteria(Column.getColumn("ASResourceToSecondSlot",
					"SLOT_UNIQUE_ID"), new DerivedColumn("SLOT_UNIQUE_ID", subQuery), 8);

			SelectQuery query = new SelectQueryImpl(Table.getTable("ASResourceToSecondSlot"));
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			resultDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().get(query);

			// size counts the rows of the named table in the result and is zero when nothing
			// matched.
			int rowCount = resultDO.size("ASResourceToSecondSlot");
			ASSyMLogger.info(LOGGER, sourceClass, sourceMethod,
					"Number of clients going to expire is " + rowCount
							+ " for those agent last contact falls below " + policyTimeToCheck);
			if (!resultDO.isEmpty()) {
				ASSyMLogger.info(LOGGER, sourceClass, sourceMethod,
						"Details of the expired clients");
				Iterator resRows = resultDO.getRows("ASResourceToSecondSlot");
				while (resRows.hasNext()) {
					Row resRow = (Row) resRows.next();
					ASSyMLogger.info(LOGGER, sourceClass, sourceMethod,
							"Unique Id: " + resRow.get("SLOT_UNIQUE_ID"));
				}
			}
		}
		catch (Exception ex) {
			ASSyMLogger.error(LOGGER, sourceClass, sourceMethod,
					"Caught exception while logging the old client slot details...", ex);
		}
		return resultDO;
	}
}
