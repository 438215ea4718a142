/*
 * Checks the contact select that MobiusCommonsDaoImpl builds by running it on a live PostgreSQL.
 * contacts() runs once before all tests. It points the shared data source at the local database,
 * deletes rows left by earlier runs, and seeds phone book 0 of customer 9001 with six contacts
 * tagged custom_1 = 'l4'. select() puts every filter behind that custom_1 match, formats the
 * returned request into the dao's select SQL and binds its values in order. It then returns the
 * matched contact ids minus 100000, sorted, which the tests compare against fixed lists.
 */
package upm.smsplatform.mobius.commons.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Contact selection run on the PostgreSQL of stubs/services.sh. Phone book 0 of customer
 * 9001 (schema customer_0001, country 1) holds test contacts 100001-100006, one case each.
 */
class MobiusCommonsDaoImplTest {
    /**
     * Shared by the seeding step, the dao and every query; it is configured in contacts() before
     * any use.
     */
    static final PGSimpleDataSource dataSource = new PGSimpleDataSource();
    static MobiusCommonsDaoImpl dao;

    /**
     * Runs the statements in order on one connection; the first SQLException stops the rest and
     * fails the setup.
     */
    static void sql(String... statements) throws SQLException {
        try (Connection c = dataSource.getConnection()) {
            for (String statement : statements) {
                c.createStatement().execute(statement);
            }
        }
    }

    @BeforeAll
    static void contacts() throws SQLException {
        // The search path lets unqualified names such as campaign, stop_list and contact_0000000
        // resolve across the mobius, sms_master and public schemas.
        dataSource.setURL("jdbc:postgresql://localhost:5432/upm?currentSchema=mobius,sms_master,public");
        dataSource.setUser("upm");
        dataSource.setPassword("upm");
        dao = new MobiusCommonsDaoImpl(dataSource);
        // A SQL fragment, not a value: the name of the hashtag table for the tag vip is computed
        // inside the database from hashtextextended, zero-padded to 16 hex digits. That is why the
        // statements using it run as dynamic SQL inside do blocks.
        String vip = "customer_0001.contact_h1_' || right('0000000000000000' || to_hex(hashtextextended('vip', 0)), 16) || '";
        // The deletes come first so a rerun starts from the same rows. The inserts then give each
        // contact 100000+n the phone 1999000000n: n=1 plain, 2 clicked, 3 on the customer stop
        // list, 4 on the global stop list, 5 sent a message in campaign 450, and 6 in contact_c1
        // and tagged vip (1 is in contact_c1 too).
        sql("delete from stop_list where customer_id = 9001",
                "delete from global_stop_list where phone_number like '1999%'",
                "delete from message_000000 where campaign_id = 450",
                "delete from campaign where campaign_id = 450",
                "delete from contact_0000000 where contact_id between 100000 and 199999",
                "delete from customer_0001.contact_c1 where phone_number like '1999%'",
                "do $$ begin execute 'delete from " + vip + "'; end $$",
                "insert into account values (9001, 'customer_0001') on conflict do nothing",
                "insert into phone_book values (0, 9001, 1) on conflict (phone_book_id) do update set customer_id = 9001, country_id = 1",
                "insert into contact_0000000 (contact_id, phone_number, custom_1) select 100000 + n, '1999000000' || n, 'l4' from generate_series(1, 6) n",
                // 2 clicked an hour ago, a day after its last campaign, 10 s after the send
                "update contact_0000000 set last_click_ts = now() - interval '1 hour', last_campaign_ts = now() - interval '1 day',"
                        + " last_click_submit_delta = 10 where contact_id = 100002",
                "insert into stop_list values ('19990000003', 9001)",
                "insert into global_stop_list values ('19990000004', now())",
                "insert into campaign (campaign_id, customer_id) values (450, 9001)",
                "insert into message_000000 (message_id, campaign_id, dst_address) values ('l4-1', 450, '19990000005')",
                "insert into customer_0001.contact_c1 values (1, '19990000001'), (6, '19990000006')",
                "do $$ begin execute 'insert into " + vip + " values (6)'; end $$");
    }

    /** Contact ids 1-6 that the built select returns. */
    static List<Integer> select(String filter, Integer random, Integer limit) throws Exception {
        // The filter JSON always opens with the custom_1 match, so only the seeded contacts can
        // come back; the caller's extra text must begin with a comma.
        MobiusCommonsDaoImpl.RequestData request = dao.getContactSelect(9001, 0, 1000000,
                "{\"custom_1\": \"l4\"" + filter + "}", random, limit);
        List<Integer> result = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement stmt = c.prepareStatement(request.format(dao.getSelectContactSql()))) {
            for (int i = 0; i < request.getBinds().size(); i++) {
                stmt.setObject(i + 1, request.getBinds().get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Subtracting 100000 turns a contact id back into its case number, for example
                    // 100004 becomes 4.
                    result.add(rs.getInt("contact_id") - 100000);
                }
            }
        }
        // Sorted so the comparison with a fixed list does not depend on row order.
        result.sort(null);
        return result;
    }

    @Test
    void selectReturnsThePhoneBooksContactsOffTheCustomerStopList() throws Exception {
        // Contact 3 is missing because of the customer stop list; contact 4, on the global list,
        // still comes back when no filter asks about it.
        assertEquals(List.of(1, 2, 4, 5, 6), select("", null, null));
    }

    @Test
    void hashtagsIncludeAndExclude() throws Exception {
        assertEquals(List.of(6), select(", \"src_hashtags\": {\"$in\": [\"vip\"]}", null, null));
        // $nin drops the tagged contact 6, and $in keeps a contact carrying any one of the listed
        // tags, so an unknown tag alongside vip still matches 6.
        assertEquals(List.of(1, 2, 4, 5), select(", \"src_hashtags\": {\"$nin\": [\"vip\"]}", null, null));
        assertEquals(List.of(), select(", \"src_hashtags\": {\"$in\": [\"nosuch\"]}", null, null));
        assertEquals(List.of(6), select(", \"src_hashtags\": {\"$in\": [\"nosuch\", \"vip\"]}", null, null));
    }

    @Test
    void campaignClickAndStopListFilters() throws Exception {
        // Contact 5 is dropped because it received a message in campaign 450.
        assertEquals(List.of(1, 2, 4, 6), select(", \"campaigns\": {\"$nin\": [450]}", null, null));
        // Only contact 2 clicked in the last 12 hours.
        assertEquals(List.of(2), select(", \"clicked\": \"12h\"", null, null));
        // Contact 2, whose last campaign was a day ago, falls inside the 3 days and is dropped;
        // contact 5 stays, since it has no last_campaign_ts set.
        assertEquals(List.of(1, 4, 5, 6), select(", \"campaign\": \"3d\"", null, null));
        // Contact 2 clicked 10 s after the send, within one minute, and is dropped.
        assertEquals(List.of(1, 4, 5, 6), select(", \"speed\": \"1m\"", null, null));
        // Contact 4 joined the global list just now, after the cutoff, and is the only one
        // dropped.
        assertEquals(List.of(1, 2, 5, 6), select(", \"global_stop_list_ts\": {\"$lte\": \"2000-01-01\"}", null, null));
    }

    @Test
    void randomAndLimitCapTheRows() throws Exception {
        // A random of 2 picks two rows, a limit of 1 caps that at one, and -1 returns all five.
        assertEquals(2, select("", 2, null).size());
        assertEquals(1, select("", 2, 1).size());
        assertEquals(5, select("", -1, null).size());
    }

    @Test
    void phoneBookWithoutPartitionGivesNull() throws Exception {
        // Phone book 4242 has no contact partition, so the dao returns null instead of a request.
        assertNull(dao.getContactSelect(9001, 4242, 1000, "", null, null));
    }
}
