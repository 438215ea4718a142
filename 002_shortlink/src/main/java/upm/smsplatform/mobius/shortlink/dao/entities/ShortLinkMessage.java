/*
 * Describes one sent message as the columns of a message row: its identifiers, the destination
 * address and operator, the creation, submit, delivery and click timestamps, and two numeric
 * status codes. It is plain data with getters, setters and a toString for logs, and ShortLinkCtx
 * keeps a list of these objects. Each @Column annotation gives the column the field maps to.
 */
package upm.smsplatform.mobius.shortlink.dao.entities;

import java.sql.Timestamp;

import upm.commons.jdbc.annotation.Column;

public class ShortLinkMessage {
    @Column(name = "message_id")
    String messageId;

    @Column(name = "operator_name")
    String operatorName;

    @Column(name = "operator_id")
    int operatorId;

    @Column(name = "dst_address")
    String dstAddress;

    /**
     * Boxed Long, so an absent address id stays null rather than 0. The int operatorId cannot hold
     * null.
     */
    @Column(name = "address_id")
    Long addressId;

    @Column(name = "create_ts")
    Timestamp createTs;

    /**
     * A java.sql.Timestamp, while ShortLinkCtx keeps its click time as an Instant. Use toInstant
     * or Timestamp.from when moving a click time between the two.
     */
    @Column(name = "click_ts")
    Timestamp clickTs;

    /**
     * The timestamp fields are references, so any of them can hold null, and toString then prints
     * null.
     */
    @Column(name = "submit_ts")
    Timestamp submitTs;

    @Column(name = "delivery_ts")
    Timestamp deliveryTs;

    @Column(name = "message_status")
    int messageStatus;

    @Column(name = "delivery_status")
    int deliveryStatus;

    @Column(name = "shortlink_domain")
    String shortlinkDomain;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public void setDstAddress(String dstAddress) {
        this.dstAddress = dstAddress;
    }

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public Timestamp getCreateTs() {
        return createTs;
    }

    public void setCreateTs(Timestamp createTs) {
        this.createTs = createTs;
    }

    public Timestamp getClickTs() {
        return clickTs;
    }

    public void setClickTs(Timestamp clickTs) {
        this.clickTs = clickTs;
    }

    public Timestamp getSubmitTs() {
        return submitTs;
    }

    public void setSubmitTs(Timestamp submitTs) {
        this.submitTs = submitTs;
    }

    public Timestamp getDeliveryTs() {
        return deliveryTs;
    }

    public void setDeliveryTs(Timestamp deliveryTs) {
        this.deliveryTs = deliveryTs;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public String getShortlinkDomain() {
        return shortlinkDomain;
    }

    public void setShortlinkDomain(String shortlinkDomain) {
        this.shortlinkDomain = shortlinkDomain;
    }

    /**
     * Quotes the string fields and prints numbers and timestamps bare. ShortLinkCtx.toString
     * embeds this text for each entry in its message list.
     */
    @Override
    public String toString() {
        return "ShortLinkMessage{" +
                "messageId='" + messageId + '\'' +
                ", operatorName='" + operatorName + '\'' +
                ", operatorId=" + operatorId +
                ", dstAddress='" + dstAddress + '\'' +
                ", addressId=" + addressId +
                ", createTs=" + createTs +
                ", clickTs=" + clickTs +
                ", submitTs=" + submitTs +
                ", deliveryTs=" + deliveryTs +
                ", messageStatus=" + messageStatus +
                ", deliveryStatus=" + deliveryStatus +
                ", shortlinkDomain='" + shortlinkDomain + '\'' +
                '}';
    }
}
