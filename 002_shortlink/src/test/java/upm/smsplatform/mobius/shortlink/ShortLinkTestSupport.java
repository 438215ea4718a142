/*
 * Starts the application on a random port and gives the test classes their shared helpers. These
 * cover JDBC access to the local PostgreSQL database, builders for campaigns, messages and v2
 * links, HTTP requests with a chosen Host, client IP and User-Agent, and polling for asynchronous
 * results. The counters are static, so ids stay unique across all test classes run in one JVM.
 * Campaigns start at 500, and messages, contacts and links count from 1.
 */
package upm.smsplatform.mobius.shortlink;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

import upm.commons.jdbc.SimpleDbQuery;
import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

/**
 * The running service on a random port, with the database of stubs/services.sh. Test campaigns
 * are 500-999 of customer 500; their rows are removed once a run, before the service starts.
 */
@SpringBootTest(classes = ShortLinkApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ShortLinkTestSupport {
    static final String DESKTOP_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    static final String MOBILE_UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    static final String NY_IP = "192.0.2.10";        // US, Verizon Wireless, Cellular
    static final String LA_IP = "198.51.100.10";     // US, Comcast Cable, Cable/DSL
    static final String BERLIN_IP = "203.0.113.10";  // DE, Example Hosting, Corporate
    /**
     * The cleanup uses this range. Ids from nextCampaign stay inside it only while a run creates
     * at most 500 campaigns.
     */
    static final String RANGE = "campaign_id between 500 and 999";

    private static final AtomicInteger nextCampaign = new AtomicInteger(500);
    private static final AtomicInteger nextLink = new AtomicInteger();
    private static final AtomicInteger nextMessage = new AtomicInteger();
    private static final HttpClient http = HttpClient.newHttpClient();
    private static final PGSimpleDataSource dataSource = new PGSimpleDataSource();

    static {
        // currentSchema sets the search path, so unqualified table names resolve in mobius, then
        // sms_master, then public.
        dataSource.setURL("jdbc:postgresql://localhost:5432/upm?currentSchema=mobius,sms_master,public");
        dataSource.setUser("upm");
        dataSource.setPassword("upm");
        // phone_number_device and shortlink_stat rows are found through message_000000, shortlink
        // and shortlink_url. They must be deleted before the loop empties those tables, or they
        // could no longer be found.
        sql("delete from phone_number_device where phone_number in (select dst_address from message_000000 where " + RANGE + ")");
        sql("delete from shortlink_stat where link_id in (select link_id from shortlink where " + RANGE
                + " union select link_id from shortlink_url where related_object_id between 500 and 999)");
        sql("delete from shortlink_url where related_object_id between 500 and 999");
        for (String table : new String[]{"shortlink", "message_000000", "message_stat_000000", "message_click_000000",
                "message_traffic_log", "conversation", "shortlink_history", "campaign"}) {
            sql("delete from " + table + " where " + RANGE);
        }
        // The contact ids that message() assigns: 500000 plus the message counter.
        sql("delete from contact_0000000 where contact_id between 500000 and 999999");
        sql("delete from bot_filter_profile where customer_id = 500");
        sql("delete from shortlink_domain where domain_name like 'test-%'");
        // The regular expression matches c500.example.com through c999.example.com, the domains
        // message() assigns.
        sql("delete from shortlink_domain_stat where shortlink_domain ~ '^c[5-9][0-9][0-9][.]example[.]com$'");
        // Test campaigns use country 1; on conflict keeps an existing row.
        sql("insert into country (country_id, country_iso2) values (1, 'US') on conflict do nothing");
        sql("update sms_master.config set bot_filter = null");
    }

    @LocalServerPort
    int port;

    /**
     * SQLException is wrapped in an unchecked exception that carries the statement, so the static
     * block and lambdas can call this. In the static block, a failure makes class initialization
     * fail.
     */
    static void sql(String sql, Object... params) {
        try (SimpleDbQuery query = new SimpleDbQuery(dataSource)) {
            query.executeNonQuery(sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** The first column of the first row, or null without rows. */
    static Object value(String sql, Object... params) {
        try (SimpleDbQuery query = new SimpleDbQuery(dataSource)) {
            ResultSet rs = query.execute(sql, params);
            // getObject returns the JDBC type, such as Integer for integer, Long for bigint and
            // Boolean for boolean. A check like assertEquals(1, value(...)) therefore passes only
            // for an integer column.
            return rs.next() ? rs.getObject(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** A campaign of customer 500 in country 1 (US) with these params. */
    static int campaign(String params) {
        // getAndIncrement, so the first campaign is 500.
        int id = nextCampaign.getAndIncrement();
        sql("insert into campaign (campaign_id, customer_id, country_id, params) values (?, 500, 1, ?::jsonb)", id, params);
        return id;
    }

    /** A v2 link to shortlinks[position] of the campaign's params; returns its 6-character id. */
    static String link(int campaignId, long reference, int position) {
        // The stored id is the decoded sid, so it equals what the service decodes from the same
        // six characters. The counter starts at 1.
        String sid = ShortLinkEncoderDecoder.shortLinkEncode(10L * 916132832L + nextLink.incrementAndGet());
        sql("insert into shortlink (link_id, campaign_id, message_reference, position) values (?, ?, ?, ?)",
                ShortLinkEncoderDecoder.shortLinkDecode(sid), campaignId, reference, position);
        return sid;
    }

    /**
     * A sent message behind link reference (v2) or url_extra (v1), with its contact; returns its
     * id. The number is 1, then npanxx, then the campaign and a counter.
     */
    static String message(int campaignId, long reference, String npanxx, String placeholders) {
        int n = nextMessage.incrementAndGet();
        String id = "c" + campaignId + "-" + n;
        // For campaign 500, counter 3 and npanxx 212555 this gives id c500-3 and number
        // 12125550003. %04d only pads, so past 9999 the number grows longer.
        String dst = String.format("1%s%04d", npanxx, n);
        long contactId = 500000L + n;
        // The reference is written as both link_reference (v2) and url_extra (v1), so one message
        // serves either kind of link. submit_ts of one hour ago keeps it inside the 72-hour report
        // window.
        sql("insert into message_000000 (message_id, campaign_id, placeholders, dst_address, address_id, shortlink_domain,"
                + " link_reference, url_extra, message_status, submit_ts) values (?, ?, ?::jsonb, ?, ?, ?, ?, ?, 1, now() - interval '1 hour')",
                id, campaignId, placeholders, dst, contactId, "c" + campaignId + ".example.com", reference, reference);
        sql("insert into contact_0000000 (contact_id, phone_number) values (?, ?)", contactId, dst);
        return id;
    }

    HttpResponse<String> get(String host, String path, String ip, String userAgent, String... headers) throws Exception {
        // Every request goes to this service on localhost; the Host header decides which host name
        // the service sees.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Host", host);
        if (ip != null) {
            // When ip is null the header is left out, and the service sees the connection's own
            // address, 127.0.0.1.
            request.header("x-real-ip", ip);
        }
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        if (headers.length > 0) {
            // Extra headers are name/value pairs. HttpRequest.Builder.headers rejects an odd count
            // with IllegalArgumentException.
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> click(String sid, String ip, String userAgent, String... headers) throws Exception {
        // Every click goes to host s.example.com with the sid as the path.
        return get("s.example.com", "/" + sid, ip, userAgent, headers);
    }

    /** Polls the condition for up to 20 s: statistics are written asynchronously. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once. A null result counts as false, and an exception from the condition ends the wait
        // and fails the test at once.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
        }
        fail("Timed out waiting for " + what);
    }
}
