/*
 * A task that sends a template to rephrase as the user message, after the system prompt, and keeps
 * the reply whole.
 */
package upm.smsplatform.mobius.commons.services.ai;

public class LLMTemplateRephraseTask extends LLMTask {
  final String template;

  public LLMTemplateRephraseTask(LLMConfig config, String systemPrompt, String template) {
    super(config, systemPrompt);
    this.template = template;
  }

  public String getTemplate() {
    return template;
  }

  /**
   * The config part omits the API key, because LLMConfig's toString excludes it.
   */
  @Override
  public String toString() {
    return "LLMTemplateRephraseTask [template=" + template + ", config=" + config
        + ", systemPrompt=" + systemPrompt + "]";
  }
}
