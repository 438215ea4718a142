/*
 * Decides whether a short-link click comes from a bot by checking a ShortLinkCtx against a
 * BotFilter, which is either the link's own filter or a shared global one. At startup, init reads
 * two JSON mapping files keyed by GeoIP ISP name, one giving carrier names and one giving provider
 * names, and starts a timer that keeps the global filter loaded from the DAO. checkBotFilter runs
 * its rules in a fixed order and returns at the first that fires, with a text condition naming it.
 * An exception in the subnet check only skips that check, while an exception in the later rules
 * yields a bot result.
 */
package upm.smsplatform.mobius.shortlink.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.ConnectionTypeResponse;
import com.maxmind.geoip2.model.IspResponse;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.shortlink.Utils;
import upm.smsplatform.mobius.shortlink.config.Configuration;
import upm.smsplatform.mobius.shortlink.dao.Dao;
import upm.smsplatform.mobius.shortlink.dao.entities.BotFilter;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLink;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLinkCtx;

/**
 * DependsOn makes the container create the configuration, dao and geoip beans first. Configuration
 * and dao arrive through the autowired setters before init runs.
 */
@Component("bot-detection")
@Qualifier("bot-detection")
@DependsOn({"configuration", "dao", "geoip"})
public class BotDetectionService {
    private static final Logger logger = LogManager.getLogger(BotDetectionService.class.getName());

    // isBot is the verdict, and condition is a readable reason such as "Blocked subnet: " followed
    // by the matching CIDR, or "No bot detected".
    public record BotDetectionResult(boolean isBot, String condition) {}

    // Names compared, ignoring case, with the text of the GeoIP2 connection type.
    static final String CONNECTION_CELLULAR = "Cellular";
    static final String CONNECTION_CABLE = "Cable/DSL";
    static final String CONNECTION_CORPORATE = "Corporate";
    static final String CONNECTION_SATELLITE = "Satellite";

    Configuration configuration;
    Dao dao;

    // Keys are GeoIP ISP names and values are the carrier names that ISP may appear as. An ISP
    // missing from this map falls back to a list holding only its own name.
    Map<String, List<String>> carriersMapping;
    // Maps GeoIP ISP names to the provider names used in the blocked and allowed ISP lists. An
    // unknown ISP, or no ISP at all, becomes Other, so listing Other in a filter covers those
    // cases.
    Map<String, String> providersMapping;
    // Volatile because the timer thread writes these fields while request threads read them. Null
    // means no global filter, either because none is loaded yet or because the DAO returned none.
    volatile BotFilter globalBotFilter;
    volatile Instant globalBotFilterLoadTs;
    // Sets both the timer period and the staleness limit used in loadGlobalBotFilter.
    static final int GLOBAL_BOT_FILTER_UPDATE_INTERVAL_SEC = 10;

    // Codes compared with BotFilter.getIspType(). allMobileIsp allows only cellular connections
    // and only the link's country. mobileResidentialIsp allows cellular and cable/DSL connections.
    // onlyMobileIspRecipient requires an ISP-to-carrier match. anyIsp and specificIsp add no rule
    // beyond the filter's own lists.
    static final class IspType {
        static final int anyIsp = 1;
        static final int allMobileIsp = 2;
        static final int onlyMobileIspRecipient = 3;
        static final int mobileResidentialIsp = 4;
        static final int specificIsp = 5;
    }
    static final class CountryType {
        static final int allCountry = 1;
        static final int onlyCampaignTargetCountry = 2;
        static final int specificCountry = 3;
    }

    // Built with the no-argument constructor, so its thread is not a daemon; release cancels it so
    // that thread can end.
    final Timer loadGlobalBotFilterTimer = new Timer();

    @PostConstruct
    public void init() {
        try {
            var mapper = new ObjectMapper();
            // Jackson reads each file with a raw Map.class. A missing or malformed file throws,
            // and the catch below wraps the error in a RuntimeException so the bean fails to
            // start.
            carriersMapping = mapper.readValue(new File(configuration.getCarriersMappingFile()), Map.class);
            providersMapping = mapper.readValue(new File(configuration.getProvidersMappingFile()), Map.class);
            // The first run has delay 0 but runs on the timer thread, so requests that arrive
            // before it finishes see no global filter.
            loadGlobalBotFilterTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadGlobalBotFilter();
                    if (globalBotFilter != null && logger.isTraceEnabled()) {
                        logger.trace("Global bot filter: {}", globalBotFilter);
                    }
                }
            }, 0, Duration.ofSeconds(GLOBAL_BOT_FILTER_UPDATE_INTERVAL_SEC).toMillis());
        } catch (Exception e) {
            logger.error("Cannot initialize bot detection service.", e);
            throw new RuntimeException(e);
        }
    }

    @PreDestroy
    public void release() {
        loadGlobalBotFilterTimer.cancel();
    }

    // Case-insensitive membership test; for example, cellular matches Cellular. value must not be
    // null because toLowerCase is called on it, while a null entry in filter simply never matches.
    static boolean isInFilter(List<String> filter, String value) {
        value = value.toLowerCase();
        for (String f : filter) {
            if (value.equalsIgnoreCase(f)) {
                return true;
            }
        }
        return false;
    }

    // Reloads when nothing is loaded or more than 10 whole seconds have passed since the last
    // load. Because getSeconds truncates, a tick 10.2 s after a load yields 10 and keeps the
    // current filter. An empty result from the DAO clears the filter, so every later tick queries
    // again.
    void loadGlobalBotFilter() {
        var now = Instant.now();
        if (globalBotFilter == null || globalBotFilterLoadTs == null || Duration.between(globalBotFilterLoadTs, now).getSeconds() > GLOBAL_BOT_FILTER_UPDATE_INTERVAL_SEC) {
            globalBotFilterLoadTs = now;
            globalBotFilter = dao.getGlobalBotFilter().orElse(null);
        }
    }

    // Adds the prefix "Global bot filter: " so logs can tell this verdict from one made by the
    // link's own filter. With no global filter loaded, the click is reported as not a bot.
    public BotDetectionResult checkGlobalBotFilter(ShortLinkCtx ctx) {
        // Read once: the timer thread may set the field to null in between.
        var botFilter = globalBotFilter;
        if (botFilter != null) {
            var detectionResult = checkBotFilter(ctx, botFilter);
            return new BotDetectionResult(detectionResult.isBot, "Global bot filter: " + detectionResult.condition);
        }
        return new BotDetectionResult(false, "No global bot filter");
    }

    public BotDetectionResult checkBotFilter(ShortLinkCtx ctx) {
        return checkBotFilter(ctx, null);
    }

    // Rule order is: blocked subnets, user-agent presence, two named crawlers, carrier match,
    // blocked device type, blocked country, blocked ISP, allowed connection types, allowed
    // countries, allowed ISPs, allowed device types. Each list rule is active only when its list
    // is non-null and non-empty.
    BotDetectionResult checkBotFilter(ShortLinkCtx ctx, BotFilter botFilter) {
        if (botFilter == null) {
            botFilter = ctx.getShortLink().getBotFilter();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("{}: Check bot filter: {}", ctx, botFilter);
        }
        var remoteIp = ctx.getRemoteIp();
        try {
            if (botFilter.getBlockedSubnet() != null && !botFilter.getBlockedSubnet().isEmpty()) {
                for (var net : botFilter.getBlockedSubnet()) {
                    var utils = new SubnetUtils(net);
                    var isInRange = utils.getInfo().isInRange(remoteIp);
                    if (isInRange) {
                        return new BotDetectionResult(true, "Blocked subnet: " + net);
                    }
                }
            }
        } catch (Exception e) {
            // Currently it is not supported to check IPv6 addresses within IPv6 subnets
            // So, just skip this check for IPv6 addresses
            if (logger.isDebugEnabled()) {
                logger.debug("IPv6 {} subnets processing not supported, error checking blocked subnet: {}", remoteIp, e.getMessage());
            } else {
                logger.info("IPv6 subnets processing not supported, address: {}", remoteIp);
            }
        }

        // A blank or missing user agent is a bot (see the else branch).
        var userAgent = ctx.getDevice() != null ? ctx.getDevice().getUserAgentString() : null;
        if (Strings.isNotBlank(userAgent)) {
            // Matched case-sensitively on the raw string, while the Twitter check lowercases
            // first, so it catches Twitterbot in any case.
            if (userAgent.contains("trendictionbot")) {
                return new BotDetectionResult(true, "Trendiction bot");
            }
            if (userAgent.toLowerCase().contains("twitterbot")) {
                return new BotDetectionResult(true, "Twitter bot");
            }
            try {
                var link = ctx.getShortLink();
                var city = ctx.getCity();
                var isp = ctx.getIsp();
                var connectionType = ctx.getConnectionType();
                // Example: an ISP absent from the providers file gives Other, and the blocked and
                // allowed ISP lists then match against that name.
                var ispName = isp == null ? "Other" : providersMapping.getOrDefault(isp.getIsp(), "Other");
                // An empty list means no connection-type rule; only allMobileIsp and
                // mobileResidentialIsp set one.
                var allowedConnectionTypes = List.<String>of();
                if (botFilter.getIspType() == IspType.allMobileIsp) {
                    allowedConnectionTypes = List.of(CONNECTION_CELLULAR);
                } else if (botFilter.getIspType() == IspType.mobileResidentialIsp) {
                    allowedConnectionTypes = List.of(CONNECTION_CELLULAR, CONNECTION_CABLE);
                }
                List<String> allowedCountry;
                // For allMobileIsp the link's country replaces the filter's allowed countries, so
                // a click geolocated outside that country is a bot.
                if (botFilter.getIspType() == IspType.allMobileIsp) {
                    allowedCountry = List.of(link.getCountry());
                } else {
                    allowedCountry = botFilter.getAllowedCountry();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Check bot {}, {}, {}, {}, {}", ctx, botFilter, city, isp, connectionType);
                }
                // Example: if the ISP maps to [A, B] and the context's carriers hold b, the check
                // passes. A missing ISP or an empty carrier set is a bot.
                var matchCarrierToTheNumber = botFilter.getIspType() == IspType.onlyMobileIspRecipient;
                if (matchCarrierToTheNumber) {
                    var carriers = ctx.getCarriers();
                    var carriersMatched = false;
                    if (isp == null) {
                        return new BotDetectionResult(true, "No ISP information found");
                    }
                    if (!carriers.isEmpty()) {
                        var carrierNames = carriersMapping.getOrDefault(isp.getIsp(), List.of(isp.getIsp()));
                        for (var c: carriers) {
                            if (isInFilter(carrierNames, c)) {
                                carriersMatched = true;
                                break;
                            }
                        }
                    }
                    if (!carriersMatched) {
                        return new BotDetectionResult(true, "Carrier does not match to the phone number");
                    }
                }

                // Device-type text derived from the parsed user agent. It is checked against the
                // blocked list here and against the allowed list at the end.
                var deviceType = Utils.getDeviceTypeString(ctx.getDevice());
                if (botFilter.getBlockedDeviceType() != null && !botFilter.getBlockedDeviceType().isEmpty() && isInFilter(botFilter.getBlockedDeviceType(), deviceType)) {
                    // Blocked device type
                    return new BotDetectionResult(true, "Device type is blocked");
                }

                if (botFilter.getBlockedCountry() != null && !botFilter.getBlockedCountry().isEmpty()) {
                    if (city == null) {
                        return new BotDetectionResult(true, "No country information found");
                    }
                    if (isInFilter(botFilter.getBlockedCountry(), city.getCountry().getIsoCode())) {
                        return new BotDetectionResult(true, "Country is blocked");
                    }
                }

                if (botFilter.getBlockedIsp() != null && !botFilter.getBlockedIsp().isEmpty()
                    && isInFilter(botFilter.getBlockedIsp(), ispName)) {
                    // Blocked ISP
                    return new BotDetectionResult(true, "ISP is blocked");
                }

                if (!allowedConnectionTypes.isEmpty()) {
                    if (connectionType == null) {
                        return new BotDetectionResult(true, "No connection type information found");
                    }
                    if (!isInFilter(allowedConnectionTypes, connectionType.getConnectionType().toString())) {
                        return new BotDetectionResult(true, "Connection type is not allowed");
                    }
                }

                if (allowedCountry != null && !allowedCountry.isEmpty()) {
                    if (city == null) {
                        return new BotDetectionResult(true, "No country information found");
                    }
                    if (!isInFilter(allowedCountry, city.getCountry().getIsoCode())) {
                        return new BotDetectionResult(true, "Country is not allowed");
                    }
                }

                if (botFilter.getAllowedIsp() != null && !botFilter.getAllowedIsp().isEmpty()
                    && !isInFilter(botFilter.getAllowedIsp(), ispName)) {
                    // Allowed ISP, deny others
                    return new BotDetectionResult(true, "ISP is not allowed");
                }

                if (botFilter.getAllowedDeviceType() != null && !botFilter.getAllowedDeviceType().isEmpty()
                    && !isInFilter(botFilter.getAllowedDeviceType(), deviceType)) {
                    // Allowed device type, deny others
                    return new BotDetectionResult(true, "Device type is not allowed");
                }
            } catch (Exception e) {
                logger.error("{}: Error while checking bot filter: {}", ctx, botFilter, e);
                // Treat the request as a bot in case of an error
                return new BotDetectionResult(true, "Error while checking bot filter");
            }
        } else {
            // Reached when the device is null or its user-agent string is blank.
            return new BotDetectionResult(true, "No user agent");
        }
        return new BotDetectionResult(false, "No bot detected");
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    // init reads both mapping file paths from this configuration, so it must be set before init,
    // and Spring does so before PostConstruct.
    @Autowired
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Dao getDao() {
        return dao;
    }

    // Within this class, the dao is used only by loadGlobalBotFilter on the timer thread.
    @Autowired
    public void setDao(Dao dao) {
        this.dao = dao;
    }
}
