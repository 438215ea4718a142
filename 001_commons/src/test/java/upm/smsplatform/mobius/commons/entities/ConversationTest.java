/*
 * Checks that Conversation parses its chat and result JSON into typed items and writes back equal
 * JSON. Result items are expected at the index given by their position. Unknown item types,
 * unknown out-item states, truncated JSON and unknown state codes are expected to throw. The
 * helper fixes every constructor argument except the two JSON strings. The mapper compares JSON as
 * trees, so key order and spacing do not matter.
 */
package upm.smsplatform.mobius.commons.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import upm.smsplatform.mobius.commons.utils.Utils;

/** Conversations and their chat and result JSON. */
class ConversationTest {
    static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The out item uses state 2 and an attachment array, while the in item uses a single
     * attachment string; both are expected to come back as lists.
     */
    static final String CHAT = "{\"conversation\": ["
            + "{\"type\": \"out\", \"message\": \"Size?\", \"position\": 1, \"timestamp\": \"2026-12-01T10:00:00Z\","
            + " \"state\": 2, \"mobius_message_id\": \"c7-42\", \"attachment_id\": [\"a1\", \"a2\"]},"
            + "{\"type\": \"in\", \"message\": \"XL\", \"position\": 1, \"timestamp\": \"2026-12-01T10:05:00Z\", \"attachment_id\": \"a3\"}]}";
    /**
     * Position 2 is stored at index 1, leaving index 0 empty.
     */
    static final String RESULT = "{\"result\": [{\"position\": 2, \"field_name\": \"size\", \"question\": \"Size?\", \"answer\": \"XL\"}]}";

    static Conversation conversation(String chat, String result) {
        return new Conversation(1, 7, "12125550001", "15550000", Conversation.State.IN_PROGRESS, Instant.now(), chat, result);
    }

    @Test
    void chatAndResultJsonLoadAndSave() throws Exception {
        Conversation conversation = conversation(CHAT, RESULT);

        Conversation.OutConversationItem out = (Conversation.OutConversationItem) conversation.getConversationItemList().get(0);
        assertEquals(Conversation.OutConversationItem.State.DELIVERED, out.getState());
        assertEquals(List.of("a1", "a2"), out.getAttachments());
        // The message id c7-42 reduces to the short id 42.
        assertEquals(42, Utils.getShortMessageId(out.getMobiusMessageId()));
        assertEquals(List.of("a3"), conversation.getConversationItemList().get(1).getAttachments());
        // The result list is indexed by position minus one, and gaps hold null.
        assertNull(conversation.getConversationResultItems().get(0));
        assertEquals("XL", conversation.getConversationResultItems().get(1).getAnswer());

        // Comparing trees proves the save writes the same fields and values as were loaded.
        assertEquals(mapper.readTree(CHAT), mapper.readTree(conversation.getConversationJsonStr()));
        assertEquals(mapper.readTree(RESULT), mapper.readTree(conversation.getConversationResultJsonStr()));
    }

    @Test
    void resultItemsGoToTheirPositions() {
        Conversation conversation = conversation(null, null);
        Conversation.ConversationResultItem item = new Conversation.ConversationResultItem();
        item.setPosition(3);
        // Position 3 grows the empty list to size 3 and puts the item at index 2.
        conversation.addResultItem(item);
        assertEquals(3, conversation.getConversationResultItems().size());
        assertEquals(item, conversation.getConversationResultItems().get(2));
    }

    @Test
    void unknownTypesAndStatesAreRefused() {
        assertThrows(RuntimeException.class, () -> conversation("{\"conversation\": [{\"type\": \"x\", \"message\": \"m\"}]}", null));
        assertThrows(RuntimeException.class, () -> conversation("{\"conversation\": [{\"type\": \"out\", \"message\": \"m\", \"state\": 9}]}", null));
        assertThrows(RuntimeException.class, () -> conversation("{\"conversation\": ", null));
        // State.valueOf maps numeric codes: 6 is TAKEN_OVER, and a code with no state throws.
        assertEquals(Conversation.State.TAKEN_OVER, Conversation.State.valueOf(6));
        assertThrows(RuntimeException.class, () -> Conversation.State.valueOf(42));
    }
}
