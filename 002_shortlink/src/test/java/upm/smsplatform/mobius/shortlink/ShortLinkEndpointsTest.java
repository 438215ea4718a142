/*
 * Calls the service's ?echo, ?domains and ?domain_script requests with a chosen Host header and
 * checks the status and body text; none of these tests needs campaign data.
 */
package upm.smsplatform.mobius.shortlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The echo, domains and domain script requests. */
class ShortLinkEndpointsTest extends ShortLinkTestSupport {

    @Test
    void echoAnswersTheHashOfTheHostName() throws Exception {
        HttpResponse<String> response = get("s.example.com", "/?echo", null, null);
        assertEquals(200, response.statusCode());
        // The trimmed body must be exactly one JSON object whose hostname is 32 lowercase hex
        // digits.
        assertTrue(response.body().trim().matches("\\{\"hostname\":\"[0-9a-f]{32}\"}"), response.body());
    }

    @Test
    void domainsListsTheVerifiedDomainsOfTheCallersAddress() throws Exception {
        // Only the first row is both verified and at 127.0.0.1. That is the address the request
        // comes from, since get() sends no x-real-ip when ip is null.
        sql("insert into shortlink_domain values ('test-verified.example.com', '127.0.0.1', true),"
                + " ('test-unverified.example.com', '127.0.0.1', false), ('test-other.example.com', '10.1.2.3', true)");
        HttpResponse<String> response = get("s.example.com", "/?domains", null, null);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().lines().anyMatch("test-verified.example.com"::equals), response.body());
        assertTrue(response.body().lines().noneMatch(line -> line.equals("test-unverified.example.com")
                || line.equals("test-other.example.com")), response.body());
    }

    @Test
    void domainScriptFillsInTheHostAndRefusesAMalformedOne() throws Exception {
        HttpResponse<String> response = get("s.example.com:8080", "/?domain_script", null, null);
        assertEquals(200, response.statusCode());
        // The request's Host, port included, must appear in place of the __TARGET__ marker.
        assertTrue(response.body().contains("http://s.example.com:8080/?domains"), response.body());
        assertTrue(!response.body().contains("__TARGET__"));

        // A host with a space in it is refused with 400.
        assertEquals(400, get("a b", "/?domain_script", null, null).statusCode());
    }
}
