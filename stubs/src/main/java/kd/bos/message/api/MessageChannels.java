// Stand-in for the host platform's MessageChannels: the channels a message can be sent on, by number.
package kd.bos.message.api;

public enum MessageChannels {
    MCENTER("mcenter"), SYSNOTICE("sysnotice"), EMAIL("email"), SMS("sms"), YUNZHIJIA("yunzhijia");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
