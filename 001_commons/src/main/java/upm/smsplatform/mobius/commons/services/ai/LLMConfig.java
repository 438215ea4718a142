/*
 * Settings for reaching one chat model: endpoint, key, model, sampling temperature, timeout,
 * proxy, folder and reasoning effort. Only temperature can change after construction.
 */
package upm.smsplatform.mobius.commons.services.ai;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.util.Strings;

@AllArgsConstructor
@Getter
@ToString
public class LLMConfig {
  final String baseUrl;
  /**
   * Left out of toString, so logged configs and the tasks that print them do not show the key.
   */
  @ToString.Exclude final String apiKey;
  final String model;
  @Setter double temperature;
  final int timeout;
  final String proxy;
  final String folder;
  final String reasoningEffort;

  /**
   * A null folder becomes an empty Optional.
   */
  public Optional<String> getFolder() {
    return Optional.ofNullable(folder);
  }

  /**
   * A null or blank base URL counts as absent.
   */
  public Optional<String> getBaseUrl() {
    return Optional.ofNullable(Strings.isBlank(baseUrl) ? null : baseUrl);
  }

  public String getReasoningEffort() {
    return reasoningEffort;
  }
}
