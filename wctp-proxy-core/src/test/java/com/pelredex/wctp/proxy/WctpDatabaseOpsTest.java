/*
 * Tests WctpDatabaseOps against an in-memory H2 database that the shipped schema script builds
 * when the first connection opens. The connection settings are static fields shared by every
 * instance, so each test first sets the driver, URL and user again. A receipt is stored under both
 * a tracking number and a message ID: notices update it by message ID, while reads look it up by
 * tracking number.
 */
package com.pelredex.wctp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

public class WctpDatabaseOpsTest
{
   private WctpDatabaseOps db;

   @Before
   public void emptyStoreWithTheShippedSchema()
   {
      db = new WctpDatabaseOps();
      WctpDatabaseOps.dbDriver = "org.h2.Driver";
      WctpDatabaseOps.dbURL = "jdbc:h2:mem:receipts;DB_CLOSE_DELAY=-1;"
         + "INIT=RUNSCRIPT FROM 'classpath:com/pelredex/wctp/proxy/receipts_mst.sql'";
      WctpDatabaseOps.dbUser = "sa";
      // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows from an
      // earlier test would still be there without this purge.
      db.purge();
   }

   @Test
   public void receiptMovesFromStoredToDeliveredByMessageID()
   {
      // Trace: insert gives 1 row and type 4 for a fresh receipt; QUEUED turns it into 1 and
      // DELIVERED into 2. Updating by the tracking number "trk" matches 0 rows, and reading by the
      // message ID "trkCo" finds nothing, giving 0.
      assertEquals(1, db.insertReceipt("trk", "trkCo", "alice", "5551234", "2026-01-02T03:04:05"));
      assertEquals(4, db.getNotificationType("trk"));
      assertEquals(1, db.updateNotification("carrier", "trkCo", "5551234", "QUEUED"));
      assertEquals(1, db.getNotificationType("trk"));
      assertEquals(1, db.updateNotification("carrier", "trkCo", "5551234", "DELIVERED"));
      assertEquals(2, db.getNotificationType("trk"));
      assertEquals(0, db.updateNotification("carrier", "trk", "5551234", "READ"));
      assertEquals(0, db.getNotificationType("trkCo"));
   }

   @Test
   public void purgeRemovesEveryReceipt()
   {
      db.insertReceipt("a", "aCo", "alice", "5551234", null);
      db.insertReceipt("b", "bCo", "alice", "5551234", null);
      // purge returns the number of rows deleted, so a second purge on the empty table gives 0.
      assertEquals(2, db.purge());
      assertEquals(0, db.getNotificationType("a"));
      assertEquals(0, db.purge());
   }

   @Test
   public void failuresOfDriverConnectionOrStatementAreDatabaseExceptionsThatCloseTheConnection() throws Exception
   {
      db.insertReceipt("a", "aCo", "alice", "5551234", null);
      try
      {
         // A second receipt under the same tracking number is refused by the shipped schema, and
         // the failure must still leave db.conn closed.
         db.insertReceipt("a", "aCo", "alice", "5551234", null);
         fail("duplicate tracking number stored");
      }
      catch(WctpDatabaseException expected)
      {
      }
      assertTrue(db.conn.isClosed());
      // A wrong password makes the connection itself fail, which must also come out as a
      // WctpDatabaseException.
      WctpDatabaseOps.dbPassword = "wrong";
      try
      {
         db.insertReceipt("b", "bCo", "alice", "5551234", null);
         fail("refused connection not reported");
      }
      catch(WctpDatabaseException expected)
      {
      }
      WctpDatabaseOps.dbPassword = "";
      // This URL has no INIT script, so the receipts table does not exist and both the query and
      // the update fail after the connection is open.
      WctpDatabaseOps.dbURL = "jdbc:h2:mem:noReceiptsTable";
      try
      {
         db.getNotificationType("a");
         fail("failed query not reported");
      }
      catch(WctpDatabaseException expected)
      {
      }
      assertTrue(db.conn.isClosed());
      try
      {
         db.updateNotification("carrier", "aCo", "5551234", "QUEUED");
         fail("failed update not reported");
      }
      catch(WctpDatabaseException expected)
      {
      }
      assertTrue(db.conn.isClosed());
      // An unknown driver class fails before any connection is attempted.
      WctpDatabaseOps.dbDriver = "no.such.Driver";
      try
      {
         db.purge();
         fail("missing driver not reported");
      }
      catch(WctpDatabaseException expected)
      {
      }
   }
}
