/*
 * Holds one campaign short link as a JSON-mapped bean, with Jackson mapping snake_case keys onto
 * the fields. The string link id is kept out of JSON, and only its numeric form travels as
 * link_id. setLinkId fills that numeric form through ShortLinkEncoderDecoder.shortLinkDecode.
 * Reading link_id from JSON sets only linkIdInt, and only setLinkId writes linkId, so linkId stays
 * null after deserialization.
 */
package upm.smsplatform.mobius.commons.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

/**
 * Extra keys in incoming JSON are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignShortLink implements Cloneable{

    /**
     * String form of the id; it never reaches JSON and is paired with linkIdInt only through
     * setLinkId.
     */
    @JsonIgnore
    String linkId;
    @JsonProperty("link_id")
    Long linkIdInt;
    @JsonProperty("url_desktop")
    String urlDesktop;
    @JsonProperty("url_mobile")
    String urlMobile;
    @JsonProperty("url_preview")
    String urlPreview;
    @JsonProperty("url_redirect")
    String urlRedirect;
    @JsonProperty("redirect_limit")
    int redirectLimit;
    /**
     * Has no annotation, so Jackson reads and writes it under its own name through the getter and
     * setter.
     */
    String placeholder;
    /**
     * Ignored on the field, which keeps the whole property, getter included, out of JSON; the same
     * holds for messageReference.
     */
    @JsonIgnore
    int position;
    @JsonIgnore
    Long messageReference;

    public String getLinkId() {
        return linkId;
    }

    /**
     * Passing null clears the string but leaves linkIdInt at its previous value.
     */
    public void setLinkId(String linkId) {
        this.linkId = linkId;
        if (linkId != null)
            linkIdInt = ShortLinkEncoderDecoder.shortLinkDecode(this.linkId);
    }

    /**
     * Ignored so this getter does not add a second property; the number is emitted only as link_id
     * from the field.
     */
    @JsonIgnore
    public Long getLinkIdLong() {
        return linkIdInt;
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

    public int getRedirectLimit() {
        return redirectLimit;
    }

    public void setRedirectLimit(int redirectLimit) {
        this.redirectLimit = redirectLimit;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Long getMessageReference() {
        return messageReference;
    }

    public void setMessageReference(Long messageReference) {
        this.messageReference = messageReference;
    }

    /**
     * Shallow copy through Object.clone; every field is a String, Long or int, so the copy shares
     * nothing mutable with the original.
     */
    @Override
    public CampaignShortLink clone() throws CloneNotSupportedException {
        return (CampaignShortLink)super.clone();
    }

    @Override
    public String toString() {
        return "CampaignShortLink{" +
                "linkId='" + linkId + '\'' +
                ", urlDesktop='" + urlDesktop + '\'' +
                ", urlMobile='" + urlMobile + '\'' +
                ", urlPreview='" + urlPreview + '\'' +
                ", urlRedirect='" + urlRedirect + '\'' +
                ", redirectLimit=" + redirectLimit +
                ", placeholder='" + placeholder + '\'' +
                ", position=" + position +
                ", messageReference=" + messageReference +
                '}';
    }
}
