/*
 * Runs each main helper of the commons library once and prints its result. A numeric id is encoded
 * to a short link id, decoded back and built into path and subdomain URLs. A message then has its
 * link, value, default and rotation placeholders filled, and a Mongo-style filter is turned into
 * SQL with binds. A conversation is built from chat JSON, given one more outgoing item and written
 * back. Finally one rephrase task goes to the LLM endpoint named by the properties file in
 * args[0]. Only the short link id and the filled message carry over from one step to the next.
 */
package upm.smsplatform.mobius.commons.example;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.services.ai.LLMConfig;
import upm.smsplatform.mobius.commons.services.ai.LLMService;
import upm.smsplatform.mobius.commons.services.ai.LLMTemplateRephraseTask;
import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;
import upm.smsplatform.mobius.commons.template.Template;
import upm.smsplatform.mobius.commons.utils.MongoFilter;

/**
 * One short use of the library; prints what each call returns. The argument is the LLM
 * properties file (CHATGPT_* keys).
 */
public final class CommonsExample {

    /**
     * Only main is meant to be called, so no instances are made.
     */
    private CommonsExample() {
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }

    public static void main(String[] args) throws Exception {
        String id = ShortLinkEncoderDecoder.shortLinkEncode(33143570033L);
        print("short link id of 33143570033", id + ", decoded back " + ShortLinkEncoderDecoder.shortLinkDecode(id));
        // The third flag is false for the path form and true for the subdomain form, in which
        // TemplateTest shows the id written in the case-insensitive alphabet.
        print("path URL", Template.buildUrl("s.example.com", id, true, false));
        print("subdomain URL", Template.buildUrl("s.example.com", id, true, true));

        CampaignShortLink link = new CampaignShortLink();
        link.setLinkId(id);
        link.setPlaceholder("link1");
        // The message uses the bare [link] placeholder, which TemplateTest shows is filled from
        // the link whose placeholder is link1.
        print("replaceURLs", Template.replaceURLs("Sale today: [link]", "s.example.com", List.of(link), new HashMap<>(), true, false).message());
        // A value wins over a default, so first_name comes from the first map, while code and
        // greeting come from the defaults; the greeting is itself a rotation group resolved in the
        // next step.
        String message = Template.replaceTemplate("[greeting] [first_name], your code is [code]",
                Map.of("first_name", "Jane"), Map.of("code", "NONE", "greeting", "{Hi|Hello}"));
        print("replaceTemplate", message);
        // {A3} becomes three upper-case letters and {d2} two digits, and the group {Hi|Hello} left
        // by replaceTemplate picks one alternative.
        print("replaceRotate", Template.replaceRotate(message + " {A3}{d2}", new Random()));

        // A null field map leaves the names as written, only quoted, and $before turns into a
        // comparison against a bind cast to date.
        MongoFilter.PGFormatterResult filter = MongoFilter.mongoFilterToString(MongoFilter.processMangoFilterString(
                "{\"state\": \"NY\", \"$or\": [{\"gender\": \"F\"}, {\"birthday\": {\"$before\": \"2000-01-01\"}}]}", null));
        print("filter SQL", filter.getSql() + " binds " + filter.getBind());

        Conversation conversation = new Conversation(7, "12125550001", "15550000", Conversation.State.IN_PROGRESS, Instant.now(),
                "{\"conversation\": [{\"type\": \"out\", \"message\": \"Which size?\", \"position\": 1, \"state\": 1},"
                        + " {\"type\": \"in\", \"message\": \"XL\", \"position\": 1}]}", null);
        conversation.getConversationItemList().add(new Conversation.OutConversationItem("Thanks!", "c7-43"));
        print("conversation JSON", conversation.getConversationJsonStr());

        LLMService llm = new LLMService();
        try {
            // An unreadable file or one without CHATGPT_TIMEOUT gives an empty Optional, so the
            // run stops here with NoSuchElementException before any request is sent.
            LLMConfig config = llm.getChatGPTConfig(args[0]).orElseThrow();
            print("LLM rephrase", llm.execute(new LLMTemplateRephraseTask(config, "Rephrase the SMS.", "hi jane. your order has shipped.")));
        } finally {
            // Sits in finally so the service is released even when loading the config or the
            // request throws.
            llm.release();
        }
    }
}
