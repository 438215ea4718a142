/*
 * Checks short link id encoding in the case-sensitive and case-insensitive alphabets and the URLs
 * built from those ids. It also covers placeholder filling from values, defaults and short links,
 * and random rotation groups. The last test covers the JSON form of a campaign short link. link()
 * builds a short link whose id is the encoded number, so the expected URLs can be worked out from
 * that number.
 */
package upm.smsplatform.mobius.commons.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

/** Short link ids and message templates. */
class TemplateTest {

    static CampaignShortLink link(String placeholder, long id) {
        CampaignShortLink link = new CampaignShortLink();
        link.setPlaceholder(placeholder);
        link.setLinkId(ShortLinkEncoderDecoder.shortLinkEncode(id));
        return link;
    }

    @Test
    void shortLinkIdsRoundTripInBothAlphabetsAndBuildUrls() {
        // In the case-sensitive alphabet 62 is written 10, so it has 62 digits; the
        // case-insensitive one writes 62 as 1q. Both round-trip a value, and 0 encodes to the
        // empty string.
        assertEquals("Ab12Cd", ShortLinkEncoderDecoder.shortLinkEncode(ShortLinkEncoderDecoder.shortLinkDecode("Ab12Cd")));
        assertEquals("10", ShortLinkEncoderDecoder.shortLinkEncode(62));
        assertEquals("1q", ShortLinkEncoderDecoder.shortLinkEncodeCi(62));
        assertEquals(33143570033L, ShortLinkEncoderDecoder.shortLinkDecodeCi(ShortLinkEncoderDecoder.shortLinkEncodeCi(33143570033L)));
        assertEquals("", ShortLinkEncoderDecoder.shortLinkEncode(0));

        assertEquals("https://s.example.com/10", Template.buildUrl("s.example.com", "10", true, false));
        assertEquals("1q.s.example.com", Template.buildUrl("s.example.com", "10", false, true));
    }

    @Test
    void replaceTemplateUsesValuesThenDefaultsAndKeepsUnknownPlaceholders() {
        // Values are used first, then defaults; a placeholder found in neither map, and an
        // unclosed bracket, are kept as written.
        assertEquals("Hi Jane, code X [unknown] [open",
                Template.replaceTemplate("Hi [first_name], code [code] [unknown] [open", Map.of("first_name", "Jane"), Map.of("code", "X")));
        Map<String, String> defaults = new HashMap<>();
        defaults.put("code", null);
        // The empty value wins over the null default, so the placeholder vanishes and a b remains.
        assertEquals("a b", Template.replaceTemplate("a [code]b", Map.of("code", ""), defaults));
        // A null defaults map is accepted, and an unclosed bracket does not stop the next
        // placeholder from being filled.
        assertEquals("a [x Jane", Template.replaceTemplate("a [x [first_name]", Map.of("first_name", "Jane"), null));
        assertEquals(Set.of("[a]", "[b]"), Template.getPlaceholders("Hi [a] and [b]"));
    }

    @Test
    void replaceUrlsFillsLinkPlaceholders() {
        List<CampaignShortLink> links = List.of(link("link1", 62), link("link2", 63));
        Template.ReplaceLinkResult result = Template.replaceURLs("Go [link] or [link2]", "s.example.com", links, new HashMap<>(), true, false);
        // [link] takes link1 and [link2] takes link2; ids 62 and 63 encode to 10 and 11.
        assertEquals("Go https://s.example.com/10 or https://s.example.com/11", result.message());
        assertTrue(result.isReplaced());
        // isReplaced is false when the message holds no link placeholder.
        assertFalse(Template.replaceURLs("No links", "s.example.com", links, new HashMap<>(), true, false).isReplaced());

        // This overload picks a domain from the list with the given Random; with one domain the
        // result is fixed, and the subdomain form gives 1q.
        assertEquals("Go 1q.a.example.com", Template.replaceURLs("Go [link1]", List.of("a.example.com"), links, new HashMap<>(), false, true, new Random(1)));

        Map<String, String> thirdParty = new HashMap<>(Map.of("link1", "bit.example/x"));
        assertEquals("Go https://bit.example/x, https://bit.example/x",
                Template.replaceURLs("Go [link], [link1]", thirdParty, new HashMap<>(), true).message());
    }

    @Test
    void replaceRotatePicksFromEachKind() {
        Random rnd = new Random(7);
        // Each kind fills its count from its own character set: a lower, A upper, d digits, w
        // lower or digits, W upper or digits.
        assertTrue(Template.replaceRotate("{a5}", rnd).matches("[a-z]{5}"));
        assertTrue(Template.replaceRotate("{A5}", rnd).matches("[A-Z]{5}"));
        assertTrue(Template.replaceRotate("{d3}", rnd).matches("[0-9]{3}"));
        assertTrue(Template.replaceRotate("{w4}", rnd).matches("[a-z0-9]{4}"));
        assertTrue(Template.replaceRotate("{W4}", rnd).matches("[A-Z0-9]{4}"));
        // Alternatives are copied literally, so $ and backslash in them reach the output
        // unchanged.
        assertTrue(Template.replaceRotate("{Hi|Hello} {$1|\\x}!", rnd).matches("(Hi|Hello) (\\$1|\\\\x)!"));
        // A group with one alternative gives that text, and an empty group gives nothing.
        assertEquals("only ", Template.replaceRotate("{only} {}", rnd));
        // Only the first word changes: first letter upper case, the rest lower case.
        assertEquals("Hello wORLD", Template.toCapitalize("hELLO wORLD"));
    }

    @Test
    void campaignShortLinkJsonCarriesTheNumericId() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        CampaignShortLink link = mapper.readValue("{\"link_id\": 62, \"url_desktop\": \"https://d.example.com\","
                + " \"redirect_limit\": 3, \"placeholder\": \"link1\", \"other\": 1}", CampaignShortLink.class);
        // A numeric link_id fills linkIdLong and leaves the string id null; unknown keys such as
        // other are ignored.
        assertEquals(62L, link.getLinkIdLong());
        assertNull(link.getLinkId());
        assertEquals(3, link.getRedirectLimit());
        assertEquals("link1", link.getPlaceholder());
        link.setLinkId("11");
        // On writing, the string id 11 is decoded to 1*62+1 = 63 and written as the numeric
        // link_id.
        assertEquals(63L, mapper.readTree(mapper.writeValueAsString(link)).get("link_id").asLong());
    }
}
