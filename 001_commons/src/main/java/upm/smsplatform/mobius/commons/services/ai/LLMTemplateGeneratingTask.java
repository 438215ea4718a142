/*
 * A task whose prompt is the only message sent, with the reply kept whole as its single result.
 */
package upm.smsplatform.mobius.commons.services.ai;

public class LLMTemplateGeneratingTask extends LLMTask {
  final String prompt;

  public LLMTemplateGeneratingTask(LLMConfig config, String prompt) {
    // A null system prompt makes LLMService send no system message.
    super(config, null);
    this.prompt = prompt;
  }

  public String getPrompt() {
    return prompt;
  }

  @Override
  public String toString() {
    return "LLMTemplateGeneratingTask [prompt=" + prompt + ", config=" + config
        + ", systemPrompt=" + systemPrompt + "]";
  }
}
