package sdk.vlplay.vn.ads.model;

/** Reward của rewarded ad. */
public final class AdReward {

    private final String currency;
    private final double amount;
    private final String nonce;

    /**
     * A null currency or nonce becomes "". The amount is kept as given, including 0 or negative
     * values.
     */
    public AdReward(String currency, double amount, String nonce) {
        this.currency = currency != null ? currency : "";
        this.amount   = amount;
        this.nonce    = nonce != null ? nonce : "";
    }

    /** Loại phần thưởng. */
    public String getCurrency() { return currency; }
    /** Số lượng reward. */
    public double getAmount() { return amount; }
    /** Nonce của reward — empty nếu không có. */
    public String getNonce() { return nonce; }

    @Override
    public String toString() {
        // The nonce appears only when it is non-empty. For example, ("coins", 10, null) prints
        // AdReward{10.0 coins}.
        return "AdReward{" + amount + " " + currency
                + (nonce.isEmpty() ? "" : ", nonce=" + nonce)
                + "}";
    }
}
