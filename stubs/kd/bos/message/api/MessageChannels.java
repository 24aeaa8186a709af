// Stand-in for the platform's kd.bos.message.api.MessageChannels: the message channels (mc is the in-app message centre).
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc"), EMAIL("email"), SMS("sms");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
