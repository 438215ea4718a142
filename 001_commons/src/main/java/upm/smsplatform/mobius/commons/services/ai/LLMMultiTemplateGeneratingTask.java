/*
 * A task that sends one prompt as a user message, after the system prompt when one is given. It
 * expects the model to answer with a JSON array of strings, which becomes the result list.
 */
package upm.smsplatform.mobius.commons.services.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class LLMMultiTemplateGeneratingTask extends LLMTask {
  final String prompt;
  final ObjectMapper objectMapper = new ObjectMapper();

  public LLMMultiTemplateGeneratingTask(LLMConfig config, String systemPrompt, String prompt) {
    super(config, systemPrompt);
    this.prompt = prompt;
  }

  public String getPrompt() {
    return prompt;
  }

  /**
   * Parses the raw reply as a JSON string array, so ["a","b"] gives two entries. Text that is not
   * such JSON is logged and gives an empty list instead of an exception.
   */
  @Override
  List<String> result(String result) {
    try {
      return objectMapper.readValue(result, new TypeReference<List<String>>() {});
    } catch (JsonProcessingException ex) {
      LLMService.logger.error("LLMMultiTemplateGeneratingTask: Cannot load JSON data: {}", result, ex);
      return List.of();
    }
  }

  @Override
  public String toString() {
    return "LLMMultiTemplateGeneratingTask [config=" + config + ", systemPrompt=" + systemPrompt
        + ", prompt=" + prompt + "]";
  }
}
