/*
 * Static helpers that map a parsed user agent to a device label, derive partition names from ids
 * by integer division, and give a loosely written URL a scheme.
 */
package upm.smsplatform.mobius.shortlink;

import java.net.URI;

import nl.basjes.parse.useragent.UserAgent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public final class Utils {

    static final Logger logger = LogManager.getLogger(Utils.class.getName());

    /**
     * A null agent counts as Desktop; the device class is matched case-insensitively, so "Phone"
     * gives "mobile" and any unlisted class gives "desktop".
     */
    public static String getDeviceTypeString(UserAgent device) {
        String clientType = "Desktop";
        if(device != null) {
            clientType = device.getValue(UserAgent.DEVICE_CLASS);
        }
        if (clientType.equalsIgnoreCase("Mobile") || clientType.equalsIgnoreCase("Phone")) {
            return "mobile";
        } else if (clientType.equalsIgnoreCase("Tablet")) {
            return "tablet";
        } else {
            return "desktop";
        }
    }

    /**
     * Ids fall into blocks of 1000: ids 0 to 999 give 0, and 12345 gives 12.
     */
    public static int partitionIdByCampaignId(int campaignId) {
        return campaignId/1000;
    }

    /**
     * Basename "x" with campaign 12345 gives "x_000012"; %06d pads to six digits but never cuts a
     * longer number.
     */
    public static String partitionNameByCampaignId(String basename, int campaignId) {
        return String.format("%s_%06d", basename, partitionIdByCampaignId(campaignId));
    }

    /**
     * Ids fall into blocks of a million, so contact 12345678 gives "contact_0000012".
     */
    public static String contactPartitionByContactId(long contactId) {
        return String.format("%s_%07d", "contact", contactId/1000000L);
    }

    public static String normalizeUrl(String url) {
        if (Strings.isBlank(url))
            return null;
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "//" + url; //To allow URLs without schema.
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(url);
            UriComponents uriComponents = uriBuilder.build();
            if (uriComponents.getScheme() == null)
                uriBuilder.scheme("https");
            URI normalizedUrl = uriBuilder.build().toUri();
            return normalizedUrl.toString();
        } catch(Exception e) {
            logger.error("Error normalizing url {}", url, e);
            return null;
        }
    }
}
