/*
 * A task that sends two user messages, the question formatted into questionTemplate and the answer
 * into answerTemplate, and keeps the reply whole as its single result.
 */
package upm.smsplatform.mobius.commons.services.ai;

public class LLMPollAnswerTask extends LLMTask {
  final String questionTemplate;
  final String answerTemplate;
  final String question;
  final String answer;

  /**
   * Both templates are String.format patterns, so a literal percent sign in them must be written
   * as %%.
   */
  public LLMPollAnswerTask(
      LLMConfig config,
      String systemPrompt,
      String questionTemplate,
      String answerTemplate,
      String question,
      String answer) {
    super(config, systemPrompt);
    this.questionTemplate = questionTemplate;
    this.answerTemplate = answerTemplate;
    this.question = question;
    this.answer = answer;
  }

  public String getQuestionTemplate() {
    return questionTemplate;
  }

  public String getAnswerTemplate() {
    return answerTemplate;
  }

  public String getQuestion() {
    return question;
  }

  public String getAnswer() {
    return answer;
  }
}
