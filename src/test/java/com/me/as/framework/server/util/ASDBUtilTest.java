/*
 * Tests ASDBUtil queries over three fixed contact rows, the minute formatting, the API factory,
 * and the re-reading of the component configuration.
 */
package com.me.as.framework.server.util;

import static com.me.as.framework.server.ASTestDB.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.as.framework.server.auth.ASAuthConstants;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.persistence.ASPersistenceImpl;

import org.junit.Before;
import org.junit.Test;

public class ASDBUtilTest {

	@Before
	public void threeContacts() throws Exception {
		execute("DELETE FROM ASAgentContact");
		// Two times of 100 and one of 200, two Boot types and one null type, which give the
		// distinct counts of 2 and 1 below.
		execute("INSERT INTO ASAgentContact VALUES (1, 100, 'Boot'), (2, 100, 'Boot'), (3, 200, NULL)");
	}

	@Test
	public void recordCountCountsDistinctValuesAndSkipsNulls() throws Exception {
		assertEquals(2, ASDBUtil.getRecordCount("ASAgentContact", "LAST_CONTACT_TIME", null));
		assertEquals(1, ASDBUtil.getRecordCount("ASAgentContact", "CONTACT_TYPE", null));
		Criteria recent = new Criteria(Column.getColumn("ASAgentContact", "LAST_CONTACT_TIME"), 150L, 5);
		// The expected 1 shows that the criteria narrows the three rows to a single id.
		assertEquals(1, ASDBUtil.getRecordCount("ASAgentContact", "SLOT_UNIQUE_ID", recent));
	}

	@Test
	public void valueFromDBComparesTextWithoutCase() throws Exception {
		// BOOT matches Boot and returns that row's time of 100; a type with no match gives null.
		assertEquals(100L, ASDBUtil.getValueFromDB("ASAgentContact", "CONTACT_TYPE", "BOOT", "LAST_CONTACT_TIME"));
		assertNull(ASDBUtil.getValueFromDB("ASAgentContact", "CONTACT_TYPE", "Other", "LAST_CONTACT_TIME"));
	}

	@Test
	public void rowFromDBIsNullWhenNothingMatches() throws Exception {
		assertEquals(200L, ASDBUtil.getRowFromDB("ASAgentContact", "SLOT_UNIQUE_ID", 3L).get("LAST_CONTACT_TIME"));
		assertNull(ASDBUtil.getRowFromDB("ASAgentContact", "SLOT_UNIQUE_ID", 4L));
	}

	@Test
	public void minutesToDaysWritesOnlyThePartsThatArePresent() {
		// 1501 = 1440 + 60 + 1, so one day, one hour and one minute, all singular; 2882 = 2 × 1440
		// + 2 leaves out the zero hours; 0 gives the empty string.
		assertEquals("1 day, 1 hour, 1 minute", ASDBUtil.convertMinutesToDays(1501L));
		assertEquals("2 hours", ASDBUtil.convertMinutesToDays(120L));
		assertEquals("2 days, 2 minutes", ASDBUtil.convertMinutesToDays(2882L));
		assertEquals("", ASDBUtil.convertMinutesToDays(0L));
	}

	@Test
	public void factoryCreatesConfiguredClassesOnly() {
		assertEquals(ASPersistenceImpl.class.getName(), ASAuthConstants.getProperty().getProperty("AS_PERSISTENCE_CLASSNAME"));
		assertEquals(ASPersistenceImpl.class, ASApiFactoryProvider.getPersistenceAPIAPI().getClass());
		// The factory answers null both for the auth API here and for a class name that cannot be
		// loaded.
		assertNull(ASApiFactoryProvider.getAsAuthAPI());
		assertNull(ASApiFactoryProvider.getImplClassInstanceFromConf("com.me.as.NoSuchClass"));
	}

	@Test
	public void configurationThatCannotBeReadIsReadAgainLater() {
		String home = System.getProperty("server.home");
		// Clearing the cached properties and pointing server.home at a missing folder forces a
		// failed read.
		ASAuthConstants.properties = null;
		System.setProperty("server.home", home + "/missing");
		try {
			assertNull(ASProductClassLoader.getSingleClass("AS_PERSISTENCE_CLASSNAME"));
		} finally {
			System.setProperty("server.home", home);
		}
		// With server.home restored, the next lookup reads the file again instead of keeping the
		// failure.
		assertEquals(ASPersistenceImpl.class.getName(), ASProductClassLoader.getSingleClass("AS_PERSISTENCE_CLASSNAME"));
	}
}
