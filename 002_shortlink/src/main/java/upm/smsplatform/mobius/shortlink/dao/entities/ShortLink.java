/*
 * Holds one short link as read from storage: its id, owning campaign and message, expiry, target
 * URLs for each client kind, country, HTTPS flag, and redirect counters. Fields marked @Column
 * name the column each is mapped from. Version and botFilter carry @Transient instead, so no
 * column name is given for them. The class is a plain mutable holder with no checks; it and its
 * nested BotFilter are both Serializable.
 */
package upm.smsplatform.mobius.shortlink.dao.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Transient;

public class ShortLink implements Serializable {

    /**
     * campaignId is an int, which matches the parameter taken by Utils.partitionIdByCampaignId,
     * while linkId and messageReference are long.
     */
    @Column(name = "link_id")
    long        linkId;
    @Column(name = "campaign_id")
    int         campaignId;
    @Column(name = "message_reference")
    long        messageReference;
    /**
     * Stays null if never set.
     */
    @Column(name = "expire_ts")
    Timestamp   expireTs;
    @Column(name = "url_desktop")
    String      urlDesktop;
    @Column(name = "url_mobile")
    String      urlMobile;
    @Column(name = "url_preview")
    String      urlPreview;
    @Column(name = "url_redirect")
    String      urlRedirect;
    /**
     * The field name drops the iso2 suffix that the column keeps.
     */
    @Column(name = "country_iso2")
    String      country;
    /**
     * Being primitive, this flag reads false unless set.
     */
    @Column(name = "https_redirect")
    boolean     httpsRedirect;

    /**
     * The count is a primitive int that defaults to 0, while the limit is an Integer that can be
     * null. Code comparing the two must check the limit for null before unboxing it.
     */
    @Column(name = "redirect_count")
    int redirectCount;
    @Column(name = "redirect_limit")
    Integer redirectLimit;
    @Column(name = "boost_group_size")
    int boostGroupSize;
    /**
     * Defaults to 0 when never set.
     */
    @Transient
    int version;

    @Transient
    BotFilter   botFilter;

    public long getLinkId() {
        return linkId;
    }

    public void setLinkId(long linkId) {
        this.linkId = linkId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public long getMessageReference() {
        return messageReference;
    }

    public void setMessageReference(long messageReference) {
        this.messageReference = messageReference;
    }

    public Timestamp getExpireTs() {
        return expireTs;
    }

    public void setExpireTs(Timestamp expireTs) {
        this.expireTs = expireTs;
    }

    public String getUrlDesktop() {
        return urlDesktop;
    }

    public void setUrlDesktop(String urlDesktop) {
        this.urlDesktop = urlDesktop;
    }

    public String getUrlMobile() {
        return urlMobile;
    }

    public void setUrlMobile(String urlMobile) {
        this.urlMobile = urlMobile;
    }

    public String getUrlPreview() {
        return urlPreview;
    }

    public void setUrlPreview(String urlPreview) {
        this.urlPreview = urlPreview;
    }

    public String getUrlRedirect() {
        return urlRedirect;
    }

    public void setUrlRedirect(String urlRedirect) {
        this.urlRedirect = urlRedirect;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the held filter itself, which may be null.
     */
    public BotFilter getBotFilter() {
        return botFilter;
    }

    public void setBotFilter(BotFilter botFilter) {
        this.botFilter = botFilter;
    }

    public boolean isHttpsRedirect() {
        return httpsRedirect;
    }

    public void setHttpsRedirect(boolean httpsRedirect) {
        this.httpsRedirect = httpsRedirect;
    }

    public int getRedirectCount() {
        return redirectCount;
    }

    public void setRedirectCount(int redirectCount) {
        this.redirectCount = redirectCount;
    }

    public Integer getRedirectLimit() {
        return redirectLimit;
    }

    public void setRedirectLimit(Integer redirectLimit) {
        this.redirectLimit = redirectLimit;
    }

    public int getBoostGroupSize() {
        return boostGroupSize;
    }

    public void setBoostGroupSize(int boostGroupSize) {
        this.boostGroupSize = boostGroupSize;
    }

    /**
     * Embeds the nested BotFilter's own toString, or null when none is set.
     */
    @Override
    public String toString() {
        return "ShortLink{" +
                "linkId=" + linkId +
                ", campaignId=" + campaignId +
                ", messageReference=" + messageReference +
                ", expireTs=" + expireTs +
                ", urlDesktop='" + urlDesktop + '\'' +
                ", urlMobile='" + urlMobile + '\'' +
                ", urlPreview='" + urlPreview + '\'' +
                ", urlRedirect='" + urlRedirect + '\'' +
                ", country='" + country + '\'' +
                ", botFilter=" + botFilter +
                ", httpsRedirect=" + httpsRedirect +
                ", redirectCount=" + redirectCount +
                ", redirectLimit=" + redirectLimit +
                ", boostGroupSize=" + boostGroupSize +
                ", version=" + version +
                '}';
    }
}
