package session;

/** A session that outcomes are attributed to. */
public interface Session {
}
