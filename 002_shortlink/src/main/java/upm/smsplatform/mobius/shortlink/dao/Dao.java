/*
 * Spring-managed data access bean that reads short links, their campaign message context and bot
 * filters from PostgreSQL, and records each click as counters, per-minute statistics, click rows,
 * contact and device updates, and a batched history log. Queries run either through SimpleDbQuery
 * objects from createQuery or, for the history flush, on a pooled connection used directly, and
 * both draw on one dbcp2 pool that init builds from the injected Configuration. Per-campaign table
 * names come from Utils.partitionNameByCampaignId and are formatted into the SQL text, while
 * values are bound as parameters. History rows are not written at once: addContextToHistory queues
 * contexts in a shared list that a timer thread drains every five seconds, and release drains it
 * one last time. Most methods log and swallow exceptions, returning an empty Optional or list or
 * doing nothing.
 */
package upm.smsplatform.mobius.shortlink.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.collection.SAPArrayList;
import upm.commons.jdbc.ResultSetMapper;
import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.shortlink.Utils;
import upm.smsplatform.mobius.shortlink.config.Configuration;
import upm.smsplatform.mobius.shortlink.dao.entities.BotFilter;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLink;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLinkCtx;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLinkMessage;

/**
 * Registered as bean "dao" and created after the "configuration" bean, whose settings init reads;
 * createQuery, used by most methods, is inherited from SimpleDbDao, which receives the pool in
 * init.
 */
@Component("dao")
@Qualifier("dao")
@DependsOn({"configuration"})
public class Dao extends SimpleDbDao {
    private final Logger logger = LogManager.getLogger(getClass().getName());

    // Set by setConfig and read by init, buildSearchPath and getConfig, so it stays null until
    // Spring calls the setter.
    private Configuration config;

    // One pool serves two paths: createQuery, through super.setDataSource in init, and
    // flushShortLinkHistory, which takes connections from it directly. It has no URL or
    // credentials until init runs.
    private final BasicDataSource dataSource = new BasicDataSource();
    // A single Jackson mapper is reused to parse the global bot filter JSON and the conversation
    // result JSON.
    private final ObjectMapper objectMapper = new ObjectMapper();

    // Only the driver class is fixed here; the settings that depend on configuration wait for
    // init, because config has not been injected when the constructor runs.
    public Dao() {
        dataSource.setDriverClassName("org.postgresql.Driver");
    }

    // Configured schemas come first and public last; for example schemas a and b give
    // "a,b,public". An unqualified table is looked up in the first of these schemas that has it.
    private String buildSearchPath() {
        return String.format("%s,%s,public", config.getDbMobiusSchema(), config.getDbMasterSchema());
    }

    // Its background thread runs flushShortLinkHistory, so shortLinkHistory is reached both by
    // that thread and by the threads that call addContextToHistory; release cancels it.
    final Timer shortLinkHistoryFlushTimer = new Timer();

    @PostConstruct
    public void init() {
        logger.info("Initializing {}", getClass());

        // currentSchema carries the whole comma-separated search path, so the unqualified table
        // names in the queries below resolve in that order.
        dataSource.setUrl(String.format(
            "jdbc:postgresql://%s:%d/%s?currentSchema=%s",
            config.getDbHost(), config.getDbPort(), config.getDbDatabase(),
            buildSearchPath()));
        dataSource.setUsername(config.getDbUser());
        dataSource.setPassword(config.getDbPassword());
        // Max idle is set equal to max total, so the pool may keep the full configured number of
        // connections open while they sit idle.
        dataSource.setMaxIdle(config.getDatabaseMaxConnections());
        dataSource.setMaxTotal(config.getDatabaseMaxConnections());

        // Hands the configured pool to SimpleDbDao; createQuery depends on it, so no query method
        // may run before init.
        super.setDataSource(dataSource);

        // start shortlink history flush timer
        shortLinkHistoryFlushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first flush runs after five seconds, then one every five seconds; a Timer
                // runs its tasks one after another on its single thread, so two flushes never
                // overlap.
                flushShortLinkHistory();
            }
        }, 5000L, 5_000L);
    }

    // Cancels the timer first so no further scheduled flush starts, then flushes once more so
    // contexts queued since the last tick are written before the bean is destroyed.
    @PreDestroy
    public void release() {
        shortLinkHistoryFlushTimer.cancel();
        flushShortLinkHistory();
    }

    // Returns the names of verified domains (verify_result true) whose dns_ip equals the given
    // address; the ?::inet cast lets PostgreSQL compare the text parameter with the address
    // column. The list is never null: on an error it holds only the rows read before the failure,
    // possibly none.
    public List<String> getDomainsList(String ip) {
        if (logger.isDebugEnabled()) logger.debug("Get domains by IP {}", ip);

        LinkedList<String> result = new LinkedList<>();
        try (
            SimpleDbQuery query = createQuery();
            ResultSet rs = query.execute("" +
            "select  domain_name\n" +
            "from shortlink_domain\n" +
            "where dns_ip = ?::inet\n" +
            "and verify_result\n"
            ,ip
        )) {
            while(rs.next()) {
                String domainName = rs.getString("domain_name");
                result.add(domainName);
            }
        } catch (Exception e) {
            // Only the IP is logged here, without the exception.
            logger.error("Cannot get domains by ip: {}", ip);
        }

        return result;
    }

    // Loads one link together with settings from its campaign's params JSON. expire_ts adds
    // shortlink_expire_in_hours hours to create_ts; for example a create_ts at 10:00 with 24 gives
    // 10:00 the next day. The link's position column picks its entry in the params shortlinks
    // array for the four URLs. The bot filter profile joins only for the campaign's customer, with
    // -1 compared as id when params hold no profile id, and redirect_count falls back to 0 without
    // a stat row.
    public Optional<ShortLink> getShortLink(long linkId) {
        if(logger.isTraceEnabled()) logger.trace("Get short link linkId={}", linkId);

        try(
            SimpleDbQuery query = createQuery();
            ResultSet rs = query.execute("" +
            "select\n" +
            "    s.link_id,\n" +
            "    s.campaign_id,\n" +
            "    s.message_reference,\n" +
            "    s.create_ts + ((params ->> 'shortlink_expire_in_hours') || ' hour')::interval as expire_ts,\n" +
            "    (params -> 'shortlinks')[position] ->> 'url_desktop' as url_desktop,\n" +
            "    (params -> 'shortlinks')[position] ->> 'url_mobile' as url_mobile,\n" +
            "    (params -> 'shortlinks')[position] ->> 'url_preview' as url_preview,\n" +
            "    (params -> 'shortlinks')[position] ->> 'url_redirect' as url_redirect,\n" +
            "    params -> 'bot_filter_profile_id' is not null as has_bot_filter,\n" +
            "    params -> 'shortlink_protocol' as https_redirect,\n" +
            "    params -> 'shortlink_redirect_limit' as redirect_limit,\n" +
            "    params -> 'boost_group_size' as boost_group_size,\n" +
            "    co.country_iso2,\n" +
            "    p.blocked_isp,\n" +
            "    p.allowed_isp,\n" +
            "    p.blocked_country,\n" +
            "    p.allowed_country,\n" +
            "    p.isp_type,\n" +
            "    p.country_type,\n" +
            "    p.allowed_device_type,\n" +
            "    p.blocked_device_type,\n" +
            "    null as blocked_subnet,\n" +
            "    coalesce(ss.redirect_count, 0) as redirect_count\n" +
            "from shortlink s\n" +
            "join campaign c\n" +
            "    on c.campaign_id = s.campaign_id\n" +
            "        and s.link_id = ?\n" +
            "left join country co\n" +
            "    on c.country_id = co.country_id\n" +
            "left join bot_filter_profile p\n" +
            "    on c.customer_id = p.customer_id and p.id = coalesce(c.params->>'bot_filter_profile_id', '-1')::integer\n" +
            "left join shortlink_stat ss\n" +
            "    on s.link_id = ss.link_id\n",
            linkId);
        ) {
            // Only the first row is read, and both objects are mapped from that same row; the
            // BotFilter columns are null when no profile joined.
            if (rs.next()) {
                ShortLink shortlink = ResultSetMapper.mapRow(rs, ShortLink.class);
                BotFilter botFilter = ResultSetMapper.mapRow(rs, BotFilter.class);
                shortlink.setBotFilter(botFilter);
                return Optional.of(shortlink);
            }
        } catch (Exception ex) {
            logger.error("Cannot get short link linkId={}", linkId, ex);
        }
        // A link that does not exist and a failed query both end here, so callers cannot tell the
        // two apart.
        return Optional.empty();
    }

    public Optional<ShortLink> getShortLinkUrl(long linkId) {
        if(logger.isTraceEnabled()) logger.trace("Get short link linkId={}", linkId);

        // Reads from shortlink_url, renaming its columns to the names ShortLink maps:
        // related_object_id becomes campaign_id and url_extra becomes message_reference. There is
        // no stat join, so redirect_limit is always null and redirect_count always 0. As in
        // getShortLink, the bot filter columns are mapped into a BotFilter attached to the link.
        try(
            SimpleDbQuery query = createQuery();
            ResultSet rs = query.execute("" +
            "select\n" +
            "    s.link_id,\n" +
            "    s.related_object_id as campaign_id,\n" +
            "    s.url_extra as message_reference,\n" +
            "    s.expire_ts,\n" +
            "    s.url_desktop,\n" +
            "    s.url_mobile,\n" +
            "    s.url_preview,\n" +
            "    s.url_redirect,\n" +
            "    c.params -> 'bot_filter_profile_id' is not null as has_bot_filter,\n" +
            "    c.params -> 'shortlink_protocol' as https_redirect,\n" +
            "    null as redirect_limit,\n" +
            "    co.country_iso2,\n" +
            "    p.blocked_isp,\n" +
            "    p.allowed_isp,\n" +
            "    p.blocked_country,\n" +
            "    p.allowed_country,\n" +
            "    p.isp_type,\n" +
            "    p.country_type,\n" +
            "    p.allowed_device_type,\n" +
            "    p.blocked_device_type,\n" +
            "    0 as redirect_count\n" +
            "from shortlink_url s\n" +
            "join campaign c\n" +
            "    on c.campaign_id = s.related_object_id\n" +
            "        and s.link_id = ?\n" +
            "left join country co\n" +
            "    on c.country_id = co.country_id\n" +
            "left join mobius.bot_filter_profile p\n" +
            "    on c.customer_id = p.customer_id and p.id = coalesce(c.params->>'bot_filter_profile_id', '-1')::integer\n",
            linkId);
        ) {
            if (rs.next()) {
                ShortLink shortlink = ResultSetMapper.mapRow(rs, ShortLink.class);
                BotFilter botFilter = ResultSetMapper.mapRow(rs, BotFilter.class);
                shortlink.setBotFilter(botFilter);
                return Optional.of(shortlink);
            }
        } catch (Exception ex) {
            logger.error("Cannot get short link url linkId={}", linkId, ex);
        }
        return Optional.empty();
    }

    // Collects every message of the campaign that carries the given reference into one
    // ShortLinkCtx. The reference is matched on link_reference when version is 2 and on url_extra
    // for any other version. Campaign-level fields come from the first row only, while each row
    // adds its message and, when not blank, its operator name to carriers. A present result
    // therefore always holds at least one message, which the writers below rely on when they read
    // getMessages().get(0).
    public Optional<ShortLinkCtx> getShortLinkContext(int campaignId, long messageReference, int version) {
        if(logger.isDebugEnabled()) logger.debug("Get short link context campaignId={} messageReference={}, version={}", campaignId, messageReference, version);

        // The table name depends on the campaign id and goes into the query text, since a table
        // name cannot be a bind parameter.
        String messageTable = Utils.partitionNameByCampaignId("message", campaignId);
        // click_id is computed per row: the next shortlink_click_id_seq value is cast to 35 bits,
        // that bit string is reversed, cast back to a bigint and passed to shortlink_uri_encode.
        // Each returned row consumes one sequence value, and the context keeps the value from its
        // first row.
        String q = "" +
            "    select\n" +
            "        m.message_id,\n" +
            "        m.campaign_id,\n" +
            "        m.placeholders,\n" +
            "        m.dst_address,\n" +
            "        m.template_id,\n" +
            "        c.attachment_id,\n" +
            "        a.attachment_name,\n" +
            "        o.operator_name,\n" +
            "        m.address_id,\n" +
            "        m.create_ts,\n" +
            "        m.click_ts,\n" +
            "        m.submit_ts,\n" +
            "        m.delivery_ts,\n" +
            "        m.submit_ts,\n" +
            "        m.delivery_status,\n" +
            "        m.message_status,\n" +
            "        coalesce(m.template_id, -1) as template_id,\n" +
            "        coalesce(m.shortlink_domain, '') as shortlink_domain,\n" +
            "        coalesce(m.operator_id, -1) as operator_id,\n" +
            "        c.boost,\n" +
            "        coalesce(s.bill_campaigns_on_delivery, false) as bill_campaigns_on_delivery,\n" +
            "        (c.params->>'shortlink_geo_clicker_detection')::bool as shortlink_geo_clicker_detection,\n" +
            "        c.country_id,\n" +
            "        c.connection_id,\n" +
            "        shortlink_uri_encode(reverse(nextval('shortlink_click_id_seq')::bit(35)::text)::bit(35)::bigint) as click_id,\n" +
            "        c.related_campaign_id\n" +
            "    from %s m\n" +
            "    inner join campaign c\n" +
            "        on m.campaign_id = c.campaign_id\n" +
            "    left join sms_master.operator o\n" +
            "        on m.operator_id = o.operator_id\n" +
            "    left join sms_master.customer_conn s\n" +
            "        on s.id = c.connection_id\n" +
            "    left join attachment a\n" +
            "        on a.attachment_id = c.attachment_id and a.customer_id = c.customer_id\n" +
            "    where m.campaign_id = ?\n";
        // The reference condition is appended before String.format so that the table placeholder
        // is the only %s left in the text.
        if (version == 2)
            q += " and m.link_reference = ?";
        else
            q += " and m.url_extra = ?";
        q = String.format(q, messageTable);

        try(SimpleDbQuery query = createQuery();) {
            // Bound in placeholder order: the campaign id for m.campaign_id, then the reference
            // value for the chosen reference column.
            ResultSet rs = query.execute(q,campaignId, messageReference);
            ShortLinkCtx shortLinkCtx = null;
            while(rs.next()) {
                ShortLinkMessage message = ResultSetMapper.mapRow(rs, ShortLinkMessage.class);
                // The context is mapped once from the first row; later rows only add their message
                // and carrier.
                if (shortLinkCtx == null) {
                    shortLinkCtx = ResultSetMapper.mapRow(rs, ShortLinkCtx.class);
                }
                if(Strings.isNotBlank(message.getOperatorName())) {
                    shortLinkCtx.getCarriers().add(message.getOperatorName());
                }
                shortLinkCtx.getMessages().add(message);
            }
            if (logger.isDebugEnabled()) logger.debug("getShortLinkContext({}, {}, {}) -> {}", campaignId, messageReference, version, shortLinkCtx);
            // When no row matched, shortLinkCtx is still null and ofNullable turns that into an
            // empty result.
            return Optional.ofNullable(shortLinkCtx);
        } catch (Exception e) {
            logger.error("Error getting short link context campaignId={}, messageReference={}, version={}", campaignId, messageReference, version, e);
        }
        return Optional.empty();
    }

    // Adds one to the campaign's bot click counter in a single update; an unknown campaign id
    // updates no row, and errors are only logged.
    public void updateCampaignBotClicks(int campaignId) {
        try(SimpleDbQuery query = createQuery()) {
            query.executeNonQuery("" +
                "update campaign set messages_bot_clicked = messages_bot_clicked + 1 where campaign_id = ?\n",
                campaignId);
        } catch (Exception e) {
            logger.error("Error updating campaign bot clicks campaignId={}", campaignId, e);
        }
    }

    // Records one bot click in the per-minute statistics of the message behind the link. The inner
    // query pairs the first matching message with two rows: one with a null ts that falls back to
    // submit_ts and counts one converted, and one at the click time that counts one click. After
    // grouping by minute, submit at 12:00:30 and click at 12:05:10 give 12:00 with converted 1 and
    // 12:05 with click 1, while both in one minute give a single row with 1 and 1.
    public void insertBotIntoMessageStat(ShortLinkCtx ctx) {
        try(SimpleDbQuery query = createQuery();) {
            String messageStatTable = Utils.partitionNameByCampaignId("message_stat", ctx.getCampaignId());
            String messageTable = Utils.partitionNameByCampaignId("message", ctx.getCampaignId());
            // Version 2 links match the message on link_reference and all other versions on
            // url_extra, the same rule getShortLinkContext applies.
            String messageReferenceField = (ctx.getShortLink().getVersion() == 2) ? "link_reference" : "url_extra";
            // insertBotIntoMessageClick and updateMessagePreviewTs build the same filter, so all
            // three select the same messages for a given context.
            String statusFilter = ctx.isBillCampaignsOnDelivery() ? "m.delivery_status = 2" : "m.message_status = 1";

            query.executeNonQuery(String.format("" +
                    "insert into mobius.%s as s (\n" +
                    "    stat_ts,\n" +
                    "    campaign_id,\n" +
                    "    template_id,\n" +
                    "    shortlink_domain,\n" +
                    "    bot_click_count,\n" +
                    "    bot_converted_count\n" +
                    ")\n" +
                    "select\n" +
                    "    date_trunc('minute', ts),\n" +
                    "    campaign_id,\n" +
                    "    template_id,\n" +
                    "    shortlink_domain,\n" +
                    "    sum(bot_click_count),\n" +
                    "    sum(bot_converged_count)\n" +
                    "from (\n" +
                    "    select\n" +
                    "        coalesce(t.ts, m.submit_ts) as ts,\n" +
                    "        m.campaign_id,\n" +
                    "        coalesce(m.template_id, -1) as template_id,\n" +
                    "        coalesce(m.shortlink_domain, '') as shortlink_domain,\n" +
                    "        t.bot_click_count,\n" +
                    "        t.bot_converged_count\n" +
                    "    from mobius.%s m\n" +
                    "    left join (\n" +
                    "        select null::timestamptz as ts, 0 as bot_click_count, 1 as bot_converged_count\n" +
                    "        union all\n" +
                    "        select ?::timestamptz as ts, 1 as bot_click_count, 0 as bot_converged_count\n" +
                    "    ) t on 1=1\n" +
                    "    where\n" +
                    "        m.%s = ?\n" +
                    "        and m.campaign_id = ?\n" +
                    "        and %s\n" +
                    "    order by m.message_id limit 2\n" +
                    ") t\n" +
                    "group by date_trunc('minute', ts), campaign_id, template_id, shortlink_domain\n" +
                    "on conflict (stat_ts, campaign_id, template_id, shortlink_domain) do update set\n" +
                    "    bot_click_count = s.bot_click_count + excluded.bot_click_count,\n" +
                    "    bot_converted_count = s.bot_converted_count + excluded.bot_converted_count\n",
                    messageStatTable, messageTable, messageReferenceField, statusFilter),
                Timestamp.from(ctx.getClickTs()), ctx.getShortLink().getMessageReference(), ctx.getCampaignId());
        } catch (Exception e) {
            logger.error("{}: Error inserting into message stat", ctx, e);
        }
    }

    // Writes one click row for a bot hit. Device, geo, ISP and connection details are taken only
    // from the parts of the context that are present, and absent parts leave their columns null.
    // Unlike insertIntoMessageClick, it finds the message in SQL with the same reference and
    // status filter as insertBotIntoMessageStat, and takes only the lowest matching message id.
    public void insertBotIntoMessageClick(ShortLinkCtx ctx) {
        String deviceType = null;
        String osName = null;
        String osVersion = null;
        String browserName = null;
        String browserVersion = null;
        String geoCountry = null;
        String geoState = null;
        String geoCity = null;
        String isp = null;
        String org = null;
        String network = null;
        String connType = null;

        // The device values come from the parsed user agent by key; os and browser are later
        // joined with their versions, so name X with version 1.2 becomes "X 1.2", and a missing
        // version leaves the name alone.
        if (ctx.getDevice() != null) {
            deviceType = ctx.getDevice().getValue("DeviceClass");
            osName = ctx.getDevice().getValue("OperatingSystemName");
            osVersion = ctx.getDevice().getValue("OperatingSystemVersion");
            browserName = ctx.getDevice().getValue("AgentName");
            browserVersion = ctx.getDevice().getValue("AgentVersion");
        }

        // Country, most specific subdivision and city names all come from the single city lookup
        // result.
        if (ctx.getCity() != null) {
            geoCountry = ctx.getCity().getCountry().getName();
            geoState = ctx.getCity().getMostSpecificSubdivision().getName();
            geoCity = ctx.getCity().getCity().getName();
        }

        if (ctx.getIsp() != null) {
            isp = ctx.getIsp().getIsp();
            org = ctx.getIsp().getOrganization();
            // The network is passed as its string form and cast to inet in the SQL.
            network = ctx.getIsp().getNetwork().toString();
        }

        if (ctx.getConnectionType() != null) {
            connType = ctx.getConnectionType().getConnectionType().toString();
        }

        try (SimpleDbQuery query = createQuery();) {
            String messageClickTable = Utils.partitionNameByCampaignId("message_click", ctx.getCampaignId());
            String messageTable = Utils.partitionNameByCampaignId("message", ctx.getCampaignId());
            String messageReferenceField = (ctx.getShortLink().getVersion() == 2) ? "link_reference" : "url_extra";
            String statusFilter = ctx.isBillCampaignsOnDelivery() ? "m.delivery_status = 2" : "m.message_status = 1";
            // The row key is the message id followed by ':' and the current epoch time, so it
            // differs from the plain message id that insertIntoMessageClick uses, and on conflict
            // do nothing drops a repeated key without an error. The thirteen placeholders after
            // the select follow the column list from click_ts onward, with the two addresses cast
            // to inet; the last two bind the reference and the campaign id for the where clause.
            query.executeNonQuery(String.format(
                "" +
                    "insert into mobius.%s(\n" +
                    "    message_id,\n" +
                    "    campaign_id,\n" +
                    "    click_ts,\n" +
                    "    user_agent,\n" +
                    "    ip_address,\n" +
                    "    ip_network,\n" +
                    "    device_type,\n" +
                    "    os_name,\n" +
                    "    browser_name,\n" +
                    "    isp_name,\n" +
                    "    geo_country,\n" +
                    "    geo_state,\n" +
                    "    geo_city,\n" +
                    "    conn_type,\n" +
                    "    org_name\n)\n" +
                    "select\n" +
                    "    m.message_id || ':' || extract(epoch from now()),\n" +
                    "    m.campaign_id,\n" +
                    "    ?,?,?::inet,?::inet,?,?,?,?,?,?,?,?,?\n" +
                    "from mobius.%s m\n" +
                    "where\n" +
                    "    m.%s = ?\n" +
                    "    and m.campaign_id = ?\n" +
                    "    and %s\n" +
                    "order by m.message_id limit 1\n" +
                    "on conflict(message_id)\tdo nothing\n",
                messageClickTable, messageTable, messageReferenceField, statusFilter),
                Timestamp.from(ctx.getClickTs()),
                ctx.getDevice() != null ? ctx.getDevice().getUserAgentString() : null,
                ctx.getRemoteIp(),
                network,
                deviceType,
                ((osName != null && osVersion != null) ? osName + " " + osVersion : osName),
                ((browserName != null && browserVersion != null) ? browserName + " " + browserVersion : browserName),
                isp,
                geoCountry, geoState, geoCity,
                connType,
                org,
                ctx.getShortLink().getMessageReference(),
                ctx.getCampaignId()
            );
        } catch (Exception e) {
            logger.error("{}: Error inserting bot into message click", ctx, e);
        }
    }

    // Sets preview_ts to the click time on every campaign message that matches the link's
    // reference and the status filter and has no preview_ts yet, so a time once set is never
    // overwritten and a repeated preview changes nothing. The subquery reads the same partition
    // table as the update.
    public void updateMessagePreviewTs(ShortLinkCtx ctx) {
        String messageTable = Utils.partitionNameByCampaignId("message", ctx.getCampaignId());
        String messageReferenceField = (ctx.getShortLink().getVersion() == 2) ? "link_reference" : "url_extra";
        String statusFilter = ctx.isBillCampaignsOnDelivery() ? "m.delivery_status = 2" : "m.message_status = 1";
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format("" +
                    "" +
                    "update mobius.%s m\n" +
                    "    set preview_ts = ?\n" +
                    "where m.message_id in (\n" +
                    "    select message_id\n" +
                    "    from mobius.%s m\n" +
                    "    where\n" +
                    "        m.%s = ?\n" +
                    "            and campaign_id = ?\n" +
                    "            and %s\n" +
                    "            and m.preview_ts is null\n" +
                    ")\n" +
                    "",
                    messageTable, messageTable, messageReferenceField, statusFilter),
                    Timestamp.from(ctx.getClickTs()),
                    ctx.getShortLink().getMessageReference(),
                    ctx.getCampaignId());
        } catch (Exception e) {
            logger.error("Error updating message preview ts", e);
        }
    }

    // Adds one to the campaign's previewed counter; it does not look at preview_ts, so the counter
    // rises on every call.
    public void updateCampaignPreviewed(int campaignId) {
        try(SimpleDbQuery query = createQuery()) {
            query.executeNonQuery("" +
                "update campaign set messages_previewed = messages_previewed + 1 where campaign_id = ?\n",
                campaignId);
        } catch (Exception e) {
            logger.error("Error updating campaign previewed for campaignId={}", campaignId, e);
        }
    }

    // Sets click_ts on the listed messages and, in the same statement, adds rows to
    // message_traffic_log for the minutes affected: the submit minute of each updated message plus
    // the click minute. select distinct removes duplicate minutes, and the where clause drops null
    // submit times.
    public void updateMessagesClicks(int campaignId, Timestamp clickTs, ArrayList<String> msgIds) {
        String messageTable = Utils.partitionNameByCampaignId("message", campaignId);
        // One placeholder per id: ids a and b give "?,?" and the parameter array clickTs, a, b,
        // campaignId, clickTs, the order in which the placeholders appear in the SQL. An empty
        // list would leave "in ()" in the query, so callers pass at least one id.
        String paramsStr = msgIds.stream().map(id -> "?").collect(Collectors.joining(","));
        Object[] params = msgIds.toArray();
        params = ArrayUtils.addAll(new Object[] {clickTs}, params);
        params = ArrayUtils.addAll(params,  new Object[] {campaignId, clickTs});

        try(SimpleDbQuery query = createQuery();) {
            query.executeNonQuery(String.format("" +
                    "" +
                    "with m as (\n" +
                    "    update mobius.%s m set\n" +
                    "    click_ts = ?\n" +
                    "where m.message_id in (%s)\n" +
                    "returning\n" +
                    "    m.message_id, m.submit_ts\n" +
                    ")\n" +
                    "insert into message_traffic_log (\n" +
                    "    change_ts,\n" +
                    "    campaign_id\n" +
                    ")\n" +
                    "select distinct\n" +
                    "    t.change_ts,\n" +
                    "    ?::integer\n" +
                    "from (\n" +
                    "    select\n" +
                    "        date_trunc('minute', m.submit_ts) as change_ts\n" +
                    "    from m\n" +
                    "    union all\n" +
                    "    select\n" +
                    "        date_trunc('minute', ?::timestamptz) as change_ts\n" +
                    ") t\n" +
                    "where t.change_ts is not null\n" +
                    "",
                    messageTable, paramsStr), params);
        } catch (Exception e) {
            logger.error("Error updating messages clicks for campaignId={}", campaignId, e);
        }
    }

    // Updates many contacts in one statement: unnest pairs the i-th id with the i-th delta as
    // contact_id and last_click_submit_delta. Each matching contact gets the shared click time and
    // campaign id plus its own delta. The placeholder string is built from idList and reused for
    // both arrays, so tsList must be the same size.
    public void updateContacts(int campaignId, Timestamp clickTs, String contactTable, ArrayList<Long> idList, ArrayList<Long> tsList) {
        try (SimpleDbQuery query = createQuery())
        {
            String paramsStr = idList.stream().map(id -> "?").collect(Collectors.joining(","));
            Object[] paramsId = idList.toArray();
            Object[] paramsTs = tsList.toArray();
            // For example ids 10 and 20 with deltas 5 and 7 give "array[?,?], array[?,?]" and the
            // parameters clickTs, campaignId, 10, 20, 5, 7.
            Object[] params = ArrayUtils.addAll(new Object[] {clickTs, campaignId}, paramsId);
            params = ArrayUtils.addAll(params,  paramsTs);
            query.executeNonQuery(String.format("" +
                    "update mobius.%s c set\n" +
                    "    last_click_ts = ?,\n" +
                    "    last_click_campaign_id = ?,\n" +
                    "    last_click_submit_delta = t.last_click_submit_delta\n" +
                    "from (\n" +
                    "    select * from unnest(array[%s], array[%s]) as x(contact_id, last_click_submit_delta)\n" +
                    ") t\n" +
                    "where c.contact_id = t.contact_id\n" +
                    "",
            contactTable, paramsStr, paramsStr), params);
        } catch (Exception e) {
            logger.error("Error updating contacts in table {}", contactTable, e);
        }
    }

    // Calls the database function create_click_log_table for the current date and for the next
    // day; an error in the first call skips the second, and either error is only logged.
    public void createClickLogTable() {
        try (SimpleDbQuery query = createQuery()){
            query.executeNonQuery("select * from create_click_log_table(current_date)");
            query.executeNonQuery("select * from create_click_log_table((current_date + interval '1' day)::date)");
        } catch (Exception e) {
            logger.error("Error creating click log table", e);
        }
    }

    // Passes the click time and all message ids, the ids as one array, to the database function
    // save_click_log, and returns the text of the first column of the first result row. A null
    // value, no row or any error all give an empty result.
    public Optional<String> saveClickLog(Timestamp clickTs, List<String> messageIds) {
        try (SimpleDbQuery query = createQuery()) {
            String paramsStr = messageIds.stream().map(id -> "?").collect(Collectors.joining(","));
            Object[] params = messageIds.toArray();
            // The click time goes first to match i_click_ts, then one parameter per element of the
            // id array.
            params = ArrayUtils.addAll(new Object[]{clickTs}, params);
            try(ResultSet rs = query.execute(
                String.format("select save_click_log(i_click_ts := ?, i_message_id := array[%s]) as message_id", paramsStr),
                params
            )) {
                if (rs.next()) {
                    return Optional.ofNullable(rs.getString(1));
                }
            }
        } catch (Exception e) {
            logger.error("Error saving click log {}", messageIds, e);
        }
        return Optional.empty();
    }

    // Adds one to the campaign's clicked counter; errors are only logged.
    public void updateCampaignClicks(int campaignId) {
        try(SimpleDbQuery query = createQuery()) {
            query.executeNonQuery("" +
                "update campaign set messages_clicked = messages_clicked + 1 where campaign_id = ?\n",
                campaignId);
        } catch (Exception e) {
            logger.error("Error updating campaign clicks campaignId={}", campaignId, e);
        }
    }

    // Adds one click at the minute of the click, and one converted at the minute the first message
    // was submitted, or created when submit_ts is null. The two union rows are grouped by minute,
    // so when both times share a minute they merge into one row with both counts at 1. The upsert
    // adds these counts to an existing row with the same minute, campaign, template and domain.
    public void insertIntoMessageStat(ShortLinkCtx ctx) {
        try(SimpleDbQuery query = createQuery();) {
            String messageStatTable = Utils.partitionNameByCampaignId("message_stat", ctx.getCampaignId());
            // Only the first message is used; a context from getShortLinkContext always holds at
            // least one.
            ShortLinkMessage msg = ctx.getMessages().get(0);
            // Bound in placeholder order: campaign, template and domain, then the click time and
            // the submit-or-create time.
            query.executeNonQuery(String.format("" +
                "insert into mobius.%s as s (\n" +
                "    stat_ts,\n" +
                "    campaign_id,\n" +
                "    template_id,\n" +
                "    shortlink_domain,\n" +
                "    click_count,\n" +
                "    converted_count\n" +
                ")\n" +
                "    select\n" +
                "        date_trunc('minute', t.stat_ts) as stat_ts,\n" +
                "        ?::integer,\n" +
                "        ?::integer,\n" +
                "        ?::text,\n" +
                "        sum(click_count) as click_count,\n" +
                "        sum(converted_count) as converted_count\n" +
                "    from (\n" +
                "        select ? as stat_ts, 1 as click_count, 0 as converted_count\n" +
                "        union all\n" +
                "        select ?::timestamptz as stat_ts, 0 as click_count, 1 as converted_count\n" +
                "    ) t\n" +
                "    group by date_trunc('minute', t.stat_ts)\n" +
                "    order by 1, 2, 3, 4\n" +
                "on conflict (stat_ts, campaign_id, template_id, shortlink_domain) do update set\n" +
                "    click_count = s.click_count + excluded.click_count,\n" +
                "    converted_count = s.converted_count + excluded.converted_count\n",
                messageStatTable),
                ctx.getCampaignId(), ctx.getTemplateId(), msg.getShortlinkDomain(),
                Timestamp.from(ctx.getClickTs()), msg.getSubmitTs() != null ? msg.getSubmitTs() : msg.getCreateTs());
        } catch (Exception e) {
            logger.error("{}: Error inserting into message stat", ctx, e);
        }
    }

    // Counts a click and a conversion together for the shortlink domain and operator of the first
    // message and the context's country and connection. A new combination starts at 1 and 1, and
    // an existing one gains 1 in each counter.
    public void insertIntoDomainStat(ShortLinkCtx ctx) {
        try(SimpleDbQuery query = createQuery();) {
            ShortLinkMessage msg = ctx.getMessages().get(0);
            query.executeNonQuery("" +
                    "insert into mobius.shortlink_domain_stat as s (\n" +
                    "    shortlink_domain,\n" +
                    "    country_id,\n" +
                    "    operator_id,\n" +
                    "    connection_id,\n" +
                    "    click_count,\n" +
                    "    converted_count\n" +
                    ") values (\n" +
                    "    ?::text,\n" +
                    "    ?::integer,\n" +
                    "    ?::integer,\n" +
                    "    ?::integer,\n" +
                    "    1,\n" +
                    "    1\n" +
                    ")\n" +
                    "on conflict (shortlink_domain, country_id, operator_id, connection_id) do update set\n" +
                    "    click_count = s.click_count + 1,\n" +
                    "    converted_count = s.converted_count + 1\n",
                msg.getShortlinkDomain(), ctx.getCountryId(), msg.getOperatorId(), ctx.getMobiusConnectionId());
        } catch (Exception e) {
            logger.error("{}: Error inserting into domain stat", ctx, e);
        }
    }

    // Keeps one row per destination number, holding its latest device details and a running click
    // count. getDevice must not be null here. When no device class or OS name was parsed, only a
    // warning is logged and nothing is written. Otherwise a new number starts at click_count 1,
    // and an existing one gains 1 while every other column is replaced by the newest values.
    public void insertPhoneNumberDevice(ShortLinkCtx ctx) {
        try(SimpleDbQuery query = createQuery()) {
            ShortLinkMessage msg = ctx.getMessages().get(0);
            String userAgent = ctx.getDevice().getUserAgentString();
            String deviceType = ctx.getDevice().getValue("DeviceClass");
            String osName = ctx.getDevice().getValue("OperatingSystemName");
            String osVersion = ctx.getDevice().getValue("OperatingSystemVersion");
            String browserName = ctx.getDevice().getValue("AgentName");
            String browserVersion = ctx.getDevice().getValue("AgentVersion");

            if (deviceType == null || osName == null) {
                logger.warn("{}: No device type parsed from user agent: {}", ctx, userAgent);
                return;
            }

            query.executeNonQuery(
                "insert into mobius.phone_number_device as d (\n" +
                "    phone_number,\n" +
                "    last_click_ts,\n" +
                "    click_count,\n" +
                "    user_agent,\n" +
                "    device_type,\n" +
                "    os_name,\n" +
                "    os_version,\n" +
                "    browser_name,\n" +
                "    browser_version\n" +
                ") values (\n" +
                "    ?,?,1,?,?,?,?,?,?\n" +
                ")\n" +
                "on conflict(phone_number) do update set\n" +
                "last_click_ts = excluded.last_click_ts,\n" +
                "click_count = d.click_count + excluded.click_count,\n" +
                "user_agent = excluded.user_agent,\n" +
                "device_type = excluded.device_type,\n" +
                "os_name = excluded.os_name,\n" +
                "os_version = excluded.os_version,\n" +
                "browser_name = excluded.browser_name,\n" +
                "browser_version = excluded.browser_version\n",
                msg.getDstAddress(), Timestamp.from(ctx.getClickTs()), userAgent, deviceType, osName, osVersion, browserName, browserVersion);
        } catch (Exception e) {
            logger.error("{}: Error inserting phone number device", ctx, e);
        }
    }

    // Writes the click row for a non-bot click, keyed by the first message's own id, so on
    // conflict do nothing keeps only the first click stored for each message. Details are filled
    // as in insertBotIntoMessageClick, with absent parts of the context left null.
    public void insertIntoMessageClick(ShortLinkCtx ctx) {
        String deviceType = null;
        String osName = null;
        String osVersion = null;
        String browserName = null;
        String browserVersion = null;
        String geoCountry = null;
        String geoState = null;
        String geoCity = null;
        String isp = null;
        String org = null;
        String network = null;
        String connType = null;

        if (ctx.getDevice() != null) {
            deviceType = ctx.getDevice().getValue("DeviceClass");
            osName = ctx.getDevice().getValue("OperatingSystemName");
            osVersion = ctx.getDevice().getValue("OperatingSystemVersion");
            browserName = ctx.getDevice().getValue("AgentName");
            browserVersion = ctx.getDevice().getValue("AgentVersion");
        }

        if (ctx.getCity() != null) {
            geoCountry = ctx.getCity().getCountry().getName();
            geoState = ctx.getCity().getMostSpecificSubdivision().getName();
            geoCity = ctx.getCity().getCity().getName();
        }

        if (ctx.getIsp() != null) {
            isp = ctx.getIsp().getIsp();
            org = ctx.getIsp().getOrganization();
            network = ctx.getIsp().getNetwork().toString();
        }

        if (ctx.getConnectionType() != null) {
            connType = ctx.getConnectionType().getConnectionType().toString();
        }

        try (SimpleDbQuery query = createQuery();) {
            ShortLinkMessage msg = ctx.getMessages().get(0);
            String messageClickTable = Utils.partitionNameByCampaignId("message_click", ctx.getCampaignId());
            // The fifteen placeholders follow the column list in order; ip_address and ip_network
            // are cast to inet, so both values must be text PostgreSQL accepts as an address, or
            // the insert fails and is only logged.
            query.executeNonQuery(String.format("" +
                    "insert into mobius.%s(\n" +
                    "    message_id,\n" +
                    "    campaign_id,\n" +
                    "    click_ts,\n" +
                    "    user_agent,\n" +
                    "    ip_address,\n" +
                    "    ip_network,\n" +
                    "    device_type,\n" +
                    "    os_name,\n" +
                    "    browser_name,\n" +
                    "    isp_name,\n" +
                    "    geo_country,\n" +
                    "    geo_state,\n" +
                    "    geo_city,\n" +
                    "    conn_type,\n" +
                    "    org_name\n" +
                    ") values (\n" +
                    "    ?,?,?,?,?::inet,?::inet,?,?,?,?,?,?,?,?,?\n" +
                    ")\n" +
                    "on conflict(message_id)\tdo nothing\n",
                    messageClickTable),
                    msg.getMessageId(), ctx.getCampaignId(), Timestamp.from(ctx.getClickTs()),
                    ctx.getDevice() != null ? ctx.getDevice().getUserAgentString() : null,
                    ctx.getRemoteIp(), network,
                    deviceType,
                    ((osName != null && osVersion != null) ? osName + " " + osVersion : osName),
                    ((browserName != null && browserVersion != null) ? browserName + " " + browserVersion : browserName),
                    isp, geoCountry, geoState, geoCity,
                    connType, org
            );
        } catch (Exception e) {
            logger.error("{}: Error inserting into message click", ctx, e);
        }
    }

    // Month suffixes already handled by this instance; a concurrent set, because both the flush
    // timer thread and direct callers of createShortLinkHistoryPartition read and write it.
    private final Set<String> createdPartitions = ConcurrentHashMap.newKeySet();

    // Creates, if absent, the month partition of shortlink_history that covers ts, along with its
    // primary key and two indexes. The month is taken in UTC: ts is moved to midnight on the first
    // of its month, and the range ends at the first of the next month. For example a December
    // click gives suffix yyMM with MM 12, and a range from the first of December to the first of
    // January of the next year.
    public void createShortLinkHistoryPartition(Instant ts) {
        ZoneId zoneId = ZoneId.of("UTC");
        ZonedDateTime zdtNow = ZonedDateTime.ofInstant(ts, zoneId);
        ZonedDateTime zdt = ZonedDateTime.of(zdtNow.getYear(), zdtNow.getMonthValue(), 1, 0, 0, 0, 0, zoneId);
        ZonedDateTime zdtMonthLater = zdt.plusMonths(1);

        String tableSuffix = zdt.format(DateTimeFormatter.ofPattern("yyMM"));
        // Returns before any database work once this instance has handled the month; IF NOT EXISTS
        // covers partitions created earlier or by another instance.
        if (createdPartitions.contains(tableSuffix)) return;
        String from = zdt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String to = zdtMonthLater.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        try (SimpleDbQuery query = createQuery();) {
            // Several statements go in one string; the suffix and dates are formatted in because
            // DDL statements do not take bind parameters.
            query.executeNonQuery(String.format("" +
                "CREATE TABLE IF NOT EXISTS mobius.shortlink_history_%s PARTITION OF mobius.shortlink_history (\n" +
                "    constraint shortlink_history_%s_pk primary key (id)\n" +
                ") FOR VALUES FROM ('%s') TO ('%s');\n" +
                "\n" +
                "CREATE INDEX IF NOT EXISTS shortlink_history_%s_link_id_idx\n" +
                "    ON mobius.shortlink_history_%s\n" +
                "USING btree (link_id)\n" +
                "    WITH (deduplicate_items=True);\n" +
                "\n" +
                "CREATE INDEX IF NOT EXISTS shortlink_history_%s_link_sid_idx\n" +
                "    ON mobius.shortlink_history_%s\n" +
                "USING btree (link_sid)\n" +
                "    WITH (deduplicate_items=True);\n",
                tableSuffix, tableSuffix, from, to, tableSuffix, tableSuffix, tableSuffix, tableSuffix));
        } catch (Exception e) {
            logger.error("Error creating shortlink history partition {}", tableSuffix, e);
        }
        // The suffix is recorded after the try block, so later calls for the same month stop at
        // the check above.
        createdPartitions.add(tableSuffix);
    }

    // Contexts waiting for flushShortLinkHistory; every add, copy and clear synchronizes on the
    // list itself.
    private final List<ShortLinkCtx> shortLinkHistory = new LinkedList<>();

    // Only enqueues; the row reaches the database at the next timer flush or in release.
    public void addContextToHistory(ShortLinkCtx ctx) {
        synchronized (shortLinkHistory) {
            shortLinkHistory.add(ctx);
        }
    }

    // Writes every queued context to shortlink_history as one JDBC batch.
    private void flushShortLinkHistory() {
        if (shortLinkHistory.isEmpty()) return;
        List<ShortLinkCtx> list;
        synchronized (shortLinkHistory) {
            // Copying and clearing under the lock lets other threads keep adding while the batch
            // is written outside it; contexts added after the copy wait for the next flush.
            list = new LinkedList<>(shortLinkHistory);
            shortLinkHistory.clear();
        }
        // Uses a pooled connection directly, not SimpleDbQuery, because the batch needs one
        // prepared statement and the phone number column needs createArrayOf.
        try(Connection connection = dataSource.getConnection();
            PreparedStatement stmt = connection.prepareStatement("INSERT INTO mobius.shortlink_history(\n" +
                    "    link_id, link_sid, domain, remote_ip, user_agent, phone_numbers, link_target, redirect_type, campaign_id, message_reference, create_ts, click_id\n" +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);\n"
            )
        ) {
            for (ShortLinkCtx ctx : list) {
                // The partition for the click's month has to exist before executeBatch inserts
                // into it; the partition cache keeps repeated months from going to the database
                // again.
                createShortLinkHistoryPartition(ctx.getClickTs());
                stmt.setLong(1, ctx.getShortLink().getLinkId());
                stmt.setString(2, ctx.getShortLinkSId());
                stmt.setString(3, ctx.getDomain());
                stmt.setString(4, ctx.getRemoteIp());
                stmt.setString(5, ctx.getDevice() != null ? ctx.getDevice().getUserAgentString() : null);
                // The destination addresses of all the context's messages go into one varchar
                // array column.
                Object[] phoneNumbers = ctx.getMessages().stream().map(ShortLinkMessage::getDstAddress).toArray();
                Array phoneNumbersArray = connection.createArrayOf("varchar", phoneNumbers);
                stmt.setObject(6, phoneNumbersArray, Types.ARRAY);
                // A context without a link target is stored with "404" in its place.
                stmt.setString(7, ctx.getLinkTarget() != null ? ctx.getLinkTarget() : "404");
                stmt.setString(8, ctx.getRedirectType());
                stmt.setInt(9, ctx.getCampaignId());
                stmt.setLong(10, ctx.getShortLink().getMessageReference());
                stmt.setTimestamp(11, Timestamp.from(ctx.getClickTs()));
                stmt.setString(12, ctx.getClickId());
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (Exception e) {
            logger.error("Error flushing shortlink history", e);
        }
    }

    // Reads the bot_filter JSON from the first row of sms_master.config and maps it into a
    // BotFilter marked present with setHasBotFilter(true), the same flag per-link filters take
    // from has_bot_filter in getShortLink. A missing row, blank text or a parse error all give an
    // empty result.
    public Optional<BotFilter> getGlobalBotFilter() {
        try(SimpleDbQuery query = createQuery();
            ResultSet rs = query.execute("select bot_filter from sms_master.config")) {
            if (rs.next()) {
                String botFilterJson = rs.getString("bot_filter");
                if (Strings.isNotBlank(botFilterJson)) {
                    BotFilter botFilter = objectMapper.readValue(botFilterJson, BotFilter.class);
                    botFilter.setHasBotFilter(true);
                    return Optional.of(botFilter);
                }
            }
        } catch (Exception e) {
            logger.error("Error getting global bot filter", e);
        }
        return Optional.empty();
    }

    // Returns the injected configuration, which is null until setConfig runs.
    public Configuration getConfig() {
        return config;
    }

    // Counts one event for a link in shortlink_stat: a redirect when bot is false, a bot detection
    // when it is true. A new row gets 1 in the matching counter and now() as that side's first and
    // last time, with null on the other side. On conflict the matching counter gains 1, its last
    // time moves to now, and its first time is set only while null. The flag is bound twelve
    // times, once per boolean placeholder after the link id.
    public void updateShortlinkStat(long shortlinkId, boolean bot) {
        try(SimpleDbQuery query = createQuery();) {
            // For example a first call with bot false creates redirect_count 1 and
            // bot_detect_count 0; a later call with bot true leaves redirect_count at 1 and raises
            // bot_detect_count to 1.
            query.executeNonQuery("" +
                "insert into mobius.shortlink_stat as ss (link_id, redirect_count, bot_detect_count, first_redirect_ts, last_redirect_ts, first_bot_detect_ts, last_bot_detect_ts)\n" +
                "values (\n" +
                "    ?,\n" +
                "    case when not ? then 1 ELSE 0 end,\n" +
                "    case when ? then 1 ELSE 0 end,\n" +
                "    case when not ? then now() else null end,\n" +
                "    case when not ? then now() else null end,\n" +
                "    case when ? then now() else null end,\n" +
                "    case when ? then now() else null end\n" +
                ") on conflict (link_id) do update set\n" +
                "    redirect_count = ss.redirect_count + case when not ? then 1 else 0 end,\n" +
                "    bot_detect_count = ss.bot_detect_count + case when ? then 1 else 0 end,\n" +
                "    first_redirect_ts = case when ss.first_redirect_ts is null and not ? then now() else ss.first_redirect_ts end,\n" +
                "    last_redirect_ts = case when not ? then now() else ss.last_redirect_ts end,\n" +
                "    first_bot_detect_ts = case when ss.first_bot_detect_ts is null and ? then now() else ss.first_bot_detect_ts end,\n" +
                "    last_bot_detect_ts = case when ? then now() else ss.last_bot_detect_ts end;\n" +
                "",
                shortlinkId, bot, bot, bot, bot, bot, bot, bot, bot, bot, bot, bot, bot);
        } catch (Exception e) {
            logger.error("Error updating shortlink stat", e);
        }
    }

    // Reads the stored result JSON of one conversation, found by campaign and phone number.
    private static final String SELECT_CONVERSATION_RESULT_SQL = "" +
        "select result from conversation where campaign_id = ? and phone_number = ?";

    // Returns the items of the "result" array in the conversation's result JSON. Each item is
    // placed with set at index position minus one, so positions counted from 1 fill the list from
    // index 0; position 3 goes to index 2. A missing row or a null result gives an empty list, and
    // SQL or JSON errors are logged with the items set so far returned.
    public SAPArrayList<Conversation.ConversationResultItem> getConversationResult(int campaignId, String phoneNumber){
        SAPArrayList<Conversation.ConversationResultItem> conversationResultItems = new SAPArrayList<>();
        try (SimpleDbQuery query = createQuery();) {
            String data = null;
            try (ResultSet rs = query.execute(SELECT_CONVERSATION_RESULT_SQL, campaignId, phoneNumber)) {
                if(rs.next()){
                    data = rs.getString("result");
                }
            }
            if(data == null){
                return conversationResultItems;
            }
            JsonNode node = objectMapper.readTree(data);
            JsonNode conversationResultArray = node.get("result");
            // A "result" value that is not an array adds nothing.
            if (conversationResultArray.isArray()) {
                for (JsonNode item : conversationResultArray) {
                    Conversation.ConversationResultItem conversationResultItem = Conversation.ConversationResultItem.load(item);
                    conversationResultItems.set(conversationResultItem.getPosition()-1, conversationResultItem);
                }
            }
        } catch (SQLException | JsonProcessingException ex) {
            logger.error("DAO error.", ex);
        }
        return conversationResultItems;
    }

    // Spring calls this setter before the @PostConstruct init, which reads the configuration to
    // build the pool.
    @Autowired
    public void setConfig(Configuration config) {
        this.config = config;
    }

}
