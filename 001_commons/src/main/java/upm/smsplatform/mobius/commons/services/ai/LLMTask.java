/*
 * Base task holding the model config and an optional system prompt.
 */
package upm.smsplatform.mobius.commons.services.ai;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public abstract class LLMTask {
  final LLMConfig config;
  final String systemPrompt;

  /**
   * By default the whole reply is the only result. Subclasses override this to parse it.
   */
  List<String> result(String result) {
    return List.of(result);
  }
}
