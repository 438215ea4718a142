/*
 * Holds the state of one short-link click: campaign, template and attachment settings mapped from
 * table columns, plus facts gathered while handling the request, such as the resolved ShortLink,
 * the client IP, the GeoIP2 city, ISP and connection-type results, the parsed user agent and the
 * click time. BotDetectionService reads the link, remote IP, device, geo results and carrier set
 * from it to decide whether the click came from a bot. Fields with @Column name the column each
 * one maps to, and @Transient fields have no column. The two collections start empty and have no
 * setters, so callers fill them through their getters.
 */
package upm.smsplatform.mobius.shortlink.dao.entities;

import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.ConnectionTypeResponse;
import com.maxmind.geoip2.model.IspResponse;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import nl.basjes.parse.useragent.UserAgent;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Transient;

public class ShortLinkCtx implements Serializable {
    @Column(name = "campaign_id")
    int campaignId;

    /**
     * getPlaceholders and setPlaceholders pass this same map object without copying it, so later
     * changes a caller makes to the map show here too.
     */
    @Column(name="placeholders")
    Map<String, String> placeholders;

    @Column(name="template_id")
    int templateId;

    @Column(name="attachment_id")
    String attachmentId;

    @Column(name="attachment_name")
    String attachmentFileName;

    @Column(name = "boost")
    boolean boost;

    @Column(name = "bill_campaigns_on_delivery")
    boolean billCampaignsOnDelivery;

    @Column(name = "shortlink_geo_clicker_detection")
    boolean shortlinkGeoClickerDetection;

    /**
     * Final and never null. It starts empty and callers fill it through getMessages, which returns
     * this list itself; toString prints every element.
     */
    @Transient
    final ArrayList<ShortLinkMessage> messages = new ArrayList<>();

    /**
     * Carrier names for the recipient. When the filter's ISP type is onlyMobileIspRecipient, bot
     * detection needs one of these to equal, ignoring case, a carrier name mapped from the GeoIP
     * ISP, and an empty set then counts as a bot.
     */
    @Transient
    final HashSet<String> carriers = new HashSet<>();

    /**
     * checkBotFilter(ctx) takes the link's own bot filter from here. For the allMobileIsp type,
     * this link's country becomes the only allowed country.
     */
    @Transient
    ShortLink shortLink;

    @Transient
    boolean expired;

    @Transient
    boolean botDetected;

    @Transient
    boolean preview;

    /**
     * An Instant, while ShortLinkMessage keeps its click time as a java.sql.Timestamp.
     */
    @Transient
    Instant clickTs;

    /**
     * The blocked and allowed country rules test this result's country ISO code. When either rule
     * is active and this is null, the click counts as a bot.
     */
    @Transient
    CityResponse city;

    /**
     * When null, the ISP list checks use the name Other, and the onlyMobileIspRecipient rule fails
     * outright.
     */
    @Transient
    IspResponse isp;

    /**
     * When the ISP type sets allowed connection types, the text of this result's type is compared
     * with them, and null counts as a bot.
     */
    @Transient
    ConnectionTypeResponse connectionType;

    /**
     * Null when the request has no User-Agent header. Bot detection counts a missing or blank user
     * agent string as a bot.
     */
    @Transient
    UserAgent device;

    /**
     * The client address as text, tested against each blocked subnet with commons-net SubnetUtils,
     * which handles IPv4 only.
     */
    @Transient
    String remoteIp;

    @Column(name = "country_id")
    int countryId;

    /**
     * Filled from the connection_id column, which does not share the field's name.
     */
    @Column(name = "connection_id")
    int mobiusConnectionId;

    @Transient
    String shortLinkSId;

    @Transient
    String domain;

    @Transient
    String linkTarget;

    @Transient
    String redirectType;

    /**
     * Boxed, so a row without a related campaign can leave this null instead of 0.
     */
    @Column(name = "related_campaign_id")
    Integer relatedCampaignId;

    @Column(name = "click_id")
    String clickId;

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentFileName() {
        return attachmentFileName;
    }

    public void setAttachmentFileName(String attachmentFileName) {
        this.attachmentFileName = attachmentFileName;
    }

    public boolean isBoost() {
        return boost;
    }

    public void setBoost(boolean boost) {
        this.boost = boost;
    }

    public boolean isBillCampaignsOnDelivery() {
        return billCampaignsOnDelivery;
    }

    public void setBillCampaignsOnDelivery(boolean billCampaignsOnDelivery) {
        this.billCampaignsOnDelivery = billCampaignsOnDelivery;
    }

    public boolean isShortlinkGeoClickerDetection() {
        return shortlinkGeoClickerDetection;
    }

    public void setShortlinkGeoClickerDetection(boolean shortlinkGeoClickerDetection) {
        this.shortlinkGeoClickerDetection = shortlinkGeoClickerDetection;
    }

    public ArrayList<ShortLinkMessage> getMessages() {
        return messages;
    }

    public HashSet<String> getCarriers() {
        return carriers;
    }

    public ShortLink getShortLink() {
        return shortLink;
    }

    public void setShortLink(ShortLink shortLink) {
        this.shortLink = shortLink;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isBotDetected() {
        return botDetected;
    }

    public void setBotDetected(boolean botDetected) {
        this.botDetected = botDetected;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public Instant getClickTs() {
        return clickTs;
    }

    public void setClickTs(Instant clickTs) {
        this.clickTs = clickTs;
    }

    public CityResponse getCity() {
        return city;
    }

    public void setCity(CityResponse city) {
        this.city = city;
    }

    public IspResponse getIsp() {
        return isp;
    }

    public void setIsp(IspResponse isp) {
        this.isp = isp;
    }

    public ConnectionTypeResponse getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionTypeResponse connectionType) {
        this.connectionType = connectionType;
    }

    public UserAgent getDevice() {
        return device;
    }

    public void setDevice(UserAgent device) {
        this.device = device;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public int getMobiusConnectionId() {
        return mobiusConnectionId;
    }

    public String getClickId() {
        return clickId;
    }

    public void setClickId(String clickId) {
        this.clickId = clickId;
    }

    public void setMobiusConnectionId(int mobiusConnectionId) {
        this.mobiusConnectionId = mobiusConnectionId;
    }

    public String getShortLinkSId() {
        return shortLinkSId;
    }

    public void setShortLinkSId(String shortLinkSId) {
        this.shortLinkSId = shortLinkSId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLinkTarget()
    {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget)
    {
        this.linkTarget = linkTarget;
    }

    public String getRedirectType()
    {
        return redirectType;
    }

    public void setRedirectType(String redirectType)
    {
        this.redirectType = redirectType;
    }
    public Integer getRelatedCampaignId()
    {
        return relatedCampaignId;
    }

    public void setRelatedCampaignId(Integer relatedCampaignId)
    {
        this.relatedCampaignId = relatedCampaignId;
    }

    /**
     * Prints every field. The device appears in its JSON form, or as null when absent, so a
     * missing user agent does not throw here. Bot detection logs this text at debug level, so
     * those logs carry the placeholders and the client IP.
     */
    @Override
    public String toString() {
        return "ShortLinkCtx{" +
                "campaignId=" + campaignId +
                ", placeholders=" + placeholders +
                ", templateId=" + templateId +
                ", attachmentId='" + attachmentId + '\'' +
                ", attachmentFileName='" + attachmentFileName + '\'' +
                ", boost=" + boost +
                ", billCampaignsOnDelivery=" + billCampaignsOnDelivery +
                ", shortlinkGeoClickerDetection=" + shortlinkGeoClickerDetection +
                ", messages=" + messages +
                ", carriers=" + carriers +
                ", shortLink=" + shortLink +
                ", expired=" + expired +
                ", botDetected=" + botDetected +
                ", preview=" + preview +
                ", clickTs=" + clickTs +
                ", city=" + city +
                ", isp=" + isp +
                ", connectionType=" + connectionType +
                ", device=" + (device != null ? device.toJson() : "null") +
                ", remoteIp='" + remoteIp + '\'' +
                ", countryId=" + countryId +
                ", mobiusConnectionId=" + mobiusConnectionId +
                ", shortLinkSId='" + shortLinkSId + '\'' +
                ", domain='" + domain + '\'' +
                ", linkTarget='" + linkTarget + '\'' +
                ", redirectType='" + redirectType + '\'' +
                ", relatedCampaignId=" + relatedCampaignId +
                ", clickId='" + clickId + '\'' +
                '}';
    }
}
