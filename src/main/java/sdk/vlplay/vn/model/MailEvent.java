/*
 * Carries a single mail count, set in the constructor and read back only through the getter.
 */
package sdk.vlplay.vn.model;

public class MailEvent {
    private int mailCount;

    public MailEvent(int mailCount) {
        this.mailCount = mailCount;
    }

    public int getMailCount() {
        return mailCount;
    }
}
