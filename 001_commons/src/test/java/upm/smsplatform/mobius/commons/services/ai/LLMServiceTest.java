/*
 * Runs LLMService tasks synchronously, asynchronously, several times at once and with retries
 * under a validator. It uses the local chat-completions endpoint started by stubs/services.sh and
 * the config from its properties file. One test uses a socket that never answers and a one-shot
 * HttpServer to show that timeouts and text-less replies still complete the future. Config
 * loading, request parameters and proxy parsing are checked without a network. A single service is
 * shared by all tests and released once after them.
 */
package upm.smsplatform.mobius.commons.services.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.openai.models.ReasoningEffort;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** LLM tasks against the chat-completions stand-in of stubs/llm, started by stubs/services.sh. */
class LLMServiceTest {
    static final LLMService service = new LLMService();
    /**
     * The path is relative to the module directory, and orElseThrow fails the class setup if the
     * file cannot be loaded.
     */
    static final LLMConfig config = service.getChatGPTConfig("../stubs/llm/chatgpt.properties").orElseThrow();

    @AfterAll
    static void release() {
        service.release();
    }

    @Test
    void tasksRunAgainstTheEndpoint() throws Exception {
        assertEquals(List.of("Write a sale sms. Keep it short."),
                service.execute(new LLMTemplateGeneratingTask(config, "write a sale sms. keep it short.")));
        assertEquals(List.of("Hi jane, your order shipped."),
                service.executeAsync(new LLMTemplateRephraseTask(config, "Rephrase this SMS.", "hi jane, your order shipped.")).get());
        // A count of 2 runs the task twice and joins the results in order: two templates from each
        // reply make four items.
        assertEquals(List.of("Hi [first_name]!", "Sale today.", "Hi [first_name]!", "Sale today."),
                service.executeSeveralAsync(new LLMMultiTemplateGeneratingTask(config, "Answer with a JSON array of templates.",
                        "Hi [first_name]! Sale today."), 2).get());
        // A reply that yields no templates gives an empty list rather than a failed future.
        assertEquals(List.of(), service.executeAsync(new LLMMultiTemplateGeneratingTask(config, "Write templates.", "hi")).get());
    }

    @Test
    void retriesRunUntilTheValidatorAccepts() throws Exception {
        // The two format strings receive the question and the answer, giving the joined text the
        // assertion expects.
        LLMPollAnswerTask task = new LLMPollAnswerTask(config, null, "Question: %s", "Answer: %s", "size?", "xl");
        AtomicInteger attempts = new AtomicInteger();
        // The validator accepts on its second call, so exactly two attempts run and the accepted
        // result is returned.
        assertEquals(List.of("Question: size?\nAnswer: xl"),
                service.executeAsyncWithRetries(task, 3, result -> attempts.incrementAndGet() == 2).get());
        assertEquals(2, attempts.get());

        attempts.set(0);
        // A validator that never accepts uses up all 3 attempts, and the future completes with an
        // empty list instead of failing.
        assertEquals(List.of(), service.executeAsyncWithRetries(task, 3, result -> attempts.incrementAndGet() < 0).get());
        assertEquals(3, attempts.get());
    }

    static LLMConfig configAt(int port, int timeout) {
        // Points a config at a local port with temperature 1.0 and the given timeout in seconds;
        // the sixth argument is the proxy setting, left null here.
        return new LLMConfig("http://localhost:" + port + "/v1", "k", "m", 1.0, timeout, null, null, null);
    }

    @Test
    void timedOutAndTextlessRepliesStillComplete() throws Exception {
        // A server that never answers: with a timeout of 1 s the attempt fails, and the future says so.
        try (ServerSocket silent = new ServerSocket(0)) {
            CompletableFuture<List<String>> future = service.executeAsyncWithRetries(
                    new LLMTemplateGeneratingTask(configAt(silent.getLocalPort(), 1), "hi"), 2, result -> true);
            assertThrows(ExecutionException.class, () -> future.get(30, TimeUnit.SECONDS));
        }

        // A refusal carries no text content.
        byte[] refusal = ("{\"id\": \"r\", \"object\": \"chat.completion\", \"created\": 0, \"model\": \"m\", \"choices\": [{\"index\": 0,"
                + " \"message\": {\"role\": \"assistant\", \"content\": null, \"refusal\": \"No.\"}, \"logprobs\": null, \"finish_reason\": \"stop\"}]}").getBytes();
        // Port 0 lets the system choose a free port, read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, refusal.length);
            exchange.getResponseBody().write(refusal);
            exchange.close();
        });
        server.start();
        try {
            // A choice with null content and only a refusal yields an empty list instead of an
            // error.
            assertEquals(List.of(), service.execute(new LLMTemplateGeneratingTask(configAt(server.getAddress().getPort(), 5), "hi")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void configNeedsAReadableFileWithATimeout() throws Exception {
        // A missing file gives an empty Optional, and so does a file without CHATGPT_TIMEOUT.
        assertEquals(Optional.empty(), service.getChatGPTConfig("no-such.properties"));
        File file = File.createTempFile("llm", ".properties");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "CHATGPT_MODEL=m\n");
        assertEquals(Optional.empty(), service.getChatGPTConfig(file.getPath()));
        Files.writeString(file.toPath(), "CHATGPT_MODEL=m\nCHATGPT_TIMEOUT=5\nCHATGPT_REASONING_EFFORT=High\n");
        LLMConfig loaded = service.getChatGPTConfig(file.getPath()).orElseThrow();
        // Without explicit keys, the temperature defaults to 1.0 and the base URL is empty.
        assertEquals(1.0, loaded.getTemperature());
        assertEquals(Optional.empty(), loaded.getBaseUrl());

        ChatCompletionCreateParams params = LLMService.getChatCompletionParamsBuilder(loaded).messages(List.of()).build();
        // The effort value High is accepted as HIGH. With an effort set the temperature is left
        // out of the request, while the shared config sends 0.7.
        assertEquals(Optional.of(ReasoningEffort.HIGH), params.reasoningEffort());
        assertTrue(params.temperature().isEmpty());
        assertEquals(Optional.of(0.7), LLMService.getChatCompletionParamsBuilder(config).messages(List.of()).build().temperature());
    }

    static Optional<Proxy> proxy(String setting) {
        return LLMService.configureProxy(new LLMConfig(null, "k", "m", 1.0, 5, setting, null, null));
    }

    @Test
    void proxySettings() {
        Proxy http = proxy("proxy.example:3128").orElseThrow();
        assertEquals(Proxy.Type.HTTP, http.type());
        assertEquals(3128, ((InetSocketAddress) http.address()).getPort());
        assertEquals(Proxy.Type.SOCKS, proxy("socks://proxy.example:1080").orElseThrow().type());
        assertEquals(Optional.empty(), proxy("proxy.example"));
        assertEquals(Optional.empty(), proxy(""));
    }
}
