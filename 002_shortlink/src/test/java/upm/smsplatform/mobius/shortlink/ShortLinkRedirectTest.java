/*
 * Checks where the service's redirect sends a clicker. It covers v2 links (shortlink rows pointing
 * at a position in the campaign's params) and v1 links (shortlink_url rows): placeholder filling,
 * desktop, mobile or preview URL chosen by User-Agent, ids read from a subdomain, the
 * http-to-https hop, and the redirect URL after expiry or a redirect limit. Each test builds its
 * own campaign, messages and links through the support helpers, then reads the Location of the
 * 302.
 */
package upm.smsplatform.mobius.shortlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;
import upm.smsplatform.mobius.commons.template.Template;

/** Where a short link sends its clicker. */
class ShortLinkRedirectTest extends ShortLinkTestSupport {

    static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        // orElseThrow fails the test if a 302 arrives without a Location header.
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void v2LinkFillsThePlaceholdersOfTheDesktopAndMobileUrls() throws Exception {
        // The related campaign holds the conversation whose answers fill ANSWER_1.
        int related = campaign("{}");
        // [NUMBERS] is appended to whatever precedes it. "m[NUMBERS]" becomes m?num1=…&num2=…,
        // while "?s=1[NUMBERS]" becomes ?s=1&num1=…&num2=…, as the expected URLs below show.
        int id = campaign("{\"shortlinks\": [{\"url_desktop\": \"https://shop.example.com/d?p=PHONE&n=FIRST_NAME&c=CAMPAIGN_ID"
                + "&k=CLICK_ID&a=ANSWER_1&l=[number_list]\", \"url_mobile\": \"https://shop.example.com/m[NUMBERS]\","
                + " \"url_preview\": \"https://shop.example.com/p?s=1[NUMBERS]\"}]}");
        sql("update campaign set related_campaign_id = ? where campaign_id = ?", related, id);
        // Both messages use reference 11, so the one link covers both; only the first has a
        // first_name.
        String first = message(id, 11, "212555", "{\"first_name\": \"Jane\"}");
        String second = message(id, 11, "212555", "{}");
        String phone1 = (String) value("select dst_address from message_000000 where message_id = ?", first);
        String phone2 = (String) value("select dst_address from message_000000 where message_id = ?", second);
        // The answer at position 1 is "US$1", and the expected URL shows it inserted as it stands.
        sql("insert into conversation (campaign_id, phone_number, result) values (?, ?, ?::jsonb)", related, phone1,
                "{\"result\": [{\"position\": 1, \"field_name\": \"size\", \"question\": \"Size?\", \"answer\": \"US$1\"}]}");
        String sid = link(id, 11, 0);

        String desktop = location(click(sid, NY_IP, DESKTOP_UA));
        // PHONE gives the first message's number, FIRST_NAME gives Jane, CAMPAIGN_ID gives id, and
        // CLICK_ID gives the click id kept in shortlink_history. ANSWER_1 gives US$1, and
        // [number_list] gives both numbers joined by a comma, first message first.
        assertEquals("https://shop.example.com/d?p=" + phone1 + "&n=Jane&c=" + id + "&k=" + clickId(sid)
                + "&a=US$1&l=" + phone1 + "," + phone2, desktop);
        assertEquals("https://shop.example.com/m?num1=" + phone1 + "&num2=" + phone2, location(click(sid, NY_IP, MOBILE_UA)));
        assertEquals("https://shop.example.com/p?s=1&num1=" + phone1 + "&num2=" + phone2, location(click(sid, NY_IP, "facebookexternalhit/1.1")));
    }

    private static String clickId(String sid) throws Exception {
        // The click id exists only once the history row is written, so it is polled for.
        waitUntil("the redirect history", () -> value("select click_id from shortlink_history where link_sid = ?", sid) != null);
        return (String) value("select click_id from shortlink_history where link_sid = ?", sid);
    }

    @Test
    void v1LinkRedirectsToItsUrl() throws Exception {
        int id = campaign("{}");
        message(id, 21, "212555", "{}");
        // Derived from the campaign id, so each run's v1 link is distinct. Its rows fall in the
        // related_object_id range that the support cleanup deletes.
        long linkId = 1_000_000_000L + id;
        // url_extra 21 matches the message's reference, which message() stores as both
        // link_reference and url_extra.
        sql("insert into shortlink_url (link_id, related_object_id, url_extra, url_desktop, url_mobile) values (?, ?, 21, ?, ?)",
                linkId, id, "https://v1.example.com/d?c=CAMPAIGN_ID", "https://v1.example.com/m");
        String sid = ShortLinkEncoderDecoder.shortLinkEncode(linkId);

        // CAMPAIGN_ID is filled in v1 links too; the mobile URL has no placeholder and comes back
        // unchanged.
        assertEquals("https://v1.example.com/d?c=" + id, location(click(sid, NY_IP, DESKTOP_UA)));
        assertEquals("https://v1.example.com/m", location(click(sid, NY_IP, MOBILE_UA)));
    }

    @Test
    void unknownOrMalformedIdsAreNotFound() throws Exception {
        assertEquals(404, click("zzzzzz", NY_IP, DESKTOP_UA).statusCode());
        // link() always yields six-character ids, so this five-character id is malformed rather
        // than merely unknown.
        assertEquals(404, click("Ab12C", NY_IP, DESKTOP_UA).statusCode());
    }

    @Test
    void subdomainLinkIsReadCaseInsensitively() throws Exception {
        int id = campaign("{\"shortlinks\": [{\"url_desktop\": \"https://sub.example.com/d\"}]}");
        message(id, 31, "212555", "{}");
        String sid = link(id, 31, 0);
        // The request goes to path /, so the id can only be read from the host name built here.
        String host = Template.buildUrl("s.example.com", sid, false, true);

        assertEquals("https://sub.example.com/d", location(get(host, "/", NY_IP, DESKTOP_UA)));
    }

    @Test
    void httpRequestHopsToHttpsWithoutStatistics() throws Exception {
        // shortlink_protocol turns on the hop from http to https checked below.
        int id = campaign("{\"shortlink_protocol\": true, \"shortlinks\": [{\"url_desktop\": \"https://hop.example.com/d\"}]}");
        message(id, 41, "212555", "{}");
        String sid = link(id, 41, 0);

        // The X-Request-Protocol header tells the service which protocol the clicker used. With
        // http the answer is the same short link on https, not the target.
        assertEquals("https://s.example.com/" + sid, location(click(sid, NY_IP, DESKTOP_UA, "X-Request-Protocol", "http")));
        assertEquals("https://hop.example.com/d", location(click(sid, NY_IP, DESKTOP_UA, "X-Request-Protocol", "https")));
        // Only the second request is counted.
        long linkId = ShortLinkEncoderDecoder.shortLinkDecode(sid);
        waitUntil("the redirect count", () -> value("select redirect_count from shortlink_stat where link_id = ?", linkId) != null);
        // Gives a second, wrongly counted redirect time to be written, so that the value 1 shows
        // that the http request was not counted.
        Thread.sleep(500);
        assertEquals(1, value("select redirect_count from shortlink_stat where link_id = ?", linkId));
    }

    @Test
    void previewGoesToThePreviewUrlAndIsRecorded() throws Exception {
        int id = campaign("{\"shortlinks\": [{\"url_desktop\": \"https://p.example.com/d\", \"url_preview\": \"https://p.example.com/preview\"}]}");
        String msg = message(id, 51, "212555", "{}");
        String sid = link(id, 51, 0);

        assertEquals("https://p.example.com/preview", location(click(sid, NY_IP, "facebookexternalhit/1.1")));
        // Previews are counted in messages_previewed and stamped in preview_ts.
        waitUntil("messages_previewed", () -> Integer.valueOf(1).equals(
                value("select messages_previewed from campaign where campaign_id = ?", id)));
        assertNotNull(value("select preview_ts from message_000000 where message_id = ?", msg));
    }

    @Test
    void expiredLinkAndRedirectLimitGoToTheRedirectUrl() throws Exception {
        String urls = "\"shortlinks\": [{\"url_desktop\": \"https://e.example.com/d\", \"url_redirect\": \"e.example.com/over\"}]";
        int expired = campaign("{\"shortlink_expire_in_hours\": 1, " + urls + "}");
        message(expired, 61, "212555", "{}");
        String expiredSid = link(expired, 61, 0);
        // Created two hours ago with a one-hour lifetime, the link is expired.
        sql("update shortlink set create_ts = now() - interval '2 hours' where campaign_id = ?", expired);

        assertEquals("https://e.example.com/over", location(click(expiredSid, NY_IP, DESKTOP_UA)));
        // An expired link's click still counts toward messages_clicked.
        waitUntil("the expired click's statistics", () -> Integer.valueOf(1).equals(
                value("select messages_clicked from campaign where campaign_id = ?", expired)));

        // A limit of 1 in a boost group of 2 allows two redirects.
        int limited = campaign("{\"shortlink_redirect_limit\": 1, \"boost_group_size\": 2, " + urls + "}");
        message(limited, 62, "212555", "{}");
        String limitedSid = link(limited, 62, 0);
        long linkId = ShortLinkEncoderDecoder.shortLinkDecode(limitedSid);
        // Each click waits for redirect_count to reach its number, so the limit is checked against
        // a count already written. The first two clicks reach the desktop URL and the third goes
        // to the redirect URL.
        for (int redirects = 1; redirects <= 2; redirects++) {
            assertEquals("https://e.example.com/d", location(click(limitedSid, NY_IP, DESKTOP_UA)));
            int expected = redirects;
            waitUntil("the redirect count", () -> Integer.valueOf(expected).equals(
                    value("select redirect_count from shortlink_stat where link_id = ?", linkId)));
        }
        assertEquals("https://e.example.com/over", location(click(limitedSid, NY_IP, DESKTOP_UA)));
    }
}
