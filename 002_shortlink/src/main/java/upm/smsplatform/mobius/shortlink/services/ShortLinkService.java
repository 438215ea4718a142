/*
 * Turns a click on a short link into the URL the caller should redirect to, running the work on a
 * thread pool and returning a future. processShortLink parses the user agent and loads the link
 * and its context from the DAO. It then checks HTTPS upgrade, expiry and redirect limit, and only
 * after those does geo lookup and bot filtering. For a clean click it picks the preview, mobile or
 * desktop URL and fills placeholders through replaceParams, which draws on getShortLinkParams and
 * conversation results. Expiry, limit, bot and redirect outcomes go to StatisticService, and only
 * the outcomes after the bot check also update DAO counters.
 */
package upm.smsplatform.mobius.shortlink.services;

import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.ConnectionTypeResponse;
import com.maxmind.geoip2.model.IspResponse;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import nl.basjes.parse.useragent.UserAgent;
import nl.basjes.parse.useragent.UserAgentAnalyzer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.collection.SAPArrayList;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.utils.Utils;
import upm.smsplatform.mobius.shortlink.config.Configuration;
import upm.smsplatform.mobius.shortlink.dao.Dao;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLink;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLinkCtx;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLinkMessage;

@Component("short-link")
@Qualifier("short-link")
@DependsOn({"configuration", "dao", "bot-detection"})
public class ShortLinkService {

    private static final Logger logger = LogManager.getLogger(ShortLinkService.class.getName());

    Configuration configuration;
    Dao dao;
    BotDetectionService botDetectionService;
    // Each click runs here. A cached pool reuses idle threads and creates new ones when none is
    // free.
    final Executor executor = Executors.newCachedThreadPool();
    Pattern previewPattern;
    StatisticService statistic;
    GeoIpService geoIpService;
    // Keeps up to 1000 parsed user-agent results, so a repeated agent string is not parsed again.
    final UserAgentAnalyzer userAgentAnalyzer = UserAgentAnalyzer.newBuilder().withCache(1000).build();

    public ShortLinkService() {
    }

    @PostConstruct
    public void init() {
        // Compiled once at startup from configuration, which the setter has already injected. A
        // malformed regex makes bean creation fail.
        previewPattern = Pattern.compile(configuration.getShortLinkPreviewRegex());
    }

    @PreDestroy
    public void release() {
    }

    // id is the numeric key for database lookups. sid is the string form put back into HTTPS
    // redirects and into the shortlink_id and shortlink_extra parameters. subDomainLink turns off
    // the HTTP-to-HTTPS redirect.
    public record ShortLinkId(long id, String sid, boolean subDomainLink) {
    }

    private boolean isPreviewRequest(String userAgent) {
        if (userAgent == null) {
            return false;
        }

        // find() accepts a match anywhere in the agent string, so the configured regex need not
        // cover the whole header.
        return previewPattern.matcher(userAgent).find();
    }

    // Looks up the v2 link first, falls back to the v1 URL table
    private Optional<ShortLink> getShortLink(long linkId) {
        // The version set here is passed to getShortLinkContext later. It is 2 when
        // dao.getShortLink finds the link and 1 when only the older URL table has it.
        Optional<ShortLink> shortLink = dao.getShortLink(linkId);
        if (shortLink.isEmpty()) {
            shortLink = dao.getShortLinkUrl(linkId);
            shortLink.ifPresent((link) -> link.setVersion(1));
        } else {
            shortLink.get().setVersion(2);
        }
        return shortLink;
    }

    // Lower-case names of the parameters a target URL may contain. replaceParams searches for
    // their upper-case forms to decide whether any substitution is needed.
    private static final String[] PLACEHOLDERS = {"phone", "message_text", "first_name", "last_name", "custom_1",
            "custom_2", "custom_3", "custom_4", "custom_5", "custom_6", "custom_7", "custom_8", "custom_9",
            "custom_10", "message_id", "short_message_id", "campaign_id", "client_message_id", "shortlink_domain",
            "template_id", "shortlink_id", "shortlink_extra", "attachment_id", "attachment_file_name", "click_id"
    };
    private static final Pattern[] PLACEHOLDER_PATTERNS = new Pattern[PLACEHOLDERS.length];
    private static final Pattern NUMBERS_PATTERN = Pattern.compile("\\[NUMBERS]|\\[numbers]");
    private static final Pattern NUMBER_LIST_PATTERN = Pattern.compile("\\[number_list]|\\[NUMBER_LIST]");
    private static final Pattern CHATBOT_ANSWER_PATTERN = Pattern.compile("ANSWER_[\\d]+");

    static {
        for (int i = 0; i < PLACEHOLDERS.length; i++) {
            // Word boundaries keep one token from matching inside another. Because '_' and digits
            // are word characters, CUSTOM_1 does not match inside CUSTOM_10. Matching is
            // case-sensitive, so a lower-case 'phone' is left as it is.
            PLACEHOLDER_PATTERNS[i] = Pattern.compile(String.format("\\b%s\\b", PLACEHOLDERS[i].toUpperCase()));
        }
    }

    // message_id and phone come from the first message, so the context needs at least one message.
    // Context placeholders are added after the message fields and may override them, while the
    // shortlink_* entries are set later and take precedence. dst_addresses holds every message's
    // destination and feeds the [NUMBERS] and [number_list] tokens.
    private Map<String, Object> getShortLinkParams(ShortLinkCtx ctx, String shortLinkDomain, String shortLinkId) {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("attachment_id", ctx.getAttachmentId() != null ? ctx.getAttachmentId() : "");
        paramsMap.put("attachment_file_name", ctx.getAttachmentFileName() != null ? ctx.getAttachmentFileName() : "");
        paramsMap.put("message_id", ctx.getMessages().get(0).getMessageId());
        paramsMap.put("short_message_id", Utils.getShortMessageId(ctx.getMessages().get(0).getMessageId()));
        paramsMap.put("campaign_id", String.valueOf(ctx.getCampaignId()));

        paramsMap.put("template_id", String.valueOf(ctx.getTemplateId()));
        paramsMap.put("phone", ctx.getMessages().get(0).getDstAddress());
        paramsMap.putAll(ctx.getPlaceholders());
        paramsMap.put("shortlink_domain", shortLinkDomain);
        paramsMap.put("shortlink_id", shortLinkId);
        paramsMap.put("shortlink_extra", shortLinkId);

        paramsMap.put("dst_addresses", ctx.getMessages().stream().map(ShortLinkMessage::getDstAddress).collect(Collectors.toList()));
        paramsMap.put("click_id", ctx.getClickId() != null ? ctx.getClickId() : "");

        return paramsMap;
    }

    private String replaceParams(String url, String shortLinkDomain, ShortLinkId shortLinkId, ShortLinkCtx ctx) {
        boolean modify = false;
        // Only a known placeholder triggers substitution. A URL containing only a context
        // placeholder name is left unchanged by this step.
        for (Pattern rgx : PLACEHOLDER_PATTERNS) {
            if (rgx.matcher(url).find()) {
                modify = true;
                break;
            }
        }

        Map<String, Object> params = null;
        if (modify) {
            params = getShortLinkParams(ctx, shortLinkDomain, shortLinkId.sid());

            // Every map entry is tried, not only those in PLACEHOLDERS, so context placeholders
            // are replaced too. Values are URL-encoded as UTF-8, e.g. phone '+4412' becomes
            // '%2B4412'. The encoding also turns '$' and '\' into %24 and %5C, so replaceAll never
            // reads them as group references.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Pattern rgx = Pattern.compile(String.format("\\b%s\\b", entry.getKey().toUpperCase()));
                try {
                    url = rgx.matcher(url).replaceAll(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        if (NUMBERS_PATTERN.matcher(url).find()) {
            if (params == null) {
                params = getShortLinkParams(ctx, shortLinkDomain, shortLinkId.sid());
            }
            // The token is removed first, so the rest of the URL can be parsed and the numbers can
            // be appended at its end.
            url = NUMBERS_PATTERN.matcher(url).replaceAll("");

            // An invalid URL throws IllegalArgumentException here, and processShortLink's catch
            // turns it into an exceptional future.
            URI uri = URI.create(url);
            ArrayList<String> destinationAddresses = (ArrayList<String>) params.get("dst_addresses");
            if (!destinationAddresses.isEmpty()) {
                StringBuilder link = new StringBuilder();
                link.append(url);
                // check if URL already has a query, if not add ?, else join it with &
                if (uri.getQuery() == null || uri.getQuery().isBlank())
                    link.append("?");
                else if (!url.endsWith("&"))
                    link.append("&");
                int i;
                // The loop writes every number but the last with a trailing '&'. After it, i
                // equals size - 1, so the last pair is written without one.
                for (i = 0; i < destinationAddresses.size() - 1; ++i) {
                    link.append("num").append(i + 1).append("=").append(destinationAddresses.get(i))
                            .append("&");
                }
                link.append("num").append(i + 1).append("=").append(destinationAddresses.get(i));
                url = link.toString();
            }
        }

        if (NUMBER_LIST_PATTERN.matcher(url).find()) {
            if (params == null) {
                params = getShortLinkParams(ctx, shortLinkDomain, shortLinkId.sid());
            }
            ArrayList<String> numbers = (ArrayList<String>) params.get("dst_addresses");
            // Numbers are joined with commas and not URL-encoded, e.g. '[number_list]' becomes
            // '111,222'.
            url = NUMBER_LIST_PATTERN.matcher(url).replaceAll(String.join(",", numbers));
        }

        // Chatbot answers apply only to links tied to a related campaign. The conversation result,
        // keyed by that campaign and the first destination, is fetched once, on the first ANSWER_n
        // match.
        if (ctx.getRelatedCampaignId() != null) {
            SAPArrayList<Conversation.ConversationResultItem> list = null;
            Matcher matcher = CHATBOT_ANSWER_PATTERN.matcher(url);
            while (matcher.find()) {
                if (list == null) {
                    list = dao.getConversationResult(ctx.getRelatedCampaignId(), ctx.getMessages().get(0).getDstAddress());
                }
                // ANSWER_n is 1-based: ANSWER_3 reads list index 2. An index past the end, or a
                // null entry, gives an empty string.
                int answerIndex = Integer.parseInt(matcher.group().split("_")[1]) - 1;
                String answerText = list.size() > answerIndex && list.get(answerIndex) != null
                        ? list.get(answerIndex).getAnswer() : "";
                // Quoted, so '$' and '\' in an answer are inserted as they are.
                url = matcher.replaceFirst(Matcher.quoteReplacement(answerText));
                // replaceFirst returns a new string, so a fresh matcher is needed, and the scan
                // restarts from the beginning of the updated URL.
                matcher = CHATBOT_ANSWER_PATTERN.matcher(url);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Replace params: {}, result url = {}", ctx, url);
        }

        return url;
    }

    private void fillGeoData(ShortLinkCtx ctx) {
        try {
            // If the address string cannot be resolved, the failure is logged and no geo field is
            // set. A lookup that finds no record sets its field to null.
            InetAddress ip = InetAddress.getByName(ctx.getRemoteIp());
            CityResponse city = geoIpService.getCity(ip);
            IspResponse isp = geoIpService.getIsp(ip);
            ConnectionTypeResponse connectionType = geoIpService.getConnectionType(ip);
            ctx.setCity(city);
            ctx.setIsp(isp);
            ctx.setConnectionType(connectionType);
        } catch (Exception ex) {
            logger.warn("Error getting geo data for remote ip: {}", ctx, ex);
        }
    }

    // Returns at once. The future completes with the redirect URL, or with null when there is no
    // target (unknown link, missing context, bot or blank URL), or exceptionally on an error.
    public CompletableFuture<String> processShortLink(String host, ShortLinkId shortLinkId, String userAgent, String remoteIp, String usedProtocol) {

        CompletableFuture<String> future = new CompletableFuture<>();
        // Taken on the calling thread before the task is queued, so pool delay does not shift the
        // recorded click time. It keeps whole seconds only.
        Instant clickTs = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        executor.execute(() -> {
            try {
                UserAgent agent = userAgent != null ? userAgentAnalyzer.parse(userAgent) : null;
                if (logger.isDebugEnabled()) {
                    logger.debug("({}, RemoteIP: {}, Domain = {}): New request details: UserAgent = '{}', Device = '{}'",
                            shortLinkId, remoteIp, host, userAgent, agent != null ? agent.toJson() : "");
                }
                boolean isPreview = isPreviewRequest(userAgent);
                String clientType = upm.smsplatform.mobius.shortlink.Utils.getDeviceTypeString(agent);

                logger.info("({}, RemoteIP: {}, Domain = {}): New request: UserAgent = '{}', DeviceType = '{}', IsPreview = {}",
                        shortLinkId, remoteIp, host, userAgent, clientType, isPreview);

                Optional<ShortLink> shortLinkOpt = getShortLink(shortLinkId.id());
                if (shortLinkOpt.isEmpty()) {
                    logger.warn("{}: Cannot find link in database", shortLinkId);
                    future.complete(null);
                    return;
                }

                ShortLink shortLink = shortLinkOpt.get();

                if (Strings.isNotBlank(usedProtocol) && "http".equalsIgnoreCase(usedProtocol) && shortLink.isHttpsRedirect() && !shortLinkId.subDomainLink()) {
                    String httpsRedirectUrl = String.format("https://%s/%s", host, shortLinkId.sid());

                    if (logger.isDebugEnabled()) {
                        logger.debug("({}, Campaign ID: {}, RemoteIP: {}, Domain = {}): Redirect to HTTPS: {}",
                                shortLinkId, shortLink.getCampaignId(), remoteIp, host, httpsRedirectUrl);
                    }
                    future.complete(httpsRedirectUrl);
                    return;
                }

                Optional<ShortLinkCtx> ctxOpt = dao.getShortLinkContext(shortLink.getCampaignId(), shortLink.getMessageReference(), shortLink.getVersion());
                if (ctxOpt.isEmpty()) {
                    logger.error("({}, Campaign ID: {}, RemoteIP: {}, Domain = {}): Short link is incorrect, cannot find context.", shortLinkId, shortLink.getCampaignId(), remoteIp, host);
                    future.complete(null);
                    return;
                }

                // The DAO context is filled with request data here because the later statistics,
                // bot checks and parameter substitution all receive it.
                ShortLinkCtx ctx = ctxOpt.get();
                ctx.setShortLink(shortLink);
                ctx.setDevice(agent);
                ctx.setClickTs(clickTs);
                ctx.setRemoteIp(remoteIp);
                ctx.setShortLinkSId(shortLinkId.sid());
                ctx.setDomain(host);

                // Deal with shortLink expiration
                if (shortLink.getExpireTs() != null && shortLink.getExpireTs().toInstant().isBefore(Instant.now())) {
                    String targetRedirectUrl = upm.smsplatform.mobius.shortlink.Utils.normalizeUrl(shortLink.getUrlRedirect());
                    logger.info("({}, Campaign ID: {}, Remote IP: {}, Domain = {}): Short link expired, redirecting to {}",
                            shortLinkId, ctx.getCampaignId(), remoteIp, host, targetRedirectUrl);

                    future.complete(targetRedirectUrl);
                    ctx.setLinkTarget(targetRedirectUrl);
                    ctx.setRedirectType("Expired");
                    statistic.processStatistic(ctx);
                    ctx.setExpired(true);
                    return;
                }

                // Deal with redirect limit

                int boostGroupSize = shortLink.getBoostGroupSize() > 1 ? shortLink.getBoostGroupSize() : 1;

                // A null limit means no limit. A boost group multiplies the limit: with limit 100
                // and group size 3, redirects stop at a count of 300, and sizes 0 or 1 count as 1.
                // At the limit the fallback URL is used, without geo data, bot checks or DAO
                // counters.
                if (shortLink.getRedirectLimit() != null && shortLink.getRedirectCount() >= shortLink.getRedirectLimit() * boostGroupSize) {
                    String targetRedirectUrl = upm.smsplatform.mobius.shortlink.Utils.normalizeUrl(shortLink.getUrlRedirect());
                    logger.info("({}, Campaign ID: {}, Remote IP: {}, Domain = {}): Short link redirect limit reached, redirecting to {}", shortLinkId, ctx.getCampaignId(), remoteIp, host,targetRedirectUrl);
                    future.complete(targetRedirectUrl);
                    ctx.setLinkTarget(targetRedirectUrl);
                    ctx.setRedirectType("Redirect limit");
                    statistic.processStatistic(ctx);
                    return;
                }

                // Done after the early exits, so expired and over-limit clicks skip the three geo
                // lookups.
                fillGeoData(ctx);

                // Bot check: global filter first, then the link's own filter
                BotDetectionService.BotDetectionResult detectionResult = botDetectionService.checkGlobalBotFilter(ctx);
                // The link's own filter runs only when the global filter passed the click and the
                // link has a filter enabled. botCondition then comes from the link's filter.
                boolean isBot = detectionResult.isBot();
                String botCondition = detectionResult.condition();

                if (!isBot && shortLink.getBotFilter().isHasBotFilter()) {
                    detectionResult = botDetectionService.checkBotFilter(ctx);
                    isBot = detectionResult.isBot();
                    botCondition = detectionResult.condition();
                }

                if (isBot) {
                    logger.info("({}, Campaign ID: {}, Remote IP: {}, Domain = {}): Short link filter blocked: '{}', redirecting to {}",
                            shortLinkId, ctx.getCampaignId(), remoteIp, host, botCondition, "404");

                    // A bot gets no target, but the click is still recorded in statistics and
                    // counted as a bot in the DAO below.
                    future.complete(null);
                    ctx.setBotDetected(true);
                    ctx.setLinkTarget(null);
                    ctx.setRedirectType("Bot: " + botCondition);
                } else {

                    // Deal with redirect url
                    String targetRedirectUrl;

                    // A preview request takes priority over device type, and the preview URL falls
                    // back to the mobile one. Any client type other than 'mobile', in any letter
                    // case, gets the desktop URL.
                    if (isPreview) {
                        ctx.setPreview(true);
                        ctx.setRedirectType("Preview");
                        if (Strings.isNotBlank(shortLink.getUrlPreview())) {
                            targetRedirectUrl = shortLink.getUrlPreview();
                        } else {
                            targetRedirectUrl = shortLink.getUrlMobile();
                        }
                    } else if (clientType.equalsIgnoreCase("mobile")) {
                        targetRedirectUrl = shortLink.getUrlMobile();
                        ctx.setRedirectType("Mobile");
                    } else {
                        targetRedirectUrl = shortLink.getUrlDesktop();
                        ctx.setRedirectType("Desktop");
                    }

                    // A blank target completes with null but still falls through to statistics and
                    // counters, with no link target set.
                    if (Strings.isBlank(targetRedirectUrl)) {
                        logger.info("({}, Campaign ID: {}, Remote IP: {}, Domain: {}): Short link redirecting to {}: {}",
                                shortLinkId, ctx.getCampaignId(), remoteIp, host, ctx.getRedirectType(), "404");
                        future.complete(null);
                    } else {
                        // host is used as the shortlink_domain value. Placeholders are filled
                        // before normalizeUrl sees the URL.
                        targetRedirectUrl = upm.smsplatform.mobius.shortlink.Utils.normalizeUrl(replaceParams(targetRedirectUrl, host, shortLinkId, ctx));

                        if (logger.isDebugEnabled()) {
                            logger.debug("{}: Redirecting to {}", ctx, targetRedirectUrl);
                        }
                        logger.info("({}, Campaign ID: {}, Remote IP: {}, Domain: {}): Short link redirecting to {}: {}",
                                shortLinkId, ctx.getCampaignId(), remoteIp, host, ctx.getRedirectType(), targetRedirectUrl);

                        future.complete(targetRedirectUrl);
                        ctx.setLinkTarget(targetRedirectUrl);
                    }
                }

                // Reached after bot, blank-target and normal outcomes. The DAO counter is told
                // whether the click was a bot.
                statistic.processStatistic(ctx);
                dao.updateShortlinkStat(shortLink.getLinkId(), isBot);
            } catch (Exception ex) {
                logger.error("ShortLink processing error.", ex);
                // If the future was already completed, as it is by the time statistics run, this
                // call has no effect and the error is only logged.
                future.completeExceptionally(ex);
            }
        });

        return future;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    // Spring injects the dependencies through these setters before init runs.
    @Autowired
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Dao getDao() {
        return dao;
    }

    @Autowired
    public void setDao(Dao dao) {
        this.dao = dao;
    }

    public BotDetectionService getBotDetectionService() {
        return botDetectionService;
    }

    @Autowired
    public void setBotDetectionService(BotDetectionService botDetectionService) {
        this.botDetectionService = botDetectionService;
    }

    public StatisticService getStatistic() {
        return statistic;
    }

    @Autowired
    public void setStatistic(StatisticService statistic) {
        this.statistic = statistic;
    }

    public GeoIpService getGeoIpService() {
        return geoIpService;
    }

    @Autowired
    public void setGeoIpService(GeoIpService geoIpService) {
        this.geoIpService = geoIpService;
    }
}
