/*
 * Checks bot screening in the short link service, using helpers of ShortLinkTestSupport to create
 * rows, click links and wait. Each case builds a fresh bot filter profile, campaign, message and
 * link, clicks from a given IP and user agent, and expects 404 for a bot and a 302 redirect
 * otherwise. Other tests send a raw request without a User-Agent header and check that a screened
 * click is counted. The last test shows that subnets in the global filter of sms_master.config
 * block clicks once it has been reloaded.
 */
package upm.smsplatform.mobius.shortlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

/** Bot screening by the campaign's bot filter profile and by the global filter. */
class BotScreeningTest extends ShortLinkTestSupport {
    /**
     * One short link with separate desktop and mobile targets, shared by the campaigns built here.
     */
    static final String URLS = "\"shortlinks\": [{\"url_desktop\": \"https://b.example.com/d\", \"url_mobile\": \"https://b.example.com/m\"}]";

    /** A link of a campaign whose profile is set by the given SQL assignments. */
    static String screenedLink(String profile, String operator) {
        // Every call makes its own profile row, so one case's settings never reach another.
        int profileId = (Integer) value("insert into bot_filter_profile (customer_id) values (500) returning id");
        sql("update bot_filter_profile set " + profile + " where id = ?", profileId);
        int id = campaign("{\"bot_filter_profile_id\": " + profileId + ", " + URLS + "}");
        String msg = message(id, 71, "212555", "{}");
        // The operator row uses the name's hashCode as its id, and the upsert keeps one row across
        // repeats. The message is tied to that operator so isp_type 3 can judge by it.
        if (operator != null) {
            sql("insert into sms_master.operator values (?, ?) on conflict (operator_id) do update set operator_name = excluded.operator_name",
                    operator.hashCode(), operator);
            sql("update message_000000 set operator_id = ? where message_id = ?", operator.hashCode(), msg);
        }
        return link(id, 71, 0);
    }

    void assertScreening(String profile, String operator, String ip, String userAgent, boolean bot) throws Exception {
        // The failure message names the profile, IP and user agent of the case.
        int status = click(screenedLink(profile, operator), ip, userAgent).statusCode();
        assertEquals(bot ? 404 : 302, status, profile + " " + ip + " " + userAgent);
    }

    @Test
    void profileRulesScreenBots() throws Exception {
        // With isp_type 1 a crawler user agent or an empty one is screened, while a desktop
        // browser passes.
        assertScreening("isp_type = 1", null, NY_IP, "Mozilla/5.0 (compatible; Twitterbot/1.0)", true);
        assertScreening("isp_type = 1", null, NY_IP, "", true);
        assertScreening("isp_type = 1", null, NY_IP, DESKTOP_UA, false);

        // With isp_type 3 the outcome depends on the operator stored on the message: one operator
        // is screened, the other passes.
        assertScreening("isp_type = 3", "T-Mobile", NY_IP, DESKTOP_UA, true);
        assertScreening("isp_type = 3", "Verizon", NY_IP, DESKTOP_UA, false);

        // The ISP lists are matched against the ISP of the click IP; NY_IP and LA_IP resolve to
        // different ISPs, so each list blocks one and passes the other.
        assertScreening("blocked_isp = '{Verizon}'", null, NY_IP, DESKTOP_UA, true);
        assertScreening("blocked_isp = '{Verizon}'", null, LA_IP, DESKTOP_UA, false);
        assertScreening("allowed_isp = '{Comcast}'", null, NY_IP, DESKTOP_UA, true);
        assertScreening("allowed_isp = '{Comcast}'", null, LA_IP, DESKTOP_UA, false);

        // The country lists work the same way, matched against the country of the click IP.
        assertScreening("blocked_country = '{DE}'", null, BERLIN_IP, DESKTOP_UA, true);
        assertScreening("blocked_country = '{DE}'", null, NY_IP, DESKTOP_UA, false);
        assertScreening("allowed_country = '{US}'", null, BERLIN_IP, DESKTOP_UA, true);
        assertScreening("allowed_country = '{US}'", null, LA_IP, DESKTOP_UA, false);

        // 2: cellular only, in the campaign's country; 4: cellular or cable.
        assertScreening("isp_type = 2", null, LA_IP, DESKTOP_UA, true);
        assertScreening("isp_type = 2", null, NY_IP, DESKTOP_UA, false);
        assertScreening("isp_type = 4", null, BERLIN_IP, DESKTOP_UA, true);
        assertScreening("isp_type = 4", null, LA_IP, DESKTOP_UA, false);

        // The device type is taken from the user agent, so the desktop and mobile strings land on
        // opposite sides of each list.
        assertScreening("allowed_device_type = '{mobile}'", null, NY_IP, DESKTOP_UA, true);
        assertScreening("allowed_device_type = '{mobile}'", null, NY_IP, MOBILE_UA, false);
        assertScreening("blocked_device_type = '{desktop}'", null, NY_IP, DESKTOP_UA, true);
        assertScreening("blocked_device_type = '{desktop}'", null, NY_IP, MOBILE_UA, false);
    }

    @Test
    void requestWithoutUserAgentIsABot() throws Exception {
        String sid = screenedLink("isp_type = 1", null);
        // The request is written by hand so it carries no User-Agent header at all, which must be
        // answered as a bot.
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET /" + sid + " HTTP/1.1\r\nHost: s.example.com\r\nx-real-ip: " + NY_IP
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Only the status line is read; 404 marks the request as screened.
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            assertTrue(status.startsWith("HTTP/1.1 404"), status);
        }
    }

    @Test
    void botClickIsCounted() throws Exception {
        String sid = screenedLink("blocked_isp = '{Verizon}'", null);
        // The link id decoded from sid finds the campaign, and that campaign finds the message
        // whose clicks are counted.
        int id = (Integer) value("select campaign_id from shortlink where link_id = ?", ShortLinkEncoderDecoder.shortLinkDecode(sid));
        String msg = (String) value("select message_id from message_000000 where campaign_id = ?", id);

        assertEquals(404, click(sid, NY_IP, DESKTOP_UA).statusCode());
        // The click row is written asynchronously, so the test waits for it before reading the
        // counters.
        waitUntil("the bot click row", () -> value("select isp_name from message_click_000000 where message_id like ?",
                msg + ":%") != null);
        // One bot click counts once each on the campaign, the message stats (clicked and
        // converted) and the short link's bot_detect_count, and adds no redirect.
        assertEquals(1, value("select messages_bot_clicked from campaign where campaign_id = ?", id));
        assertEquals("1 1", value("select sum(bot_click_count) || ' ' || sum(bot_converted_count) from message_stat_000000 where campaign_id = ?", id));
        assertEquals(1, value("select bot_detect_count from shortlink_stat where link_id = ?", ShortLinkEncoderDecoder.shortLinkDecode(sid)));
        assertEquals(0, value("select redirect_count from shortlink_stat where link_id = ?", ShortLinkEncoderDecoder.shortLinkDecode(sid)));
    }

    @Test
    void globalFilterBlocksItsSubnets() throws Exception {
        int id = campaign("{" + URLS + "}");
        message(id, 81, "212555", "{}");
        String sid = link(id, 81, 0);
        try {
            // The /25 subnet covers the addresses .128 to .255, so .200 is inside it and BERLIN_IP
            // is not.
            sql("update sms_master.config set bot_filter = '{\"blocked_subnet\": [\"203.0.113.128/25\"]}'");
            // The filter is reloaded by a timer.
            waitUntil("the global filter", () -> click(sid, "203.0.113.200", DESKTOP_UA).statusCode() == 404);
            assertEquals(302, click(sid, BERLIN_IP, DESKTOP_UA).statusCode());
        } finally {
            // Done in finally so the subnet block never outlives this test.
            sql("update sms_master.config set bot_filter = null");
        }
    }
}
