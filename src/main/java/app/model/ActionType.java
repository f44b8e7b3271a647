/*
 * Enumerates action types, each constant paired with the lowercase snake_case string that getValue
 * returns.
 */
package app.model;

public enum ActionType {
    ContextChoose("context_choose"),
    JoinTournament("join_tournament"),
    ;


    private final String value;

    ActionType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }


}
