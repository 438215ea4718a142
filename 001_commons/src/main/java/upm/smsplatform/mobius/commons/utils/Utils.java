/*
 * Parses the integer after the first dash of a message id, so "x-42-y" gives 42.
 */
package upm.smsplatform.mobius.commons.utils;

public abstract class Utils {

    public static int getShortMessageId(String messageId) {
        String[] messageIdParts = messageId.split("-");
        return Integer.parseInt(messageIdParts[1]);
    }
}
