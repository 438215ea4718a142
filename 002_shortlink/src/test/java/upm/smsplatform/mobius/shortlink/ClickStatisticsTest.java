/*
 * Checks, against the running service, what one click leaves behind: a JSON event on the Redis
 * channel mobius.click, a conversion report posted to a local receiver, and the rows and counters
 * written to the database. Before each test a background thread subscribes to the channel, and
 * every message is parsed into the clickEvents queue. After each test the subscription is ended so
 * that thread can finish. The helpers poll that queue, or the receiver on port 8042, through
 * waitUntil, because the service writes and publishes asynchronously. They filter by campaign id
 * because other tests' events and reports share the same channel and receiver.
 */
package upm.smsplatform.mobius.shortlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

/** What a real click records, publishes and reports. */
class ClickStatisticsTest extends ShortLinkTestSupport {
    static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Written by the subscriber thread and streamed by the test thread. LinkedBlockingQueue
     * iterators are weakly consistent, so streaming while events arrive never throws
     * ConcurrentModificationException.
     */
    final BlockingQueue<JsonNode> clickEvents = new LinkedBlockingQueue<>();
    /**
     * Each test instance gets its own subscriber, so isSubscribed reflects only the subscription
     * opened for this test.
     */
    final JedisPubSub subscriber = new JedisPubSub() {
        @Override
        public void onMessage(String channel, String message) {
            try {
                // A message that is not JSON throws on the subscriber thread rather than in the
                // test, so the test would only see a later waitUntil time out.
                clickEvents.add(mapper.readTree(message));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    };

    @BeforeEach
    void subscribe() throws Exception {
        // Jedis subscribe blocks until the subscription ends, so it runs on its own thread; the
        // connection closes when subscribe returns after unsubscribe().
        new Thread(() -> {
            try (Jedis jedis = new Jedis("localhost", 6379)) {
                jedis.subscribe(subscriber, "mobius.click");
            }
        }).start();
        // Redis pub/sub delivers only to clients subscribed when a message is published, so the
        // test must not click before this returns or the event is lost.
        waitUntil("the Redis subscription", subscriber::isSubscribed);
    }

    @AfterEach
    void unsubscribe() {
        // Without this the subscriber thread of every test would stay blocked on an open
        // connection.
        subscriber.unsubscribe();
    }

    /** The click event of the campaign published on mobius.click. */
    JsonNode clickEvent(int campaignId) throws Exception {
        // Waits until at least one event of this campaign has arrived, then returns the earliest
        // one; a second event for the same campaign is ignored here.
        waitUntil("the click event", () -> clickEvents.stream().anyMatch(e -> e.get("campaign_id").asInt() == campaignId));
        return clickEvents.stream().filter(e -> e.get("campaign_id").asInt() == campaignId).findFirst().orElseThrow();
    }

    /** The JSON array of the bodies that the receiver of stubs/conversion-report has kept. */
    static String receivedReports() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8042/")).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The conversion report of the message that reached the receiver. */
    static JsonNode conversionReport(String messageId) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable. If several
        // bodies match, the last one in the array is kept.
        JsonNode[] report = new JsonNode[1];
        waitUntil("the conversion report", () -> {
            // Fetches and parses the whole list again on each 200 ms poll.
            for (JsonNode body : mapper.readTree(receivedReports())) {
                if (messageId.equals(body.path("message_id").asText())) {
                    report[0] = body;
                }
            }
            return report[0] != null;
        });
        return report[0];
    }

    @Test
    void clickIsRecordedPublishedReportedAndLogged() throws Exception {
        // One shortlink at position 0, which link(id, 91, 0) points to; reference 91 ties the
        // message to that link.
        int id = campaign("{\"shortlinks\": [{\"url_desktop\": \"https://c.example.com/d\"}]}");
        String msg = message(id, 91, "212555", "{}");
        // The number message() made: 1, then 212555, then the counter padded to four digits.
        String phone = (String) value("select dst_address from message_000000 where message_id = ?", msg);
        String sid = link(id, 91, 0);

        assertEquals(302, click(sid, NY_IP, DESKTOP_UA).statusCode());

        JsonNode event = clickEvent(id);
        // message_id is a JSON array. With one message under reference 91 it holds exactly msg,
        // credited with weight 1.0.
        assertEquals(msg, event.get("message_id").get(0).asText());
        assertEquals(1.0, event.get("weight").asDouble());
        JsonNode report = conversionReport(msg);
        assertEquals(phone, report.get("destination_addr").asText());

        // The assertions below read without waiting, so they rely on the other statistics being
        // written by the time this row appears.
        waitUntil("the message click row", () -> value("select message_id from message_click_000000 where message_id = ?", msg) != null);
        // concat_ws joins device type, ISP, country, city, connection type and network with
        // spaces. The expected text is what the lookup gives for NY_IP, whose network is the /24
        // containing 192.0.2.10.
        assertEquals("Desktop Verizon Wireless United States New York Cellular 192.0.2.0/24",
                value("select concat_ws(' ', device_type, isp_name, geo_country, geo_city, conn_type, ip_network) from message_click_000000 where message_id = ?", msg));
        assertNotNull(value("select click_ts from message_000000 where message_id = ?", msg));
        assertNotNull(value("select 1 from message_traffic_log where campaign_id = ?", id));
        assertEquals(id, value("select last_click_campaign_id from contact_0000000 c join message_000000 m on m.address_id = c.contact_id where m.message_id = ?", msg));
        // The daily click log table is named from the JVM's local date as yyyyMMdd. Unlike the
        // history partition below, its name does not use UTC.
        assertNotNull(value("select 1 from click_log_" + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
                + " where message_id = ?", msg));
        assertEquals(1, value("select messages_clicked from campaign where campaign_id = ?", id));
        // The sums are joined as text: one click and one conversion give "1 1".
        assertEquals("1 1", value("select sum(click_count) || ' ' || sum(converted_count) from message_stat_000000 where campaign_id = ?", id));
        // message() gives every message of campaign id the domain c<id>.example.com, so this
        // counter is per test campaign.
        assertEquals(1, value("select click_count from shortlink_domain_stat where shortlink_domain = ?", "c" + id + ".example.com"));
        assertEquals("Desktop", value("select device_type from phone_number_device where phone_number = ?", phone));
        // shortlink_stat is keyed by the numeric link id, which is recovered by decoding the sid.
        assertEquals(1, value("select redirect_count from shortlink_stat where link_id = ?", ShortLinkEncoderDecoder.shortLinkDecode(sid)));

        // Redirect history is split into monthly partitions named from the UTC date as yyMM. It is
        // polled separately because it may be written after the other rows.
        String partition = "shortlink_history_" + ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyMM"));
        waitUntil("the redirect history", () -> "Desktop".equals(
                value("select redirect_type from " + partition + " where link_sid = ?", sid)));
    }

    @Test
    void conversionReportIsOnlySentForMessagesSentUnder72HoursAgo() throws Exception {
        int id = campaign("{\"shortlinks\": [{\"url_desktop\": \"https://r.example.com/d\"}]}");
        String old = message(id, 93, "212555", "{}");
        // message() sets submit_ts to one hour ago. This moves the old message to 73 hours ago,
        // past the 72-hour window, while the recent one stays inside it.
        sql("update message_000000 set submit_ts = now() - interval '73 hours' where message_id = ?", old);
        String recent = message(id, 94, "212555", "{}");

        assertEquals(302, click(link(id, 93, 0), NY_IP, DESKTOP_UA).statusCode());
        // Waiting for the old click's row and then for the recent message's report gives a report
        // for the old message time to arrive before its absence is checked.
        waitUntil("the old message's click row", () -> value("select 1 from message_click_000000 where message_id = ?", old) != null);
        assertEquals(302, click(link(id, 94, 0), NY_IP, DESKTOP_UA).statusCode());
        conversionReport(recent);
        // The id is matched with its quotes, so an id such as c500-1 cannot match inside c500-10.
        assertEquals(false, receivedReports().contains("\"" + old + "\""));
    }

    long clickEventCount(int campaignId) {
        // Counts this campaign's events received so far. Other campaigns' events in the shared
        // queue are not counted.
        return clickEvents.stream().filter(e -> e.get("campaign_id").asInt() == campaignId).count();
    }

    @Test
    void geoClickerCountsOnlyTheNumberNearestTheAddress() throws Exception {
        // Both messages use reference 92, so the single link belongs to both, with numbers
        // beginning 1212555 and 1310555.
        int id = campaign("{\"shortlink_geo_clicker_detection\": true, \"shortlinks\": [{\"url_desktop\": \"https://g.example.com/d\"}]}");
        String newYork = message(id, 92, "212555", "{}");
        String losAngeles = message(id, 92, "310555", "{}");
        String sid = link(id, 92, 0);

        // Clicked from LA_IP, the event and click time must name only the message whose number
        // starts 1310555.
        assertEquals(302, click(sid, LA_IP, DESKTOP_UA).statusCode());

        JsonNode event = clickEvent(id);
        assertEquals(1, event.get("message_id").size());
        assertEquals(losAngeles, event.get("message_id").get(0).asText());
        waitUntil("the click time", () -> value("select click_ts from message_000000 where message_id = ?", losAngeles) != null);
        assertNull(value("select click_ts from message_000000 where message_id = ?", newYork));
        assertEquals(value("select dst_address from message_000000 where message_id = ?", losAngeles),
                conversionReport(losAngeles).get("destination_addr").asText());

        // A second click keeps the first click's time.
        sql("update message_000000 set click_ts = '2026-01-01Z' where message_id = ?", losAngeles);
        assertEquals(302, click(sid, LA_IP, DESKTOP_UA).statusCode());
        // The second event shows that the second click has been processed before the click time is
        // checked.
        waitUntil("the second click event", () -> clickEventCount(id) == 2);
        // The SQL comparison comes back as a Boolean, so it equals true only if click_ts was left
        // at the value just set.
        assertEquals(true, value("select click_ts = '2026-01-01Z' from message_000000 where message_id = ?", losAngeles));
    }

    @Test
    void startUpCreatesTodaysAndTomorrowsClickLogTables() {
        // to_regclass gives null for a missing table instead of raising an error, so this is true
        // only when both the table for the database's current date and the one for the next day
        // exist.
        assertEquals(true, value("select to_regclass('mobius.click_log_' || to_char(current_date, 'YYYYMMDD')) is not null"
                + " and to_regclass('mobius.click_log_' || to_char(current_date + 1, 'YYYYMMDD')) is not null"));
    }
}
