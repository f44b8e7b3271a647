package channelmodel;

/** The raw notification channel list. */
public interface ChannelData {
}
