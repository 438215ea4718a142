/*
 * Turns each short-link visit context into click statistics on a background thread: bot visits,
 * link previews and real clicks are routed to separate handlers that update counters and tables
 * through the Dao. For real clicks, when geo-clicker detection is on and the IP resolved to a
 * city, only the message whose destination NPANXX lies nearest the IP location is credited, using
 * a prefix-to-coordinates map loaded from a CSV file at startup. Credited messages are then
 * published as a Redis click event, written to a click log, and, if the log accepts them, counted
 * and reported to the conversion callback service. An hourly timer started in init keeps calling
 * the Dao to create the click log table, and release stops it.
 */
package upm.smsplatform.mobius.shortlink.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.maxmind.geoip2.record.Location;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.touple.Touple;
import upm.commons.touple.Touple2;
import upm.smsplatform.mobius.shortlink.Utils;
import upm.smsplatform.mobius.shortlink.config.Configuration;
import upm.smsplatform.mobius.shortlink.dao.Dao;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLinkCtx;
import upm.smsplatform.mobius.shortlink.dao.entities.ShortLinkMessage;
import upm.smsplatform.mobius.shortlink.services.callback.CallbackService;

/**
 * Process click statistic
 */
@Component("statistic")
@Qualifier("statistic")
@DependsOn({"configuration", "geoip"})
public class StatisticService {
    static final Logger logger = LogManager.getLogger(StatisticService.class.getName());
    // Each processStatistic call hands its work to this pool, so callers never wait on database,
    // Redis or callback I/O; idle threads are reused and new ones are created when all are busy.
    final Executor executor = Executors.newCachedThreadPool();
    final ObjectMapper objectMapper = new ObjectMapper();
    GeoIpService geoIpService;
    Configuration configuration;
    Dao dao;
    RedisService redisService;
    CallbackService callbackService;

    // Latitude and longitude of one NPANXX prefix, as read from columns 4 and 5 of the CSV file.
    record Coordinates(double lat, double lon) {
    }

    // Filled once in init before any statistic task runs, and afterwards only read by the pool
    // threads.
    final Map<String, Coordinates> npanxxCoordinatesMap = new HashMap<>();
    // Runs the hourly click-log-table task on its own thread until release cancels it.
    final Timer timer = new Timer();

    // Returns the great-circle distance between two points given in degrees; unit "K" and "N"
    // scale the miles value, and any other unit, including null, returns miles.
    private static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        }
        else {
            // Identical points return early with 0; otherwise the spherical law of cosines gives
            // the central angle, which acos turns back into an angle before it is scaled.
            double theta = lon1 - lon2;
            double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
            dist = Math.acos(dist);
            dist = Math.toDegrees(dist);
            double miles = dist * 60 * 1.1515;
            if ("K".equalsIgnoreCase(unit)) {
                return miles * 1.609344;
            }
            else if ("N".equalsIgnoreCase(unit)) {
                return miles * 0.8684;
            }
            else {
                return miles;
            }
        }
    }

    // Loads the NPANXX map before starting the timer, so the geo lookups in processClick have
    // their data before the service is used.
    @PostConstruct
    public void init() {
        try {
            loadNpaNxxLataLatLonFile();
            // The task runs right away (delay 0) and then once every hour.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dao.createClickLogTable();
                }
            }, 0, Duration.ofHours(1).toMillis());
        }
        catch (Exception e) {
            logger.error("Cannot initialize statistic service.", e);
            // Rethrowing makes the Spring bean creation fail, so the service never runs with a
            // partly loaded map or without its timer.
            throw new RuntimeException(e);
        }
    }

    // Cancelling stops later runs of the timer task and lets its thread end.
    @PreDestroy
    public void release() {
        timer.cancel();
    }

    // Reads the file at the configured path; a row with too few columns or an unparsable number
    // throws and, through init, stops startup.
    private void loadNpaNxxLataLatLonFile()
            throws IOException, CsvValidationException {
        try (CSVReader reader = new CSVReader(new FileReader(configuration.getNpaNxxLataLatLonFile()))) {
            String[] line;
            // skip header
            reader.skip(1);
            // Column 0 is the six-digit NPANXX key; a repeated key keeps the coordinates of its
            // last row.
            while ((line = reader.readNext()) != null) {
                String npanxx = line[0];
                double lat = Double.parseDouble(line[4]);
                double lon = Double.parseDouble(line[5]);
                npanxxCoordinatesMap.put(npanxx, new Coordinates(lat, lon));
            }
        }
    }

    // Bot detection takes precedence over preview, and preview over a real click; an exception in
    // a handler is logged and does not stop the history write below.
    void processStatistic(ShortLinkCtx ctx) {
        executor.execute(() -> {
            try {
                if (ctx.isBotDetected()) {
                    processBotClick(ctx);
                }
                else if (ctx.isPreview()) {
                    processPreviewClick(ctx);
                }
                else {
                    processClick(ctx);
                }
            }
            catch (Exception e) {
                logger.error("Cannot process statistic.", e);
            }
            // Outside the try, so the context is added to history whatever the outcome of the
            // handler.
            dao.addContextToHistory(ctx);
        });
    }

    // Bot visits always update the campaign bot counter and both bot tables, with no geo or
    // click-log checks.
    private void processBotClick(ShortLinkCtx ctx) {
        dao.updateCampaignBotClicks(ctx.getCampaignId());
        dao.insertBotIntoMessageStat(ctx);
        dao.insertBotIntoMessageClick(ctx);
    }

    private void processPreviewClick(ShortLinkCtx ctx) {
        // Stat writes are skipped only when geo-clicker detection is on but the IP has no city,
        // since the clicker cannot then be located; the same test is repeated in processClick and
        // processClickMessages.
        boolean updateDatabase = !ctx.isShortlinkGeoClickerDetection() || ctx.getCity() != null;
        if (updateDatabase) {
            dao.updateMessagePreviewTs(ctx);
            dao.updateCampaignPreviewed(ctx.getCampaignId());
        }
    }

    // Collects which messages to credit, then updates message clicks, contact rows per partition
    // table, and finally hands the credited set to processClickMessages.
    private void processClick(ShortLinkCtx ctx) {
        Double minDistance = null;
        ShortLinkMessage minDistanceMessage = null;
        ArrayList<String> msgIds = new ArrayList<>();
        // Keyed by contact partition table, each entry holding pairs of address id and seconds
        // from send to click, so updateContacts runs once per table.
        HashMap<String, ArrayList<Touple2<Long, Long>>> contactIds = new HashMap<>();
        HashMap<String, ShortLinkMessage> clickMessages = new HashMap<>();
        for (ShortLinkMessage msg : ctx.getMessages()) {
            // With geo-clicker on and a city known, the loop only searches for the nearest
            // message; crediting happens after the loop for that single winner.
            if (ctx.isShortlinkGeoClickerDetection() && ctx.getCity() != null) {
                // Characters 1 to 6 of the destination address form the NPANXX key, so the address
                // must have at least seven characters.
                String npanxx = msg.getDstAddress().substring(1, 7);
                Coordinates coords = npanxxCoordinatesMap.get(npanxx);
                Location ipLocation = ctx.getCity().getLocation();
                if (coords != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("IP: {}, IP Location: ({}, {}), Phone number: {}, NPANXX: {}, Number location: ({}, {})",
                                ctx.getRemoteIp(), ipLocation.getLatitude(), ipLocation.getLongitude(), msg.getDstAddress(), npanxx, coords.lat, coords.lon);
                    }
                    double dist = distance(ipLocation.getLatitude(), ipLocation.getLongitude(), coords.lat, coords.lon, "K");
                    // A strictly smaller distance wins, so on a tie the earlier message in the
                    // list is kept.
                    if (minDistance == null || dist < minDistance) {
                        minDistance = dist;
                        minDistanceMessage = msg;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("IP: {}, Phone number: {}, Distance: {}, Min distance: {}",
                                ctx.getRemoteIp(), msg.getDstAddress(), dist, minDistance);
                    }
                }
                else {
                    logger.error("IP: {}, IP Location: ({}, {}), Phone number: {}, unknown NPANXX: {}",
                            ctx.getRemoteIp(), ipLocation.getLatitude(), ipLocation.getLongitude(), msg.getDstAddress(), npanxx);
                }
            }
            else {
                // process case with geo-clicker off or without IP location

                if (msg.getClickTs() == null) {
                    // Only messages without a click timestamp get their click time and contact row
                    // updated; already clicked ones are still put in clickMessages.
                    msgIds.add(msg.getMessageId());

                    if (msg.getAddressId() != null) {
                        String table = Utils.contactPartitionByContactId(msg.getAddressId());
                        // Send time follows the billing rule: delivery time when billing on
                        // delivery, otherwise submit time, falling back to create time when that
                        // is null.
                        Timestamp sentTs = ctx.isBillCampaignsOnDelivery() ? msg.getDeliveryTs() : msg.getSubmitTs();
                        sentTs = sentTs != null ? sentTs : msg.getCreateTs();
                        ArrayList<Touple2<Long, Long>> contactsList = contactIds.computeIfAbsent(table, k -> new ArrayList<>());
                        // The stored value is whole seconds from send to click; sent at 10:00:00
                        // and clicked at 10:05:30 gives 330.
                        contactsList.add(Touple.of(msg.getAddressId(), Duration.between(sentTs.toInstant(), ctx.getClickTs()).toSeconds()));
                    }
                }
                // Every message in the non-geo path counts as clicked, so one click on a link
                // shared by several messages credits all of them.
                clickMessages.put(msg.getMessageId(), msg);
            }
        }

        // Stays null when geo-clicker was off, the city was missing, or no message had a known
        // NPANXX; in the last case nothing is credited and processClickMessages returns early.
        if (minDistanceMessage != null) {

            // process case for geo-clicker; as above, an already clicked message keeps its click

            if (minDistanceMessage.getClickTs() == null) {
                msgIds.add(minDistanceMessage.getMessageId());
                if (minDistanceMessage.getAddressId() != null) {
                    String table = Utils.contactPartitionByContactId(minDistanceMessage.getAddressId());
                    Timestamp sentTs = ctx.isBillCampaignsOnDelivery() ? minDistanceMessage.getDeliveryTs() : minDistanceMessage.getSubmitTs();
                    sentTs = sentTs != null ? sentTs : minDistanceMessage.getCreateTs();
                    ArrayList<Touple2<Long, Long>> contactsList = contactIds.computeIfAbsent(table, k -> new ArrayList<>());
                    contactsList.add(Touple.of(minDistanceMessage.getAddressId(), Duration.between(sentTs.toInstant(), ctx.getClickTs()).toSeconds()));
                }
            }
            clickMessages.put(minDistanceMessage.getMessageId(), minDistanceMessage);

            if (logger.isDebugEnabled()) {
                logger.debug("Clicker phone number: {}, distance: {}", minDistanceMessage.getDstAddress(), minDistance);
            }
        }

        // With geo-clicker on and no city, the messages collected above still reach
        // processClickMessages, but the message and contact tables are left unchanged.
        boolean updateDatabase = !ctx.isShortlinkGeoClickerDetection() || ctx.getCity() != null;

        if (!msgIds.isEmpty() && updateDatabase) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: update ({}) messages: {}", ctx, msgIds.size(), String.join(",", msgIds));
            }
            dao.updateMessagesClicks(ctx.getCampaignId(), Timestamp.from(ctx.getClickTs()), msgIds);
        }
        if (!contactIds.isEmpty() && updateDatabase) {
            for (Map.Entry<String, ArrayList<Touple2<Long, Long>>> entry : contactIds.entrySet()) {
                String contactTable = entry.getKey();
                ArrayList<Touple2<Long, Long>> data = entry.getValue();
                if (logger.isDebugEnabled()) {
                    logger.debug("{}: update {} contacts in table {}", ctx, data.size(), contactTable);
                }
                // Splits the pairs into two parallel lists, so index i of both refers to the same
                // contact.
                ArrayList<Long> idList = new ArrayList<>();
                ArrayList<Long> tsList = new ArrayList<>();
                for (Touple2<Long, Long> d : data) {
                    idList.add(d.getFirst());
                    tsList.add(d.getSecond());
                }
                dao.updateContacts(ctx.getCampaignId(), Timestamp.from(ctx.getClickTs()), contactTable, idList, tsList);
            }
        }

        processClickMessages(clickMessages, ctx);
    }

    // An empty map ends here, so no Redis event, click log or campaign counter is produced.
    private void processClickMessages(HashMap<String, ShortLinkMessage> clickMessages, ShortLinkCtx ctx) {
        if (clickMessages.isEmpty()) {
            return;
        }

        try {
            ArrayList<String> listOfMessages = new ArrayList<>();
            for (ShortLinkMessage msg : clickMessages.values()) {
                listOfMessages.add(msg.getMessageId());
            }
            // Weight spreads one click over the credited messages: four messages give 0.25 each;
            // the domain is taken from the first message in the context.
            Map<String, Serializable> clickEvent = Map.of("campaign_id", ctx.getCampaignId(), "message_id", listOfMessages,
                    "weight", 1.0 / clickMessages.size(), "shortlink_domain", ctx.getMessages().get(0).getShortlinkDomain());

            if (logger.isDebugEnabled()) {
                logger.debug("Publish click event to redis: {}", clickEvent);
            }

            redisService.publish(configuration.getRedisClickChannel(), objectMapper.writeValueAsString(clickEvent));
        }
        catch (Exception e) {
            logger.error("Cannot publish click event to redis.", e);
        }


        // Message ids are sorted because HashMap key order is not defined, so the same set always
        // gives the same list.
        Optional<String> messageIdOpt = dao.saveClickLog(Timestamp.from(ctx.getClickTs()), clickMessages
                .keySet()
                .stream()
                .sorted()
                .toList());
        // Campaign clicks, stat inserts and the conversion report all happen only when
        // saveClickLog returns a value, while the Redis event above is published regardless.
        if (messageIdOpt.isPresent()) {
            dao.updateCampaignClicks(ctx.getCampaignId());

            // Device rows are written only when the context carries a device.
            boolean updateDatabase = !ctx.isShortlinkGeoClickerDetection() || ctx.getCity() != null;
            if (updateDatabase) {
                dao.insertIntoMessageStat(ctx);
                dao.insertIntoDomainStat(ctx);
                if (ctx.getDevice() != null) {
                    dao.insertPhoneNumberDevice(ctx);
                }
                dao.insertIntoMessageClick(ctx);
            }

            sendConversionReport(ctx, clickMessages);
        }
    }

    // Failures, including no matching message, are logged and never reach the caller.
    private void sendConversionReport(ShortLinkCtx ctx, Map<String, ShortLinkMessage> clickMessages) {
        try {
            // The first of the clicked messages: with geo-clicker, the one nearest the IP.
            ShortLinkMessage msg = ctx.getMessages().stream().filter(m -> clickMessages.containsKey(m.getMessageId())).findFirst().get();
            Timestamp ts = msg.getSubmitTs() != null ? msg.getSubmitTs() : msg.getCreateTs();
            // Age is measured from submit time (or create time) to now, and whole hours are
            // compared, so 71 hours and 59 minutes still passes while 72 hours does not.
            if (Duration.between(ts.toInstant(), Instant.now()).toHours() < 72) {
                Timestamp sentTs = ctx.isBillCampaignsOnDelivery() ? msg.getDeliveryTs() : msg.getSubmitTs();
                sentTs = sentTs != null ? sentTs : msg.getCreateTs();
                Map<String, String> data = Map.of("destination_addr", msg.getDstAddress(),
                        "message_id", msg.getMessageId(),
                        "click_ts", ctx.getClickTs().toString(),
                        "send_ts", sentTs.toInstant().toString());
                callbackService.push(configuration.getConversionReportServiceUrl(), objectMapper.writeValueAsString(data));
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("{}: Skip too old click for message {} sent on {}", ctx, msg.getMessageId(), ts.toInstant());
                }
            }
        }
        catch (Exception ex) {
            logger.error("{}: Cannot send conversion report.", ctx, ex);
        }
    }

    public GeoIpService getGeoIpService() {
        return geoIpService;
    }

    // Setter injection fills the fields before the PostConstruct init method runs, which relies on
    // configuration and dao.
    @Autowired
    public void setGeoIpService(GeoIpService geoIpService) {
        this.geoIpService = geoIpService;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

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

    public RedisService getRedisService() {
        return redisService;
    }

    @Autowired
    public void setRedisService(RedisService redisService) {
        this.redisService = redisService;
    }

    public CallbackService getCallbackService() {
        return callbackService;
    }

    @Autowired
    public void setCallbackService(CallbackService callbackService) {
        this.callbackService = callbackService;
    }
}
