package upm.smsplatform.mobius.commons.services.ai;

import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;
import com.openai.models.ReasoningEffort;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.chat.completions.ChatCompletionMessageParam;
import com.openai.models.chat.completions.ChatCompletionSystemMessageParam;
import com.openai.models.chat.completions.ChatCompletionUserMessageParam;

import java.io.FileInputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.stereotype.Service;

/** Service that can be used to interact with LLMs (ChatGPT). */
@Service
public class LLMService {
  /**
   * Package-private so that task classes log through this logger.
   */
  static final Logger logger = LogManager.getLogger(LLMService.class.getName());

  private static final String CHATGPT_BASE_URL = "CHATGPT_BASE_URL";
  private static final String CHATGPT_KEY = "CHATGPT_KEY";
  private static final String CHATGPT_MODEL = "CHATGPT_MODEL";
  private static final String CHATGPT_TEMPERATURE = "CHATGPT_TEMPERATURE";
  private static final String CHATGPT_TIMEOUT = "CHATGPT_TIMEOUT";
  private static final String CHATGPT_PROXY = "CHATGPT_PROXY";
  private static final String CHATGPT_FOLDER = "CHATGPT_FOLDER";
  private static final String CHATGPT_REASONING_EFFORT = "CHATGPT_REASONING_EFFORT";

  /**
   * A cached pool adds threads as needed. executeSeveralAsync and executeAsyncWithRetries each
   * hold one thread while they wait for their calls. After release, already submitted work still
   * runs but new work is rejected.
   */
  final ExecutorService executor = Executors.newCachedThreadPool();

  @PreDestroy
  public void release() {
    executor.shutdown();
  }

  /**
   * Returning false makes executeAsyncWithRetries try again, if retries remain.
   */
  public interface LLMResultValidator {
    boolean validate(List<String> result);
  }

  /**
   * Loads LLM configuration from properties file.
   *
   * @param configFile properties file.
   * @return configuration is loaded successfully, otherwise - empty.
   */
  public Optional<LLMConfig> getChatGPTConfig(String configFile) {
    // Any failure is logged and gives empty. This covers an unreadable file, a missing or
    // non-numeric CHATGPT_TIMEOUT, or a bad temperature. Temperature defaults to 1.0. Base URL,
    // key, model, folder and reasoning effort may be null.
    try {
      Properties props = new Properties();
      try (FileInputStream in = new FileInputStream(configFile)) {
        props.load(in);
      }
      return Optional.of(new LLMConfig(props.getProperty(CHATGPT_BASE_URL),
              props.getProperty(CHATGPT_KEY),
              props.getProperty(CHATGPT_MODEL),
              Double.parseDouble(props.getProperty(CHATGPT_TEMPERATURE, "1.0")),
              Integer.parseInt(props.getProperty(CHATGPT_TIMEOUT)),
              props.getProperty(CHATGPT_PROXY, ""),
              props.getProperty(CHATGPT_FOLDER),
              props.getProperty(CHATGPT_REASONING_EFFORT)));
    } catch (Exception ex) {
      logger.error("Cannot load chat gpt config.", ex);
      return Optional.empty();
    }
  }

  /**
   * Configured proxy is used from {@link LLMConfig#proxy}.
   *
   * @param config configuration of the LLM.
   * @return configured proxy instance, otherwise - empty.
   */
  static Optional<Proxy> configureProxy(LLMConfig config) {
    if (Strings.isNotBlank(config.getProxy())) {
      try {
        String proxyParam = config.getProxy();
        if (!proxyParam.startsWith("http://") && !proxyParam.startsWith("socks://")) {
          proxyParam = String.format("http://%s", proxyParam);
        }
        // Parsed as a URI: java.net.URL knows no socks protocol.
        URI url = URI.create(proxyParam);
        Proxy.Type proxyType =
            url.getScheme().equalsIgnoreCase("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        // Without an explicit port, getPort gives -1. InetSocketAddress rejects that, so the proxy
        // is logged and ignored.
        Proxy proxy = new Proxy(proxyType, new InetSocketAddress(url.getHost(), url.getPort()));
        // Credentials go into the JVM-wide default Authenticator. They then apply to proxy
        // challenges from every connection in the process, not only this client.
        if (Strings.isNotBlank(url.getUserInfo())) {
          String[] user_password = url.getUserInfo().split(":");
          Authenticator.setDefault(
              new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                  if (getRequestorType() == RequestorType.PROXY) {
                    return new PasswordAuthentication(
                        user_password[0], user_password[1].toCharArray());
                  }
                  return super.getPasswordAuthentication();
                }
              });
        }
        return Optional.of(proxy);
      } catch (Exception ex) {
        logger.error("Incorrect proxy configuration: {}. Ignoring it.", config.getProxy(), ex);
      }
    }
    return Optional.empty();
  }

  /**
   * Executes task.
   *
   * @param task task to execute.
   * @return task execution result.
   */
  public List<String> execute(LLMTask task) {
    if (logger.isTraceEnabled()) {
      logger.trace("Executing LLM task: {}", task);
    }
    // Each call builds its own client from the task's config and closes it afterwards.
    OpenAIClient client = getChatGptClient(task.getConfig());
    try {
      ChatCompletionCreateParams.Builder builder = getChatCompletionParamsBuilder(task.getConfig());
      fillMessages(builder, task);
      ChatCompletionCreateParams params = builder.build();
      ChatCompletion chatCompletion = client.chat().completions().create(params);
      // Only the first choice's text is used.
      Optional<String> result =
          chatCompletion.choices().stream()
              .findFirst()
              .flatMap(choice -> choice.message().content());
      // The task subclass decides how the raw reply becomes the result list. A reply without
      // text, such as a refusal, gives an empty list.
      return result.map(task::result).orElse(List.of());
    } finally {
      client.close();
    }
  }

  /**
   * Executes task asynchronously.
   *
   * @param task task to execute.
   * @return result feature.
   */
  public CompletableFuture<List<String>> executeAsync(LLMTask task) {
    return CompletableFuture.supplyAsync(() -> execute(task), executor);
  }

  /**
   * Executes task for indicated times.
   *
   * @param task task to execute.
   * @param count number of executions.
   * @return result feature.
   */
  public CompletableFuture<List<String>> executeSeveralAsync(LLMTask task, int count) {
    // All count calls run in parallel, and their lists are joined in submission order. A failed
    // call is logged and adds nothing, so the result may be shorter. A count of zero or less
    // completes with an empty list.
    CompletableFuture<List<String>> future = new CompletableFuture<>();
    executor.execute(
        () -> {
          ArrayList<CompletableFuture<List<String>>> futures = new ArrayList<>();
          for (int i = 0; i < count; ++i) {
            CompletableFuture<List<String>> f = executeAsync(task);
            futures.add(f);
          }
          LinkedList<String> result = new LinkedList<>();
          futures.forEach(
              f -> {
                try {
                  result.addAll(f.get());
                } catch (InterruptedException | ExecutionException ex) {
                  logger.error("Error executing task.", ex);
                }
              });
          future.complete(result);
        });
    return future;
  }

  /**
   * Executes task asynchronously until the result will be validated by the specified validator.
   *
   * @param task task to execute.
   * @param retries number of retries.
   * @param validator result validator.
   * @return if the valid result was generated within retries count, otherwise - empty array.
   */
  public CompletableFuture<List<String>> executeAsyncWithRetries(
      LLMTask task, int retries, LLMResultValidator validator) {
    // Attempts run one after another, at most retries times. The first result the validator
    // accepts completes the future.
    CompletableFuture<List<String>> future = new CompletableFuture<>();
    executor.execute(
        () -> {
          try {
            for (int i = 0; i < retries; ++i) {
              List<String> result = execute(task);
              if (!validator.validate(result)) {
                if (logger.isTraceEnabled()) {
                  logger.trace("{}: Invalid result: {}", task, result);
                }
                continue;
              }
              if (logger.isTraceEnabled()) {
                logger.trace("{}: Valid result: {}", task, result);
              }
              future.complete(result);
              break;
            }
          } catch (Exception ex) {
            // A failed attempt completes the future exceptionally, as executeAsync does.
            future.completeExceptionally(ex);
          }
          // This has no effect once the future is completed. Otherwise it reports failure,
          // including when retries is zero or less.
          future.complete(List.of());
        });
    return future;
  }

  /**
   * Fills list of prompts for the LLM.
   *
   * @param builder request parameters builder.
   * @param task task to execute.
   */
  static void fillMessages(ChatCompletionCreateParams.Builder builder, LLMTask task) {
    ArrayList<ChatCompletionMessageParam> messages = new ArrayList<>();
    // The system message comes first and is left out when blank.
    String systemPrompt = task.getSystemPrompt();
    if (Strings.isNotBlank(systemPrompt)) {
      messages.add(
          ChatCompletionMessageParam.ofSystem(
              ChatCompletionSystemMessageParam.builder().content(systemPrompt).build()));
    }

    // Message content depends on the concrete task type. A task of any other type sends only the
    // system message.
    if (task instanceof LLMTemplateGeneratingTask) {
      String prompt = ((LLMTemplateGeneratingTask) task).getPrompt();
      messages.add(
          ChatCompletionMessageParam.ofUser(
              ChatCompletionUserMessageParam.builder().content(prompt).build()));
    } else if (task instanceof LLMTemplateRephraseTask) {
      String template = ((LLMTemplateRephraseTask) task).getTemplate();
      messages.add(
          ChatCompletionMessageParam.ofUser(
              ChatCompletionUserMessageParam.builder().content(template).build()));
    } else if (task instanceof LLMMultiTemplateGeneratingTask) {
      String prompt = ((LLMMultiTemplateGeneratingTask) task).getPrompt();
      messages.add(ChatCompletionMessageParam.ofUser(ChatCompletionUserMessageParam.builder().content(prompt).build()));
    } else if (task instanceof LLMPollAnswerTask pollAnswerTask) {
      // For example, a question template "Q: %s" with the question "Why?" sends "Q: Why?".
      messages.add(ChatCompletionMessageParam.ofUser(ChatCompletionUserMessageParam.builder().content(String.format(pollAnswerTask.getQuestionTemplate(), pollAnswerTask.getQuestion())).build()));
      messages.add(ChatCompletionMessageParam.ofUser(ChatCompletionUserMessageParam.builder().content(String.format(pollAnswerTask.getAnswerTemplate(), pollAnswerTask.getAnswer())).build()));
    }
    builder.messages(messages);
  }

  /**
   * Gets ChatCompletionCreateParams builder.
   *
   * @param config configuration of the LLM.
   * @return ChatCompletionCreateParams builder.
   */
  static ChatCompletionCreateParams.Builder getChatCompletionParamsBuilder(LLMConfig config) {
    ChatCompletionCreateParams.Builder builder = ChatCompletionCreateParams.builder()
            .model(config.getModel());
    // Matching ignores case, so "High" selects HIGH. A non-blank value that is not recognised is
    // still sent, as NONE. Temperature is sent only when the effort resolves to NONE or none is
    // configured.
    ReasoningEffort reasoningEffort = ReasoningEffort.NONE;
    if (StringUtils.isNotBlank(config.getReasoningEffort())) {
      reasoningEffort = switch (config.getReasoningEffort().toLowerCase()) {
        case "none" -> ReasoningEffort.NONE;
        case "low" -> ReasoningEffort.LOW;
        case "medium" -> ReasoningEffort.MEDIUM;
        case "high" -> ReasoningEffort.HIGH;
        case "xhigh" -> ReasoningEffort.XHIGH;
        default -> ReasoningEffort.NONE;
      };
      builder.reasoningEffort(reasoningEffort);
    }
    if (reasoningEffort == ReasoningEffort.NONE) {
      builder.temperature(config.getTemperature());
    }
    return builder;
  }

  static OpenAIClient getChatGptClient(LLMConfig config) {
    // An absent base URL, proxy or folder is passed as an empty Optional. The folder is sent as
    // the project, and the timeout is in seconds.
    return OpenAIOkHttpClient.builder()
        .apiKey(config.getApiKey())
        .baseUrl(config.getBaseUrl())
        .proxy(configureProxy(config))
        .project(config.getFolder())
        .timeout(Duration.ofSeconds(config.getTimeout()))
        .build();
  }
}
