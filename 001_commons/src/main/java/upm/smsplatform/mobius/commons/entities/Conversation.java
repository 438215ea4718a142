/*
 * Models one campaign conversation with a target phone number: an ordered list of inbound and
 * outbound chat items, plus result answers kept by position. Each part is stored as its own JSON
 * text. The constructors that take chat and result strings parse them through
 * loadConversationItems and loadConversationResult, which hand each element to
 * ConversationItem.load or ConversationResultItem.load. getConversationJsonStr and
 * getConversationResultJsonStr write the parts back under the "conversation" and "result" roots
 * through each item's toJson. In item JSON, "type" picks the in or out subclass; out items also
 * carry a send state and a message id.
 */
package upm.smsplatform.mobius.commons.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.util.Strings;

import upm.commons.collection.SAPArrayList;

public class Conversation {

    /**
     * The numeric value is what gets stored, and valueOf(int) maps it back, so valueOf(6) returns
     * TAKEN_OVER; the String valueOf inherited from Enum still works by name.
     */
    public enum State {
        IN_PROGRESS(0),
        COMPLETED(1),
        EXPORTED(2),
        WARNING(3),
        ABANDONED(4),
        ERROR(5),
        TAKEN_OVER(6),
        OPTED_OUT(7),
        DISCARDED(8),
        TIMED_OUT(9);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over values(); a number with no matching constant, such as 10, throws a
         * RuntimeException.
         */
        public static State valueOf(int value) {
            for (State item : values()) {
                if (value == item.value) {
                    return item;
                }
            }

            throw new RuntimeException(String.format("Value provided is out of %s enumeration.", State.class.getName()));
        }
    }

    /**
     * Base for chat lines, holding the fields shared by both directions. timestamp defaults to
     * creation time, but the four-argument constructors overwrite it with their argument, which
     * load passes as null when the key is absent; toJson then omits it.
     */
    public static abstract class ConversationItem {

        String message;
        Integer position;
        Instant timestamp = Instant.now();
        /**
         * Final and returned live by getAttachments, so callers edit it in place; parseAttachments
         * only appends to it.
         */
        final List<String> attachments = new LinkedList<>();

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Integer getPosition() {
            return position;
        }

        public void setPosition(Integer position) {
            this.position = position;
        }

        public List<String> getAttachments() {
            return attachments;
        }

        public Instant getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Instant timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * Splits on ';' and appends, so "a;b" adds a and b; null or empty adds nothing, and
         * String.split drops trailing empties, so "a;" adds only a.
         */
        void parseAttachments(String attachmentsStr) {
            if(Strings.isEmpty(attachmentsStr))
                return;

            var attachmentsSplit = attachmentsStr.split(";");
            attachments.addAll(Arrays.asList(attachmentsSplit));
        }

        /**
         * "type" and "message" are required: a missing key gives a null node, and calling asText
         * on it fails. "position", "timestamp" and "attachment_id" are optional.
         */
        public static ConversationItem load(JsonNode node) {
            var typeNode = node.get("type");
            var type = typeNode.asText();
            var message = node.get("message").asText();

            Integer position = null;
            var positionNode = node.get("position");
            if(positionNode != null)
                position = positionNode.asInt();

            Instant timestamp = null;
            var timestampNode = node.get("timestamp");
            if(timestampNode != null)
                timestamp = Instant.parse(timestampNode.asText());

            // Accepts either one value or an array, matching what toJson writes, and joins them
            // with ';' because the constructors take attachments as a single string, so ["a","b"]
            // becomes "a;b" and then [a, b] again.
            JsonNode attachmentsNode = node.get("attachment_id");
            String attachmentStr = null;
            if(attachmentsNode != null) {
                var attachments = new ArrayList<String>();
                if(attachmentsNode.isArray()) {
                    for (var item : attachmentsNode)
                        attachments.add(item.asText());
                } else {
                    attachments.add(attachmentsNode.asText());
                }

                attachmentStr = String.join(";", attachments);
            }

            // Any type other than "in" or "out" throws a RuntimeException.
            switch (type) {
                case "in":
                    return new InConversationItem(message, position, attachmentStr, timestamp);
                case "out": {
                    // The four-argument out constructor takes a message id, so attachments are
                    // parsed here; state and mobius_message_id are read from the node.
                    var item = new OutConversationItem(message, position, null, timestamp);
                    item.parseAttachments(attachmentStr);
                    item.loadFromNode(node);
                    return item;
                }
                default:
                    throw new RuntimeException(String.format("Incorrect type %s.", type));
            }
        }

        /**
         * Base fields only; subclasses add "type" and their own keys after calling this. One
         * attachment is written as a plain string and several as an array, and with none the key
         * is left out.
         */
        public ObjectNode toJson() {
            var factory =  new JsonNodeFactory(false);
            ObjectNode node = factory.objectNode();
            node.put("message", message);
            if(position != null)
                node.put("position", position);

            if(timestamp != null)
                node.put("timestamp", timestamp.toString());

            if(!attachments.isEmpty()) {
                if(attachments.size() > 1) {
                    var array = node.putArray("attachment_id");
                    for (var attachment : attachments)
                        array.add(attachment);
                } else {
                    node.put("attachment_id", attachments.get(0));
                }
            }

            return node;
        }
    }

    /**
     * The overrides only delegate to the base fields; toJson is the method that adds behaviour,
     * tagging the node with type "in".
     */
    public static class InConversationItem extends ConversationItem {

        public InConversationItem(String message) {
            this.message = message;
        }
        public InConversationItem(String message, Integer position) {
            this.message = message;
            this.position = position;
        }

        /**
         * Here the second string is parsed as attachments, whereas OutConversationItem(String,
         * String) takes it as a message id.
         */
        public InConversationItem(String message, String attachments) {
            this.message = message;
            parseAttachments(attachments);
        }

        public InConversationItem(String message, Integer position, String attachments, Instant timestamp) {
            this.message = message;
            this.position = position;
            this.timestamp = timestamp;
            parseAttachments(attachments);
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public Integer getPosition() {
            return position;
        }

        @Override
        public void setPosition(Integer position) {
            this.position = position;
        }

        @Override
        public ObjectNode toJson() {
            var node = super.toJson();
            node.put("type", "in");
            return node;
        }
    }

    /**
     * Outbound line that also carries a send state, starting at NEW unless a constructor sets it,
     * and an optional message id.
     */
    public static class OutConversationItem extends ConversationItem {

        /**
         * Inside this class the name State means this nested enum, which hides Conversation.State;
         * outside it, qualify the name to reach the right one.
         */
        public enum State {
            NEW(0),
            SENT(1),
            DELIVERED(2),
            FAILED(3);

            private final int value;

            State(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            public static State valueOf(int value) {
                for (State item : values()) {
                    if (value == item.value) {
                        return item;
                    }
                }

                throw new RuntimeException(String.format("Value provided is out of %s enumeration.", State.class.getName()));
            }
        }

        private State state = State.NEW;
        private String mobiusMessageId;

        public OutConversationItem(String message) {
            this.message = message;
        }
        public OutConversationItem(String message, State state, String mobiusMessageId) {
            this.message = message;
            this.state = state;
            this.mobiusMessageId = mobiusMessageId;
        }

        public OutConversationItem(String message, Integer position) {
            this.message = message;
            this.position = position;
        }

        /**
         * The second string is the message id, not attachments; use the three-argument form to
         * pass both.
         */
        public OutConversationItem(String message, String mobiusMessageId) {
            this.message = message;
            this.mobiusMessageId = mobiusMessageId;
        }

        public OutConversationItem(String message, Integer position, String mobiusMessageId, Instant timestamp) {
            this.message = message;
            this.position = position;
            this.mobiusMessageId = mobiusMessageId;
            this.timestamp = timestamp;
        }
        public OutConversationItem(String message, Integer position, String mobiusMessageId) {
            this.message = message;
            this.position = position;
            this.mobiusMessageId = mobiusMessageId;
        }

        public OutConversationItem(String message, String mobiusMessageId, String attachments) {
            this.message = message;
            this.mobiusMessageId = mobiusMessageId;
            parseAttachments(attachments);
        }

        public OutConversationItem(String message, Integer position, String mobiusMessageId, String attachments) {
            this.message = message;
            this.position = position;
            this.mobiusMessageId = mobiusMessageId;
            parseAttachments(attachments);
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public String getMobiusMessageId() {
            return mobiusMessageId;
        }

        public void setMobiusMessageId(String mobiusMessageId) {
            this.mobiusMessageId = mobiusMessageId;
        }

        /**
         * Absent keys leave the current values, so a node without "state" keeps the item at NEW;
         * an unknown state number throws.
         */
        public void loadFromNode(JsonNode node) {
            var stateNode = node.get("state");
            if(stateNode != null)
                this.state = State.valueOf(stateNode.asInt());

            var messageIdNode = node.get("mobius_message_id");
            if(messageIdNode != null)
                this.mobiusMessageId = messageIdNode.asText();
        }

        /**
         * state is always written, as its number, for example DELIVERED as 2; mobius_message_id is
         * written only when set, which matches loadFromNode treating it as optional.
         */
        @Override
        public ObjectNode toJson() {
            var node = super.toJson();
            node.put("type", "out");
            node.put("state", this.state.getValue());
            if(mobiusMessageId != null)
                node.put("mobius_message_id", this.mobiusMessageId);

            return node;
        }
    }

    /**
     * One answered field, identified by its position; Conversation stores it at index position -
     * 1.
     */
    public static class ConversationResultItem {
        private int position;
        private String fieldName;
        private String question;
        private String answer;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        /**
         * All four keys are required; a missing one yields a null node, and calling asText or
         * asInt on it fails.
         */
        public static ConversationResultItem load(JsonNode node) {
            ConversationResultItem item = new ConversationResultItem();
            item.position = node.get("position").asInt();
            item.fieldName = node.get("field_name").asText();
            item.question = node.get("question").asText();
            item.answer = node.get("answer").asText();
            return item;
        }

        public ObjectNode toJson() {
            var factory =  new JsonNodeFactory(false);
            ObjectNode node = factory.objectNode();
            node.put("position", position);
            node.put("field_name", fieldName);
            node.put("question", question);
            node.put("answer", answer);
            return node;
        }
    }

    /**
     * Stays -1 unless given by the full constructor or setId.
     */
    private int id = -1;
    private int campaignId;
    private String targetPhoneNumber;
    private String systemPhoneNumber;
    private State state;
    private Instant createTs;
    /**
     * Both collections are final and handed out by their getters, so callers change them in place
     * rather than replacing them.
     */
    private final LinkedList<ConversationItem> conversationItemList = new LinkedList<>();
    private final SAPArrayList<ConversationResultItem> conversationResultItems = new SAPArrayList<>();

    public Conversation(int campaignId, String targetPhoneNumber, String systemPhoneNumber, State state, Instant createTs) {
        this.campaignId = campaignId;
        this.targetPhoneNumber = targetPhoneNumber;
        this.systemPhoneNumber = systemPhoneNumber;
        this.state = state;
        this.createTs = createTs;
    }

    /**
     * A null chat or result leaves the matching collection empty.
     */
    public Conversation(int campaignId, String targetPhoneNumber, String systemPhoneNumber, State state, Instant createTs, String chat, String result) {
        this.campaignId = campaignId;
        this.targetPhoneNumber = targetPhoneNumber;
        this.systemPhoneNumber = systemPhoneNumber;
        this.state = state;
        this.createTs = createTs;
        if(chat != null)
            loadConversationItems(chat);
        if(result != null)
            loadConversationResult(result);
    }

    public Conversation(int id, int campaignId, String targetPhoneNumber, String systemPhoneNumber, State state, Instant createTs, String chat, String result) {
        this.id = id;
        this.campaignId = campaignId;
        this.targetPhoneNumber = targetPhoneNumber;
        this.systemPhoneNumber = systemPhoneNumber;
        this.state = state;
        this.createTs = createTs;
        if(chat != null)
            loadConversationItems(chat);
        if(result != null)
            loadConversationResult(result);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public String getTargetPhoneNumber() {
        return targetPhoneNumber;
    }

    public void setTargetPhoneNumber(String targetPhoneNumber) {
        this.targetPhoneNumber = targetPhoneNumber;
    }

    public String getSystemPhoneNumber() {
        return systemPhoneNumber;
    }

    public void setSystemPhoneNumber(String systemPhoneNumber) {
        this.systemPhoneNumber = systemPhoneNumber;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Instant getCreateTs() {
        return createTs;
    }

    public void setCreateTs(Instant createTs) {
        this.createTs = createTs;
    }

    public LinkedList<ConversationItem> getConversationItemList() {
        return conversationItemList;
    }

    public SAPArrayList<ConversationResultItem> getConversationResultItems() {
        return conversationResultItems;
    }

    /**
     * Uses 1-based positions, so position 3 is written to index 2; a position of 0 gives index -1.
     */
    public void addResultItem(ConversationResultItem item) {
        conversationResultItems.set(item.position - 1, item);
    }

    /**
     * Appends to the existing list rather than replacing it, so loading the same text twice
     * duplicates every item. Text without a "conversation" key fails when the loop iterates over
     * the null node; a parse error is rethrown unchecked.
     */
    public void loadConversationItems(String data) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(data);
            var conversationItemsArray = node.get("conversation");

            for(var item : conversationItemsArray) {
                var conversationItem = ConversationItem.load(item);
                conversationItemList.add(conversationItem);
            }
        } catch (JsonProcessingException ex) {
            throw new RuntimeException("Cannot load conversation items.", ex);
        }
    }

    /**
     * "result" must be present, because calling isArray on a missing node fails. A present
     * non-array value is silently ignored, and each element goes to slot position - 1, as in
     * addResultItem.
     */
    public void loadConversationResult(String data) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(data);
            var conversationResultArray = node.get("result");

            if(conversationResultArray.isArray()) {
                for (var item : conversationResultArray) {
                    var conversationResultItem = ConversationResultItem.load(item);
                    conversationResultItems.set(conversationResultItem.position - 1, conversationResultItem);
                }
            }
        } catch (JsonProcessingException ex) {
            throw new RuntimeException("Cannot load conversation result.", ex);
        }
    }

    /**
     * Writes the items in list order under "conversation", which is the shape
     * loadConversationItems reads back.
     */
    public String getConversationJsonStr() {
        try {
            JsonNodeFactory factory =  new JsonNodeFactory(false);
            ObjectMapper mapper = new ObjectMapper();

            ObjectNode rootNode = factory.objectNode();
            var conversationItemsArray = rootNode.putArray("conversation");

            for(var item : conversationItemList)
                conversationItemsArray.add(item.toJson());

            return mapper.writeValueAsString(rootNode);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException("Cannot save conversation to JSON.", ex);
        }
    }

    public String getConversationResultJsonStr() {
        try {
            JsonNodeFactory factory = new JsonNodeFactory(false);
            ObjectMapper mapper = new ObjectMapper();

            ObjectNode rootNode = factory.objectNode();
            var conversationResultItemsArray = rootNode.putArray("result");

            // Empty slots are skipped; each item still carries its own position, so reloading puts
            // it back into the same slot.
            for(var item : conversationResultItems)
                if(item != null)
                    conversationResultItemsArray.add(item.toJson());

            return mapper.writeValueAsString(rootNode);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException("Cannot save conversation result to JSON.", ex);
        }
    }

    /**
     * Leaves out systemPhoneNumber and labels targetPhoneNumber as phoneNumber.
     */
    @Override
    public String toString() {
        return "Conversation{" +
                "id=" + id +
                ", campaignId=" + campaignId +
                ", phoneNumber='" + targetPhoneNumber + '\'' +
                ", state=" + state +
                ", createTs=" + createTs +
                ", conversationItemList=" + conversationItemList +
                ", conversationResultItemList=" + conversationResultItems +
                '}';
    }
}
