package upm.smsplatform.mobius.commons.utils;

public abstract class Utils {

    public static int getShortMessageId(String messageId) {
        String[] messageIdParts = messageId.split("-");
        int messageIdInt = Integer.parseInt(messageIdParts[1]);
        return messageIdInt;
    }
}
